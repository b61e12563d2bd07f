/*
 * Enables only the controls that belong to the calibration mode chosen in the panel's combo box.
 * The magenta-green mode gets its label and slider. Either linear mode gets both slope/constant
 * slider pairs and the two comparison labels, and the other group is disabled each time. Any other
 * mode leaves every control as it was.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModelTypeActionListener implements ActionListener{

    final TaskPanel panel;

    ModelTypeActionListener(TaskPanel tp){
        this.panel = tp;
    }

    public void actionPerformed(ActionEvent ae){

        // The item is read back through the selected index and cast to String for comparison with
        // the mode constants.
        String mode = (String)this.panel.calibrationModeCombo.getItemAt(this.panel.calibrationModeCombo.getSelectedIndex());

        // equals checks the selected item against the shared mode constants, so the combo items
        // must be exactly those strings.
        if(mode.equals(CalibrationModes.magentaGreenMode)){

            this.panel.magentaGreenLabel.setEnabled(true);
            this.panel.magentaGreenSlider.setEnabled(true);
            this.panel.bgVsGrLabel.setEnabled(false);
            this.panel.brVsGrLabel.setEnabled(false);
            this.panel.slopeLabel.setEnabled(false);
            this.panel.slopeSlider.setEnabled(false);
            this.panel.constantLabel.setEnabled(false);
            this.panel.constantSlider.setEnabled(false);
            this.panel.slope2Label.setEnabled(false);
            this.panel.slope2Slider.setEnabled(false);
            this.panel.constant2Label.setEnabled(false);
            this.panel.constant2Slider.setEnabled(false);
        }else if(mode.equals(CalibrationModes.firstLinearMode) || mode.equals(CalibrationModes.secondLinearMode)){

            this.panel.magentaGreenLabel.setEnabled(false);
            this.panel.magentaGreenSlider.setEnabled(false);
            this.panel.bgVsGrLabel.setEnabled(true);
            this.panel.brVsGrLabel.setEnabled(true);
            this.panel.slopeLabel.setEnabled(true);
            this.panel.slopeSlider.setEnabled(true);
            this.panel.constantLabel.setEnabled(true);
            this.panel.constantSlider.setEnabled(true);
            this.panel.slope2Label.setEnabled(true);
            this.panel.slope2Slider.setEnabled(true);
            this.panel.constant2Label.setEnabled(true);
            this.panel.constant2Slider.setEnabled(true);
        }
    }
}
