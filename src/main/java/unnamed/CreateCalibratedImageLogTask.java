/*
 * Run on the event thread by the calibration worker just before the neutralizer stage starts; it
 * stores its log line in pendingMessage, appends it to the result log and scrolls to the end.
 */
package unnamed;

class CreateCalibratedImageLogTask implements Runnable {

    final BackgroundCalibrationWorker owner;
    CreateCalibratedImageLogTask(BackgroundCalibrationWorker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.pendingMessage = "creating calibrated image using current area select boxes..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }

}
