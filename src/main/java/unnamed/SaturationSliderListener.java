package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles saturation slider changes, updates the label, and triggers refresh on adjust-complete.
 */
class SaturationSliderListener implements ChangeListener {
    final ControlPanel panel;

    SaturationSliderListener(ControlPanel panel) {
        this.panel = panel;
    }

    /**
     * Called when the saturation slider's value changes. Posts a task to update
     * the saturation label and refresh the display.
     *
     * @param e the {@link ChangeEvent} from the slider
     */
    @Override
    public void stateChanged( ChangeEvent e ) {
        // Every change is posted, including each drag step; the task itself holds the refresh back
        // until adjusting ends.
        SwingUtilities.invokeLater( new SaturationUpdateTask( this, e ) );
    }
}
