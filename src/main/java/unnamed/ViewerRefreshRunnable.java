package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ViewerRefreshRunnable implements Runnable {

    final GlImageViewer owner;

    ViewerRefreshRunnable(GlImageViewer owner) {
        this.owner=owner;
    }

    @Override
    public void run() {
        // Fit to window forces the scale to 1.0; otherwise the scale is left as it is.
        if (AstroPixelProcessor.fitToWindowBox.isSelected())
            ImageViewerState.imageScale = 1.0;
        else if (!AstroPixelProcessor.fitToWindowBox.isSelected()) {
        }
        // One-shot request: resets the scale once, then is cleared.
        if (ImageViewerState.detachFrameListing) {
            ImageViewerState.imageScale = 1.0;
            ImageViewerState.detachFrameListing = false;
        }
        ImageViewerState.detachedViewer.display();   // repaint the detached viewer

        // The status text is updated only while it is not suppressed.
        if (!ImageViewerState.statusSuppressed) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.enabledColor);
            AstroPixelProcessor.statusLabel.setText(GlImageViewer.glStatusText);
            AstroPixelProcessor.contentPane.revalidate();
            AstroPixelProcessor.contentPane.repaint();
        }
        if (ImageViewerState.detachedViewer != null) {
            ImageViewerState.detachedViewer.throttle(10);
        }
    }
}
