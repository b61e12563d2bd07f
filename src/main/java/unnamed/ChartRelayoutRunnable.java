package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;

import javax.swing.GroupLayout;

import org.jfree.chart.ChartPanel;

/**
 * Rebuilds the center panel. Without both charts it shows the task panel or placeholder alone;
 * otherwise it stacks the task panel above both charts. Then it refreshes the active viewer and
 * records the split pane divider ratio.
 */
class ChartRelayoutRunnable implements Runnable
{
	@Override
	public void run()
	{
		//determine if the ChartPanel instances have been created
		if((ProcessingFlags.chartComponents == null) || (ProcessingFlags.chartComponents[34] == null) || (ProcessingFlags.chartComponents[35] == null))		//no chart exists, so treat it like a task panel
		{
			// Both chart slots must be filled; if either is missing, the no-chart layout is used.
			if(AstroPixelProcessor.showTaskPanel)
			{
				AstroPixelProcessor.centerPanel.removeAll();
				AstroPixelProcessor.centerPanel.add(TaskPanel.scrollPane, BorderLayout.CENTER);
			}
			else
			{
				AstroPixelProcessor.centerPanel.removeAll();
				AstroPixelProcessor.centerPanel.add(AstroPixelProcessor.placeholderPanel, BorderLayout.CENTER);
			}
			
			AstroPixelProcessor.chartsPanel.validate();
			AstroPixelProcessor.chartsPanel.repaint();
			AstroPixelProcessor.contentPanel.validate();
			AstroPixelProcessor.contentPanel.repaint();
			
			// The CPU viewer is refreshed unless OpenGL is available and enabled; then the OpenGL viewer, windowed or embedded.
			if(AstroPixelProcessor.imageViewerDetached)
			{
				if(!AstroPixelProcessor.glAvailable || !AstroPixelProcessor.glEnabled)
				{
					AstroPixelProcessor.cpuContainer.validate();
					AstroPixelProcessor.cpuContainer.repaint();
					ThreadPools.cpuViewer.refresh(true);
				}
				else
				{
					AstroPixelProcessor.glViewerWindow.validate();
					AstroPixelProcessor.glViewerWindow.repaint();
					ThreadPools.glViewer.reset();
					ThreadPools.glViewer.display();
				}
			}
			else
			{
				if(!AstroPixelProcessor.glAvailable || !AstroPixelProcessor.glEnabled)
				{
					ThreadPools.cpuViewer.refresh(true);
				}
				else
				{
					ThreadPools.fallbackViewer.reset();
					ThreadPools.fallbackViewer.display();
				}
			}
		}
		else		//chart container hierarchy exists, so do this
		{
			//if existing, only retrieve the ChartPanels and apply a new layout
			ChartLayoutListener.firstChart = null;
			ChartLayoutListener.secondChart = null;
			ChartLayoutListener.chartLayout = null;
			
			// Slots 34 and 35 must hold ChartPanel instances, or this cast fails.
			ChartLayoutListener.firstChart = (ChartPanel)ProcessingFlags.chartComponents[34];
			ChartLayoutListener.secondChart = (ChartPanel)ProcessingFlags.chartComponents[35];
			
			AstroPixelProcessor.chartsPanel.removeAll();
			
			int panelHeight = AstroPixelProcessor.centerPanel.getHeight();
			
			// Each chart gets two fifths of the area, shifted by 30 pixels toward the first chart.
			// For example, 1000 gives 430 and 370. Below 75 pixels the second height stops at 0,
			// since GroupLayout refuses a negative size.
			int firstPanelHeight = (int)(((float)panelHeight / 2.5f) + 30.0f);
			int secondPanelHeight = Math.max(0, (int)(((float)panelHeight / 2.5f) - 30.0f));
			
			// Taken as the remainder so the three heights sum to panelHeight despite truncation;
			// 1000 leaves 200. Below 75 pixels it stops at 0 as well.
			int taskPanelHeight = Math.max(0, panelHeight - firstPanelHeight - secondPanelHeight);
			
			ChartLayoutListener.chartLayout = new GroupLayout(AstroPixelProcessor.chartsPanel);
			
			// All three share one column as wide as the area. The vertical group stacks the task
			// panel, first chart and second chart in that order.
			ChartLayoutListener.chartLayout.setHorizontalGroup(
				ChartLayoutListener.chartLayout.createSequentialGroup()
				.addGroup(ChartLayoutListener.chartLayout.createParallelGroup()
				.addComponent(TaskPanel.scrollPane, GroupLayout.DEFAULT_SIZE, AstroPixelProcessor.centerPanel.getWidth(), Short.MAX_VALUE)
				.addComponent(ChartLayoutListener.firstChart, GroupLayout.DEFAULT_SIZE, AstroPixelProcessor.centerPanel.getWidth(), Short.MAX_VALUE)
				.addComponent(ChartLayoutListener.secondChart, GroupLayout.DEFAULT_SIZE, AstroPixelProcessor.centerPanel.getWidth(), Short.MAX_VALUE)));
			
			ChartLayoutListener.chartLayout.setVerticalGroup(ChartLayoutListener.chartLayout.createSequentialGroup()
				.addComponent(TaskPanel.scrollPane, GroupLayout.DEFAULT_SIZE, taskPanelHeight, Short.MAX_VALUE)
				.addComponent(ChartLayoutListener.firstChart, GroupLayout.DEFAULT_SIZE, firstPanelHeight, Short.MAX_VALUE)
				.addComponent(ChartLayoutListener.secondChart, GroupLayout.DEFAULT_SIZE, secondPanelHeight, Short.MAX_VALUE));
			
			AstroPixelProcessor.chartsPanel.setLayout(ChartLayoutListener.chartLayout);
			
			// The task panel scroll pane now sits inside chartsPanel, whereas the no-chart branch
			// adds it straight to centerPanel.
			AstroPixelProcessor.centerPanel.removeAll();
			AstroPixelProcessor.centerPanel.add(AstroPixelProcessor.chartsPanel, BorderLayout.CENTER);
			
			AstroPixelProcessor.chartsPanel.validate();
			AstroPixelProcessor.chartsPanel.repaint();
			AstroPixelProcessor.contentPanel.validate();
			AstroPixelProcessor.contentPanel.repaint();
			
			if(AstroPixelProcessor.imageViewerDetached)
			{
				if(!AstroPixelProcessor.glAvailable || !AstroPixelProcessor.glEnabled)
				{
					AstroPixelProcessor.cpuContainer.validate();
					AstroPixelProcessor.cpuContainer.repaint();
					ThreadPools.cpuViewer.refresh(true);
				}
				else
				{
					AstroPixelProcessor.glViewerWindow.validate();
					AstroPixelProcessor.glViewerWindow.repaint();
					ThreadPools.glViewer.reset();
					ThreadPools.glViewer.display();
				}
			}
			else
			{
				if(!AstroPixelProcessor.glAvailable || !AstroPixelProcessor.glEnabled)
				{
					ThreadPools.cpuViewer.refresh(true);
				}
				else
				{
					ThreadPools.fallbackViewer.reset();
					ThreadPools.fallbackViewer.display();
				}
			}
		}
		
		AstroPixelProcessor.viewerSplitWidth = AstroPixelProcessor.splitPane.getWidth();
		AstroPixelProcessor.viewerSplitDivider = AstroPixelProcessor.splitPane.getDividerLocation();
		// Divider position over usable width, where usable width is the width minus the divider
		// size. For example, width 1210, divider 10 and location 300 give 0.25. A width equal to
		// the divider size divides by zero and yields infinity or NaN.
		AstroPixelProcessor.viewerSplitRatio = (double)AstroPixelProcessor.viewerSplitDivider / (double)(AstroPixelProcessor.viewerSplitWidth - AstroPixelProcessor.splitPane.getDividerSize());
	}
}
