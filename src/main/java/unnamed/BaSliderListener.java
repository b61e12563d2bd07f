package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles BA slider changes by posting an update task, unless BA updates are suppressed.
 */
class BaSliderListener implements ChangeListener {
    final ControlPanel panel;

    BaSliderListener(ControlPanel panel) {
        this.panel = panel;
    }

    /**
     * Invoked when the slider's value has changed. Posts a task that
     * recomputes the slider range and labels and refreshes once the slider
     * is no longer adjusting.
     *
     * @param e the {@link ChangeEvent} emitted by the slider
     */
    @Override
    public void stateChanged( ChangeEvent e ) {
        // While baSuppressed is set, changes are dropped rather than queued, so no range
        // recompute, relabel or refresh follows them.
        if (!CalibrationState.baSuppressed) {
            SwingUtilities.invokeLater( new BaSliderUpdateTask( this, e ) );
        }
    }
}
