package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * On an action, posts a task that calls {@code selectFirst(true)} on the panel.
 */
class FirstButtonListener implements ActionListener {
    final ControlPanel panel;

    FirstButtonListener(ControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // Posted, not called directly, so selectFirst runs after this action event finishes
        // dispatching.
        SwingUtilities.invokeLater( new FirstButtonTask( this ) );
    }
}
