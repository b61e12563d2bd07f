/*
 * Run on the event thread by the calibration worker as the background estimate starts; it stores
 * its log line in pendingMessage, appends it to the result log and scrolls down.
 */
package unnamed;

class GetLocalDataLogTask implements Runnable {

    final BackgroundCalibrationWorker owner;
    GetLocalDataLogTask(BackgroundCalibrationWorker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.pendingMessage = "getting local background data from current area select boxes..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }

}
