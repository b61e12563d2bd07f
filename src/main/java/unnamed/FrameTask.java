package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Ticks (select) or unticks the include box of the rows chosen in the menu, then refreshes the
 * table.
 */
class FrameTask implements Runnable {

	final FrameMenu menu;
	final boolean select;

	FrameTask(FrameMenu frameMenu, boolean selectFrames) {
		menu = frameMenu;
		select = selectFrames;
	}

	@Override
	public void run() {
		for (int index : menu.selectedIndices) {
			ThreadPools.fileRows[index][0] = select;
		}
		RefreshWorker worker = new RefreshWorker();
		worker.addPropertyChangeListener(worker);
		worker.startRefresh(false, false, null, AstroPixelProcessor.masterApplyBox.isSelected(), false);
	}
}
