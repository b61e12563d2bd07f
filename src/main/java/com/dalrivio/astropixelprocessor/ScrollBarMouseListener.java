package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;

/**
 * When the user lets go of a console scroll bar, auto-scrolling follows where the vertical bar was
 * left: on at the bottom (within 1 px, as while dragging), off anywhere above it.
 */
class ScrollBarMouseListener extends MouseAdapter {

	ConsolePanel panel;

	ScrollBarMouseListener(ConsolePanel panel) {
		this.panel = panel;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		JScrollBar bar = panel.scrollPane.getVerticalScrollBar();
		panel.autoScroll = bar.getValue() >= (bar.getModel().getMaximum() - bar.getModel().getExtent()) - 1;
	}

}
