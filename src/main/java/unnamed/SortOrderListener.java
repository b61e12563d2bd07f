package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SortOrderListener implements ActionListener {
 final FrameMenu menu;
 
 SortOrderListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  // Sorts again on the criterion the combo shows, in the order the item offers.
  FrameMenu.clearFrameSelection();
  SortAnalysis sortAnalysis = new SortAnalysis();
  sortAnalysis.addPropertyChangeListener(sortAnalysis);
  sortAnalysis.start(true, true, null, !menu.sortAscending, false);
 }
}
