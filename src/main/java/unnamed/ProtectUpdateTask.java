/*
 * Shows the protection slider's value in tenths in its label and repaints the slider.
 * CalibrationState.refresh(false) is deferred until adjusting ends.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class ProtectUpdateTask implements Runnable {
    final ProtectSliderListener listener;
    final ChangeEvent e;

    ProtectUpdateTask(ProtectSliderListener listener, ChangeEvent e) {
        this.listener = listener;
        this.e = e;
    }

    @Override
    public void run() {
        // The integer slider value is divided by 10, so a position of 25 is formatted as 2.5.
        listener.panel.protectLabel.setText( "PROTECT:" + listener.panel.tenthsFormat.format( (double) listener.panel.protectSlider.getValue() / 10 ) );
        listener.panel.protectSlider.repaint();
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) { //if not adjusting
            CalibrationState.refresh( false );
        }
    }
}
