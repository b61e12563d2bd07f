/*
 * Refresh step for the OpenGL viewer: resets zoom when fit-to-window is on or a pending request
 * asks for it, repaints, updates the status label and then throttles.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ViewerRefreshRunnable implements Runnable {

    final GlImageViewer owner;

    ViewerRefreshRunnable(GlImageViewer owner) {
        this.owner=owner;
    }

    @Override
    public void run() {
        if (AstroPixelProcessor.fitToWindowBox.isSelected())
            ThreadPools.zoomScale = 1.0;
        else if (!AstroPixelProcessor.fitToWindowBox.isSelected()) {
        }
        // One-shot request: zoom goes back to 1.0 once and the flag is cleared.
        if (ThreadPools.detachFrameListing) {
            ThreadPools.zoomScale = 1.0;
            ThreadPools.detachFrameListing = false;
        }
        if (ThreadPools.glViewer != null) ThreadPools.glViewer.display();   // repaint the detached viewer

        // The status label shows GlImageViewer.glStatusText unless statusSuppressed is set.
        if (!ThreadPools.statusSuppressed) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.enabledColor);
            AstroPixelProcessor.statusLabel.setText(GlImageViewer.glStatusText);
            AstroPixelProcessor.contentPanel.revalidate();
            AstroPixelProcessor.contentPanel.repaint();
        }
        if (ThreadPools.glViewer != null) {
            ThreadPools.glViewer.throttle(10);
        }
    }
}
