/*
 * Keeps the flexibility label in step with its slider: each change event rewrites the label with
 * the slider's integer value, formatted by flexibilityFormat.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FlexibilitySliderListener implements ChangeListener {

    final TaskPanel owner;
    FlexibilitySliderListener(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The slider value is shown as it is.
        owner.flexibilityLabel.setText("FLEXIBILITY : " + AstroPixelProcessor.flexibilityFormat.format(owner.flexibilitySlider.getValue()));
    }

}
