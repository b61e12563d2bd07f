/*
 * Handles selection changes in the frame table. It refreshes the range bounds from the sliders and
 * then exports the row at ThreadPools.currentIndex in the way FrameManager.currentMode picks. The
 * work runs at most once each time the shared needsRefresh flag is true, because the handler
 * clears it. Column 2 of the row supplies the File, column 16 a string, and column 1 the name.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionHandler implements ListSelectionListener {
   
   @Override
   public void valueChanged(ListSelectionEvent e) {
    // Skips the intermediate events of a drag-selection and any event when no refresh was
    // requested.
    if (e.getValueIsAdjusting() || !ThreadPools.needsRefresh) { return; }
    // The flag is cleared before the folder check, so an event that arrives with no folder still
    // uses it up.
    ThreadPools.needsRefresh = false;
    // Until frames are added there is no folder and no row data to read.
    if (FrameManager.framesFolder == null) { return; }
    ThreadPools.flushPending();
    
    // pick the slider pair that supplies the range bounds
    if (AstroPixelProcessor.rangeEnabled && AstroPixelProcessor.autoRange) {
     // Pair B is read only when the range, auto-range and alternate-slider flags are all on. Every
     // other combination reads pair A.
     if (AstroPixelProcessor.altSliders) {
      AstroPixelProcessor.lowerBound = AstroPixelProcessor.lowerSliderB.getValue();
      AstroPixelProcessor.upperBound = AstroPixelProcessor.upperSliderB.getValue();
     } else {
      AstroPixelProcessor.lowerBound = AstroPixelProcessor.lowerSliderA.getValue();
      AstroPixelProcessor.upperBound = AstroPixelProcessor.upperSliderA.getValue();
     }
    } else {
     AstroPixelProcessor.lowerBound = AstroPixelProcessor.lowerSliderA.getValue();
     AstroPixelProcessor.upperBound = AstroPixelProcessor.upperSliderA.getValue();
    }
    // With both flags on, rangeChanged keeps whatever value it had before.
    if (!AstroPixelProcessor.autoRange || !AstroPixelProcessor.rangeEnabled) { FrameManager.rangeChanged = true; }
    
    // currentIndex must be a valid row here. The name is built for every mode, even though the
    // first two export calls don't take it.
    String name = FrameManager.formatName(ThreadPools.fileRows[ThreadPools.currentIndex][1].toString());
    
    // A mode that matches none of the first six processModes entries exports nothing.
    if (FrameManager.currentMode.equals(AstroPixelProcessor.processModes[0])) {
     FrameManager.exportFrame((File)ThreadPools.fileRows[ThreadPools.currentIndex][2], ThreadPools.fileRows[ThreadPools.currentIndex][16].toString());
    } else if (FrameManager.currentMode.equals(AstroPixelProcessor.processModes[1])) {
     FrameManager.exportFrameAlt((File)ThreadPools.fileRows[ThreadPools.currentIndex][2], ThreadPools.fileRows[ThreadPools.currentIndex][16].toString());
    } else if (FrameManager.currentMode.equals(AstroPixelProcessor.processModes[2])) {
     FrameManager.exportFrameNamed((File)ThreadPools.fileRows[ThreadPools.currentIndex][2], ThreadPools.fileRows[ThreadPools.currentIndex][16].toString(), name);
    } else if (FrameManager.currentMode.equals(AstroPixelProcessor.processModes[3])) {
     FrameManager.exportFrameNamedAlt((File)ThreadPools.fileRows[ThreadPools.currentIndex][2], ThreadPools.fileRows[ThreadPools.currentIndex][16].toString(), name);
    } else if (FrameManager.currentMode.equals(AstroPixelProcessor.processModes[4])) {
     FrameManager.exportReport((File)ThreadPools.fileRows[ThreadPools.currentIndex][2], ThreadPools.fileRows[ThreadPools.currentIndex][16].toString(), name);
    } else if (FrameManager.currentMode.equals(AstroPixelProcessor.processModes[5])) {
     FrameManager.exportSummary((File)ThreadPools.fileRows[ThreadPools.currentIndex][2], ThreadPools.fileRows[ThreadPools.currentIndex][16].toString(), name);
    }
   }
  }
