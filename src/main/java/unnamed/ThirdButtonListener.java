package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * On an action, posts a task that calls {@code selectThird(true)} on the panel.
 */
class ThirdButtonListener implements ActionListener {
    final ControlPanel panel;

    ThirdButtonListener(ControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // Posted, not called directly, so selectThird runs after this action event finishes
        // dispatching.
        SwingUtilities.invokeLater( new ThirdButtonTask( this ) );
    }
}
