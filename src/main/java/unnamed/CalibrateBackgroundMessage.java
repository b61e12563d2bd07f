/*
 * Stores a progress line in the static pending message field, appends it to the shared result area
 * and scrolls down; LightPollutionWorker posts it to the event thread.
 */
package unnamed;

class CalibrateBackgroundMessage implements Runnable{

    final LightPollutionWorker worker;

    CalibrateBackgroundMessage(LightPollutionWorker w){
        this.worker = w;
    }

    public void run(){

        TaskPanel.pendingMessage = "calibrating background using model values..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }
}
