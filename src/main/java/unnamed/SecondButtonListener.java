package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * On an action, posts a task that calls {@code selectSecond(true)} on the panel.
 */
class SecondButtonListener implements ActionListener {
    final ControlPanel panel;

    SecondButtonListener( ControlPanel panel ) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // Posted, not called directly, so selectSecond runs after this action event finishes
        // dispatching.
        SwingUtilities.invokeLater( new SecondButtonTask( this ) );
    }
}
