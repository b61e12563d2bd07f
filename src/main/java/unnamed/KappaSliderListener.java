/*
 * Keeps the kappa label in step with its slider: each change event rewrites the whole label text
 * from the slider's current value held by owner.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class KappaSliderListener implements ChangeListener {

    final TaskPanel owner;
    KappaSliderListener(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The slider works in hundredths, so 125 is shown as 1.25.
        owner.kappaLabel.setText("STAR REJECTION KAPPA: " + AstroPixelProcessor.decimalFormat.format(owner.kappaSlider.getValue() / 100.0));
    }

}
