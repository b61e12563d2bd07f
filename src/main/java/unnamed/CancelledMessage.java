/*
 * Reports a cancelled task: stores the notice in TaskPanel.pendingMessage, appends it to the
 * result area and scrolls to the bottom.
 */
package unnamed;

class CancelledMessage implements Runnable{

    final TaskPanel panel;

    CancelledMessage(TaskPanel tp){
        this.panel = tp;
    }

    public void run(){

        TaskPanel.pendingMessage = "task cancelled..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }
}
