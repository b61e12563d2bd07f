/*
 * Builds the right-click menu for the frame list and holds the table selection that its actions
 * work on. The constructor adds items in a fixed order. The four selection items come first, only
 * when selectDeselectActions is true. Next come the order item and twelve sort items, and last the
 * graph item, only when analyticalGraphCommand is true. Every listener is built with this menu, so
 * it can read selectedIndices and selectedCount, which setSelectedIndices fills. The static
 * clearFrameSelection resets the shared row marks and table state in ThreadPools, and each sort
 * listener calls it before sorting.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup menu with selection and sort actions for the frame list.
**/

public class FrameMenu extends JPopupMenu {
 
 static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
 /**
  * The kk field writes hours 1 to 24, so a time one minute past midnight renders as 24-01-00
  * rather than 00-01-00. No time zone is set on this format here.
  */
 static final DateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
 private JMenuItem selectItem;
 private JMenuItem deselectItem;
 private JMenuItem removeItem;
 private JMenuItem deleteItem;
 private JMenuItem sortOrderItem;
 /**
  * Fixed when the menu is built: true unless the reverse-order checkbox was ticked at that moment.
  * The sort listeners read the checkbox again at click time instead of this field.
  */
 Boolean sortAscending;
 private JMenuItem sortByFileNameItem;
 private JMenuItem sortByIsoItem;
 private JMenuItem sortByExposureItem;
 private JMenuItem sortByTimeItem;
 private JMenuItem sortByStarDensityItem;
 private JMenuItem sortByBackgroundItem;
 private JMenuItem sortByDispersionItem;
 private JMenuItem sortBySnrItem;
 private JMenuItem sortByNoiseItem;
 private JMenuItem sortByStarShapeItem;
 private JMenuItem sortByQualityItem;
 private JMenuItem sortByRegistrationItem;
 private JMenuItem analyticalGraphItem;
 int[] selectedIndices;
 int selectedCount;
 
 /**
  * Keeps the caller's array reference and derives the count: null gives -1, an empty array gives
  * 0, and {2, 5, 7} gives 3. The select action checks for null and for a count above zero, so a
  * count of -1 or 0 makes it do nothing.
  */
 public void setSelectedIndices(int[] selection) {
  selectedIndices = selection;
  if (selectedIndices != null) { selectedCount = selectedIndices.length; }
  else { selectedCount = -1; }
 }
 
