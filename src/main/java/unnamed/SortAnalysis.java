package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Reorders the frame list on one of the sortOptions criteria. Rows without a value for it sort
 * as equal, after the rows that have one, and keep their order among themselves.
 */
class SortAnalysis extends SwingWorker<Object[][], Void> implements PropertyChangeListener {

	private int column;
	private boolean reversed;

	/**
	 * option is the sortOptions entry to sort on, or null for the one shown in sortModeCombo; with
	 * reversed the order runs from high to low. The callers pass sortRows and refreshTable true and
	 * analyse false: no analysis runs before sorting, so those flags are not read.
	 */
	void start(boolean sortRows, boolean refreshTable, Object option, boolean reversedOrder, boolean analyse) {
		if (option == null) {
			option = AstroPixelProcessor.sortModeCombo.getSelectedItem();
		}
		column = FrameManager.columnOf(Arrays.asList(AstroPixelProcessor.sortOptions).indexOf(option));
		reversed = reversedOrder;
		execute();
	}

	@SuppressWarnings("unchecked")
	static int compareValues(Object a, Object b, boolean reversed) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		int order = ((Comparable<Object>) a).compareTo(b);
		return reversed ? -order : order;
	}

	@Override
	protected Object[][] doInBackground() {
		// The marks move with their rows: each entry of checkedRows holds its row in column 0.
		Object[][] entries = ThreadPools.checkedRows.clone();
		Arrays.sort(entries, (x, y) -> compareValues(((Object[]) x[0])[column], ((Object[]) y[0])[column], reversed));
		setProgress(100);
		return entries;
	}

	@Override
	protected void done() {
		try {
			Object[][] entries = get();
			ThreadPools.checkedRows = entries;
			ThreadPools.fileRows = new Object[entries.length][];
			for (int i = 0; i < entries.length; i++) {
				ThreadPools.fileRows[i] = (Object[]) entries[i][0];
			}
		} catch (Exception e) {
			ErrorLogger.log(e, "SortAnalysis");
		}
		FrameManager.refreshTable();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress".equals(evt.getPropertyName())) {
			AstroPixelProcessor.progressBar.setValue((Integer) evt.getNewValue());
		}
	}
}
