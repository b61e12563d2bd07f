package unnamed;

/**
 * Appends the matrix and background text, reading pendingMessage when run.
 */
class LogCalibrationParameters 
implements Runnable {

	final StarColorCalibrationTask worker;

	LogCalibrationParameters(StarColorCalibrationTask worker) {

		this.worker = worker;
	}

	public void run() {

		// from within the awt event dispatching thread
		TaskPanel.resultArea.append(
				TaskPanel.
				pendingMessage);
		TaskPanel.scrollResultToBottom();
	}
}
