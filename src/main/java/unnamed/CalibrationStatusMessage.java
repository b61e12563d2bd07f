/*
 * Announces that the calibrated image is going to the viewer: keeps the text in
 * TaskPanel.pendingMessage, appends it to the result area, then scrolls it into view.
 */
package unnamed;

class CalibrationStatusMessage implements Runnable{

    final LightPollutionWorker worker;

    CalibrationStatusMessage(LightPollutionWorker w){
        this.worker = w;
    }

    public void run(){

        TaskPanel.pendingMessage = "sending calibrated image to image viewer..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }
}
