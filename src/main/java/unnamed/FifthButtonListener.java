/*
 * Turns a button action into a FifthButtonTask queued with SwingUtilities.invokeLater, so
 * selectFifth(true) runs later on the event dispatch thread.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class FifthButtonListener implements ActionListener {
    final ControlPanel panel;

    FifthButtonListener(ControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        SwingUtilities.invokeLater( new FifthButtonTask( this ) );
    }
}