 /**
  * The order of the add calls is the order shown in the popup. The two flags only drop the leading
  * selection group or the trailing graph item; the sort items are always added.
  */
 public FrameMenu(boolean selectDeselectActions, boolean analyticalGraphCommand) {
  if (selectDeselectActions) {
   selectItem = new JMenuItem("select");
   selectItem.setFont(AstroPixelProcessor.menuFont);
   selectItem.addActionListener(new SelectFramesListener(this));
   this.add(selectItem);
   deselectItem = new JMenuItem("deselect");
   deselectItem.setFont(AstroPixelProcessor.menuFont);
   deselectItem.addActionListener(new DeselectListener(this));
   this.add(deselectItem);
   removeItem = new JMenuItem("remove");
   removeItem.setFont(AstroPixelProcessor.menuFont);
   removeItem.addActionListener(new RemoveListener(this));
   this.add(removeItem);
   deleteItem = new JMenuItem("delete");
   deleteItem.setFont(AstroPixelProcessor.menuFont);
   deleteItem.addActionListener(new DeleteListener(this));
   this.add(deleteItem);
  }
  // When the box is unticked, the item gets the worst-to-best label and sortAscending is true;
  // when ticked, it gets best-to-worst and false. A menu instance that is reused keeps the label
  // it was built with.
  String sortLabel = "sort frames worst to best";
  sortAscending = true;
  if (AstroPixelProcessor.reverseOrderBox.isSelected()) { 
   sortLabel = "sort frames best to worst";
   sortAscending = false;
  }
  sortOrderItem = new JMenuItem(sortLabel);
  sortOrderItem.setFont(AstroPixelProcessor.menuFont);
  sortOrderItem.addActionListener(new SortOrderListener(this));
  this.add(sortOrderItem);
  sortByFileNameItem = new JMenuItem("sort on file name");
  sortByFileNameItem.setFont(AstroPixelProcessor.menuFont);
  sortByFileNameItem.addActionListener(new SortFileNameListener(this));
  this.add(sortByFileNameItem);
  sortByIsoItem = new JMenuItem("sort on ISO/gain");
  sortByIsoItem.setFont(AstroPixelProcessor.menuFont);
  sortByIsoItem.addActionListener(new SortIsoListener(this));
  this.add(sortByIsoItem);
  sortByExposureItem = new JMenuItem("sort on exposure");
  sortByExposureItem.setFont(AstroPixelProcessor.menuFont);
  sortByExposureItem.addActionListener(new SortExposureListener(this));
  this.add(sortByExposureItem);
  sortByTimeItem = new JMenuItem("sort on time shot");
  sortByTimeItem.setFont(AstroPixelProcessor.menuFont);
  sortByTimeItem.addActionListener(new SortTimeListener(this));
  this.add(sortByTimeItem);
  sortByStarDensityItem = new JMenuItem("sort on star density");
  sortByStarDensityItem.setFont(AstroPixelProcessor.menuFont);
  sortByStarDensityItem.addActionListener(new SortStarDensityListener(this));
  this.add(sortByStarDensityItem);
  sortByBackgroundItem = new JMenuItem("sort on background luminosity");
  sortByBackgroundItem.setFont(AstroPixelProcessor.menuFont);
  sortByBackgroundItem.addActionListener(new SortBackgroundListener(this));
  this.add(sortByBackgroundItem);
  sortByDispersionItem = new JMenuItem("sort on dispersion");
  sortByDispersionItem.setFont(AstroPixelProcessor.menuFont);
  sortByDispersionItem.addActionListener(new SortDispersionListener(this));
  this.add(sortByDispersionItem);
  sortBySnrItem = new JMenuItem("sort on Signal to Noise Ratio (SNR)");
  sortBySnrItem.setFont(AstroPixelProcessor.menuFont);
  sortBySnrItem.addActionListener(new SortSnrListener(this));
  this.add(sortBySnrItem);
  sortByNoiseItem = new JMenuItem("sort on noise");
  sortByNoiseItem.setFont(AstroPixelProcessor.menuFont);
  sortByNoiseItem.addActionListener(new SortNoiseListener(this));
  this.add(sortByNoiseItem);
  sortByStarShapeItem = new JMenuItem("sort on star shape");
  sortByStarShapeItem.setFont(AstroPixelProcessor.menuFont);
  sortByStarShapeItem.addActionListener(new SortStarShapeListener(this));
  this.add(sortByStarShapeItem);
  sortByQualityItem = new JMenuItem("sort on quality");
  sortByQualityItem.setFont(AstroPixelProcessor.menuFont);
  sortByQualityItem.addActionListener(new SortQualityListener(this));
  this.add(sortByQualityItem);
  sortByRegistrationItem = new JMenuItem("sort on registration RMS");
  sortByRegistrationItem.setFont(AstroPixelProcessor.menuFont);
  sortByRegistrationItem.addActionListener(new SortRegistrationListener(this));
  this.add(sortByRegistrationItem);
  if (analyticalGraphCommand) {
   analyticalGraphItem = new JMenuItem("create analytical graph");
   analyticalGraphItem.setFont(AstroPixelProcessor.menuFont);
   analyticalGraphItem.addActionListener(new AnalyticalGraphListener(this));
   this.add(analyticalGraphItem);
  }
 }
 
 // unmarks all frames and clears the table selection
 static void clearFrameSelection() {
  // Does nothing unless both the checked-row list and the table exist. Column 1 of each row is
  // cast and unboxed as a Boolean, so every row must hold a non-null Boolean there.
  if (ThreadPools.checkedRows != null) {
   if (ThreadPools.fileTable != null) {
    for (Object[] frameRow : ThreadPools.checkedRows) {
     if ((Boolean)frameRow[1]) { 
      frameRow[1] = false;
     }
    }
    // Both indices go to -1 and the current file to null, so the shared state names no row once
    // the table selection is cleared.
    ThreadPools.currentIndex = -1;
    ThreadPools.selectedIndex = -1;
    ThreadPools.currentFile = null;
    ThreadPools.fileTable.clearSelection();
   }
  }
 }
}
