package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Holds off redrawing while the viewer is being resized or detached. The constructor records the
 * scroll position as 0..1 ratios, along with the scale. The background loop waits until no new
 * redraw request has arrived for 500 ms. done() then restores the scale and redraws.
 */
public class ImageViewerDrawOnHoldWorker extends SwingWorker {

    private static double savedScale;
    public static boolean pendingRedraw;

    public ImageViewerDrawOnHoldWorker() {
        // Only the first worker of a hold captures state. While imageViewerDetaching is set, a new
        // instance leaves every field untouched.
        if (!ImageViewerState.imageViewerDetaching) {
            pendingRedraw = true;
            ImageViewerState.imageViewerDetaching = true;
            savedScale = ImageViewerState.imageScale;
            if (!AstroPixelProcessor.imageViewerDetached) {
                if (!AstroPixelProcessor.glAvailable || !AstroPixelProcessor.glEnabled) {
                    if (ImageViewerState.viewerHolder.viewer != null) {
                        // Ratio = value / (maximum - visible amount), e.g. 300 / (1000 - 400) =
                        // 0.5. A bar that shows everything gives 0/0 = NaN, which is replaced by
                        // 0.5 below.
                        ImageViewerState.horizontalRatio = (double) AstroPixelProcessor.mainHorizontalBar.getValue()
                            / (AstroPixelProcessor.mainHorizontalBar.getMaximum()
                            - AstroPixelProcessor.mainHorizontalBar.getVisibleAmount());
                        ImageViewerState.verticalRatio = (double) AstroPixelProcessor.mainVerticalBar.getValue()
                            / (AstroPixelProcessor.mainVerticalBar.getMaximum()
                            - AstroPixelProcessor.mainVerticalBar.getVisibleAmount());
                    }
                } else if (EmbeddedGlImageViewer.fallbackReady) {
                    ImageViewerState.horizontalRatio = (double) AstroPixelProcessor.mainHorizontalBar.getValue()
                        / (AstroPixelProcessor.mainHorizontalBar.getMaximum()
                        - AstroPixelProcessor.mainHorizontalBar.getVisibleAmount());
                    ImageViewerState.verticalRatio = (double) AstroPixelProcessor.mainVerticalBar.getValue()
                        / (AstroPixelProcessor.mainVerticalBar.getMaximum()
                        - AstroPixelProcessor.mainVerticalBar.getVisibleAmount());
                }
            } else if (!AstroPixelProcessor.glAvailable || !AstroPixelProcessor.glEnabled) {
                if (ImageViewerState.viewerHolder.viewer != null) {
                    ImageViewerState.horizontalRatio = (double) AstroPixelProcessor.mainHorizontalBar.getValue()
                        / (AstroPixelProcessor.mainHorizontalBar.getMaximum()
                        - AstroPixelProcessor.mainHorizontalBar.getVisibleAmount());
                    ImageViewerState.verticalRatio = (double) AstroPixelProcessor.mainVerticalBar.getValue()
                        / (AstroPixelProcessor.mainVerticalBar.getMaximum()
                        - AstroPixelProcessor.mainVerticalBar.getVisibleAmount());
                }
            } else {
                if (GlImageViewer.glReady) {
                    ImageViewerState.horizontalRatio = (double) AstroPixelProcessor.detachedHorizontalBar.getValue()
                        / (AstroPixelProcessor.detachedHorizontalBar.getMaximum()
                        - AstroPixelProcessor.detachedHorizontalBar.getVisibleAmount());
                    ImageViewerState.verticalRatio = (double) AstroPixelProcessor.detachedVerticalBar.getValue()
                        / (AstroPixelProcessor.detachedVerticalBar.getMaximum()
                        - AstroPixelProcessor.detachedVerticalBar.getVisibleAmount());
                }
                // The detached scroll bars stay removed for the whole hold; done() adds them back
                // only on the OpenGL path.
                AstroPixelProcessor.detachedPanel.remove(AstroPixelProcessor.detachedHorizontalBar);
                AstroPixelProcessor.detachedPanel.remove(AstroPixelProcessor.detachedVerticalBar);
                AstroPixelProcessor.detachedPanel.revalidate();
                AstroPixelProcessor.detachedPanel.repaint();
            }
            if (Double.isNaN(ImageViewerState.horizontalRatio))
                ImageViewerState.horizontalRatio = 0.5;
            if (Double.isNaN(ImageViewerState.verticalRatio))
                ImageViewerState.verticalRatio = 0.5;
        }
    }

    @Override
    protected Object doInBackground() {
        return pollDividerRatio();
    }

    protected Void pollDividerRatio() {
        // Each pass clears the flag and then sleeps, so the loop ends only after a 500 ms sleep
        // during which pendingRedraw was not set again.
        while (pendingRedraw) {
            pendingRedraw = false;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                cancel(true);
            }
            if (!AstroPixelProcessor.imageViewerDetached) {
                AstroPixelProcessor.splitPaneWidth = AstroPixelProcessor.splitPane.getWidth();
                AstroPixelProcessor.splitDividerLocation = AstroPixelProcessor.splitPane.getDividerLocation();
                // e.g. a divider at 400 in a 1010-wide pane with a 10-wide divider gives 400 /
                // (1010 - 10) = 0.4.
                AstroPixelProcessor.splitDividerRatio = (double) AstroPixelProcessor.splitDividerLocation / (AstroPixelProcessor.splitPaneWidth
                    - AstroPixelProcessor.splitPane.getDividerSize());
            }
        }
        if (isCancelled())
            return null;
        else
            return null;
    }

    @Override
    protected void done() {
        // get() rethrows a cancel or failure of the background loop. In that case the scale
        // restore and redraw are skipped, but the flags below are still cleared.
        try {
            get();
            ImageViewerState.imageScale = savedScale;
            ImageViewerState.repaintFlag = true;
            ImageViewerState.refreshFlag = true;
            ChartLayoutListener.scheduleRelayout();
            if (!AstroPixelProcessor.imageViewerDetached) {
                if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
                    ImageViewerState.imageViewerDetaching = false;
                    ImageViewerState.embeddedViewer.display();
                }
            } else if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
                AstroPixelProcessor.detachedPanel.add(AstroPixelProcessor.detachedVerticalBar, BorderLayout.EAST);
                AstroPixelProcessor.detachedPanel.add(AstroPixelProcessor.detachedHorizontalBar, BorderLayout.SOUTH);
                AstroPixelProcessor.detachedPanel.revalidate();
                AstroPixelProcessor.detachedPanel.repaint();
                ImageViewerState.imageViewerDetaching = false;
                ImageViewerState.detachedViewer.display();
            }
        } catch (InterruptedException | CancellationException ignore) {
        } catch (ExecutionException e) {
            ErrorLogger.logError(e, new String("ImageViewerDrawOnHoldWorker"));
        }
        // Runs for every outcome, so the next worker can start a new hold.
        pendingRedraw = false;
        ImageViewerState.imageViewerDetaching = false;
    }

}
