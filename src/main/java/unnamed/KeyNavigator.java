package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Maps Up and Down key presses, application-wide, to moving the file selection one row, keeping
 * ThreadPools indices, files, checked row, table selection and scroll position in step.
 */
public class KeyNavigator {

    /**
     * True from saveSliderValues until the end of a move; a move whose task runs while it is true
     * is skipped, not queued.
     */
    private Boolean busy = false;
    /**
     * The dispatcher sees key events before the focused component does. Returning true consumes
     * the event, so the focused component never receives it.
     */
    public void installKeyDispatcher() {
        KeyboardFocusManager keyboardManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        keyboardManager.addKeyEventDispatcher(keyEvent -> {
            Component focusOwner = keyboardManager.getFocusOwner();
            // If a JComboBox, JTabbedPane or JSlider is focused, leave the arrow keys to it
            if (focusOwner instanceof JComboBox || focusOwner instanceof JTabbedPane || focusOwner instanceof JSlider ) {
                return false; // Don't consume the event
            }
            // Handle key events
            if (keyEvent.getKeyCode() == KeyEvent.VK_UP && keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                // Handle UP key press
                moveUp();
                return true; // Consume the event
            } else if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN && keyEvent.getID() == KeyEvent.KEY_PRESSED) {
                // Handle DOWN key press
                moveDown();
                return true; // Consume the event
            }
            // Key releases, typed events and all other keys pass through untouched.
            return false; // Don't consume the event
        });
    }
    private void moveUp() {
        // With one entry or none there is nowhere to move, so nothing is posted.
        if (ThreadPools.fileRows != null && ThreadPools.fileRows.length > 1) {
            SwingUtilities.invokeLater(() -> {
                // Bounds are checked when the task runs, against the index at that time.
                // saveSliderValues copies selectedIndex into currentIndex, so the step is taken
                // from selectedIndex.
                if (ThreadPools.selectedIndex > 0 && Boolean.FALSE.equals(busy)) {
                    // Save current slider values
                    saveSliderValues();

                    // Move selection up
                    ThreadPools.currentIndex--;
                    // Column 2 of each entry must hold a File, or the cast throws.
                    ThreadPools.selectedIndex = ThreadPools.currentIndex;
                    ThreadPools.currentFile = (File) ThreadPools.fileRows[ThreadPools.currentIndex][2];
                    ThreadPools.displayedFile = (File) ThreadPools.fileRows[ThreadPools.currentIndex][2];
                    ThreadPools.needsRefresh = true;
                    ThreadPools.fileTable.clearSelection();

                    // Update checkbox states (only one checked at a time)
                    if (ThreadPools.checkedRows != null) {
                        // Exactly one row ends up checked: all are cleared, then the new row is
                        // set. checkedRows needs a row at selectedIndex with a non-null Boolean in
                        // column 1.
                        for (Object[] row : ThreadPools.checkedRows) {
                            if ((Boolean) row[1]) {
                                row[1] = false;
                            }
                        }
                        ThreadPools.checkedRows[ThreadPools.selectedIndex][1] = true;
                    }

                    // Update table selection
                    ThreadPools.fileTable.setRowSelectionInterval(ThreadPools.selectedIndex, ThreadPools.selectedIndex);
                    ThreadPools.fileTable.revalidate();
                    ThreadPools.fileTable.repaint();

                    // Adjust scroll position
                    int rowCount = ThreadPools.fileRows.length;
                    // Example: 10 rows, index 4, maximum 1000, extent 100 gives scrollRange 900, rowFraction
                    // 0.4, target round(900 × 4.4 / 10) = 396.
                    float rowFraction = (float) ThreadPools.currentIndex / rowCount;
                    int scrollRange = AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().getModel().getMaximum()
                            - AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().getModel().getExtent();
                    int target = Math.round(scrollRange * (ThreadPools.currentIndex + rowFraction) / rowCount);
                    AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().setValue(target);
                    // If any step above throws, busy stays true and later moves are ignored.
                    busy = false;
                }
            });
        }
    }

    private void moveDown() {
        // Only navigate when more than one entry is listed.
        if (ThreadPools.fileRows != null && ThreadPools.fileRows.length > 1) {
            // A selectedIndex of -1 means no row is selected, and the task then does nothing.
            SwingUtilities.invokeLater(() -> {
                // Only move down if there is a valid selection and more rows exist.
                if (ThreadPools.selectedIndex != -1 && ThreadPools.selectedIndex < ThreadPools.fileRows.length - 1 && !busy) {
                    // Save current slider values.
                    saveSliderValues();

                    // Increment the current index to move to the next row.
                    ThreadPools.currentIndex++;

                    // Update the selected index to match the new current index.
                    ThreadPools.selectedIndex = ThreadPools.currentIndex;

                    // Update file objects from column index 2 of the entries array.
                    ThreadPools.currentFile = (File) ThreadPools.fileRows[ThreadPools.currentIndex][2];
                    ThreadPools.displayedFile = (File) ThreadPools.fileRows[ThreadPools.currentIndex][2];

                    // Flag a refresh.
                    ThreadPools.needsRefresh = true;
                    // This follows the same single-checked-row rule as moving up.
                    if (ThreadPools.checkedRows != null) {
                        for (Object[] row : ThreadPools.checkedRows) {
                            if ((Boolean) row[1]) {
                                row[1] = false;
                            }
                        }
                        ThreadPools.checkedRows[ThreadPools.selectedIndex][1] = true;
                    }

                    // Clear any current selection and set the new selection.
                    ThreadPools.fileTable.clearSelection();
                    ThreadPools.fileTable.setRowSelectionInterval(ThreadPools.selectedIndex, ThreadPools.selectedIndex);
                    ThreadPools.fileTable.revalidate();
                    ThreadPools.fileTable.repaint();

                    // Adjust the table scroll pane so that the new selection is visible.
                    int rowCount = ThreadPools.fileRows.length;
                    float rowFraction = (float) ThreadPools.currentIndex / rowCount;
                    int scrollRange = AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().getModel().getMaximum()
                            - AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().getModel().getExtent();
                    int target = Math.round(scrollRange * (ThreadPools.currentIndex + rowFraction) / rowCount);
                    AstroPixelProcessor.fileScrollPane.getVerticalScrollBar().setValue(target);
                    busy = false;
                }
            });
        }
    }

    // Marks navigation as busy and saves the current slider values.
    private void saveSliderValues() {
        // This is set before anything else and cleared at the end of the calling move. Values come
        // from the alternate sliders only with rangeEnabled, autoRange and altSliders all set.
        busy = true;
        ThreadPools.flushPending();
        if (AstroPixelProcessor.rangeEnabled && AstroPixelProcessor.autoRange) {
            if (AstroPixelProcessor.altSliders) {
                AstroPixelProcessor.lowerBound = AstroPixelProcessor.lowerSliderB.getValue();
                AstroPixelProcessor.upperBound = AstroPixelProcessor.upperSliderB.getValue();
            } else {
                AstroPixelProcessor.lowerBound = AstroPixelProcessor.lowerSliderA.getValue();
                AstroPixelProcessor.upperBound = AstroPixelProcessor.upperSliderA.getValue();
            }
        } else {
            // Save from the default sliders.
            AstroPixelProcessor.lowerBound = AstroPixelProcessor.lowerSliderA.getValue();
            AstroPixelProcessor.upperBound = AstroPixelProcessor.upperSliderA.getValue();
        }
        // Update current index to match selected index.
        ThreadPools.currentIndex = ThreadPools.selectedIndex;
    }
}
