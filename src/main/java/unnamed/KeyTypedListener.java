/*
 * Each key-typed event queues a KeyTypedDeselectTask, so typing unticks the panel's select-all
 * controls; key pressed and released events do nothing.
 */
package unnamed;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingUtilities;

class KeyTypedListener implements KeyListener {
    final SelectionPanel owner;

    KeyTypedListener(SelectionPanel panel) {
        owner = panel;
    }

    @Override
    public void keyTyped(KeyEvent e) {
        SwingUtilities.invokeLater(new KeyTypedDeselectTask(this));
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }
}
