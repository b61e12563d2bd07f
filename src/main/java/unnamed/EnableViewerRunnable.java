/*
 * Appends a notice that the interactive area select box creator is starting to the task panel's
 * result area, then scrolls that area to the bottom.
 */
package unnamed;

class EnableViewerRunnable implements Runnable{

    final TaskPanel panel;

    EnableViewerRunnable(TaskPanel tp){
        this.panel = tp;
    }

    public void run(){

        TaskPanel.pendingMessage = "starting interactive area select box creator..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }
}
