package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles the protection slider changes, updates the corresponding label,
 * and refreshes when the slider is no longer adjusting.
 */
class ProtectSliderListener implements ChangeListener {
    final ControlPanel panel;

    ProtectSliderListener(ControlPanel panel) {
        this.panel = panel;
    }

    /**
     * Called when the protection slider's value changes. Posts a task to
     * update the label text and refresh.
     *
     * @param e the {@link ChangeEvent} from the slider
     */
    @Override
    public void stateChanged( ChangeEvent e ) {
        // Every change is posted, including each drag step; the task holds the refresh back until
        // adjusting ends.
        SwingUtilities.invokeLater( new ProtectUpdateTask( this, e ) );
    }
}
