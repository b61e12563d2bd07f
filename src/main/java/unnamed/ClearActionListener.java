/*
 * Responds to a clear action by queuing a ClearBoxesTask on the event dispatch thread, which
 * reaches the panel through this listener's owner.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ClearActionListener implements ActionListener {
    final SelectionPanel owner;

    ClearActionListener(SelectionPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        SwingUtilities.invokeLater(new ClearBoxesTask(this));
    }
}
