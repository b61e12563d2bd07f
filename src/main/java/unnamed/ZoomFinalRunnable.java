package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;

/**
 * Same steps as ZoomFrameRunnable. Used after the zoom-out steps to shrink the component to the
 * target size.
 */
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
		ProcessingContext.cpuViewer.setPreferredSize(worker.viewer.viewDimension);
		
		//maintain current scroll bar location
		ProcessingContext.cpuViewer.revalidate();
		ProcessingContext.cpuViewer.repaint();
		AstroPixelProcessor.verticalScrollBar.setValue(worker.viewer.verticalValue);
		AstroPixelProcessor.horizontalScrollBar.setValue(worker.viewer.horizontalValue);
		
		// Must stay last, because the worker waits for it.
		worker.viewer.layoutPending = false;
	}
}
