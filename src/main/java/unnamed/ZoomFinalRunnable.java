/*
 * On the event thread after a zoom-out, applies the worker's final scaled size to the CPU viewer,
 * restores the worker's scroll positions, then clears layoutPending.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;

class ZoomFinalRunnable implements Runnable
{
	final ZoomWorker worker;
	
	ZoomFinalRunnable(ZoomWorker worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		//set new dimension and zoom
		worker.viewer.viewDimension = new Dimension(worker.scaledWidth, worker.scaledHeight);
		ThreadPools.cpuViewer.setPreferredSize(worker.viewer.viewDimension);
		
		//maintain current scroll bar location
		ThreadPools.cpuViewer.revalidate();
		ThreadPools.cpuViewer.repaint();
		AstroPixelProcessor.cpuVerticalScrollBar.setValue(worker.viewer.verticalValue);
		AstroPixelProcessor.cpuHorizontalScrollBar.setValue(worker.viewer.horizontalValue);
		
		// Cleared last, since the worker thread sleeps until this and repaintPending are both
		// false.
		worker.viewer.layoutPending = false;
	}
}
