/*
 * Opens a window that charts one frame-list measure across all frames. The sort combo's current
 * index gives both the measure's name from sortOptions and, through FrameManager.columnOf, the
 * column of ThreadPools.fileRows to read. The result is a JFreeChart XY line chart shown in its
 * own window.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

class AnalyticalGraphListener implements ActionListener {
 final FrameMenu menu;
 
 AnalyticalGraphListener(FrameMenu menu){
  this.menu = menu;
 }
 
 @Override
 public void actionPerformed(ActionEvent ae) {
  // Charts the value of the criterion the sort combo shows for every frame, in list order.
  // Frames without a numeric value for it are left out.
  int option = AstroPixelProcessor.sortModeCombo.getSelectedIndex();
  String criterion = AstroPixelProcessor.sortOptions[option];
  int column = FrameManager.columnOf(option);
  XYSeries series = new XYSeries(criterion);
  // When fileRows is null, the chart opens with no points.
  if (ThreadPools.fileRows != null) {
   for (int i = 0; i < ThreadPools.fileRows.length; i++) {
    if (ThreadPools.fileRows[i][column] instanceof Number) {
     // The x value is the 1-based row position, so row 0 is frame 1. Skipped rows leave gaps in x,
     // which the line bridges.
     series.add(i + 1, ((Number) ThreadPools.fileRows[i][column]).doubleValue());
    }
   }
  }
  JFreeChart chart = ChartFactory.createXYLineChart(criterion + " per frame", "frame", criterion, new XYSeriesCollection(series));
  // DateAxis reads the range values as milliseconds since the epoch.
  if (option == 3) {
   // the time shot is held in milliseconds
   ((XYPlot) chart.getPlot()).setRangeAxis(new DateAxis(criterion));
  }
  JFrame graphWindow = new JFrame("analytical graph: " + criterion);
  // Closing the graph frees only this window and leaves the application running.
  graphWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
  graphWindow.add(new ChartPanel(chart));
  graphWindow.setSize(640, 420);
  graphWindow.setLocationRelativeTo(AstroPixelProcessor.mainWindow);
  graphWindow.setVisible(true);
 }
}
