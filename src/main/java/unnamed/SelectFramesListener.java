package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectFramesListener implements ActionListener {
 final FrameMenu menu;
 
 SelectFramesListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  // Only a non-empty selection is queued. FrameTask runs on ThreadPools.executor rather than in
  // this handler.
  if (menu.selectedIndices != null) {
   if (menu.selectedCount > 0) {
    FrameTask frameTask = new FrameTask(menu, true);
    ThreadPools.executor.submit(frameTask);
   }
  }
 }
}
