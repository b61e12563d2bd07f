/*
 * Stores a progress line in the static pending message field, appends it to the shared result area
 * and scrolls down; LightPollutionWorker posts it before subtraction.
 */
package unnamed;

class SubtractModelMessage implements Runnable{

    final LightPollutionWorker worker;

    SubtractModelMessage(LightPollutionWorker w){
        this.worker = w;
    }

    public void run() {
        TaskPanel.pendingMessage = "subtracting model from image..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }
}
