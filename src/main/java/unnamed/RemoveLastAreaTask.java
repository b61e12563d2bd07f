package unnamed;

class RemoveLastAreaTask implements Runnable {

    final TaskPanel owner;
    RemoveLastAreaTask(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The count is read when this runs on the event thread, not when it was queued.
        TaskPanel.resultArea.append("removing last area select box #" + (ThreadPools.selectionBoxes.size()) + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }

}
