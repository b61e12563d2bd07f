/*
 * Reports a failed frame load by storing the message in ProcessingFlags.loadError, showing it in
 * the status label in the error color, refreshing the content panel and filling the progress bar.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class FrameLoadErrorTask implements Runnable {

	FrameLoadErrorTask(final FrameLoadContext context) {
		owner = context;
	}

	@Override
	public void run() {
		String file = owner.frameFile.getAbsolutePath();
		// Long paths keep only their last 51 characters, so a 60-character path becomes ".." plus
		// characters 9 to 59.
		if (file.length() > 51) {
			file = ".." + file.substring(file.length() - 51, file.length());
		}
		ProcessingFlags.loadError = "failed to load frame: " + file;
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
		AstroPixelProcessor.statusLabel.setText(ProcessingFlags.loadError);
		AstroPixelProcessor.contentPanel.revalidate();
		AstroPixelProcessor.contentPanel.repaint();
		AstroPixelProcessor.progressBar.setValue(100);
	}

	final FrameLoadContext owner;
}
