package unnamed;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.GroupLayout;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

import com.dalrivio.astropixelprocessor.ScreenLayout;

/**
* the chart panel layouter for the main processing window
* lays out and resizes the chart according to available space
*/
public class ChartLayoutListener implements ComponentListener
{
	/**
	 * Set by ChartRelayoutRunnable on each relayout from chartComponents slots 34 and 35.
	 */
	static ChartPanel firstChart;
	static ChartPanel secondChart;
	static GroupLayout chartLayout;
	
	/**
	* schedules a relayout of the chart panels unless a viewer swap is in progress
	*/
	public static void scheduleRelayout()
	{
		// Every component event, moves included, queues its own relayout on the event thread.
		// Requests are skipped only while a viewer swap is in progress.
		if(!ScreenLayout.viewerSwapInProgress)
		{
			SwingUtilities.invokeLater(new ChartRelayoutRunnable());
		}
	}
	
	@Override
	public void componentResized(ComponentEvent event)
	{
		scheduleRelayout();
	}
	
	@Override
	public void componentMoved(ComponentEvent event)
	{
		scheduleRelayout();
	}
	
	@Override
	public void componentShown(ComponentEvent event)
	{
		scheduleRelayout();
	}
	
	@Override
	public void componentHidden(ComponentEvent event)
	{
		scheduleRelayout();
	}
}
