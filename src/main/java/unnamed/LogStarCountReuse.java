package unnamed;

/**
 * Appends pendingMessage as it was when posted.
 */
class LogStarCountReuse 
implements Runnable {

	final StarColorCalibrationTask worker;
	// the task sets the next message before this runs on the event thread
	final String pendingMessage = TaskPanel.pendingMessage;

	LogStarCountReuse(StarColorCalibrationTask worker) {

		this.worker = worker;
	}

	public void run() {

		// from within the awt event dispatching thread
		TaskPanel.resultArea.append(
				this.
				pendingMessage);
		TaskPanel.scrollResultToBottom();
	}
}
