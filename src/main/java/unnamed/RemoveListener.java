package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoveListener implements ActionListener {
 final FrameMenu menu;
 
 RemoveListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  // Takes the chosen rows off the list; their files stay on disk.
  if (menu.selectedIndices != null) {
   if (menu.selectedCount > 0) {
    FrameManager.removeRows(menu.selectedIndices);
   }
  }
 }
}
