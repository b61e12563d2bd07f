/*
 * Appends a request for more area select boxes to the shared result area, then scrolls that area
 * to its end.
 */
package unnamed;

class NeedMoreAreaBoxesMessageB implements Runnable{

    final TaskPanel panel;

    NeedMoreAreaBoxesMessageB(TaskPanel tp){
        this.panel = tp;
    }

    public void run(){

        TaskPanel.resultArea.append("please create more area select boxes" + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }
}
