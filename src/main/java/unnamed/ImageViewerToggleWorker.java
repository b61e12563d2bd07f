/*
 * Swaps the image viewer between the OpenGL and CPU implementations when the toggle changes state,
 * keeping the GUI responsive until the reloaded image has had time to appear. The constructor does
 * the swap itself on the creating thread. It locks the toggle, saves the layout and captures
 * scroll ratios from the viewer being replaced. It then swaps viewers and resubmits the
 * calibration task with the last image's file and arguments. doInBackground only waits for that
 * task, and done saves the viewer mode and unlocks the toggle.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.UserPreferences;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Light worker to allow GUI to respond while viewers swap
 */
public class ImageViewerToggleWorker extends SwingWorker {

    /**
     * The toggle's ItemEvent; only its state change is read, to choose the direction of the swap.
     */
    private ItemEvent toggleEvent;

    public ImageViewerToggleWorker(ItemEvent toggleEvent){
        // Stays disabled until done runs, so a second click cannot start an overlapping swap. This
        // also happens when OpenGL is unavailable and nothing else is done.
        AstroPixelProcessor.imageViewerToggle.setEnabled(false);
        this.toggleEvent=toggleEvent;
        UserPreferences.saveWindowLayout();
        if(AstroPixelProcessor.glAvailable) {
            // file and args stay null unless CalibrationState holds arguments from an earlier
            // load; with null args no calibration task is started after the swap.
            File file=null;
            Object[] args = null;
            if (CalibrationState.args != null) {
                file = CalibrationState.file;
                args = CalibrationState.args;
            }

            // Scroll ratios come from whichever viewer is shown now. Attached OpenGL mode reads
            // the CPU bars when the fallback viewer is ready, detached OpenGL mode reads the
            // OpenGL bars, and CPU mode reads the CPU bars when a CPU viewer exists. For example,
            // value 150, maximum 600, visible 300 gives 150 / 300 = 0.5.
            if (AstroPixelProcessor.glEnabled) {
                if (!AstroPixelProcessor.imageViewerDetached) {
                    if (GlFallbackImageViewer.glReady) {
                        ThreadPools.horizontalScrollRatio = (double) AstroPixelProcessor.cpuHorizontalScrollBar.getValue()
                                / (AstroPixelProcessor.cpuHorizontalScrollBar.getMaximum()
                                - AstroPixelProcessor.cpuHorizontalScrollBar.getVisibleAmount());
                        ThreadPools.verticalScrollRatio = (double) AstroPixelProcessor.cpuVerticalScrollBar.getValue()
                                / (AstroPixelProcessor.cpuVerticalScrollBar.getMaximum()
                                - AstroPixelProcessor.cpuVerticalScrollBar.getVisibleAmount());
                    }
                } else if (GlImageViewer.glReady) {
                    ThreadPools.horizontalScrollRatio = (double) AstroPixelProcessor.glHorizontalScrollBar.getValue()
                            / (AstroPixelProcessor.glHorizontalScrollBar.getMaximum()
                            - AstroPixelProcessor.glHorizontalScrollBar.getVisibleAmount());
                    ThreadPools.verticalScrollRatio = (double) AstroPixelProcessor.glVerticalScrollBar.getValue()
                            / (AstroPixelProcessor.glVerticalScrollBar.getMaximum()
                            - AstroPixelProcessor.glVerticalScrollBar.getVisibleAmount());

                }
            } else if (ThreadPools.cpuViewer != null) {
                ThreadPools.horizontalScrollRatio = (double) AstroPixelProcessor.cpuHorizontalScrollBar.getValue()
                        / (AstroPixelProcessor.cpuHorizontalScrollBar.getMaximum()
                        - AstroPixelProcessor.cpuHorizontalScrollBar.getVisibleAmount());
                ThreadPools.verticalScrollRatio = (double) AstroPixelProcessor.cpuVerticalScrollBar.getValue()
                        / (AstroPixelProcessor.cpuVerticalScrollBar.getMaximum()
                        - AstroPixelProcessor.cpuVerticalScrollBar.getVisibleAmount());
            }
            // A bar with no scroll range and value 0 gives 0 / 0 = NaN, which is replaced by the
            // centre position 0.5.
            if (Double.isNaN(ThreadPools.horizontalScrollRatio))
                ThreadPools.horizontalScrollRatio = 0.5;
            if (Double.isNaN(ThreadPools.verticalScrollRatio))
                ThreadPools.verticalScrollRatio = 0.5;

            // SELECTED means switch to OpenGL; any other state change switches back to the CPU
            // viewer.
            if (this.toggleEvent.getStateChange() == ItemEvent.SELECTED) {
                // Skipped when OpenGL is already enabled or a switch is already marked in
                // progress, so a repeated SELECTED event does not rebuild the viewer.
                if(!AstroPixelProcessor.glSwitching && !AstroPixelProcessor.glEnabled) {
                    // The CPU viewer is disposed before the OpenGL one is created, and glEnabled
                    // is set only after both calls.
                    ImageViewerSwitcher.disposeCpuViewer();
                    ImageViewerSwitcher.createOpenGlViewer();
                    AstroPixelProcessor.glEnabled = true;
                    // glSwitching stays true after this switch and is cleared only by the deselect
                    // branch below.
                    AstroPixelProcessor.glSwitching = true;
                    ConsolePanel.writeLine("IMAGE VIEWER: enabling openGL image viewer");
                    AstroPixelProcessor.imageViewerToggle.setForeground(AstroPixelProcessor.enabledColor);
                    AstroPixelProcessor.imageViewerToggle.setBackground(new Color(20, 20, 20));
                    AstroPixelProcessor.imageViewerToggle.repaint();
                    ThreadPools.repaintFlag = true;
                    ThreadPools.restoreScrollPending = true;
                    // Restart rule: start a new task when none exists or the last one is done. A
                    // task still running is first cancelled and its listener removed. Each new
                    // CalibrationState is registered as its own property-change listener before it
                    // is submitted to ThreadPools.executor.
                    if (args != null) {
                        if (ThreadPools.calibrationTask == null) {
                            ThreadPools.calibrationTask = new CalibrationState(args, false, file, false);
                            ThreadPools.calibrationTask.addPropertyChangeListener(ThreadPools.calibrationTask);
                            ThreadPools.executor.submit(ThreadPools.calibrationTask);
                        } else if (args != null) {
                            if (ThreadPools.calibrationTask.isDone()) {
                                ThreadPools.calibrationTask = new CalibrationState(args, false, file, false);
                                ThreadPools.calibrationTask.addPropertyChangeListener(ThreadPools.calibrationTask);
                                ThreadPools.executor.submit(ThreadPools.calibrationTask);
                            } else if (!ThreadPools.calibrationTask.isDone()) {
                                ThreadPools.calibrationTask.cancel(true);
                                ThreadPools.calibrationTask.removePropertyChangeListener(ThreadPools.calibrationTask);
                                ThreadPools.calibrationTask = new CalibrationState(args, false, file, false);
                                ThreadPools.calibrationTask.addPropertyChangeListener(ThreadPools.calibrationTask);
                                ThreadPools.executor.submit(ThreadPools.calibrationTask);
                            }
                        }
                    }
                }
            } else {
                // The deselect path has no glSwitching check: it always tears down the OpenGL
                // viewer, builds the CPU viewer and resets both glEnabled and glSwitching.
                ImageViewerSwitcher.destroyOpenGlViewer();
                ImageViewerSwitcher.createCpuViewer();
                AstroPixelProcessor.glEnabled = false;
                AstroPixelProcessor.glSwitching = false;
                ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer");
                AstroPixelProcessor.imageViewerToggle.setForeground(AstroPixelProcessor.disabledColor);
                AstroPixelProcessor.imageViewerToggle.setBackground(new Color(20, 20, 20));
                AstroPixelProcessor.imageViewerToggle.repaint();
                ThreadPools.repaintFlag = true;
                ThreadPools.restoreScrollPending = true;
                // Same restart rule as in the enabling branch above.
                if (args != null) {
                    if (ThreadPools.calibrationTask == null) {
                        ThreadPools.calibrationTask = new CalibrationState(args, false, file, false);
                        ThreadPools.calibrationTask.addPropertyChangeListener(ThreadPools.calibrationTask);
                        ThreadPools.executor.submit(ThreadPools.calibrationTask);
                    } else if (args != null) {
                        if (ThreadPools.calibrationTask.isDone()) {
                            ThreadPools.calibrationTask = new CalibrationState(args, false, file, false);
                            ThreadPools.calibrationTask.addPropertyChangeListener(ThreadPools.calibrationTask);
                            ThreadPools.executor.submit(ThreadPools.calibrationTask);
                        } else if(!ThreadPools.calibrationTask.isDone()){
                            ThreadPools.calibrationTask.cancel(true);
                            ThreadPools.calibrationTask.removePropertyChangeListener(ThreadPools.calibrationTask);
                            ThreadPools.calibrationTask = new CalibrationState(args, false, file, false);
                            ThreadPools.calibrationTask.addPropertyChangeListener(ThreadPools.calibrationTask);
                            ThreadPools.executor.submit(ThreadPools.calibrationTask);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixed delays give the swap time to settle: 500 ms always, then, if a calibration task
     * exists, another 500 ms, polling every 500 ms until it is done, and a final 1000 ms. For
     * example, a task that has already finished costs 500 + 500 + 1000 = 2000 ms. An interrupt at
     * any sleep ends the wait early with null.
     */
    protected Void waitForImageLoad(){
        try{
            Thread.sleep(500);
        } catch(InterruptedException e){
            return null;
        }
        // The task read here is whatever ThreadPools.calibrationTask holds at that moment, which
        // may be one started elsewhere.
        if(ThreadPools.calibrationTask!=null){
            try{
                Thread.sleep(500);
            } catch(InterruptedException e){
                return null;
            }
            while(!ThreadPools.calibrationTask.isDone()){
                try{
                    Thread.sleep(500);
                }catch(InterruptedException e){
                    return null;
                }
            }
            try{
                Thread.sleep(1000);
            } catch(InterruptedException e){
                return null;
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground(){
        return waitForImageLoad();
    }

    @Override
    protected void done(){
        // Failures in the wait are ignored, so the mode is saved and the toggle re-enabled
        // whatever happened.
        try{
            get();
        }catch(InterruptedException | ExecutionException ignore){
        }
        UserPreferences.saveImageViewerMode();
        AstroPixelProcessor.imageViewerToggle.setEnabled(true);
    }

}
