/*
 * Appends an already-calculating notice to TaskPanel's static result area, then scrolls it so the
 * new line shows.
 */
package unnamed;

class AlreadyCalculatingMessageD implements Runnable{

    final TaskPanel panel;

    AlreadyCalculatingMessageD(TaskPanel tp){
        this.panel = tp;
    }

    public void run(){

        TaskPanel.resultArea.append("already calculating... please wait..." + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }
}
