/*
 * Writes the saturation slider's value into its label and repaints the slider. The refresh is
 * triggered only when the change is not part of an ongoing drag.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class SaturationUpdateTask implements Runnable {
    final SaturationSliderListener listener;
    final ChangeEvent e;

    SaturationUpdateTask(SaturationSliderListener listener, ChangeEvent e) {
        this.listener = listener;
        this.e = e;
    }

    @Override
    public void run() {
        // The position is scaled by 1/100 before percentFormat formats it, so 150 becomes 1.5.
        listener.panel.saturationLabel.setText( "SAT:" + listener.panel.percentFormat.format( (double) listener.panel.saturationSlider.getValue() / 100 ) );
        listener.panel.saturationSlider.repaint();
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) { //if not adjusting
            CalibrationState.refresh( false );
        }
    }
}
