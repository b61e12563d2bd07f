package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles brightness slider changes by posting an update task, unless brightness updates are suppressed.
 * Similar to {@link BaSliderListener} but uses brightness slider settings.
 */
class BrightnessSliderListener implements ChangeListener {
    final ControlPanel panel;

    BrightnessSliderListener(ControlPanel panel) {
        this.panel = panel;
    }

    /**
     * Called when the brightness slider's value changes. Posts a task that
     * recomputes the slider range and labels.
     *
     * @param e the {@link ChangeEvent} from the slider
     */
    @Override public void stateChanged( ChangeEvent e ) {
        // While brightnessSuppressed is set, changes are dropped rather than queued, so no range
        // recompute, relabel or refresh follows them.
        if (!CalibrationState.brightnessSuppressed) {
            SwingUtilities.invokeLater( new BrightnessUpdateTask( this, e ) );
        }
    }
}
