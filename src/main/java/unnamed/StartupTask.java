package unnamed;

import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.UserPreferences;

/**
 * Runs once the main window is shown: the logs collected while starting, before the console
 * existed, are printed to the console line by line.
 */
public class StartupTask extends SwingWorker<Void, Void> {

	@Override
	protected Void doInBackground() {
		for (String log : new String[] { UserPreferences.log, AstroPixelProcessor.logBuffer }) {
			for (String line : log.split(System.lineSeparator())) {
				if (!line.isEmpty()) {
					ConsolePanel.writeLine(line);
				}
			}
		}
		setProgress(100);
		return null;
	}

}
