/*
 * On the event thread, stores the start of measurement message in the shared pendingMessage,
 * appends it to the result area and scrolls down.
 */
package unnamed;

class LogStarIntensityStart 
implements Runnable {

	final StarColorCalibrationTask worker;

	LogStarIntensityStart(StarColorCalibrationTask worker) {

		this.worker = worker;
	}

	public void run() {

		// from within the awt event dispatching thread
		TaskPanel.pendingMessage = 
				"getting star intensity values per channel from current area select boxes" + System.lineSeparator();
		TaskPanel.resultArea.append(TaskPanel.pendingMessage);
		TaskPanel.scrollResultToBottom();
	}
}
