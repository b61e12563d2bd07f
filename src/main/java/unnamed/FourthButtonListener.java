/*
 * Turns a button action into a FourthButtonTask queued with SwingUtilities.invokeLater, so
 * selectFourth(true) runs later on the event dispatch thread.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class FourthButtonListener implements ActionListener {
    final ControlPanel panel;

    FourthButtonListener(ControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        SwingUtilities.invokeLater( new FourthButtonTask( this ) );
    }
}
