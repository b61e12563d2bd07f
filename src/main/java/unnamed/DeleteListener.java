/*
 * Lets the user delete the frame files of the rows chosen in a FrameMenu. Each file is read from
 * column 2 of ThreadPools.fileRows, and only the rows whose delete succeeded go to
 * FrameManager.removeRows.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.JOptionPane;

class DeleteListener implements ActionListener {
 final FrameMenu menu;
 
 DeleteListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  // Asks first; then deletes the chosen rows' files and takes the rows whose file is gone off the list.
  if (menu.selectedIndices != null) {
   if (menu.selectedCount > 0) {
    int answer = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainWindow,
      "Delete the " + menu.selectedCount + " selected frame file(s) from disk?", "delete frames",
      JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    if (answer == JOptionPane.YES_OPTION) {
     // Sized for the whole selection, but only the first count slots get filled. For example, with
     // 3 selected and one delete failing, copyOf passes 2 indices.
     int[] deleted = new int[menu.selectedCount];
     int count = 0;
     for (int index : menu.selectedIndices) {
      // File.delete returns false when the file cannot be removed, and that row stays on the list.
      if (((File) ThreadPools.fileRows[index][2]).delete()) {
       deleted[count++] = index;
      }
     }
     // Runs once after the loop, because removeRows rebuilds fileRows and would shift the indices
     // still to be read.
     FrameManager.removeRows(Arrays.copyOf(deleted, count));
    }
   }
  }
 }
}
