/*
 * Responds to a selection change by first taking the finished result of the panel's current
 * light-pollution or vignetting task as panel.result. It then relabels the toggle to match the new
 * state. If a result exists, it reruns that task in reuse mode so the viewer switches between
 * model and corrected image. The panel's task name string picks the branch. The new task replaces
 * the old one in the panel and takes over its property-change listener.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

class ModelTypeItemListener implements ItemListener{

    final TaskPanel panel;

    ModelTypeItemListener(TaskPanel tp){
        this.panel = tp;
    }

    /**
     * Only the two task names checked below do anything beyond relabelling the toggle.
     */
    public void itemStateChanged(ItemEvent ie){

        if(this.panel.taskName.equals("Remove Light Pollution/ Gradients Task")){
            if(this.panel.lightPollutionTask != null) {
                // Cleared first so that a failed, cancelled or interrupted get leaves it null and
                // the rerun below is skipped.
                this.panel.result = null;
                try {
                    // get waits for the previous worker to finish before its array is taken.
                    this.panel.result = (Object[]) this.panel.lightPollutionTask.get();
                } catch (InterruptedException ie1) {

                } catch (ExecutionException ee) {

                    ErrorLogger.log(ee, "CreateLightPollutionModelAndShowResultTask");

                } catch (CancellationException ce) {

                }
            }
        }else if(this.panel.taskName.equals("Remove Vignetting Task")){
            if(this.panel.vignettingTask != null) {
                this.panel.result = null;
                try {
                    this.panel.result = (Object[]) this.panel.vignettingTask.get();
                } catch (InterruptedException ie1) {

                } catch (ExecutionException ee) {

                    ErrorLogger.log(ee, "CreateVignettModelAndShowResultTask");

                } catch (CancellationException ce) {

                }
            }
        }

        // SELECTED gives the "SHOW MODEL" styling and anything else the corrected-image styling,
        // matching LightPollutionWorker.done.
        if(ie.getStateChange() == ItemEvent.SELECTED){
            this.panel.showModelToggle.setText("SHOW MODEL");
            this.panel.showModelToggle.setForeground(Color.WHITE);
            this.panel.showModelToggle.setBackground(new Color(25, 100, 25));
        }else{
            this.panel.showModelToggle.setText("SHOW CORRECTED IMAGE");
            this.panel.showModelToggle.setForeground(new Color(25, 100, 25));
            this.panel.showModelToggle.setBackground(Color.WHITE);
        }

        if(this.panel.taskName.equals("Remove Light Pollution/ Gradients Task")) {

            // Without a previous result there is nothing to reuse, so only the label changes.
            if (this.panel.result != null) {
                this.panel.progressBar.setValue(0);
                int flexibility = this.panel.flexibilitySlider.getValue();
                // Foreground and text are saved before the wait message replaces them, so
                // LightPollutionWorker.done can restore them.
                this.panel.savedForeground = this.panel.infoArea.getForeground();
                this.panel.savedInfoText = this.panel.infoArea.getText();
                this.panel.infoArea.setFont(AstroPixelProcessor.busyFont);
                this.panel.infoArea.setForeground(TaskPanel.grayColor);
                this.panel.infoArea.setText(this.panel.waitMessage);
                // Moves the panel's listener to the new task so its progress bar follows only one
                // run.
                this.panel.lightPollutionTask.removePropertyChangeListener(this.panel);
                this.panel.lightPollutionTask = null;
                // The false flag makes the worker reuse panel.result instead of recomputing the
                // model from the boxes.
                this.panel.lightPollutionTask = new LightPollutionWorker(this.panel, this.panel.taskData, flexibility, false);
                this.panel.lightPollutionTask.addPropertyChangeListener(this.panel);
                // Submitted to the panel's executor, so the worker runs on that pool and not
                // through execute.
                this.panel.executor.submit(this.panel.lightPollutionTask);
            }
        }else if(this.panel.taskName.equals("Remove Vignetting Task")){
            if (this.panel.result != null) {

                this.panel.progressBar.setValue(0);
                this.panel.savedForeground = this.panel.infoArea.getForeground();
                this.panel.savedInfoText = this.panel.infoArea.getText();
                this.panel.infoArea.setFont(AstroPixelProcessor.busyFont);
                this.panel.infoArea.setForeground(TaskPanel.grayColor);
                this.panel.infoArea.setText(this.panel.waitMessage);
                // The combo index is shifted by one, so the first entry gives model 1.
                int model = this.panel.vignettingModelCombo.getSelectedIndex() + 1;
                // Same hand-over as the light-pollution branch: the listener moves from the old
                // task to its replacement.
                this.panel.vignettingTask.removePropertyChangeListener(this.panel);
                this.panel.vignettingTask = null;
                this.panel.vignettingTask = new VignettingModelTask(this.panel, this.panel.taskData, model, false);
                this.panel.vignettingTask.addPropertyChangeListener(this.panel);
                this.panel.executor.submit(this.panel.vignettingTask);
            }
        }

    }
}
