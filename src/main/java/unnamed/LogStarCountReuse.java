package unnamed;

/**
 * Reads pendingMessage when run, so it shows the latest assigned message.
 */
class LogStarCountReuse 
implements Runnable {

	final StarColorCalibrationTask worker;

	LogStarCountReuse(StarColorCalibrationTask worker) {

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
