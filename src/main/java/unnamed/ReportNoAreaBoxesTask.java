package unnamed;

class ReportNoAreaBoxesTask implements Runnable {

    final TaskPanel owner;
    ReportNoAreaBoxesTask(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Unlike the other log lines, no line separator is appended here.
        TaskPanel.resultArea.append("no area select boxes left to remove");
        TaskPanel.scrollResultToBottom();
    }

}
