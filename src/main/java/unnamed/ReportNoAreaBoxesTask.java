/*
 * Appends a line to the result log saying no area select boxes are left to remove, then scrolls to
 * its end.
 */
package unnamed;

class ReportNoAreaBoxesTask implements Runnable {

    final TaskPanel owner;
    ReportNoAreaBoxesTask(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.resultArea.append("no area select boxes left to remove" + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }

}
