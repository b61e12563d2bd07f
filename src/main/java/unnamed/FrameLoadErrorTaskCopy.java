/*
 * Reports a failed frame load by storing the message in ProcessingFlags.loadError, showing it in
 * the status label in the error color, and filling the progress bar.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class FrameLoadErrorTaskCopy implements Runnable {		
	
	final FrameLoadContext owner;
	
	FrameLoadErrorTaskCopy(FrameLoadContext context) { this.owner = context; }

	@Override
	public void run() {
		String file = owner.frameFile.getAbsolutePath();
		// Paths over 51 characters are cut to ".." plus their last 51, so the end of the path
		// stays visible.
		if (file.length() > 51) {
			file = ".." + file.substring(file.length() - 51, file.length());
		}
		ProcessingFlags.loadError = "failed to load frame: " + file;
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
		AstroPixelProcessor.statusLabel.setText(ProcessingFlags.loadError);
		// Clearing the panel first leaves the status label as its only component before the panel
		// is revalidated and repainted.
		AstroPixelProcessor.contentPanel.removeAll();
		AstroPixelProcessor.contentPanel.add(AstroPixelProcessor.statusLabel);
		AstroPixelProcessor.contentPanel.revalidate();
		AstroPixelProcessor.contentPanel.repaint();
		AstroPixelProcessor.progressBar.setValue(100);
	}
}
