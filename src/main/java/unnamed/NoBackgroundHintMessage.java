/*
 * Appends a hint to click calculate to calibrate the background to the shared result area and
 * scrolls down.
 */
package unnamed;

class NoBackgroundHintMessage implements Runnable{

    final TaskPanel panel;

    NoBackgroundHintMessage(TaskPanel tp){
        this.panel = tp;
    }

    public void run() {

        TaskPanel.resultArea.append("please click on calculate to calibrate background" + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }
}
