/*
 * Appends a hint to click calculate to calibrate star colors to the shared result area and scrolls
 * down.
 */
package unnamed;

class NoStarColorHintMessage implements Runnable{

    final TaskPanel panel;

    NoStarColorHintMessage(TaskPanel tp){
        this.panel = tp;
    }

    public void run() {

        TaskPanel.resultArea.append("please click on calculate to calibrate star colors" + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }
}
