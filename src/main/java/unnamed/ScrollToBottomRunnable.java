package unnamed;

/**
 * Wraps scrollResultToBottom so it can be queued as a Runnable.
 */
class ScrollToBottomRunnable implements Runnable{

    final TaskPanel panel;

    ScrollToBottomRunnable(TaskPanel tp){
        this.panel = tp;
    }

    public void run(){

        TaskPanel.scrollResultToBottom();
    }
}
