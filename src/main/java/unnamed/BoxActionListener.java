/*
 * Reacts to an action on one box of a SelectionPanel by queuing a BoxDeselectTask on the event
 * dispatch thread.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class BoxActionListener implements ActionListener {

    final SelectionPanel owner;
    /**
     * Index into owner.boxes that the queued task checks.
     */
    final int index;

    BoxActionListener(SelectionPanel panel, int i) {
        owner = panel;
        index = i;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        SwingUtilities.invokeLater(new BoxDeselectTask(this));
    }
}
