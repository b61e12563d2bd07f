/*
 * Runs background calibration off the Swing event thread. It estimates local background locations
 * inside the area select boxes, feeds them with the channel-selected image data to a neutralizer
 * worker, then hands the result to the image viewer and waits until its finished flag turns true.
 * Both compute stages run as separate workers on shared executors and are polled every
 * millisecond, so a cancel of this worker can be passed on to the running stage. The constructor
 * disables Undo and OK, and done() restores them, closes the progress dialog and refreshes the
 * current viewer.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class BackgroundCalibrationWorker extends SwingWorker {

    /**
     * Input image data, used by the estimate stage and by channel selection, then set to null so
     * this worker stops holding it.
     */
    private Object[] data;
    final TaskPanel taskPanel;

    BackgroundCalibrationWorker(TaskPanel taskPanel, Object[] data) {

        super();
        this.taskPanel = taskPanel;
        this.data = data;

        CalibrationState.setBusy(false);
        ThreadPools.ensureStarted();

        // Undo and OK stay disabled for the whole run; done() turns them back on whatever the
        // outcome.
        taskPanel.undoButton.setEnabled(false);
        taskPanel.okButton.setEnabled(false);
        taskPanel.undoButton.setForeground(Color.LIGHT_GRAY);

    }

    protected Object[] computeCalibration() {

        // show progress dialog
        TaskPanel.progressDialog = new ProgressDialog("Please wait, calibrating background...", AstroPixelProcessor.progressIcon);
        setProgress(Math.min(1, 100));

        // get area select boxes
        int[][] areaSelectBoxes = taskPanel.getBoxCoordinates();

        // get local background data
        SwingUtilities.invokeLater(new GetLocalDataLogTask(this));
        String estimatorName = AstroPixelProcessor.estimatorLabels[1];
        String estimatorOption = AstroPixelProcessor.estimatorOptions[1];
        LocationScaleEstimateWorker estimateWorker = new LocationScaleEstimateWorker(data, null, estimatorName, estimatorOption,
          false, -1, -1, -1, true, 0, areaSelectBoxes, false);
        ThreadPools.locationScaleExecutor.submit(estimateWorker);
        // Polls instead of blocking on get(), so a cancel of this worker reaches the running
        // estimate worker within about one millisecond.
        while (!estimateWorker.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {}
            if (isCancelled()) {
                estimateWorker.cancel(true);
                estimateWorker = null;
                return null;
            }
        }
        double[][] estimates = null;
        try {
            estimates = (double[][]) estimateWorker.get();
        } catch (InterruptedException e) {
            // Any failure cancels this worker, so the check below returns null before the null
            // estimates array is read.
            cancel(true);
        } catch (ExecutionException e) {
            ErrorLogger.log(e, "LokationAndScaleEstimateWorker");
            cancel(true);
        } catch (CancellationException e) {
            cancel(true);
        }
        if (isCancelled()) {return null;}
        estimateWorker = null;
        // Only the first row of the estimates, the locations, goes on to the neutralizer.
        double[] locations = estimates[0];
        estimates = null;
        if (isCancelled()) {return null;}
        setProgress(Math.min(5, 100));

        Object[] sharedData = ChannelSelector.select(data, false);
        data = null;
        if (isCancelled()) {return null;}
        setProgress(Math.min(15, 100));

        // create calibrated image
        SwingUtilities.invokeLater(new CreateCalibratedImageLogTask(this));
        BackgroundNeutralizerWorker neutralizerWorker = new BackgroundNeutralizerWorker(sharedData, locations);
        ThreadPools.backgroundCalibrationExecutor.submit(neutralizerWorker);
        while (!neutralizerWorker.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {}
            if (isCancelled()) {
                neutralizerWorker.cancel(true);
                neutralizerWorker = null;
                return null;
            }
            // Maps the neutralizer's 0–100 progress into 15–84: 50 gives 15 + 34.5 = 49, and 100
            // gives 84.
            setProgress(Math.min((int) (15.0 + (0.69 * neutralizerWorker.getProgress())), 100));
        }
        try {
            sharedData = (Object[]) neutralizerWorker.get();
        } catch (InterruptedException e) {
            cancel(true);
        } catch (ExecutionException e) {
            ErrorLogger.log(e, "BackGroundCalibraterWorker");
            cancel(true);
        } catch (CancellationException e) {
            cancel(true);
        }
        neutralizerWorker = null;
        if (isCancelled()) {return null;}
        setProgress(Math.min(84, 100));

        // finish by sending image to viewer
        sharedData[30] = sharedData[28];
        SwingUtilities.invokeLater(new SendImageLogTask(this));
        Object[] resultData = ChannelSelector.select(sharedData, false);
        // Reset before show() so a true left from an earlier run cannot end the wait early.
        CalibrationState.finished = false;
        ImageViewer.show(sharedData);
        sharedData = null;
        while (!CalibrationState.finished){
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Unlike the earlier loops, an interrupt here ends the run with null.
                return null;
            }
            // Maps the calibration task's 0–100 progress into 85–99: 50 gives 85 + 7 = 92.
            setProgress(Math.min((int)(85 + ((ThreadPools.calibrationTask.getProgress()/100.0)*14.0)), 100));
        }
        SwingUtilities.invokeLater(() -> {
            AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
            // The divider is reset to the stored ratio only when it sits below 100 pixels.
            if (AstroPixelProcessor.splitPane.getDividerLocation() < 100) {
                AstroPixelProcessor.splitPane.setDividerLocation(TaskPanel.dividerRatio);
            }
        });
        setProgress(Math.min(100, 100));

        // Delivered through get() in done(), which discards the value.
        return resultData;

    }

    /**
     * SwingWorker calls this on the event thread once the background work ends, even after a
     * cancel.
     */
    @Override
    public void done() {

        // show image in current viewer
        try {
            get();
            // get() rethrows a failure or cancellation, so the viewer refresh happens only after a
            // normal finish.
            if (AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled){
                if (AstroPixelProcessor.imageViewerDetached) {
                    ThreadPools.glViewer.display();
                } else {
                    ThreadPools.fallbackViewer.display();
                }
            } else {
                ThreadPools.cpuViewer.repaint();
            }
        } catch(InterruptedException e) {
        } catch (java.util.concurrent.ExecutionException e) {
            ErrorLogger.log(e, "CalibrateBackgroundAndShowResultTask");
        } catch (CancellationException e) {
        }
        // Sits outside the try, so the dialog is closed and the buttons restored after every
        // outcome.
        if (TaskPanel.progressDialog != null) {
            TaskPanel.progressDialog.close();
            TaskPanel.progressDialog = null;
        }

        // re-enable Undo Last button and exit
        taskPanel.undoButton.setEnabled(true);
        taskPanel.okButton.setEnabled(true);
        taskPanel.undoButton.setForeground(Color.BLACK);
        data = null;
        // Puts back the info text and colour saved in the panel, if any were saved.
        if (taskPanel.savedInfoText != null) {
            taskPanel.infoArea.setText(taskPanel.savedInfoText);
            taskPanel.infoArea.setForeground(taskPanel.savedForeground);
        }
        TaskPanel.scrollResultToBottom();
        System.gc();

    }

    @Override
    protected Object doInBackground() {
        return computeCalibration();
    }

}
