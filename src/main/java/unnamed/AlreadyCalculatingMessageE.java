/*
 * Appends a please-wait line to TaskPanel's static result area and scrolls to the end so it stays
 * visible.
 */
package unnamed;

class AlreadyCalculatingMessageE implements Runnable{

    final TaskPanel panel;

    AlreadyCalculatingMessageE(TaskPanel tp){
        this.panel = tp;
    }

    public void run(){

        TaskPanel.resultArea.append("already calculating... please wait..." + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }
}
