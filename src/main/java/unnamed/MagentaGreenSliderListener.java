/*
 * Keeps the magenta-green label in step with its slider, rebuilding the label text from the
 * slider's current value each time a change event arrives.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MagentaGreenSliderListener implements ChangeListener {

    final TaskPanel owner;
    MagentaGreenSliderListener(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The slider works in hundredths, so 125 is shown as 1.25.
        owner.magentaGreenLabel.setText("MAGENTA - GREEN: " + AstroPixelProcessor.decimalFormat.format(owner.magentaGreenSlider.getValue() / 100.0));
    }

}
