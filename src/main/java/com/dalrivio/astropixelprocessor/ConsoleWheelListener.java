package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;

/**
 * Wheeling the console sets auto-scrolling the same way as letting go of its scroll bar, once the
 * scroll pane has moved.
 */
class ConsoleWheelListener implements MouseWheelListener {

	ScrollBarMouseListener barListener;

	ConsoleWheelListener(ConsolePanel panel) {
		barListener = new ScrollBarMouseListener(panel);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		SwingUtilities.invokeLater(() -> barListener.mouseReleased(null));
	}

}
