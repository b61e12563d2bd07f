/*
 * Handles this sort menu click: it clears the frame marks, sets the sort combo to sortOptions[6],
 * and starts a SortAnalysis with the current reverse-order flag.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SortDispersionListener implements ActionListener {
 final FrameMenu menu;
 
 SortDispersionListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  // Clearing first sets the shared row indices to -1 before the rows are reordered.
  FrameMenu.clearFrameSelection();
  AstroPixelProcessor.sortModeCombo.setSelectedItem(AstroPixelProcessor.sortOptions[6]);
  boolean sortReversed = AstroPixelProcessor.reverseOrderBox.isSelected();
  SortAnalysis sortAnalysis = new SortAnalysis();
  sortAnalysis.addPropertyChangeListener(sortAnalysis);
  sortAnalysis.start(true, true, null, sortReversed, false);
 }
}
