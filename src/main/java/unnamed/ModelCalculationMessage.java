/*
 * Stores a progress line in the static pending message field, appends it to the shared result area
 * and scrolls down; LightPollutionWorker posts it before modelling.
 */
package unnamed;

class ModelCalculationMessage implements Runnable{

    final LightPollutionWorker worker;

    ModelCalculationMessage(LightPollutionWorker w){
        this.worker = w;
    }

    public void run(){

        TaskPanel.pendingMessage = "calculating light-pollution model from current area select boxes..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }
}
