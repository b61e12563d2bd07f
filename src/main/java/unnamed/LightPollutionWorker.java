/*
 * Runs the light-pollution job for a task panel away from the event thread and then reports back.
 * The constructor disables the panel's controls. calculate, entered through doInBackground, either
 * builds a new model from area-box estimates or reuses the panel's stored result. It then either
 * subtracts and neutralizes the model against the image or shows the model itself, opening the
 * outcome in the image viewer and waiting on CalibrationState.finished. Each helper task is
 * started and polled every millisecond, and cancellation is checked between stages. done prints
 * per-channel statistics, rescores area boxes after a new model, repaints the viewer and
 * re-enables the controls.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class LightPollutionWorker extends SwingWorker{

    /**
     * Image data handed to the stages; slot 1 is read as the BufferedImage to model, and done
     * drops this reference.
     */
    private Object [] data;
    /**
     * Passed unchanged to BackgroundModelTask.
     */
    private int flexibility;
    /**
     * True builds a fresh model from the area boxes; false reuses panel.result. done rescores the
     * boxes only when this is true.
     */
    private boolean calculateModel;
    /**
     * Panel whose controls are disabled here and restored in done, and whose box coordinates and
     * stored result feed calculate.
     */
    final TaskPanel panel;

    /**
     * Disables the toggle and the undo, OK and remove buttons until done re-enables them, greying
     * all but OK. It also makes sure the shared pools exist before calculate submits to them.
     */
    LightPollutionWorker(TaskPanel tp,Object []data, int flexibility, boolean calculateModel){

        super();

        this.panel = tp;

        this.data = data;
        this.flexibility = flexibility;
        this.calculateModel = calculateModel;
        CalibrationState.setBusy(false);
        ThreadPools.ensureStarted();
        this.panel.showModelToggle.setEnabled(false);
        this.panel.showModelToggle.setForeground(Color.LIGHT_GRAY);
        this.panel.undoButton.setEnabled(false);
        this.panel.okButton.setEnabled(false);
        this.panel.undoButton.setForeground(Color.LIGHT_GRAY);
        this.panel.removeYellowButton.setEnabled(false);
        this.panel.removeYellowButton.setForeground(Color.LIGHT_GRAY);
        this.panel.removeRedButton.setEnabled(false);
        this.panel.removeRedButton.setForeground(Color.LIGHT_GRAY);
    }
    /**
     * Returns the result array that done reads at slots 5, 12, 13 and 14, or null once
     * cancellation is seen. Progress climbs through fixed marks: 1, 5, 10, then 10–39 while
     * modelling, 40, 45, 55, 60, 75, 75–99 while the viewer works, and finally 100. The reuse path
     * jumps from 1 straight to the later marks.
     */
    protected Object[] calculate(){

        // Math.min caps each value at 100, the most SwingWorker.setProgress accepts.
        setProgress(Math.min(1, 100));

        Object [] result = null;

        if(calculateModel) {
            // The dialog is kept in a static field so done can close it, whichever branch ran.
            TaskPanel.progressDialog = new ProgressDialog("Please wait, calculating light pollution model...", AstroPixelProcessor.mainWindow);

            // One read of the coordinates serves both the estimate and the sample count, so box
            // order ties estimates to samples.
            int [][] areaBoxes = this.panel.getBoxCoordinates();

            // Status messages are posted with invokeLater because this method runs off the event
            // thread.
            SwingUtilities.invokeLater(new BackgroundDataMessage(this));
            String shape = AstroPixelProcessor.estimatorLabels[1];
            String clipping = AstroPixelProcessor.estimatorOptions[1];
            LocationScaleEstimateWorker estimateWorker = new LocationScaleEstimateWorker(this.data, null, shape, clipping, true, -1, -1, -1, true, 0, areaBoxes, false);


            ThreadPools.locationScaleExecutor.submit(estimateWorker);
            // Polls every millisecond so that cancelling this worker is passed on to estimateWorker.
            // Interrupts are swallowed and polling continues.
            while (!estimateWorker.isDone()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ie) {
                }

                if (isCancelled()) {
                    estimateWorker.cancel(true);
                    return null;
                }
            }
            // Any failure of estimateWorker cancels this worker, so the check below returns null.
            try {
                estimateWorker.get();
            } catch (InterruptedException ie) {
                cancel(true);
            } catch (ExecutionException ee) {
                ErrorLogger.log(ee, "LokationAndScaleEstimateWorker");
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }
            if (isCancelled()) {
                return null;
            }

            // Slot 0 holds box centres indexed by box; slot 1 holds locations indexed
            // [channel][box].
            Object[] obj = estimateWorker.getResult();
            // Nulling large locals lets them be collected while the later, longer stages run.
            estimateWorker = null;
            int[][] boxCentres = (int[][]) obj[0];
            double[][] locations = (double[][]) obj[1];
            obj = null;

            // Entry [ch][i] holds box i's centre x and y followed by channel ch's location, so 3
            // bands and 20 boxes give a 3 x 20 x 3 array.
            double[][][] samples = new double[this.panel.numBands][areaBoxes.length][3];


            for (int ch = 0; ch < this.panel.numBands; ch++) {
                for (int i = 0; i < areaBoxes.length; i++) {
                    // Cancellation is checked on each entry so a large box count cannot delay an
                    // abort.
                    if (isCancelled()) {
                        return null;
                    }

                    samples[ch][i][0] = boxCentres[i][0];
                    samples[ch][i][1] = boxCentres[i][1];
                    samples[ch][i][2] = locations[ch][i];
                }
            }
            locations = null;
            boxCentres = null;
            areaBoxes = null;

            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(5, 100));


            BufferedImage imageCopy = ImageUtils.copy((BufferedImage)this.data[1], false);

            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(10, 100));

            SwingUtilities.invokeLater(new ModelCalculationMessage(this));

            // modelTask is started with execute rather than a shared pool; its progress feeds the
            // 10–39 band below.
            BackgroundModelTask modelTask = new BackgroundModelTask(imageCopy, samples, false, true, flexibility);
            modelTask.execute();

            samples = null;
            imageCopy = null;

            while (!modelTask.isDone()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ie) {
                    // Unlike the other waits, an interrupt here returns null at once, without
                    // calling cancel on modelTask.
                    return null;
                }

                // Maps modelTask's 0 to 100 onto 10 to 39. For example, 50 gives 10 + 0.5 * 29 = 24.5,
                // which truncates to 24.
                setProgress(Math.min((int) (10.0D + modelTask.getProgress() / 100.0D * 29.0D), 100));
            }
            // As in the other stages, a failure cancels this worker, so no null model is used below.
            try {

                result = (Object[]) modelTask.get();
            } catch (InterruptedException ie) {
                cancel(true);
            } catch (ExecutionException ee) {

                ErrorLogger.log(ee, "CreateBackgroundModelObject");
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }

            modelTask = null;

            if (isCancelled()) {

                return null;
            }
            setProgress(Math.min(40, 100));
        }else{
            TaskPanel.progressDialog = new ProgressDialog("Please wait, using current light pollution model...", AstroPixelProcessor.mainWindow);
            // Reuse path: panel.result is the array ModelTypeItemListener fetched from the
            // previous task before starting this one.
            result = this.panel.result;
        }

        // Selected toggle: subtract the model and neutralize the background, then show the
        // corrected image. Otherwise show the model itself.
        if(this.panel.showModelToggle.isSelected()) {

            Object [] obj = ChannelSelector.select(this.data, false);

            if (isCancelled()) {

                return null;
            }
            setProgress(Math.min(45, 100));

            SwingUtilities.invokeLater(new SubtractModelMessage(this));

            ModelCalibrationTask subtractTask = new ModelCalibrationTask(result, obj);
            ThreadPools.modelCalibrationExecutor.submit(subtractTask);

            while (!subtractTask.isDone()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ie) {
                }

                if (isCancelled()) {
                    subtractTask.cancel(true);
                    return null;
                }
            }

            try {
                // get is called only to surface a failure or cancellation; its value is not kept.
                subtractTask.get();
            } catch (InterruptedException ie) {
                cancel(true);
            } catch (ExecutionException ee) {
                ErrorLogger.log(ee, "LightPollutionModelCalibration");
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }

            subtractTask = null;


            if (isCancelled()) {

                return null;
            }
            setProgress(Math.min(55, 100));

            if (isCancelled()) {

                return null;
            }
            setProgress(Math.min(60, 100));

            SwingUtilities.invokeLater(new CalibrateBackgroundMessage(this));

            // Slot 5 of result, the per-channel background that done also prints, goes to the
            // neutraliser.
            BackgroundNeutralizerWorker neutralizer = new BackgroundNeutralizerWorker(obj, ((double[]) result[5]));

            ThreadPools.backgroundCalibrationExecutor.submit(neutralizer);

            while (!neutralizer.isDone()) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ie) {
                }
                if (isCancelled()) {

                    neutralizer.cancel(true);

                    return null;
                }
            }

            try {

                // The neutraliser's return replaces obj, and that array is what the viewer opens.
                obj = (Object[]) neutralizer.get();
            } catch (InterruptedException ie) {
                cancel(true);

            } catch (ExecutionException ee) {
                ErrorLogger.log(ee, "BackGroundCalibraterWorker");
                cancel(true);
            } catch (CancellationException ce) {
                cancel(true);
            }

            neutralizer = null;

            // Slot 28 is copied into slot 30 before the viewer receives obj.
            obj[30] = obj[28];
            if (isCancelled()) {
                return null;
            }
            setProgress(Math.min(75, 100));

            SwingUtilities.invokeLater(new CalibrationStatusMessage(this));

            // Cleared before the viewer opens, so a true value left from an earlier run cannot end
            // the wait early.
            CalibrationState.finished = false;

            ImageViewer.open(obj);

            obj = null;

            // wait until the viewer reports the image as displayed
            while (!CalibrationState.finished) {
                try {

                    Thread.sleep(1L);
                } catch (InterruptedException ie) {
                    return null;
                }
                // Maps calibrationTask's 0 to 100 onto 75 to 99. For example, 50 gives 75 + 0.5 *
                // 24 = 87.
                setProgress(Math.min((int) (75.0D + ThreadPools.calibrationTask.getProgress() / 100.0D * 24.0D), 100));
            }

        }else{
            // result may be the panel's stored array, so these writes to slots 2, 16 and 24 change
            // that array as well.
            result[2] = 0;
            result[16] = new File("current light pollution model");
            result[24] = AstroPixelProcessor.imageTypeLabels[5];

            CalibrationState.finished = false;

            ImageViewer.open(result);

            while (!CalibrationState.finished) {
                try {

                    Thread.sleep(1L);
                } catch (InterruptedException ie) {
                    return null;
                }
                setProgress(Math.min((int) (75.0D + ThreadPools.calibrationTask.getProgress() / 100.0D * 24.0D), 100));
            }
        }

        // These calls are posted to the event thread. The divider is restored only when it sits
        // below 100 pixels.
        SwingUtilities.invokeLater(() -> {
            AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
            if (AstroPixelProcessor.splitPane.getDividerLocation() < 100) {
                AstroPixelProcessor.splitPane.setDividerLocation(TaskPanel.dividerRatio);
            }
        });
        // Reaching 100 lets the panel's progress listener show completion before done runs.
        setProgress(Math.min(100, 100));
        // SwingWorker keeps this value and returns it from get in done.
        return result;
    }
    /**
     * Runs on the event thread after calculate ends. Cancellation and execution failures are
     * caught, so the dialog close and control restore below still run.
     */
    public void done(){

        try {
            Object[] result = (Object[]) get();
            double[] background = (double[]) result[5];
            double[] dispersionData = (double[]) result[12];
            String[] backgroundModel = (String[]) result[13];
            TaskPanel.resultArea.append("model type: " + backgroundModel[0] + System.lineSeparator());

            for (int i = 0; i < dispersionData.length; i++) {

                // background and dispersion arrays are indexed alike, and the loop length comes
                // from dispersion. Example: bg 0.1 and RMS 0.002 print RMS/bg = 2 %.
                TaskPanel.resultArea.append("ch = " + (i + 1) + " bg = " + ValueFormatter.format(background[i], 9) + " RMS " + ValueFormatter.format(dispersionData[i], 9) + " RMS/bg = " + ValueFormatter.format(dispersionData[i] / background[i] * 100.0D, 9) + " %" + System.lineSeparator());
            }

            TaskPanel.scrollResultToBottom();

            double [][] residuals = (double[][])result[14];


            // Only a freshly computed model rescores the boxes. Slot 8 ends up as the largest
            // absolute sigma offset across channels. Residual index i must match the order of
            // areaBoxes.
            if(this.calculateModel) {

                for (int i = 0; i < ThreadPools.areaBoxes.size(); i++) {

                    double[] box = ThreadPools.areaBoxes.get(i);
                    // Slot 8 is zeroed first so the maximum below starts fresh for this model.
                    box[8] = 0.0D;
                    box = null;
                }

                for (int ch = 0; ch < residuals.length; ch++) {
                    // The mean comes from residuals passed through SigmaClipper.clip, while the
                    // deviation is taken over all residuals around that mean.
                    double mean = ImageStatistics.mean(SigmaClipper.clip(AstroPixelProcessor.sigmaClipModes[1], residuals[ch], 3, 2.0D, 2.0D, false), false);
                    double deviation = ImageStatistics.standardDeviation(residuals[ch], mean, false);


                    for (int i = 0; i < residuals[ch].length; i++) {

                        double[] box = ThreadPools.areaBoxes.get(i);
                        // Example: residual 0.5, mean 0.2 and deviation 0.1 give offset 3. A zero
                        // deviation yields infinity or NaN, and NaN never passes the test below.
                        double offset = Math.abs((residuals[ch][i] - mean) / deviation);

                        if (offset > box[8]) {
                            box[8] = offset;
                        }
                        box = null;
                    }
                }
            }

            // With GL available and enabled, the fallback viewer is used when not detached and the
            // GL viewer otherwise; without GL, the CPU viewer is repainted.
            if(AstroPixelProcessor.glAvailable && AstroPixelProcessor.glEnabled) {
                if (!AstroPixelProcessor.imageViewerDetached) {
                    ThreadPools.fallbackViewer.display();
                } else {
                    ThreadPools.glViewer.display();
                }
            }else {

                ThreadPools.cpuViewer.repaint();
            }

            result = null;
            background = null;
            dispersionData = null;
            backgroundModel = null;
            residuals = null;
        }catch(InterruptedException ie){

        }catch(ExecutionException ee){
            ErrorLogger.log(ee, "CreateLightPollutionModelAndShowResultTask");
        }catch(CancellationException ce){

        }
        // Closes the dialog that calculate created in either branch.
        if(TaskPanel.progressDialog != null) {
            TaskPanel.progressDialog.close();
            TaskPanel.progressDialog = null;
        }

        this.panel.showModelToggle.setEnabled(true);

        // Gives the toggle the same label and colours that ModelTypeItemListener sets for each
        // state.
        if(this.panel.showModelToggle.isSelected()){
            this.panel.showModelToggle.setText("SHOW MODEL");
            this.panel.showModelToggle.setForeground(Color.WHITE);
            this.panel.showModelToggle.setBackground(new Color(25, 100, 25));

        }else{
            this.panel.showModelToggle.setText("SHOW CORRECTED IMAGE");
            this.panel.showModelToggle.setForeground(new Color(25, 100, 25));
            this.panel.showModelToggle.setBackground(Color.WHITE);
        }
        this.panel.undoButton.setEnabled(true);
        this.panel.okButton.setEnabled(true);
        this.panel.undoButton.setForeground(Color.BLACK);
        this.panel.removeYellowButton.setEnabled(true);
        this.panel.removeYellowButton.setForeground(Color.BLACK);
        this.panel.removeRedButton.setEnabled(true);
        this.panel.removeRedButton.setForeground(Color.BLACK);
        this.data = null;

        // Restores the info text and colour that ModelTypeItemListener saved before showing the
        // wait message.
        if(this.panel.savedInfoText != null) {
            this.panel.infoArea.setText(this.panel.savedInfoText);
            this.panel.infoArea.setForeground(this.panel.savedForeground);
        }
        TaskPanel.scrollResultToBottom();
        // Requests collection of the large arrays released above.
        System.gc();
    }

    /**
     * Runs on whichever thread executes this worker; ModelTypeItemListener submits it to the
     * panel's executor.
     */
    protected Object doInBackground(){

        return calculate();
    }
}
