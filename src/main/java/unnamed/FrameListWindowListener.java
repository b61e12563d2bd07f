package unnamed;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener of the frame list's own window. The window does nothing on close, so closing it only
 * iconifies it; the configuration dialog docks it again.
 */
public class FrameListWindowListener extends WindowAdapter {

	@Override
	public void windowClosing(WindowEvent e) {
		((Frame) e.getWindow()).setState(Frame.ICONIFIED);
	}

}
