/*
 * Keeps the TaskPanel's blue-red label in step with its slider. On every slider change it rewrites
 * the label text with two decimals using AstroPixelProcessor.decimalFormat.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BlueRedSliderListener implements ChangeListener {

    final TaskPanel owner;
    BlueRedSliderListener(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The slider works in hundredths, so 125 is shown as 1.25.
        owner.blueRedLabel.setText("BLUE - RED: " + AstroPixelProcessor.decimalFormat.format(owner.blueRedSlider.getValue() / 100.0));
    }

}
