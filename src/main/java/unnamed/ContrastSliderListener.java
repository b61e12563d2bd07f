/*
 * Forwards contrast slider changes to a ContrastUpdateTask queued on the event thread, and drops
 * them while CalibrationState.contrastSuppressed is set.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ContrastSliderListener implements ChangeListener {
    final ControlPanel panel;

    ContrastSliderListener(ControlPanel panel) {
        this.panel = panel;
    }

    @Override public void stateChanged( ChangeEvent e ) {
        if (!CalibrationState.contrastSuppressed) {
            SwingUtilities.invokeLater( new ContrastUpdateTask( this, e ) );
        }
    }
}
