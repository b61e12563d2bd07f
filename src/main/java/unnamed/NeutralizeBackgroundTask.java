package unnamed;

import javax.swing.SwingWorker;

/**
 * Prepares the frame for drawing area select boxes: shows a copy with a neutralised background in
 * the viewer and finishes once the viewer reports it shown. The frame itself is left unchanged.
 */
class NeutralizeBackgroundTask extends SwingWorker {

	private Object[] data;

	/** No stacked data exists in this program, so useStackedData selects nothing. */
	NeutralizeBackgroundTask(TaskPanel tp, Object[] data, boolean useStackedData) {
		super();
		this.data = data;
	}

	@Override
	protected Object doInBackground() throws Exception {
		setProgress(Math.min(1, 100));
		BackgroundNeutralizerWorker neutralizer = new BackgroundNeutralizerWorker(ChannelSelector.select(data, false));
		neutralizer.run();
		Object[] neutral = (Object[]) neutralizer.get();
		setProgress(Math.min(50, 100));
		CalibrationState.finished = false;
		ImageViewer.show(neutral);
		while (!CalibrationState.finished) {
			Thread.sleep(1);
		}
		setProgress(Math.min(100, 100));
		return null;
	}

}
