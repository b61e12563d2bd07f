package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
* the zoom step runnable class
* represents one step of the automatic zoom process
*/
class ZoomStepRunnable implements Runnable
{
	final ZoomWorker worker;
	
	ZoomStepRunnable(ZoomWorker worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		//maintain current scroll bar location
		ThreadPools.cpuViewer.repaint();
		// The component size is left unchanged; only the drawing and the scroll positions change.
		AstroPixelProcessor.cpuVerticalScrollBar.setValue(worker.viewer.verticalValue);
		AstroPixelProcessor.cpuHorizontalScrollBar.setValue(worker.viewer.horizontalValue);
		
		// Releases the worker's wait loop.
		worker.viewer.layoutPending = false;
	}
}
