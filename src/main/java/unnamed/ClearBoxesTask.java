/*
 * Unticks every box of the owner panel, blanks its count label and unticks the select-all box,
 * leaving the separate select-all option as it is.
 */
package unnamed;

class ClearBoxesTask implements Runnable {

    final ClearActionListener listener;

    ClearBoxesTask(ClearActionListener clearActionListener) {
        listener = clearActionListener;
    }

    @Override
    public void run() {
        int boxCount = listener.owner.boxes.length;

        for (int i = 0; i < boxCount; i++) {
            listener.owner.boxes[i].setSelected(false);
        }

        listener.owner.countLabel.setText("");
        listener.owner.selectAllBox.setSelected(false);
    }
}
