package unnamed;

/**
 * Posted when no stars remain after close stars are removed.
 */
class LogNoStarsFound 
implements Runnable {

	final StarColorCalibrationTask worker;

	LogNoStarsFound(StarColorCalibrationTask worker) {

		this.worker = worker;
	}

	public void run() {

		// from within the awt event dispatching thread
		TaskPanel.resultArea.append(
				"no stars detected..." + System.lineSeparator());
		TaskPanel.scrollResultToBottom();
	}
}
