/*
 * Works the frame list table through the running program: clicking rows and pressing arrow keys to
 * show frames, a file that fails to load, the right-click FrameMenu actions, sorting, category
 * toggles and category naming. Each test starts from an emptied table holding three small PNGs
 * written to a temporary folder, with reverse order and master apply switched off. Row state lives
 * in ThreadPools: fileRows holds a selected flag in column 0 and the name in column 1, checkedRows
 * marks the shown row in column 1, and selectedIndex holds the current row. Menu actions run by
 * clicking the JMenuItem children of a FrameMenu that is built with chosen row indices and never
 * shown.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.RunningProgram;

class FrameListJobsTest {

	@TempDir
	Path folder;
	/**
	 * The files in the order they were added to the table.
	 */
	File[] files;

	/** The running program with a fresh list of three frames: b_light (2 px wide), a_dark (3), c_masterdark (4). */
	@BeforeEach
	void addThreeFrames() throws Exception {
		RunningProgram.start();
		String[] names = { "b_light.png", "a_dark.png", "c_masterdark.png" };
		files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = folder.resolve(names[i]).toFile();
			// Widths 2, 3 and 4 let a loaded frame be told apart by its width.
			ImageIO.write(new BufferedImage(2 + i, 2, BufferedImage.TYPE_INT_RGB), "png", files[i]);
			// The files are a minute apart and each later one is older, so oldest first is
			// c_masterdark, a_dark, b_light.
			files[i].setLastModified(1_000_000_000_000L - i * 60_000L);
		}
		SwingUtilities.invokeAndWait(() -> {
			// Nulling the row arrays before addFrames leaves only these three rows.
			ThreadPools.fileRows = null;
			ThreadPools.checkedRows = null;
			AstroPixelProcessor.reverseOrderBox.setSelected(false);
			AstroPixelProcessor.masterApplyBox.setSelected(false);
			FrameManager.addFrames(files);
		});
	}

	private static void click(int row) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Press and release go to column 2 of the row, 2 px inside its cell, so the table's
			// own mouse handling selects it.
			Rectangle cell = ThreadPools.fileTable.getCellRect(row, 2, true);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				ThreadPools.fileTable.dispatchEvent(new MouseEvent(ThreadPools.fileTable, id, System.currentTimeMillis(),
						InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	private static void awaitShown(File file) throws Exception {
		// Waits until loading has finished and the shown file is this one.
		RunningProgram.waitFor(() -> CalibrationState.finished && file.equals(CalibrationState.file));
	}

	private static void key(int keyCode) throws Exception {
		SwingUtilities.invokeAndWait(() -> ThreadPools.fileTable.dispatchEvent(new KeyEvent(ThreadPools.fileTable,
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
		// Drains the events that the key handling posted.
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static FrameMenu menu(int... rows) {
		FrameMenu menu = new FrameMenu(true, true);
		menu.setSelectedIndices(rows);
		return menu;
	}

	private static void choose(FrameMenu menu, String item) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Component child : menu.getComponents()) {
				// Clicks every item with that text.
				if (child instanceof JMenuItem && item.equals(((JMenuItem) child).getText())) {
					((JMenuItem) child).doClick();
				}
			}
		});
	}

	private String[] names() {
		String[] names = new String[ThreadPools.fileRows.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) ThreadPools.fileRows[i][1];
		}
		return names;
	}

	@Test
	void clickedFrameAndDownKeyShowFramesInTheViewer() throws Exception {
		assertEquals(3, ThreadPools.fileTable.getRowCount());
		click(1);
		awaitShown(files[1]);
		// Width 3 identifies a_dark as the shown frame.
		assertEquals(3, ((BufferedImage) CalibrationState.args[1]).getWidth());
		key(KeyEvent.VK_DOWN);
		awaitShown(files[2]);
		// Down moves to row 2, and the shown mark moves from row 1 to row 2.
		assertEquals(2, ThreadPools.selectedIndex);
		assertEquals(Boolean.TRUE, ThreadPools.checkedRows[2][1]);
		assertEquals(Boolean.FALSE, ThreadPools.checkedRows[1][1]);
	}

	@Test
	void keyNavigationStopsAtTheEndsOfTheList() throws Exception {
		click(2);
		awaitShown(files[2]);
		// Down at the last row stays at 2, and up at the first row stays at 0.
		key(KeyEvent.VK_DOWN);
		assertEquals(2, ThreadPools.selectedIndex);
		click(0);
		awaitShown(files[0]);
		key(KeyEvent.VK_UP);
		assertEquals(0, ThreadPools.selectedIndex);
	}

	@Test
	void aFileThatIsNoImageReportsFailedToLoadFrameInRed() throws Exception {
		File broken = folder.resolve("broken.png").toFile();
		// A text file named .png; it becomes row 3 once added.
		Files.writeString(broken.toPath(), "not an image");
		SwingUtilities.invokeAndWait(() -> FrameManager.addFrames(new File[] { broken }));
		click(3);
		// The status text starts with the message, ends with the file name and is shown in
		// errorColor.
		RunningProgram.waitFor(() -> AstroPixelProcessor.statusLabel.getText().startsWith("failed to load frame"));
		assertTrue(AstroPixelProcessor.statusLabel.getText().endsWith("broken.png"));
		assertEquals(AstroPixelProcessor.errorColor, AstroPixelProcessor.statusLabel.getForeground());
	}

	@Test
	void rightClickMenuSelectsDeselectsRemovesAndDrawsTheGraph() throws Exception {
		// Selecting rows 0 and 2 leaves row 1 unselected.
		choose(menu(0, 2), "select");
		RunningProgram.waitFor(() -> Boolean.TRUE.equals(ThreadPools.fileRows[2][0]));
		assertEquals(Boolean.FALSE, ThreadPools.fileRows[1][0]);
		choose(menu(2), "deselect");
		RunningProgram.waitFor(() -> Boolean.FALSE.equals(ThreadPools.fileRows[2][0]));
		assertEquals(Boolean.TRUE, ThreadPools.fileRows[0][0]);
		// Remove drops the row from the list but leaves the file on disk.
		choose(menu(1), "remove");
		assertArrayEquals(new String[] { "b_light.png", "c_masterdark.png" }, names());
		assertTrue(files[1].exists());
		// With no rows selected, the graph still opens a frame whose title starts with analytical
		// graph.
		choose(menu(), "create analytical graph");
		RunningProgram.waitFor(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && frame.getTitle().startsWith("analytical graph")) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	void menuActionsWithNoRowsSelectedChangeNothing() throws Exception {
		// With an empty index array, select ticks nothing and remove drops nothing.
		choose(menu(), "select");
		choose(menu(), "remove");
		assertEquals(3, ThreadPools.fileRows.length);
		assertEquals(Boolean.FALSE, ThreadPools.fileRows[0][0]);
	}

	@Test
	void sortsOnFileNameAndTimeShotInEitherOrder() throws Exception {
		choose(menu(), "sort on file name");
		RunningProgram.waitFor(() -> names()[0].equals("a_dark.png"));
		assertArrayEquals(new String[] { "a_dark.png", "b_light.png", "c_masterdark.png" }, names());
		// With reverse order on, the time sort puts the newest first: b_light, a_dark,
		// c_masterdark.
		AstroPixelProcessor.reverseOrderBox.setSelected(true);
		choose(menu(), "sort on time shot");
		RunningProgram.waitFor(() -> names()[0].equals("b_light.png"));
		assertArrayEquals(new String[] { "b_light.png", "a_dark.png", "c_masterdark.png" }, names());
		// no part of the program fills the SNR: the rows keep their order
		choose(menu(), "sort on Signal to Noise Ratio (SNR)");
		// The drain and the pause give the sort time to act before the order is checked.
		SwingUtilities.invokeAndWait(() -> { });
		Thread.sleep(300);
		assertArrayEquals(new String[] { "b_light.png", "a_dark.png", "c_masterdark.png" }, names());
		assertEquals("SNR", AstroPixelProcessor.sortModeCombo.getSelectedItem());
	}

	@Test
	void categoryToggleTicksAndUnticksItsRowsAndMastersCanFollow() throws Exception {
		JCheckBox darks = RunningProgram.component(JCheckBox.class, box -> "all dark".equals(box.getText()));
		SwingUtilities.invokeAndWait(() -> darks.setSelected(true));
		// Only row 1, a_dark, is ticked; c_masterdark stays unticked while master apply is off.
		assertEquals("all", AstroPixelProcessor.categoryOneLabel.getText());
		assertArrayEquals(new Object[] { false, true, false },
				new Object[] { ThreadPools.fileRows[0][0], ThreadPools.fileRows[1][0], ThreadPools.fileRows[2][0] });
		SwingUtilities.invokeAndWait(() -> {
			darks.setSelected(false);
			// With master apply on, ticking the darks also ticks the master dark, which is awaited
			// because it arrives later.
			AstroPixelProcessor.masterApplyBox.setSelected(true);
			darks.setSelected(true);
		});
		RunningProgram.waitFor(() -> Boolean.TRUE.equals(ThreadPools.fileRows[2][0]));
		SwingUtilities.invokeAndWait(() -> darks.setSelected(false));
		// Unticking sets the label to none and unticks the dark row at once, and the master row
		// follows later.
		assertEquals("none", AstroPixelProcessor.categoryOneLabel.getText());
		assertFalse((Boolean) ThreadPools.fileRows[1][0]);
		RunningProgram.waitFor(() -> Boolean.FALSE.equals(ThreadPools.fileRows[2][0]));
	}

	@Test
	void categoryIsTheLongestCategoryNameInTheFrameName() {
		// DarkFlat gives dark flat rather than dark or flat, Master-Dark gives master dark despite
		// its case and hyphen, and a name with no category gives light.
		assertEquals("dark flat", ThreadPools.categoryOf("DarkFlat_001.png"));
		assertEquals("master dark", ThreadPools.categoryOf("Master-Dark.tif"));
		assertEquals("flat", ThreadPools.categoryOf("flat 3.png"));
		assertEquals("light", ThreadPools.categoryOf("m31.jpg"));
	}
}
