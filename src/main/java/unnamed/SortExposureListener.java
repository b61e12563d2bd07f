/*
 * Menu action that clears the frame selection, sets the sort combo to its exposure option and
 * starts a new SortAnalysis, reversed when the reverse-order checkbox is ticked.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SortExposureListener implements ActionListener {
 final FrameMenu menu;
 
 SortExposureListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  FrameMenu.clearFrameSelection();
  // The combo shows exposure as the active sort key.
  AstroPixelProcessor.sortModeCombo.setSelectedItem(AstroPixelProcessor.sortOptions[2]);
  boolean sortReversed = AstroPixelProcessor.reverseOrderBox.isSelected();
  SortAnalysis sortAnalysis = new SortAnalysis();
  // The analysis is registered as its own property-change listener before it starts.
  sortAnalysis.addPropertyChangeListener(sortAnalysis);
  sortAnalysis.start(true, true, null, sortReversed, false);
 }
}
