/*
 * Handles this sort menu click: it clears the frame marks, sets the sort combo to sortOptions[10],
 * and starts a SortAnalysis with the current reverse-order flag.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SortQualityListener implements ActionListener {
 final FrameMenu menu;
 
 SortQualityListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  FrameMenu.clearFrameSelection();
  AstroPixelProcessor.sortModeCombo.setSelectedItem(AstroPixelProcessor.sortOptions[10]);
  // Read at click time, so it can differ from the menu's sortAscending captured at construction.
  boolean sortReversed = AstroPixelProcessor.reverseOrderBox.isSelected();
  SortAnalysis sortAnalysis = new SortAnalysis();
  sortAnalysis.addPropertyChangeListener(sortAnalysis);
  sortAnalysis.start(true, true, null, sortReversed, false);
 }
}
