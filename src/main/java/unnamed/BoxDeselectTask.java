/*
 * Unticks both select-all controls of the listener's panel once the box at the listener's index is
 * selected; an unselected box changes nothing.
 */
package unnamed;

class BoxDeselectTask implements Runnable {

    final BoxActionListener listener;

    BoxDeselectTask(BoxActionListener boxActionListener) {
        listener = boxActionListener;
    }

    @Override
    public void run() {
        if (listener.owner.boxes[listener.index].isSelected()) {
            listener.owner.selectAllBox.setSelected(false);
            listener.owner.selectAllOption.setSelected(false);
        }
    }
}
