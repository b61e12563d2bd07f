/*
 * Menu action that unticks the include box of the chosen rows, by queueing a FrameTask with select
 * false on ThreadPools.executor instead of the event thread.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeselectListener implements ActionListener {
 final FrameMenu menu;
 
 DeselectListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  // Only a non-empty selection is queued.
  if (menu.selectedIndices != null) {
   if (menu.selectedCount > 0) {
    FrameTask frameTask = new FrameTask(menu, false);
    ThreadPools.executor.submit(frameTask);
   }
  }
 }
}
