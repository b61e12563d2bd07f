/*
 * Relabels the sharpness slider with its value in tenths and repaints it. The full refresh runs
 * only after the drag ends.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class SharpnessUpdateTask implements Runnable {
    final SharpnessSliderListener listener;
    final ChangeEvent e;

    SharpnessUpdateTask(SharpnessSliderListener listener, ChangeEvent e) {
        this.listener = listener;
        this.e = e;
    }

    @Override
    public void run() {
        // The position is divided by 10 before tenthsFormat formats it, so a position of 35 is
        // shown as 3.5.
        listener.panel.sharpnessLabel.setText( "SHARP:" + listener.panel.tenthsFormat.format( (double) listener.panel.sharpnessSlider.getValue() / 10 ) );
        listener.panel.sharpnessSlider.repaint();
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) { //if not adjusting
            CalibrationState.refresh( false );
        }
    }
}
