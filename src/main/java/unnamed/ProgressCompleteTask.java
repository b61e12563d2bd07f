/*
 * Fills the application's shared progress bar by setting it to 100 whenever the task is run.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ProgressCompleteTask implements Runnable {

	ProgressCompleteTask(final FrameLoadContext context) {
		owner = context;
	}

	@Override
	public void run() {
		AstroPixelProcessor.progressBar.setValue(100);
	}

	final FrameLoadContext owner;
}
