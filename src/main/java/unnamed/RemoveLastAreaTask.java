package unnamed;

class RemoveLastAreaTask implements Runnable {

    final TaskPanel owner;
    RemoveLastAreaTask(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Runs after the removal, so the removed box's number is the count left plus one.
        TaskPanel.resultArea.append("removing last area select box #" + (ThreadPools.areaBoxes.size() + 1) + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }

}
