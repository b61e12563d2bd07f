/*
 * Keeps slope2Label in step with slope2Slider; on each change the label is rebuilt from the
 * current value, with the same SLOPE caption as the other slope label.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Slope2SliderListener implements ChangeListener {

    final TaskPanel owner;
    Slope2SliderListener(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The slider works in hundredths, so 125 is shown as 1.25.
        owner.slope2Label.setText("SLOPE: " + AstroPixelProcessor.decimalFormat.format(owner.slope2Slider.getValue() / 100.0));
    }

}
