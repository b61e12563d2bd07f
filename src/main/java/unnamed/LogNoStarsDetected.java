/*
 * On the event thread, appends a fixed no stars detected line to the result area, then scrolls it
 * down.
 */
package unnamed;

class LogNoStarsDetected 
implements Runnable {

	final StarColorCalibrationTask worker;

	LogNoStarsDetected(StarColorCalibrationTask worker) {

		this.worker = worker;
	}

	public void run() {

		// from within the awt event dispatching thread
		TaskPanel.resultArea.append(
				"no stars detected..." + System.lineSeparator());
		TaskPanel.scrollResultToBottom();
	}
}
