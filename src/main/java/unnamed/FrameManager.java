package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

/**
 * The frame list: its table and the FRAMES tab controls, adding and removing frames, and handing
 * the selected row on to FrameLoadContext to be shown.
 *
 * Columns of a row of ThreadPools.fileRows: 0 Boolean include, 1 String file name, 2 File,
 * 3 to 13 the values of sortOptions[1] to [11] (the file's modification time, as a Long, stands
 * in for the time shot in 5; the others need an analysis and stay null), 14 and 15 unused,
 * 16 String category (ThreadPools.categoryOf of column 1).
 */
public class FrameManager {

	/** The folder frames were last added from; null until frames are added. */
	public static File framesFolder;
	public static boolean rangeChanged;
	public static String currentMode = AstroPixelProcessor.processModes[0];
	/** The last frame load started, cancelled when a newer one starts. */
	static FrameLoadContext loader;
	static final String[] columnNames = { "use", "shown", "file name", "category", "time shot" };
	static final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static final int[] toggledCategories = { 0, 1, 2, 3, 6, 8, 9, 11, 12 };

	/** The row column that holds the values of sortOptions[option]. */
	static int columnOf(int option) {
		return option == 0 ? 1 : option + 2;
	}

	/** Builds the frame table in fileScrollPane and the controls of the FRAMES tab. */
	public static void createFrameList() {
		ThreadPools.fileTable = new JTable(new AbstractTableModel() {
			@Override
			public int getRowCount() { return ThreadPools.fileRows == null ? 0 : ThreadPools.fileRows.length; }
			@Override
			public int getColumnCount() { return columnNames.length; }
			@Override
			public String getColumnName(int column) { return columnNames[column]; }
			@Override
			public Class<?> getColumnClass(int column) { return column < 2 ? Boolean.class : String.class; }
			@Override
			public boolean isCellEditable(int row, int column) { return column == 0; }
			@Override
			public void setValueAt(Object value, int row, int column) { ThreadPools.fileRows[row][0] = value; }
			@Override
			public Object getValueAt(int row, int column) {
				Object[] frameRow = ThreadPools.fileRows[row];
				switch (column) {
				case 0: return frameRow[0];
				case 1: return ThreadPools.checkedRows[row][1];
				case 2: return frameRow[1];
				case 3: return frameRow[16];
				default: return timeFormat.format(new Date((Long) frameRow[columnOf(3)]));
				}
			}
		});
		ThreadPools.fileTable.getSelectionModel().addListSelectionListener(new SelectionHandler());
		// The table's own handler has already moved the selection when these run.
		ThreadPools.fileTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				int row = ThreadPools.fileTable.rowAtPoint(e.getPoint());
				if (SwingUtilities.isRightMouseButton(e)) {
					FrameMenu menu = new FrameMenu(true, true);
					menu.setSelectedIndices(ThreadPools.fileTable.getSelectedRows());
					menu.show(ThreadPools.fileTable, e.getX(), e.getY());
				} else if (SwingUtilities.isLeftMouseButton(e) && row >= 0 && !e.isShiftDown() && !e.isControlDown()) {
					showRow(row);
				}
			}
		});
		AstroPixelProcessor.fileScrollPane.setViewportView(ThreadPools.fileTable);

		JButton addButton = new JButton("add frames");
		addButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(framesFolder);
			chooser.setMultiSelectionEnabled(true);
			chooser.setFileFilter(new FileNameExtensionFilter("images (PNG, JPEG, TIFF, BMP, GIF)",
					"png", "jpg", "jpeg", "tif", "tiff", "bmp", "gif"));
			if (chooser.showOpenDialog(AstroPixelProcessor.mainWindow) == JFileChooser.APPROVE_OPTION) {
				addFrames(chooser.getSelectedFiles());
			}
		});
		JPanel controls = new JPanel(new GridLayout(0, 2, 6, 2));
		controls.add(addButton);
		controls.add(AstroPixelProcessor.masterApplyBox);
		controls.add(AstroPixelProcessor.sortModeCombo);
		controls.add(AstroPixelProcessor.reverseOrderBox);
		ThreadPools pools = new ThreadPools();
		ItemListener[] listeners = { new SelectAllListenerZero(pools), new SelectAllListenerOne(pools),
				new SelectAllListenerTwo(pools), new SelectAllListenerThree(pools), new SelectAllListenerSix(pools),
				new SelectAllListenerEight(pools), new SelectAllListenerNine(pools), new SelectAllListenerEleven(pools),
				new SelectAllListenerTwelve(pools) };
		JLabel[] labels = { AstroPixelProcessor.categoryZeroLabel, AstroPixelProcessor.categoryOneLabel,
				AstroPixelProcessor.categoryTwoLabel, AstroPixelProcessor.categoryThreeLabel,
				AstroPixelProcessor.categorySixLabel, AstroPixelProcessor.categoryEightLabel,
				AstroPixelProcessor.categoryNineLabel, AstroPixelProcessor.categoryElevenLabel,
				AstroPixelProcessor.categoryTwelveLabel };
		for (int i = 0; i < listeners.length; i++) {
			JCheckBox box = new JCheckBox("all " + AstroPixelProcessor.categoryNames[toggledCategories[i]]);
			box.addItemListener(listeners[i]);
			controls.add(box);
			controls.add(labels[i]);
		}
		JPanel framesTab = (JPanel) AstroPixelProcessor.tabbedPane.getComponentAt(0);
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(controls, BorderLayout.NORTH);
		framesTab.add(holder, BorderLayout.CENTER);
	}

	/** Appends one row per file, not yet included, and refreshes the table. */
	static void addFrames(File[] files) {
		int start = ThreadPools.fileRows == null ? 0 : ThreadPools.fileRows.length;
		Object[][] rows = ThreadPools.fileRows == null ? new Object[files.length][] : Arrays.copyOf(ThreadPools.fileRows, start + files.length);
		Object[][] marks = ThreadPools.checkedRows == null ? new Object[files.length][] : Arrays.copyOf(ThreadPools.checkedRows, start + files.length);
		for (int i = 0; i < files.length; i++) {
			Object[] row = new Object[17];
			row[0] = Boolean.FALSE;
			row[1] = files[i].getName();
			row[2] = files[i];
			row[columnOf(3)] = files[i].lastModified();
			row[16] = ThreadPools.categoryOf(files[i].getName());
			rows[start + i] = row;
			marks[start + i] = new Object[] { row, Boolean.FALSE };
		}
		if (files.length > 0) {
			framesFolder = files[0].getParentFile();
		}
		ThreadPools.fileRows = rows;
		ThreadPools.checkedRows = marks;
		refreshTable();
	}

	/** Takes the rows at the given indices off the list. */
	static void removeRows(int[] indices) {
		List<Object[]> marks = new ArrayList<>(Arrays.asList(ThreadPools.checkedRows));
		for (int index : indices) {
			marks.remove(ThreadPools.checkedRows[index]);
		}
		ThreadPools.checkedRows = marks.toArray(new Object[0][]);
		ThreadPools.fileRows = new Object[marks.size()][];
		for (int i = 0; i < marks.size(); i++) {
			ThreadPools.fileRows[i] = (Object[]) marks.get(i)[0];
		}
		refreshTable();
	}

	/**
	 * Redraws the table after rows were added, moved or removed, and points the selection state at
	 * the row that is marked shown, if any is left.
	 */
	static void refreshTable() {
		ThreadPools.currentIndex = -1;
		ThreadPools.selectedIndex = -1;
		ThreadPools.currentFile = null;
		for (int i = 0; i < ThreadPools.checkedRows.length; i++) {
			if ((Boolean) ThreadPools.checkedRows[i][1]) {
				ThreadPools.currentIndex = i;
				ThreadPools.selectedIndex = i;
				ThreadPools.currentFile = (File) ThreadPools.fileRows[i][2];
			}
		}
		((AbstractTableModel) ThreadPools.fileTable.getModel()).fireTableDataChanged();
	}

	/** Shows the frame in the given row the way KeyNavigator moves to one. */
	static void showRow(int row) {
		ThreadPools.currentIndex = row;
		ThreadPools.selectedIndex = row;
		ThreadPools.currentFile = (File) ThreadPools.fileRows[row][2];
		ThreadPools.displayedFile = ThreadPools.currentFile;
		for (Object[] entry : ThreadPools.checkedRows) {
			entry[1] = false;
		}
		ThreadPools.checkedRows[row][1] = true;
		ThreadPools.needsRefresh = true;
		ThreadPools.fileTable.clearSelection();
		ThreadPools.fileTable.setRowSelectionInterval(row, row);
		ThreadPools.fileTable.repaint();
	}

	/** The file name without its extension. */
	public static String formatName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	static void loadFrame(File file, String typeLabel) {
		if (loader != null) {
			loader.cancel(false);
		}
		loader = new FrameLoadContext(file, typeLabel);
		loader.execute();
	}

	public static void exportFrame(File file, String typeLabel) {
		loadFrame(file, typeLabel);
	}

	public static void exportFrameAlt(File file, String typeLabel) {
		loadFrame(file, typeLabel);
	}

	public static void exportFrameNamed(File file, String typeLabel, String name) {
		loadFrame(file, typeLabel);
	}

	public static void exportFrameNamedAlt(File file, String typeLabel, String name) {
		loadFrame(file, typeLabel);
	}

	public static void exportReport(File file, String typeLabel, String name) {
		loadFrame(file, typeLabel);
	}

	public static void exportSummary(File file, String typeLabel, String name) {
		loadFrame(file, typeLabel);
	}
}
