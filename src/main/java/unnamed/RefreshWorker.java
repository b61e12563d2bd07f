package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

/**
 * Brings the frame list up to date after include boxes changed: with masterApply, each master
 * frame follows its base kind (included when any frame of that kind is); then the table is redrawn.
 */
class RefreshWorker extends SwingWorker<Void, Void> implements PropertyChangeListener {

	private boolean masterApply;

	/** The callers pass the other arguments false or null; they are not read here. */
	void startRefresh(boolean sortRows, boolean analyse, Object option, boolean masterFollow, boolean keepShown) {
		masterApply = masterFollow;
		execute();
	}

	@Override
	protected Void doInBackground() {
		if (masterApply) {
			for (Object[] row : ThreadPools.fileRows) {
				String category = ThreadPools.categoryOf((String) row[1]);
				if (category.startsWith("master ")) {
					String base = category.substring("master ".length());
					boolean included = false;
					for (Object[] other : ThreadPools.fileRows) {
						if (Boolean.TRUE.equals(other[0]) && base.equals(ThreadPools.categoryOf((String) other[1]))) {
							included = true;
						}
					}
					row[0] = included;
				}
			}
		}
		setProgress(100);
		return null;
	}

	@Override
	protected void done() {
		FrameManager.refreshTable();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("progress".equals(evt.getPropertyName())) {
			AstroPixelProcessor.progressBar.setValue((Integer) evt.getNewValue());
		}
	}
}
