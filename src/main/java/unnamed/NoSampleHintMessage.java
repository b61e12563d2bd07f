/*
 * Appends a hint to click calculate to sample background and dispersion to the shared result area
 * and scrolls down.
 */
package unnamed;

class NoSampleHintMessage implements Runnable{

    final TaskPanel panel;

    NoSampleHintMessage(TaskPanel tp){
        this.panel = tp;
    }

    public void run() {

        TaskPanel.resultArea.append("please click on calculate to sample background and dispersion" + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }
}
