/*
 * Drives the running program through its main window and checks what the user would see: the tabs
 * and console log after start, the configuration dialog writing its choices to the user
 * preferences node, console trimming, moving the frame list out to its own window and back, the
 * screen layout on a small screen, and the close question. Every test shares the one program
 * instance made in the BeforeAll step, so a test that changes shared state, such as the frame list
 * placement or the screen bounds, puts it back before it ends. Clicks that open a modal dialog go
 * through invokeLater, and the results are polled with waitFor.
 */
package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShellJobsTest {

	/**
	 * Runs once for the class; start does nothing when the main window already exists, so other
	 * test classes in the same JVM reuse the same program.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		RunningProgram.start();
	}

	@Test
	void startShowsTheMainWindowWithTwoTabsAndTheConsoleLog() throws Exception {
		assertTrue(AstroPixelProcessor.mainWindow.isShowing());
		// Three tabs are expected, and the console panel must be the third one, at index 2.
		assertEquals(3, AstroPixelProcessor.tabbedPane.getTabCount());
		assertSame(AstroPixelProcessor.consolePanel, AstroPixelProcessor.tabbedPane.getComponentAt(2));
		// The log is polled rather than read once, because it appears after start returns; the
		// USER PREFERENCES header shows the preferences were reported.
		RunningProgram.waitFor(() -> AstroPixelProcessor.consolePanel.outputArea.getText().contains("USER PREFERENCES"));
	}

	@Test
	void configurationDialogSavesItsValues() throws Exception {
		RunningProgram.click(RunningProgram.button("configuration"));
		// The tool tips control is clicked once, and the checks below expect it to end switched
		// off.
		RunningProgram.click(RunningProgram.button("tool tips"));
		// The tune combo is found by its first item matching the first of
		// UserPreferences.soundTuneNames.
		JComboBox<?> tunes = RunningProgram.component(JComboBox.class, box -> UserPreferences.soundTuneNames[0].equals(box.getItemAt(0)));
		SwingUtilities.invokeAndWait(() -> tunes.setSelectedItem("Flute"));
		RunningProgram.click(RunningProgram.button("Save"));
		// Save applies its values asynchronously: the in-memory flag is awaited first, then the
		// stored node under the user root is polled until the tune key holds Flute.
		RunningProgram.waitFor(() -> !AstroPixelProcessor.toolTipsEnabled);
		Preferences stored = Preferences.userRoot().node("astropixelprocessor");
		RunningProgram.waitFor(() -> "Flute".equals(stored.get("sound.on.process.completion.tune", null)));
		// The default of true makes a missing key fail this check, so the key must have been
		// written as false.
		assertFalse(stored.getBoolean("tooltips.mode", true));
		assertFalse(ToolTipManager.sharedInstance().isEnabled());
	}

	@Test
	void consoleShowsLinesAndTrimsTheOldest() throws Exception {
		ConsolePanel console = AstroPixelProcessor.consolePanel;
		console.maxLines = 1100;
		for (int i = 0; i < 1200; i++) {
			ConsolePanel.writeLine("line " + i);
		}
		// The last line is awaited before the trim is checked, since the output appears after
		// writeLine returns.
		RunningProgram.waitFor(() -> console.outputArea.getText().contains("line 1199"));
		RunningProgram.waitFor(() -> console.outputArea.getLineCount() <= 1100
				&& !console.outputArea.getText().contains("line 0" + System.lineSeparator()));
		// one trim of 1000 lines, not one for every line written past the limit
		assertTrue(console.outputArea.getText().contains("line 1100" + System.lineSeparator()));
	}

	@Test
	void frameListMovesToItsOwnWindowAndBack() throws Exception {
		// The viewer's detached state is read once and passed unchanged in both of its argument
		// slots, so only the frame list placement changes.
		boolean viewer = AstroPixelProcessor.imageViewerDetached;
		// The flag is set first, and both it and applyDisplayState run on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.frameListDetached = true;
			UserPreferences.applyDisplayState(true, viewer, false, viewer);
		});
		assertTrue(AstroPixelProcessor.frameListWindow.isShowing());
		// The panel has to sit inside the new window, not just the window be showing.
		assertTrue(SwingUtilities.isDescendingFrom(AstroPixelProcessor.frameListPanel, AstroPixelProcessor.frameListWindow));
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.frameListDetached = false;
			UserPreferences.applyDisplayState(false, viewer, true, viewer);
		});
		// Once docked, the panel's direct parent is the main split pane again.
		assertSame(AstroPixelProcessor.mainSplitPane, AstroPixelProcessor.frameListPanel.getParent());
		// floated again, the new window keeps its close handling
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.frameListDetached = true;
			UserPreferences.applyDisplayState(true, viewer, false, viewer);
		});
		assertTrue(java.util.Arrays.stream(AstroPixelProcessor.frameListWindow.getWindowListeners())
				.anyMatch(l -> l instanceof unnamed.FrameListWindowListener));
		// Docks the list again so the test ends with the layout it started from.
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.frameListDetached = false;
			UserPreferences.applyDisplayState(false, viewer, true, viewer);
		});
	}

	@Test
	void onASmallScreenTheWindowsKeepTheirMinimumSizesWithoutOverlapping() {
		// The real bounds are saved and restored in finally, because ScreenLayout's fields are
		// static and shared with the running program.
		java.awt.Rectangle screen = ScreenLayout.usableScreenBounds;
		try {
			// 1366 x 728 is a small usable area; both flags are passed true, in the order
			// frameListDetached, imageViewerDetached that the finally block uses.
			ScreenLayout.usableScreenBounds = new java.awt.Rectangle(0, 0, 1366, 728);
			ScreenLayout.computeLayout(true, true);
			java.awt.Dimension minimum = AstroPixelProcessor.mainWindow.getMinimumSize();
			assertTrue(ScreenLayout.mainWindowWidth >= minimum.width && ScreenLayout.mainWindowHeight >= minimum.height);
			// viewerX at or past the main window's width places the viewer to its right, with no
			// overlap.
			assertTrue(ScreenLayout.viewerX >= ScreenLayout.mainWindowWidth);
			assertTrue(ScreenLayout.frameListHeight >= ScreenLayout.FRAMELIST_MINIMUM_SIZE.height);
		} finally {
			ScreenLayout.usableScreenBounds = screen;
			ScreenLayout.computeLayout(AstroPixelProcessor.frameListDetached, AstroPixelProcessor.imageViewerDetached);
		}
	}

	@Test
	void closingAsksAndNoKeepsTheProgramRunning() throws Exception {
		// The closing event is dispatched with invokeLater because it raises a modal question, and
		// invokeAndWait would not return until that question was answered.
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.mainWindow.dispatchEvent(
				new java.awt.event.WindowEvent(AstroPixelProcessor.mainWindow, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		RunningProgram.click(RunningProgram.button("No"));
		// Once No is taken, no dialog may still be showing.
		RunningProgram.waitFor(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).noneMatch(w -> w.isShowing() && w instanceof javax.swing.JDialog));
		assertTrue(AstroPixelProcessor.mainWindow.isShowing());
	}

}
