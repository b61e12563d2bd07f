package unnamed;

/**
 * Reads pendingMessage when run, not when posted, so it shows the latest assignment.
 */
class LogStarCountMessage 
implements Runnable {

	final StarColorCalibrationTask worker;

	LogStarCountMessage(StarColorCalibrationTask worker) {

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
