/*
 * Resets the contrast slider's minimum and maximum to a window around its current value and
 * rewrites its end and centre labels. The window width is maxValue, or 1000000 in mode 4, divided
 * by 16 to the power CalibrationState.contrastExponent minus one. The window is pushed inside the
 * span from zero to maxValue / contrastDivisor. The centre label shows the estimator's contrast.
 * CalibrationState.refresh(false) runs only when the source slider has stopped adjusting.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class ContrastUpdateTask implements Runnable {
    final ContrastSliderListener listener;
    final ChangeEvent e;

    ContrastUpdateTask(ContrastSliderListener listener, ChangeEvent e) {
        this.listener = listener;
        this.e = e;
    }

    @Override
    public void run() {
        double contrast = CalibrationState.estimator.getContrast();

        int len = -1;
        int middle = listener.panel.contrastSlider.getValue();
        int first, last;

        //determine range length by dividing by a power of 16 given by the current exponent
        double lenC =
                listener.panel.maxValue / Math.pow( 16.0, (double) CalibrationState.contrastExponent - 1 );
        // Modes 0, 1 and 2 all take the rounded lenC, and unlisted modes leave len at -1.
        if (listener.panel.mode == 0) {
            len = (int) Math.round( lenC );
        } else if (listener.panel.mode == 1 | listener.panel.mode == 2) {
            len = (int) Math.round( lenC );
        } else if (listener.panel.mode == 4) {
            //fixed base range in mode 4
            len = (int) Math.round( 1000000 / Math.pow( 16.0, (double) CalibrationState.contrastExponent - 1 ) );
        }

        // Example: middle 100000 and len 62500 give first 68750 and last 131250.
        first = (int) Math.round( middle - 0.5 * len );
        last = (int) Math.round( middle + 0.5 * len );
        // The window is pinned to start at zero without changing its width.
        if (first < 0.0) {
            first = 0;
            last = len;
        }
        // Past the upper limit, the window is anchored at the limit and extends len below it.
        if (last > listener.panel.maxValue / listener.panel.contrastDivisor) {
            last = (int) Math.round( listener.panel.maxValue / listener.panel.contrastDivisor );
            first = last - len;
        }

        //update slider range
        listener.panel.contrastLabels.clear();
        listener.panel.contrastSlider.setMaximum( last );
        listener.panel.contrastSlider.setMinimum( first );
        listener.panel.contrastMin = first;
        listener.panel.contrastMax = last;
        if (listener.panel.mode == 0) {
            listener.panel.contrastLabel.setText( "CON:" + listener.panel.defaultFormat.format( contrast ) );
            listener.panel.contrastMinLabel.setText( listener.panel.defaultFormat.format( listener.panel.contrastMin ) );
            listener.panel.contrastMaxLabel.setText( listener.panel.defaultFormat.format( listener.panel.contrastMax ) );
        } else if (listener.panel.mode == 1 | listener.panel.mode == 2) {
            listener.panel.contrastLabel.setText( "CON:" + listener.panel.midFormat.format( contrast ) );
            listener.panel.contrastMinLabel.setText( listener.panel.midFormat.format( listener.panel.contrastMin ) );
            listener.panel.contrastMaxLabel.setText( listener.panel.midFormat.format( listener.panel.contrastMax ) );
        } else if (listener.panel.mode == 4) {
            listener.panel.contrastLabel.setText( "CON:" + listener.panel.modeFourFormat.format( contrast ) );
            // Mode 4 end labels show the bounds times contrastDivisor.
            listener.panel.contrastMinLabel.setText( listener.panel.scaledFormat.format( listener.panel.contrastMin * listener.panel.contrastDivisor ) );
            listener.panel.contrastMaxLabel.setText( listener.panel.scaledFormat.format( listener.panel.contrastMax * listener.panel.contrastDivisor ) );
        }
        listener.panel.contrastLabels.put( listener.panel.contrastMin, listener.panel.contrastMinLabel );
        // The centre label is placed at the truncated midpoint, which is 100000 for bounds 68750
        // and 131250.
        listener.panel.contrastLabels.put( (int) ((double) listener.panel.contrastMin + (double) (listener.panel.contrastMax - listener.panel.contrastMin) / 2), listener.panel.contrastLabel );
        listener.panel.contrastLabels.put( listener.panel.contrastMax, listener.panel.contrastMaxLabel );
        listener.panel.contrastSlider.repaint();
        // Refresh waits for the drag to end.
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) {
            CalibrationState.refresh( false );
        }
    }
}
