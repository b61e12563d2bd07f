/*
 * Queues a SharpnessUpdateTask on the event thread for each change of the sharpness slider, with
 * no suppression check.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SharpnessSliderListener implements ChangeListener {
    final ControlPanel panel;

    SharpnessSliderListener(ControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void stateChanged( ChangeEvent e ) {
        SwingUtilities.invokeLater( new SharpnessUpdateTask( this, e ) );
    }
}
