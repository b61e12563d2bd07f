package unnamed;

import javax.swing.SwingWorker;

/**
 * Shows a copy of the frame in the viewer for drawing area select boxes and finishes once the
 * viewer reports it shown.
 */
class MakeCloneTask extends SwingWorker {

	private Object[] data;

	MakeCloneTask(TaskPanel tp, Object[] data) {
		super();
		this.data = data;
	}

	@Override
	protected Object doInBackground() throws Exception {
		CalibrationState.finished = false;
		ImageViewer.show(ChannelSelector.select(data, false));
		while (!CalibrationState.finished) {
			Thread.sleep(1);
		}
		setProgress(Math.min(100, 100));
		return null;
	}

}
