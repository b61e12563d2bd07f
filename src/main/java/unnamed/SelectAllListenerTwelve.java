/*
 * Keeps every file row in category slot 12 matched to one select-all checkbox: ticking sets those
 * rows' flags TRUE, unticking sets them FALSE, the category label reads all or none, and a refresh
 * worker starts after either change. Rows sit in the shared ThreadPools.fileRows table, column 0
 * holding the Boolean selection flag and column 1 the String passed to categoryOf.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class SelectAllListenerTwelve implements ItemListener {
    
    final ThreadPools owner;
    
    public SelectAllListenerTwelve(ThreadPools pools) {
        owner = pools;
    }
    
    @Override
    public void itemStateChanged(ItemEvent ie) {
        
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            
            /* Mark all matching entries as selected */
            AstroPixelProcessor.categoryTwelveLabel.setText("all");
            
            // The label is set regardless; a null fileRows skips both the loop and the refresh,
            // while an empty table still starts a refresh.
            if (ThreadPools.fileRows != null) {
                
                for (int i = 0; i < ThreadPools.fileRows.length; i++) {
                    
                    // Only rows whose category equals categoryNames[12] change; other rows keep
                    // their flag, and column 1 must hold a String for the cast.
                    if (ThreadPools.categoryOf((String) ThreadPools.fileRows[i][1]).equals(AstroPixelProcessor.categoryNames[12])) {
                        
                        ThreadPools.fileRows[i][0] = Boolean.TRUE;
                    }
                }
                
                // Start a refresh for the changed selection
                boolean masterApply = AstroPixelProcessor.masterApplyBox.isSelected();
                RefreshWorker worker = new RefreshWorker();
                // The worker is registered as its own property-change listener before
                // startRefresh, whose fourth argument passes the master-apply box state read
                // above.
                worker.addPropertyChangeListener(worker);
                worker.startRefresh(false, false, null, masterApply, false);
            }
            
        } else {
            
            /* Mark all matching entries as un-selected */
            AstroPixelProcessor.categoryTwelveLabel.setText("none");
            
            if (ThreadPools.fileRows != null) {
                
                for (int i = 0; i < ThreadPools.fileRows.length; i++) {
                    
                    if (ThreadPools.categoryOf((String) ThreadPools.fileRows[i][1]).equals(AstroPixelProcessor.categoryNames[12])) {
                        
                        // Matching rows are set FALSE whatever their previous flag, so a row
                        // ticked one by one is cleared too.
                        ThreadPools.fileRows[i][0] = Boolean.FALSE;
                    }
                }
                
                // Start a refresh for the changed selection
                boolean masterApply = AstroPixelProcessor.masterApplyBox.isSelected();
                RefreshWorker worker = new RefreshWorker();
                worker.addPropertyChangeListener(worker);
                worker.startRefresh(false, false, null, masterApply, false);
            }
        }
    }
    
}
