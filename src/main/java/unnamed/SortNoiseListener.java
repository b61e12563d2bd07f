/*
 * Handles this sort menu click: it clears the frame marks, sets the sort combo to sortOptions[8],
 * and starts a SortAnalysis with the reverse-order flag.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SortNoiseListener implements ActionListener {
 final FrameMenu menu;
 
 SortNoiseListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  FrameMenu.clearFrameSelection();
  AstroPixelProcessor.sortModeCombo.setSelectedItem(AstroPixelProcessor.sortOptions[8]);
  boolean sortReversed = AstroPixelProcessor.reverseOrderBox.isSelected();
  SortAnalysis sortAnalysis = new SortAnalysis();
  // The analysis object is registered as a listener on itself, so it receives its own
  // property-change events.
  sortAnalysis.addPropertyChangeListener(sortAnalysis);
  sortAnalysis.start(true, true, null, sortReversed, false);
 }
}
