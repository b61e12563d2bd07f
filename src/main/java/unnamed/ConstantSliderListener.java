/*
 * Copies the constant slider's value into its label on each change event, shown as the value
 * divided by 100 through the shared decimal format, so a slider value of 150 gives 1.5 before
 * formatting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ConstantSliderListener implements ChangeListener {

    final TaskPanel owner;
    ConstantSliderListener(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        JSlider slider = (JSlider) e.getSource();
        if (!slider.getValueIsAdjusting() | slider.getValueIsAdjusting()) {
            owner.constantLabel.setText("MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format(owner.constantSlider.getValue() / 100.0));
        }
    }

}
