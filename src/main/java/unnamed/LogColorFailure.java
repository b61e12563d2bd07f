/*
 * On the event thread, appends a fixed line saying star colors could not be read, then scrolls the
 * result area down.
 */
package unnamed;

class LogColorFailure 
implements Runnable {

	final StarColorCalibrationTask worker;

	LogColorFailure(StarColorCalibrationTask worker) {

		this.worker = worker;
	}

	public void run() {

		// from within the awt event dispatching thread
		TaskPanel.resultArea.append(
				"could not get color of stars..." + System.lineSeparator());
		TaskPanel.scrollResultToBottom();
	}
}
