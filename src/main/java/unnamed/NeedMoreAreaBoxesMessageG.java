/*
 * Writes a prompt for more area select boxes into the static result area and scrolls to it.
 */
package unnamed;

class NeedMoreAreaBoxesMessageG implements Runnable{

    final TaskPanel panel;

    NeedMoreAreaBoxesMessageG(TaskPanel tp){
        this.panel = tp;
    }

    public void run(){

        TaskPanel.resultArea.append("create more area select boxes please..." + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }
}
