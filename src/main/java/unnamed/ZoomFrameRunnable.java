package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;

/**
* the zoom frame runnable class
* paints the image and refreshes the image viewer
*/
class ZoomFrameRunnable implements Runnable
{
	final ZoomWorker worker;
	
	ZoomFrameRunnable(ZoomWorker worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		//set new dimension and zoom
		worker.viewer.viewDimension = new Dimension(worker.scaledWidth, worker.scaledHeight);
		// The target size from the worker, applied while zoomScale may still be the current scale.
		ThreadPools.cpuViewer.setPreferredSize(worker.viewer.viewDimension);
		
		//maintain current scroll bar location
		ThreadPools.cpuViewer.revalidate();
		ThreadPools.cpuViewer.repaint();
		AstroPixelProcessor.cpuVerticalScrollBar.setValue(worker.viewer.verticalValue);
		AstroPixelProcessor.cpuHorizontalScrollBar.setValue(worker.viewer.horizontalValue);
		
		// Clearing this releases the worker's wait loop, so it must stay last.
		worker.viewer.layoutPending = false;
	}
}
