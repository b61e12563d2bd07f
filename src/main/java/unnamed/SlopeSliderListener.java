/*
 * Keeps slopeLabel in step with slopeSlider, rewriting the label from the slider's current value
 * on every change event, formatted by the shared decimalFormat.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SlopeSliderListener implements ChangeListener {

    final TaskPanel owner;
    SlopeSliderListener(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The slider works in hundredths, so 125 is shown as 1.25.
        owner.slopeLabel.setText("SLOPE: " + AstroPixelProcessor.decimalFormat.format(owner.slopeSlider.getValue() / 100.0));
    }

}
