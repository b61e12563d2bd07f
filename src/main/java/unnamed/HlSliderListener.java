/*
 * Queues an HlUpdateTask on the event thread for each slider change, without checking any
 * suppression flag first.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class HlSliderListener implements ChangeListener {
    final ControlPanel panel;

    HlSliderListener(ControlPanel panel) {
        this.panel = panel;
    }

    @Override
    public void stateChanged( ChangeEvent e ) {
        SwingUtilities.invokeLater( new HlUpdateTask( this, e ) );
    }
}
