/*
 * Stores a progress line in the static pending message field, appends it to the shared result area
 * and scrolls down; LightPollutionWorker posts it to the event thread.
 */
package unnamed;

class BackgroundDataMessage implements Runnable{

    final LightPollutionWorker worker;

    BackgroundDataMessage(LightPollutionWorker w){
        this.worker = w;
    }

    public void run(){

        TaskPanel.pendingMessage = "getting background data from current area select boxes..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }
}
