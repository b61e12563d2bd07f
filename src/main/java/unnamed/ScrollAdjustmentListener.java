/*
 * Tracks the two viewer scrollbars through shared fields: each of their events copies both current
 * values and, with an image shown, a relative position. A finished adjustment may ask the viewer
 * for a repaint; an ongoing drag cancels queued work instead.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Adjustable;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Stores the scroll positions when either scrollbar moves; a finished
 * adjustment schedules a repaint, an ongoing one cancels pending work.
 * 
 */
public class ScrollAdjustmentListener implements AdjustmentListener {
    
    final ThreadPools owner;

    public ScrollAdjustmentListener(ThreadPools pools) {
        owner = pools;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent ae) {

        // Events are ignored entirely while a zoom is active with its layout still pending, so no
        // positions or ratios are recorded then.
        if (ThreadPools.cpuViewer.zoomActive && ThreadPools.cpuViewer.layoutPending) {
            return;
        }

        Adjustable source = (Adjustable) ae.getSource();

        if (source == AstroPixelProcessor.cpuHorizontalScrollBar || source == AstroPixelProcessor.cpuVerticalScrollBar) {

            AstroPixelProcessor.horizontalScrollValue = AstroPixelProcessor.cpuHorizontalScrollBar.getValue();
            AstroPixelProcessor.verticalScrollValue = AstroPixelProcessor.cpuVerticalScrollBar.getValue();

            if (ThreadPools.cpuViewer.currentImage != null) {

                // Remember the relative scroll position
                if (AstroPixelProcessor.horizontalScrollValue != 0 && AstroPixelProcessor.verticalScrollValue != 0) {
                    // Ratio is value over the scrollable range, maximum minus visible amount:
                    // value 300, maximum 1300 and visible 300 give 300 / 1000 = 0.3. When either
                    // bar sits at 0 the previous ratios are kept.
                    ThreadPools.horizontalScrollRatio = (double) AstroPixelProcessor.cpuHorizontalScrollBar.getValue() / (double) (AstroPixelProcessor.cpuHorizontalScrollBar.getMaximum() - AstroPixelProcessor.cpuHorizontalScrollBar.getVisibleAmount());
                    ThreadPools.verticalScrollRatio = (double) AstroPixelProcessor.cpuVerticalScrollBar.getValue() / (double) (AstroPixelProcessor.cpuVerticalScrollBar.getMaximum() - AstroPixelProcessor.cpuVerticalScrollBar.getVisibleAmount());
                }
            }

            if (!ae.getValueIsAdjusting()) {

                if (ThreadPools.refreshEnabled) {
                    if (!ThreadPools.cpuViewer.busy) {
                        if (!ThreadPools.loadingFiles) {
                            if (!ThreadPools.dragInProgress) {
                                if (!ThreadPools.wheelInProgress) {
                                    // A repaint is scheduled only when refresh is enabled, the
                                    // viewer is not busy, no files are loading and no drag or
                                    // wheel action is running.
                                    ThreadPools.cpuViewer.scheduleRepaint(25);
                                }
                            }
                        }
                    }
                }

            } else if (ae.getValueIsAdjusting()) {
                // While the user is still dragging, the flag is raised, the viewer's pending
                // repaint is cancelled and any pending task is cancelled and cleared.
                ThreadPools.scrollbarAdjusting = true;
                ThreadPools.cpuViewer.cancelRepaint();
                if (ThreadPools.pendingTask != null) {
                    ThreadPools.pendingTask.cancel(true);
                    ThreadPools.pendingTask = null;
                }
            }
        }
    }
}
