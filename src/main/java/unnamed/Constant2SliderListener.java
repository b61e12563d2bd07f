/*
 * Keeps the magenta-green constant label of a TaskPanel in step with its slider, rewriting the
 * label text on every slider change through the program's shared decimal format.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Constant2SliderListener implements ChangeListener {

    final TaskPanel owner;
    Constant2SliderListener(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The slider works in hundredths, so 125 is shown as 1.25.
        owner.constant2Label.setText("MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format(owner.constant2Slider.getValue() / 100.0));
    }

}
