/*
 * Writes the HL slider's integer value into its label using defaultFormat, then repaints the
 * slider. The shared refresh runs only after the slider stops adjusting.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class HlUpdateTask implements Runnable {
    final HlSliderListener listener;
    final ChangeEvent e;

    HlUpdateTask(HlSliderListener listener, ChangeEvent e) {
        this.listener = listener;
        this.e = e;
    }

    @Override
    public void run() {
        listener.panel.hlLabel.setText( "HL:" + listener.panel.defaultFormat.format( listener.panel.hlSlider.getValue() ) );
        listener.panel.hlSlider.repaint();
        // Only the final position after release starts a refresh.
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) { //if not adjusting
            CalibrationState.refresh( false );
        }
    }
}
