/*
 * Unticks both the select-all box and the select-all option of the listener's owner panel, with no
 * check of any box.
 */
package unnamed;

class KeyTypedDeselectTask implements Runnable {

    final KeyTypedListener listener;

    KeyTypedDeselectTask(KeyTypedListener keyTypedListener) {
        listener = keyTypedListener;
    }

    @Override
    public void run() {
        listener.owner.selectAllBox.setSelected(false);
        listener.owner.selectAllOption.setSelected(false);
    }
}
