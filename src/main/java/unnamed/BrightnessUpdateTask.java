/*
 * Recomputes the brightness slider's range window and its three tick labels from the slider's
 * current value, on the event thread. Width shrinks by a factor of 16 for each step of
 * CalibrationState.brightnessExponent above one, starting from maxValue, or from 1000000 in mode
 * 4. The window is clamped first at zero and then at maxValue / brightnessDivisor. The new bounds
 * are stored in brightnessMin and brightnessMax before the labels read them. The estimator's
 * brightness value is shown as the centre label.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class BrightnessUpdateTask implements Runnable {
    final BrightnessSliderListener listener;
    final ChangeEvent e;

    BrightnessUpdateTask(BrightnessSliderListener listener, ChangeEvent e) {
        this.listener = listener;
        this.e = e;
    }

    @Override
    public void run() {
        double brightness = CalibrationState.estimator.getBrightness();

        int len = -1;
        int middle = listener.panel.brightnessSlider.getValue();
        int first, last;

        //determine range length by dividing by a power of 16 given by the current exponent
        double lenB =
                listener.panel.maxValue / Math.pow( 16.0, (double) CalibrationState.brightnessExponent - 1 );
        // Example: maxValue 4096 and exponent 3 give 4096 / 256 = 16. Modes other than 0, 1, 2 and
        // 4 keep len at -1.
        if (listener.panel.mode == 0) {
            len = (int) Math.round( lenB );
        } else if (listener.panel.mode == 1 | listener.panel.mode == 2) {
            len = (int) Math.round( lenB );
        } else if (listener.panel.mode == 4) {
            //fixed base range in mode 4
            len = (int) Math.round( 1000000 / Math.pow( 16.0, (double) CalibrationState.brightnessExponent - 1 ) );
        }

        // With middle 8 and len 16, first is 0 and last is 16. A lower middle would push first
        // negative and trip the clamp below.
        first = (int) Math.round( middle - 0.5 * len );
        last = (int) Math.round( middle + 0.5 * len );
        // The window is shifted up so it starts at zero, with last set to len to keep the width.
        if (first < 0.0) {
            first = 0;
            last = len;
        }
        // The window is slid down so that it ends exactly at maxValue / brightnessDivisor, and
        // first follows from the width.
        if (last > listener.panel.maxValue / listener.panel.brightnessDivisor) {
            last = (int) Math.round( listener.panel.maxValue / listener.panel.brightnessDivisor );
            first = last - len;
        }

        //update slider range
        listener.panel.brightnessLabels.clear();
        listener.panel.brightnessSlider.setMaximum( last );
        listener.panel.brightnessSlider.setMinimum( first );
        // The labels below are formatted from these stored fields, so the fields must be set
        // first.
        listener.panel.brightnessMin = first;
        listener.panel.brightnessMax = last;
        if (listener.panel.mode == 0) {
            listener.panel.brightnessLabel.setText( "B:" + listener.panel.defaultFormat.format( brightness ) );
            listener.panel.brightnessMinLabel.setText( listener.panel.defaultFormat.format( listener.panel.brightnessMin ) );
            listener.panel.brightnessMaxLabel.setText( listener.panel.defaultFormat.format( listener.panel.brightnessMax ) );
        } else if (listener.panel.mode == 1 | listener.panel.mode == 2) {
            listener.panel.brightnessLabel.setText( "B:" + listener.panel.midFormat.format( brightness ) );
            listener.panel.brightnessMinLabel.setText( listener.panel.midFormat.format( listener.panel.brightnessMin ) );
            listener.panel.brightnessMaxLabel.setText( listener.panel.midFormat.format( listener.panel.brightnessMax ) );
        } else if (listener.panel.mode == 4) {
            listener.panel.brightnessLabel.setText( "B:" + listener.panel.modeFourFormat.format( brightness ) );
            // Only mode 4 scales the end labels by brightnessDivisor before formatting.
            listener.panel.brightnessMinLabel.setText( listener.panel.scaledFormat.format( listener.panel.brightnessMin * listener.panel.brightnessDivisor ) );
            listener.panel.brightnessMaxLabel.setText( listener.panel.scaledFormat.format( listener.panel.brightnessMax * listener.panel.brightnessDivisor ) );
        }
        listener.panel.brightnessLabels.put( listener.panel.brightnessMin, listener.panel.brightnessMinLabel );
        // For bounds 0 and 16 the centre label lands at 8.
        listener.panel.brightnessLabels.put( (int) ((double) listener.panel.brightnessMin + (double) (listener.panel.brightnessMax - listener.panel.brightnessMin) / 2), listener.panel.brightnessLabel );
        listener.panel.brightnessLabels.put( listener.panel.brightnessMax, listener.panel.brightnessMaxLabel );
        listener.panel.brightnessSlider.repaint();
        // A full refresh happens once per release, not on every intermediate drag value.
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) { //if not adjusting
            CalibrationState.refresh( false );
        }
    }
}
