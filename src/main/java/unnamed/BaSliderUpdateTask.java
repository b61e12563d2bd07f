/*
 * Rebuilds the BA slider's visible window around its current value and relabels its two ends and
 * its centre. The window width is the panel's maxValue, or a fixed 1000000 in mode 4, divided by
 * 16 to the power CalibrationState.baExponent minus one. The window is then kept between zero and
 * maxValue / baDivisor. The estimator's BA value fills the centre label, and the shared refresh
 * runs once the drag ends.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class BaSliderUpdateTask implements Runnable {
    final BaSliderListener listener;
    final ChangeEvent e;

    BaSliderUpdateTask(BaSliderListener listener, ChangeEvent e) {
        this.listener = listener;
        this.e = e;
    }

    @Override
    public void run() {
        double ba = CalibrationState.estimator.getBa();

        int len = -1;
        int middle = listener.panel.baSlider.getValue();
        int first, last;

        //determine range length by dividing by a power of 16 given by the current exponent
        double lenB =
                listener.panel.maxValue / Math.pow( 16.0, (double) CalibrationState.baExponent - 1 );
        // Modes 0, 1 and 2 use the same width, and any mode other than these and 4 leaves len at
        // -1. Example: maxValue 1000 and exponent 2 give 62.5, which rounds to 63.
        if (listener.panel.mode == 0) {
            len = (int) Math.round( lenB );
        } else if (listener.panel.mode == 1 | listener.panel.mode == 2) {
            len = (int) Math.round( lenB );
        } else if (listener.panel.mode == 4) {
            //fixed base range in mode 4
            len = (int) Math.round( 1000000 / Math.pow( 16.0, (double) CalibrationState.baExponent - 1 ) );
        }

        // The window is centred on the current value: middle 500 and len 63 give first
        // round(468.5) = 469 and last round(531.5) = 532.
        first = (int) Math.round( middle - 0.5 * len );
        last = (int) Math.round( middle + 0.5 * len );
        // A window that would start below zero is pinned to start at zero and keeps its width len.
        if (first < 0.0) {
            first = 0;
            last = len;
        }
        if (last > listener.panel.maxValue / listener.panel.baDivisor) {
            last = (int) Math.round( listener.panel.maxValue / listener.panel.baDivisor );
            first = last - len;
        }

        //update slider range
        listener.panel.baLabels.clear();
        listener.panel.baSlider.setMaximum( last );
        listener.panel.baSlider.setMinimum( first );
        listener.panel.baMin = first;
        listener.panel.baMax = last;
        if (listener.panel.mode == 0) {
            listener.panel.baLabel.setText( "BA:" + listener.panel.defaultFormat.format( ba ) );
            listener.panel.baMinLabel.setText( listener.panel.defaultFormat.format( listener.panel.baMin ) );
            listener.panel.baMaxLabel.setText( listener.panel.defaultFormat.format( listener.panel.baMax ) );
        } else if (listener.panel.mode == 1 | listener.panel.mode == 2) {
            listener.panel.baLabel.setText( "BA:" + listener.panel.midFormat.format( ba ) );
            listener.panel.baMinLabel.setText( listener.panel.midFormat.format( listener.panel.baMin ) );
            listener.panel.baMaxLabel.setText( listener.panel.midFormat.format( listener.panel.baMax ) );
        } else if (listener.panel.mode == 4) {
            listener.panel.baLabel.setText( "BA:" + listener.panel.modeFourFormat.format( ba ) );
            // In mode 4 the end labels show the bounds multiplied back by baDivisor.
            listener.panel.baMinLabel.setText( listener.panel.scaledFormat.format( listener.panel.baMin * listener.panel.baDivisor ) );
            listener.panel.baMaxLabel.setText( listener.panel.scaledFormat.format( listener.panel.baMax * listener.panel.baDivisor ) );
        }
        listener.panel.baLabels.put( listener.panel.baMin, listener.panel.baMinLabel );
        // The centre label sits at the truncated midpoint, so bounds 469 and 532 put it at 500.
        listener.panel.baLabels.put( (int) ((double) listener.panel.baMin + (double) (listener.panel.baMax - listener.panel.baMin) / 2), listener.panel.baLabel );
        listener.panel.baLabels.put( listener.panel.baMax, listener.panel.baMaxLabel );
        listener.panel.baSlider.repaint();
        // Only the released slider triggers the full refresh; while it is being dragged, only the
        // labels change.
        if (!((JSlider) e.getSource()).getValueIsAdjusting()) {
            CalibrationState.refresh( false );
        }
    }
}
