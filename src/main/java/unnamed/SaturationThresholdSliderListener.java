package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles saturation-threshold slider changes by posting a label update task.
 */
class SaturationThresholdSliderListener implements ChangeListener {
    final ControlPanel panel;

    SaturationThresholdSliderListener(ControlPanel panel) {
        this.panel = panel;
    }

    /**
     * Called when the saturation threshold slider's value changes. Posts a task
     * that updates the saturation-threshold label and refreshes once adjusting ends.
     *
     * @param e the {@link ChangeEvent} from the slider
     */
    @Override
    public void stateChanged( ChangeEvent e ) {
        // Every change is posted, including each drag step; the task itself holds the refresh back
        // until adjusting ends.
        SwingUtilities.invokeLater( new SaturationThresholdUpdateTask( this, e ) );
    }
}
