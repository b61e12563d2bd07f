/*
 * Updates the saturation-threshold label from its slider and repaints the slider. The shared
 * refresh runs only once the user has released the slider.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class SaturationThresholdUpdateTask implements Runnable {
    final SaturationThresholdSliderListener listener;
    final ChangeEvent e;

    SaturationThresholdUpdateTask(SaturationThresholdSliderListener listener, ChangeEvent e) {
        this.listener = listener;
        this.e = e;
    }

    @Override
    public void run() {
        // The slider's integer position is divided by 100 before percentFormat formats it, so a
        // position of 75 becomes 0.75.
        listener.panel.satThresholdLabel.setText( "SAT.TH:" + listener.panel.percentFormat.format( (double) listener.panel.satThresholdSlider.getValue() / 100 ) );
        listener.panel.satThresholdSlider.repaint();
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) { //if not adjusting
            CalibrationState.refresh( false );
        }
    }
}
