package unnamed;

import javax.swing.JFrame;

/**
 * Listener of the console's own window; closing it iconifies it, like the frame list's. The
 * configuration dialog puts the console back in its tab.
 */
public class ConsolePanelWindowListener extends FrameListWindowListener {

	JFrame consoleWindow;

	public ConsolePanelWindowListener(JFrame consoleWindow) {
		this.consoleWindow = consoleWindow;
	}

}
