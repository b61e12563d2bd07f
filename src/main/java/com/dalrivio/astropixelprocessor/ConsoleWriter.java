package com.dalrivio.astropixelprocessor;

import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingWorker;

/**
 * Applies the console commands to the panel's text area. Commands are queued by any thread and
 * applied in order on the event thread; the area scrolls to the end while the panel's autoScroll
 * is on.
 */
class ConsoleWriter extends SwingWorker<Void, Object[]> {

	private static final Object[] STOP = new Object[0];

	ConsolePanel panel;
	volatile boolean enabled = true;
	private final LinkedBlockingQueue<Object[]> commands = new LinkedBlockingQueue<>();
	private int lastLineStart;

	ConsoleWriter(ConsolePanel panel) {
		this.panel = panel;
	}

	void send(String type, int firstChar, int lastChar, String line, String separator, int wide) {
		commands.add(new Object[] { type, firstChar, lastChar, line });
	}

	void stop() {
		enabled = false;
		commands.add(STOP);
	}

	@Override
	protected Void doInBackground() throws InterruptedException {
		Object[] command;
		while ((command = commands.take()) != STOP) {
			publish(command);
		}
		return null;
	}

	@Override
	protected void process(List<Object[]> chunks) {
		for (Object[] command : chunks) {
			String line = command[3] + System.lineSeparator();
			switch ((String) command[0]) {
			case "writeLineToConsoleAndGetStartOfLastLineString":
				lastLineStart = panel.outputArea.getDocument().getLength();
				panel.outputArea.append(line);
				break;
			case "replaceLastLineOfConsoleString":
				panel.outputArea.replaceRange(line, lastLineStart, panel.outputArea.getDocument().getLength());
				break;
			case "removeBlockFromConsoleString":
				// every line written past maxLines asks for a trim; once one has run the others are void
				if (panel.outputArea.getLineCount() <= panel.maxLines) {
					break;
				}
				panel.outputArea.replaceRange("", (Integer) command[1], (Integer) command[2]);
				lastLineStart = Math.max(0, lastLineStart - ((Integer) command[2] - (Integer) command[1]));
				break;
			default:
				panel.outputArea.append(line);
			}
		}
		if (panel.autoScroll) {
			panel.outputArea.scrollRectToVisible(new Rectangle(0, panel.outputArea.getHeight() - 1, 1, 1));
		}
	}

}
