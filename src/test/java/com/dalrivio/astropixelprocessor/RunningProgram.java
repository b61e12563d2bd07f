package com.dalrivio.astropixelprocessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the program once per test JVM the way main does, and finds controls of the
 * windows and dialogs it shows.
 */
public class RunningProgram {

	public static synchronized void start() throws Exception {
		if (AstroPixelProcessor.mainWindow == null) {
			SwingUtilities.invokeAndWait(new AppStartup());
		}
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not met within 30 s");
		}
	}

	/** The first button with this text in any showing window, waiting up to 30 s for it to appear. */
	public static AbstractButton button(String text) throws InterruptedException {
		return component(AbstractButton.class, button -> text.equals(button.getText()));
	}

	/** The first component of this type that matches, in any showing window, waiting up to 30 s. */
	public static <T> T component(Class<T> type, Predicate<T> match) throws InterruptedException {
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && (found[0] = find(window, type, match)) != null) {
					return true;
				}
			}
			return false;
		});
		return type.cast(found[0]);
	}

	public static <T> T find(Container container, Class<T> type, Predicate<T> match) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the button on the event thread, without waiting for what the click opens. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

}
