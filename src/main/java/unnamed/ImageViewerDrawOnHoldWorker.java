/*
 * Holds off the image viewer's redraw while the viewer is being detached or reattached, then
 * restores zoom, scroll bars and redraw once the layout has stopped changing. The constructor runs
 * on the creating thread. It records zoom and scroll ratios and sets
 * ThreadPools.imageViewerDetaching as a guard. doInBackground waits until pendingRedraw stays
 * false for a whole 500 ms pass, recording the split-pane divider ratio on each pass. done then
 * restores state on the Swing event thread and clears the guard.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImageViewerDrawOnHoldWorker extends SwingWorker {

    /**
     * Zoom captured when the hold starts and written back to ThreadPools.zoomScale in done.
     */
    private static double savedScale;
    /**
     * Public so other code can set it to true and extend the hold by another 500 ms pass; it is
     * cleared at the start of each pass and again in done.
     */
    public static boolean pendingRedraw;

    public ImageViewerDrawOnHoldWorker() {
        // If a hold is already in progress the constructor does nothing, so only the first worker
        // records zoom and scroll positions.
        if (!ThreadPools.imageViewerDetaching) {
            pendingRedraw = true;
            ThreadPools.imageViewerDetaching = true;
            savedScale = ThreadPools.zoomScale;
            if (!AstroPixelProcessor.imageViewerDetached) {
                if (!AstroPixelProcessor.glAvailable || !AstroPixelProcessor.glEnabled) {
                    if (ThreadPools.cpuViewer != null) {
                        // The ratio is the scroll value over its usable range, e.g. value 300,
                        // maximum 1000, visible 400 gives 300 / 600 = 0.5.
                        ThreadPools.horizontalScrollRatio = (double) AstroPixelProcessor.cpuHorizontalScrollBar.getValue()
                            / (AstroPixelProcessor.cpuHorizontalScrollBar.getMaximum()
                            - AstroPixelProcessor.cpuHorizontalScrollBar.getVisibleAmount());
                        ThreadPools.verticalScrollRatio = (double) AstroPixelProcessor.cpuVerticalScrollBar.getValue()
                            / (AstroPixelProcessor.cpuVerticalScrollBar.getMaximum()
                            - AstroPixelProcessor.cpuVerticalScrollBar.getVisibleAmount());
                    }
                } else if (GlFallbackImageViewer.glReady) {
                    // With OpenGL on while attached, the ratios are still read from the CPU scroll
                    // bars, and only if the fallback viewer reports glReady.
                    ThreadPools.horizontalScrollRatio = (double) AstroPixelProcessor.cpuHorizontalScrollBar.getValue()
                        / (AstroPixelProcessor.cpuHorizontalScrollBar.getMaximum()
                        - AstroPixelProcessor.cpuHorizontalScrollBar.getVisibleAmount());
                    ThreadPools.verticalScrollRatio = (double) AstroPixelProcessor.cpuVerticalScrollBar.getValue()
                        / (AstroPixelProcessor.cpuVerticalScrollBar.getMaximum()
                        - AstroPixelProcessor.cpuVerticalScrollBar.getVisibleAmount());
                }
            } else if (!AstroPixelProcessor.glAvailable || !AstroPixelProcessor.glEnabled) {
                if (ThreadPools.cpuViewer != null) {
                    ThreadPools.horizontalScrollRatio = (double) AstroPixelProcessor.cpuHorizontalScrollBar.getValue()
                        / (AstroPixelProcessor.cpuHorizontalScrollBar.getMaximum()
                        - AstroPixelProcessor.cpuHorizontalScrollBar.getVisibleAmount());
                    ThreadPools.verticalScrollRatio = (double) AstroPixelProcessor.cpuVerticalScrollBar.getValue()
                        / (AstroPixelProcessor.cpuVerticalScrollBar.getMaximum()
                        - AstroPixelProcessor.cpuVerticalScrollBar.getVisibleAmount());
                }
            } else {
                // Detached with OpenGL: ratios come from the OpenGL window's own scroll bars,
                // which are then taken out of the window until done adds them back at EAST and
                // SOUTH.
                if (GlImageViewer.glReady) {
                    ThreadPools.horizontalScrollRatio = (double) AstroPixelProcessor.glHorizontalScrollBar.getValue()
                        / (AstroPixelProcessor.glHorizontalScrollBar.getMaximum()
                        - AstroPixelProcessor.glHorizontalScrollBar.getVisibleAmount());
                    ThreadPools.verticalScrollRatio = (double) AstroPixelProcessor.glVerticalScrollBar.getValue()
                        / (AstroPixelProcessor.glVerticalScrollBar.getMaximum()
                        - AstroPixelProcessor.glVerticalScrollBar.getVisibleAmount());
                }
                AstroPixelProcessor.glViewerWindow.remove(AstroPixelProcessor.glHorizontalScrollBar);
                AstroPixelProcessor.glViewerWindow.remove(AstroPixelProcessor.glVerticalScrollBar);
                AstroPixelProcessor.glViewerWindow.revalidate();
                AstroPixelProcessor.glViewerWindow.repaint();
            }
            // A 0 / 0 division, when a bar's maximum equals its visible amount and its value is 0,
            // yields NaN, and the position falls back to the centre, 0.5.
            if (Double.isNaN(ThreadPools.horizontalScrollRatio))
                ThreadPools.horizontalScrollRatio = 0.5;
            if (Double.isNaN(ThreadPools.verticalScrollRatio))
                ThreadPools.verticalScrollRatio = 0.5;
        }
    }

    @Override
    protected Object doInBackground() {
        return pollDividerRatio();
    }

    protected Void pollDividerRatio() {
        // Debounce loop: each pass clears the flag and sleeps 500 ms, and the loop ends only when
        // nothing set the flag back to true during that sleep. An interrupt cancels the worker,
        // but the loop still checks the flag.
        while (pendingRedraw) {
            pendingRedraw = false;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                cancel(true);
            }
            if (!AstroPixelProcessor.imageViewerDetached) {
                // While attached, the divider ratio is refreshed on each pass, e.g. divider 600 in
                // a 1210-wide pane with a 10-wide divider gives 600 / (1210 - 10) = 0.5.
                AstroPixelProcessor.viewerSplitWidth = AstroPixelProcessor.splitPane.getWidth();
                AstroPixelProcessor.viewerSplitDivider = AstroPixelProcessor.splitPane.getDividerLocation();
                AstroPixelProcessor.viewerSplitRatio = (double) AstroPixelProcessor.viewerSplitDivider / (AstroPixelProcessor.viewerSplitWidth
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
        // get rethrows a failure from the background pass; a cancellation skips every restore step
        // and goes straight to clearing the flags at the end.
        try {
            get();
            // Puts back the zoom saved at the start and raises the repaint and scroll-restore
            // flags before the relayout is scheduled.
            ThreadPools.zoomScale = savedScale;
            ThreadPools.repaintFlag = true;
            ThreadPools.restoreScrollPending = true;
            ChartLayoutListener.scheduleRelayout();
            // Attached with OpenGL redraws through the fallback viewer; detached with OpenGL first
            // puts the scroll bars back; the CPU viewer gets no explicit display call here.
            if (!AstroPixelProcessor.imageViewerDetached) {
                if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
                    ThreadPools.imageViewerDetaching = false;
                    ThreadPools.fallbackViewer.display();
                }
            } else if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
                AstroPixelProcessor.glViewerWindow.add(AstroPixelProcessor.glVerticalScrollBar, BorderLayout.EAST);
                AstroPixelProcessor.glViewerWindow.add(AstroPixelProcessor.glHorizontalScrollBar, BorderLayout.SOUTH);
                AstroPixelProcessor.glViewerWindow.revalidate();
                AstroPixelProcessor.glViewerWindow.repaint();
                ThreadPools.imageViewerDetaching = false;
                ThreadPools.glViewer.display();
            }
        } catch (InterruptedException | CancellationException ignore) {
        } catch (ExecutionException e) {
            ErrorLogger.log(e, "ImageViewerDrawOnHoldWorker");
        }
        // Cleared in every case, including after errors and cancellation, so a later worker can
        // start a new hold.
        pendingRedraw = false;
        ThreadPools.imageViewerDetaching = false;
    }

}
