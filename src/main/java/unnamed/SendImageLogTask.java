/*
 * Run on the event thread by the calibration worker before the image goes to the viewer; it stores
 * the log line in pendingMessage, appends it and scrolls down.
 */
package unnamed;

class SendImageLogTask implements Runnable{

    final BackgroundCalibrationWorker owner;
    SendImageLogTask(BackgroundCalibrationWorker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.pendingMessage = "sending calibrated image to image viewer..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }

}
