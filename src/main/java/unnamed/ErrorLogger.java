package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * Reports an error from a worker on the console, named after the task it came from, and prints
 * its stack trace.
 */
public class ErrorLogger {

	public static void log(Throwable error, String taskName) {
		ConsolePanel.writeLine("ERROR in " + taskName + ": " + error);
		error.printStackTrace();
	}

}
