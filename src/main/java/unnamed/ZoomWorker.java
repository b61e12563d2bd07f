package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.MouseEvent;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
* the zoom worker class contains the zoom thread
* it starts the zoom runnable classes
*/
class ZoomWorker extends SwingWorker
{
	/**
	 * The viewer whose zoom state this worker drives. Its flags are written here on the worker
	 * thread and read by the runnables posted to the event thread.
	 */
	final CpuImageViewer viewer;
	private MouseEvent mouseEvent;
	private int wheelRotation;
	private boolean keyboardZoom;
	private double zoomFactor;
	
	/**
	 * Image size at the target zoom scale. It is set before any runnable is posted, and
	 * ZoomFrameRunnable and ZoomFinalRunnable use it as the preferred size.
	 */
	int scaledWidth;
	int scaledHeight;
	
	/**
	* constructor
	*/
	ZoomWorker(CpuImageViewer viewer, MouseEvent mouseEvent, int wheelRotation, boolean keyboardZoom, double zoomFactor)
	{
		super();
		
		this.viewer = viewer;
		
		this.mouseEvent = mouseEvent;
		
		this.wheelRotation = wheelRotation;
		
		this.keyboardZoom = keyboardZoom;
		
		this.zoomFactor = zoomFactor;
		
		viewer.zoomSteps = 0;
		viewer.dragging = false;
		viewer.keyHandled = false;
		
		// A new zoom request cancels an earlier task that is still running, with interruption.
		// SwingWorker then calls done() for that task.
		if((viewer.zoomTask != null) && !viewer.zoomTask.isDone())
		{
			viewer.zoomTask.cancel(true);
		}
	}
	
	/**
	* performs the zoom in steps
	*/
	protected Void runZoom()
	{
		// Picks a target zoom scale from the zoom level list, then moves from the current scale to
		// it in four steps. After each step it waits for the event thread. Returns null in every
		// case; the result only triggers done().
		double currentZoomScale = 0.0f;				//zoom scale to originate from
		double targetZoomScale = 0.0f;					//zoom scale to go to
		
		// With zoomAction 0 the whole animation block below is skipped.
		int zoomAction = 0;			//1 = zoom in, 2 = zoom out
		
		viewer.horizontalBarHeight = AstroPixelProcessor.cpuHorizontalScrollBar.getHeight();
		viewer.verticalBarWidth = AstroPixelProcessor.cpuVerticalScrollBar.getWidth();
		
		//virtual scale of image for zooming
		final double zoomScale = CpuImageViewer.scale * ThreadPools.zoomScale;
		
		// Assumes zoomLevels is not empty. With no levels scaleIndex stays -1 and the lookup after
		// the search throws.
		int scaleIndex = -1;
		
		// Starting at MAX_VALUE makes the first level win the first comparison. Because of the
		// strict less-than, ties keep the lower index.
		double scaleError = Double.MAX_VALUE;		//used to approximate desired zoom level to zoom levels list
		double currentError;
		
		//zoom from mouse buttons, mouse wheel or keys depending on zoom method
		if((mouseEvent != null) && !viewer.zoomFromWheel)
		{
			if(SwingUtilities.isLeftMouseButton(mouseEvent))
			{
				// The last zoom level is taken as the largest and the first as the smallest, so
				// zoomLevels is expected in ascending order.
				if(zoomScale > (0.95 * AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length - 1]))		//allow 5% tolerance
				{
					zoomAction = 0;						//already at max zoom
				}
				else		//determine target zoom and its index in the scale listing
				{
					zoomAction = 1;
					
					currentZoomScale = ThreadPools.zoomScale;
					
					double nextZoomScale = ThreadPools.zoomScale * 1.3;
					
					//find closest zoom level scale to next zoom scale
					for(int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++)
					{
						// Relative error compares levels by ratio, on the virtual scale. For
						// example, next 1.3 against levels 1.0 and 1.5 gives errors 0.3 and 0.133,
						// so 1.5 is picked.
						currentError = Math.abs((nextZoomScale * CpuImageViewer.scale - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
						
						if(currentError < scaleError)
						{
							scaleIndex = i;
							scaleError = currentError;
						}
					}
					
					//divide virtual scale factor to approximate intrinsic scale factor
					targetZoomScale = AstroPixelProcessor.zoomLevels[scaleIndex] / CpuImageViewer.scale;
					
					// Zooming in always stops at 1.0 on the way. It snaps when the step would
					// cross 1.0 from below, or when above 0.65 with a target still under 1.0. For
					// example, current 0.8 and target 0.95 becomes 1.0.
					if((currentZoomScale < 0.9999) & (targetZoomScale > 1.0))
					{
						targetZoomScale = 1.0f;
					}
					else if((currentZoomScale > 0.65) && (targetZoomScale < 1.0))
					{
						targetZoomScale = 1.0f;
					}
				}
			}
			else if(SwingUtilities.isRightMouseButton(mouseEvent))
			{
				if(zoomScale < (1.05 * AstroPixelProcessor.zoomLevels[0]))		//allow 5% tolerance
				{
					zoomAction = 0;		//already at min zoom scale
				}
				else	//determine target zoom and its index in the scale listing
				{
					zoomAction = 2;
					
					currentZoomScale = ThreadPools.zoomScale;
					
					//inverse of the zoom in factor 1.3
					double nextZoomScale = ThreadPools.zoomScale * 0.7692307692307692;
					
					//find closest zoom level scale to next zoom scale
					for(int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++)
					{
						currentError = Math.abs((nextZoomScale * CpuImageViewer.scale - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
						
						if(currentError < scaleError)
						{
							scaleIndex = i;
							scaleError = currentError;
						}
					}
					
					//divide virtual scale factor to approximate intrinsic scale factor
					targetZoomScale = AstroPixelProcessor.zoomLevels[scaleIndex] / CpuImageViewer.scale;
					
					// Mirror of the zoom-in snap. For example, current 1.3 and target 1.1 becomes
					// 1.0, and current 1.2 and target 0.9 also becomes 1.0.
					if((currentZoomScale > 1.0001) & (targetZoomScale < 1.0))
					{
						targetZoomScale = 1.0f;
					}
					else if((currentZoomScale < 1.45) && (targetZoomScale > 1.0))
					{
						targetZoomScale = 1.0f;
					}
				}
			}
		}
		else if((mouseEvent != null) && viewer.zoomFromWheel)
		{
			// With zoomFromWheel set, wheel direction decides. The level search and the 1.0
			// snapping are the same as in the button branch.
			if(wheelRotation < 0)		//zooming in
			{
				if(zoomScale > (0.95 * AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length - 1]))
				{
					zoomAction = 0;
				}
				else		//determine target zoom and its index in the scale listing
				{
					zoomAction = 1;
					
					currentZoomScale = ThreadPools.zoomScale;
					
					double nextZoomScale = ThreadPools.zoomScale * 1.3;
					
					//find closest zoom level scale to next zoom scale
					for(int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++)
					{
						currentError = Math.abs((nextZoomScale * CpuImageViewer.scale - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
						
						if(currentError < scaleError)
						{
							scaleIndex = i;
							scaleError = currentError;
						}
					}
					
					//divide virtual scale factor to approximate intrinsic scale factor
					targetZoomScale = AstroPixelProcessor.zoomLevels[scaleIndex] / CpuImageViewer.scale;
					
					if((currentZoomScale < 0.9999) & (targetZoomScale > 1.0))
					{
						targetZoomScale = 1.0f;
					}
					else if((currentZoomScale > 0.65) && (targetZoomScale < 1.0))
					{
						targetZoomScale = 1.0f;
					}
				}
			}
			else if(wheelRotation > 0)		//zooming out
			{
				if(zoomScale < (1.05 * AstroPixelProcessor.zoomLevels[0]))
				{
					zoomAction = 0;
				}
				else	//determine target zoom and its index in the scale listing
				{
					zoomAction = 2;
					
					currentZoomScale = ThreadPools.zoomScale;
					
					//inverse of the zoom in factor 1.3
					double nextZoomScale = ThreadPools.zoomScale * 0.7692307692307692;
					
					//find closest zoom level scale to next zoom scale
					for(int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++)
					{
						currentError = Math.abs((nextZoomScale * CpuImageViewer.scale - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
						
						if(currentError < scaleError)
						{
							scaleIndex = i;
							scaleError = currentError;
						}
					}
					
					//divide virtual scale factor to approximate intrinsic scale factor
					targetZoomScale = AstroPixelProcessor.zoomLevels[scaleIndex] / CpuImageViewer.scale;
					
					if((currentZoomScale > 1.0001) & (targetZoomScale < 1.0))
					{
						targetZoomScale = 1.0f;
					}
					else if((currentZoomScale < 1.45) && (targetZoomScale > 1.0))
					{
						targetZoomScale = 1.0f;
					}
				}
			}	//do nothing if wheelRotation = 0; no zooming
		}
		else if((mouseEvent == null) && keyboardZoom)		//zoom in by the given factor when no mouse event is present
		{
			// This path only zooms in, by the caller's zoomFactor, and unlike the others it does
			// not snap the target to 1.0.
			if(zoomScale > (0.95 * AstroPixelProcessor.zoomLevels[AstroPixelProcessor.zoomLevels.length - 1]))
			{
				zoomAction = 0;
			}
			else		//determine target zoom and its index in the scale listing
			{
				zoomAction = 1;
				
				currentZoomScale = ThreadPools.zoomScale;
				
				double nextZoomScale = ThreadPools.zoomScale * zoomFactor;
				
				//find closest zoom level scale to next zoom scale
				for(int i = 0; i < AstroPixelProcessor.zoomLevels.length; i++)
				{
					currentError = Math.abs((nextZoomScale * CpuImageViewer.scale - AstroPixelProcessor.zoomLevels[i]) / AstroPixelProcessor.zoomLevels[i]);
					
					if(currentError < scaleError)
					{
						scaleIndex = i;
						scaleError = currentError;
					}
				}
				
				//divide virtual scale factor to approximate intrinsic scale factor
				targetZoomScale = AstroPixelProcessor.zoomLevels[scaleIndex] / CpuImageViewer.scale;
			}
		}
		else
		{
			// Neither a mouse event nor a keyboard zoom, so zoomComplete is left unchanged. done()
			// still runs.
			return null;
		}
		
		if(zoomAction != 0)
		{
			viewer.horizontalBarHeight = AstroPixelProcessor.cpuHorizontalScrollBar.getHeight();
			viewer.verticalBarWidth = AstroPixelProcessor.cpuVerticalScrollBar.getWidth();
			
			//if target zoom scale is at most about 1.0, auto-center view
			if(targetZoomScale < 1.001)
			{
				// At or below about 1.0 the image fits the viewport, so no scroll bar measure is
				// added.
				CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth();
				CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight();
			}
			else		//set viewer width and height
			{
				//determine if scroll bars were present when scaledImageWidth was determined
				if(CpuImageViewer.scaledImageWidth > AstroPixelProcessor.scrollPane.getViewport().getWidth())
				{
					//if so, add their measure back to the viewer proportions to not skew them
					CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth() + viewer.verticalBarWidth;
				}
				else
				{
					CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth();
				}
				
				if(CpuImageViewer.scaledImageHeight > AstroPixelProcessor.scrollPane.getViewport().getHeight())
				{
					CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight() + viewer.horizontalBarHeight;
				}
				else
				{
					CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight();
				}
			}
			
			//determine main scaling factor
			viewer.viewerScaleX = (double)CpuImageViewer.viewWidth / (double)CpuImageViewer.imageWidth;
			viewer.viewerScaleY = (double)CpuImageViewer.viewHeight / (double)CpuImageViewer.imageHeight;
			// Fit-to-view scale; the smaller axis ratio keeps the whole image inside the view. For
			// example, view 1000x600 and image 4000x3000 gives min(0.25, 0.2) = 0.2.
			CpuImageViewer.scale = Math.min(viewer.viewerScaleX, viewer.viewerScaleY);
			
			//determine width and height at the target zoom scale
			scaledWidth = (int)(CpuImageViewer.scale * targetZoomScale * CpuImageViewer.imageWidth);
			// For example, scale 0.2, target 1.5 and an image 3000 high gives 900. The int cast
			// truncates.
			scaledHeight = (int)(CpuImageViewer.scale * targetZoomScale * CpuImageViewer.imageHeight);
			
			//store current scroll pane scroll values before zooming
			int currentVerticalValue = AstroPixelProcessor.cpuVerticalScrollBar.getValue();
			// The steps feed these back to verticalValue and horizontalValue, so the pairing stays the
			// same throughout.
			int currentHorizontalValue = AstroPixelProcessor.cpuHorizontalScrollBar.getValue();
			
			//calculate target scroll bar values for after zoom operation is FULLY COMPLETED
			int targetVerticalValue = (int)((scaledHeight - CpuImageViewer.viewHeight) * (AstroPixelProcessor.verticalZoomPoint / CpuImageViewer.scaledImageHeight));
			// The ratio uses the scaled size from before this zoom. These lines must therefore run
			// before scaledImageWidth and scaledImageHeight are updated below.
			int targetHorizontalValue = (int)((scaledWidth - CpuImageViewer.viewWidth) * (AstroPixelProcessor.horizontalZoomPoint / CpuImageViewer.scaledImageWidth));
			
			//when zooming in, lay out the view at the current zoom scale first
			if(zoomAction == 1)
			{
				// For zoom in, the component is first given the target size while drawing stays at
				// the current scale. The later steps then scroll within a view that is already
				// large enough.
				ThreadPools.zoomScale = currentZoomScale;
				
				//keep the current scroll bar values
				viewer.verticalValue = Math.round((float)currentVerticalValue);
				viewer.horizontalValue = Math.round((float)currentHorizontalValue);
				
				viewer.horizontalBarHeight = AstroPixelProcessor.cpuHorizontalScrollBar.getHeight();
				viewer.verticalBarWidth = AstroPixelProcessor.cpuVerticalScrollBar.getWidth();
				
				//if zoom scale is at most about 1.0, auto-center view
				if(ThreadPools.zoomScale < 1.001)
				{
					CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth();
					CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight();
				}
				else		//set viewer width and height
				{
					if(CpuImageViewer.scaledImageWidth > AstroPixelProcessor.scrollPane.getViewport().getWidth())
					{
						CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth() + viewer.verticalBarWidth;
					}
					else
					{
						CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth();
					}
					
					if(CpuImageViewer.scaledImageHeight > AstroPixelProcessor.scrollPane.getViewport().getHeight())
					{
						CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight() + viewer.horizontalBarHeight;
					}
					else
					{
						CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight();
					}
				}
				
				viewer.viewerScaleX = (double)CpuImageViewer.viewWidth / (double)CpuImageViewer.imageWidth;
				viewer.viewerScaleY = (double)CpuImageViewer.viewHeight / (double)CpuImageViewer.imageHeight;
				CpuImageViewer.scale = Math.min(viewer.viewerScaleX, viewer.viewerScaleY);
				
				//determine scaled width for current zoom scale
				CpuImageViewer.scaledImageWidth = (int)(CpuImageViewer.scale * ThreadPools.zoomScale * CpuImageViewer.imageWidth);
				CpuImageViewer.scaledImageHeight = (int)(CpuImageViewer.scale * ThreadPools.zoomScale * CpuImageViewer.imageHeight);
				
				// Set before posting, so the wait loop cannot see a stale false. The runnable
				// clears it on the event thread.
				viewer.layoutPending = true;
				SwingUtilities.invokeLater(new ZoomFrameRunnable(ZoomWorker.this));
				
				// Blocks this worker thread until the event thread has run the runnable and
				// repaintPending is clear. This must never run on the event thread, which would
				// then wait for itself. An interrupt, sent when a new zoom cancels this one, ends
				// the worker here and in the waits below.
				while(viewer.repaintPending | viewer.layoutPending)
				{
					try
					{
						Thread.sleep(5);
					}
					catch(InterruptedException ex)
					{
						return null;
					}
				}
			}
			
			//determine size of each zoom step
			double stepZoom = (targetZoomScale - currentZoomScale) / 4.0;
			// Each step adds a quarter of the difference. For example, 1.0 to 1.5 gives 1.125,
			// 1.25, 1.375 and 1.5, so step 4 lands on the target.
			double stepVerticalValue = ((double)targetVerticalValue - (double)currentVerticalValue) / 4.0;
			double stepHorizontalValue = ((double)targetHorizontalValue - (double)currentHorizontalValue) / 4.0;
			
			//perform zoom steps
			for(int i = 1; i <= 4; i++)
			{
				//determine new zoom scale, scroll values, viewer width and height, and scale the image proportionally
				ThreadPools.zoomScale = currentZoomScale + (stepZoom * (double)i);
				// Each value is computed from the start value, not accumulated, so rounding does
				// not drift across steps.
				viewer.verticalValue = (int)Math.round((double)currentVerticalValue + (stepVerticalValue * (double)i));
				viewer.horizontalValue = (int)Math.round((double)currentHorizontalValue + (stepHorizontalValue * (double)i));
				
				viewer.horizontalBarHeight = AstroPixelProcessor.cpuHorizontalScrollBar.getHeight();
				viewer.verticalBarWidth = AstroPixelProcessor.cpuVerticalScrollBar.getWidth();
				
				//if zoom scale is at most about 1.0, auto-center view
				if(ThreadPools.zoomScale < 1.001)
				{
					CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth();
					CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight();
				}
				else		//set viewer width and height
				{
					// Reads scaledImageWidth from the previous step to tell whether scroll bars
					// were showing, so that value is updated only after this check.
					if(CpuImageViewer.scaledImageWidth > AstroPixelProcessor.scrollPane.getViewport().getWidth())
					{
						CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth() + viewer.verticalBarWidth;
					}
					else
					{
						CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth();
					}
					
					if(CpuImageViewer.scaledImageHeight > AstroPixelProcessor.scrollPane.getViewport().getHeight())
					{
						CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight() + viewer.horizontalBarHeight;
					}
					else
					{
						CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight();
					}
				}
				
				viewer.viewerScaleX = (double)CpuImageViewer.viewWidth / (double)CpuImageViewer.imageWidth;
				viewer.viewerScaleY = (double)CpuImageViewer.viewHeight / (double)CpuImageViewer.imageHeight;
				CpuImageViewer.scale = Math.min(viewer.viewerScaleX, viewer.viewerScaleY);
				
				//determine scaled width for current zoom scale
				CpuImageViewer.scaledImageWidth = (int)(CpuImageViewer.scale * ThreadPools.zoomScale * CpuImageViewer.imageWidth);
				CpuImageViewer.scaledImageHeight = (int)(CpuImageViewer.scale * ThreadPools.zoomScale * CpuImageViewer.imageHeight);
				
				viewer.layoutPending = true;
				// ZoomStepRunnable repaints without resizing the component, so its preferred size
				// stays as last set.
				SwingUtilities.invokeLater(new ZoomStepRunnable(ZoomWorker.this));
				
				while(viewer.repaintPending | viewer.layoutPending)
				{
					try
					{
						Thread.sleep(5);
					}
					catch(InterruptedException ex)
					{
						return null;
					}
				}
				
				//short pause between zoom steps
				try
				{
					Thread.sleep(5);
				}
				catch(InterruptedException ex)
				{
					return null;
				}
			}
			
			//set view to tentative zoom level
			if(zoomAction == 2)
			{
				// For zoom out the component keeps its old, larger size during the steps. Only
				// here, through ZoomFinalRunnable, is it shrunk to the target size.
				viewer.horizontalBarHeight = AstroPixelProcessor.cpuHorizontalScrollBar.getHeight();
				viewer.verticalBarWidth = AstroPixelProcessor.cpuVerticalScrollBar.getWidth();
				
				//if zoom scale is at most about 1.0, auto-center view
				if(ThreadPools.zoomScale < 1.001)
				{
					CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth();
					CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight();
				}
				else		//set viewer width and height
				{
					//determine if scroll bars were present when scaledImageWidth was determined
					if(CpuImageViewer.scaledImageWidth > AstroPixelProcessor.scrollPane.getViewport().getWidth())
					{
						//compensate for the scroll bar measure
						CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth() + viewer.verticalBarWidth;
					}
					else
					{
						CpuImageViewer.viewWidth = AstroPixelProcessor.scrollPane.getViewport().getWidth();
					}
					
					if(CpuImageViewer.scaledImageHeight > AstroPixelProcessor.scrollPane.getViewport().getHeight())
					{
						CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight() + viewer.horizontalBarHeight;
					}
					else
					{
						CpuImageViewer.viewHeight = AstroPixelProcessor.scrollPane.getViewport().getHeight();
					}
				}
				
				viewer.viewerScaleX = (double)CpuImageViewer.viewWidth / (double)CpuImageViewer.imageWidth;
				viewer.viewerScaleY = (double)CpuImageViewer.viewHeight / (double)CpuImageViewer.imageHeight;
				CpuImageViewer.scale = Math.min(viewer.viewerScaleX, viewer.viewerScaleY);
				
				//determine current image width and height
				CpuImageViewer.scaledImageWidth = (int)(CpuImageViewer.scale * ThreadPools.zoomScale * CpuImageViewer.imageWidth);
				CpuImageViewer.scaledImageHeight = (int)(CpuImageViewer.scale * ThreadPools.zoomScale * CpuImageViewer.imageHeight);
				
				viewer.layoutPending = true;
				SwingUtilities.invokeLater(new ZoomFinalRunnable(ZoomWorker.this));
				
				while(viewer.repaintPending | viewer.layoutPending)
				{
					try
					{
						Thread.sleep(5);
					}
					catch(InterruptedException ex)
					{
						return null;
					}
				}
			}
			
			// Set only when a zoom actually ran.
			viewer.zoomComplete = true;
		}
		
		return null;
	}
	
	/**
	* called when thread is finished
	*/
	@Override
	public void done()
	{
		// get() only surfaces the outcome. Cancellation, interruption and exceptions from runZoom
		// are all caught, so the cleanup below always runs.
		try
		{
			get();
		}
		catch(InterruptedException ex)
		{
		}
		catch(ExecutionException ex)
		{
		}
		catch(CancellationException ex)
		{
		}
		
		mouseEvent = null;		//release the mouse event
		
		// Reset on every ending, including cancellation, so a cancelled zoom still clears
		// zoomActive.
		ThreadPools.zoomFinished = true;
		viewer.zoomActive = false;
		viewer.zoomFromWheel = false;
		
		// done() already runs on the event thread; invokeLater defers the repaint until after
		// events already queued.
		SwingUtilities.invokeLater(new ZoomDoneRunnable(ZoomWorker.this));
	}
	
	/**
	* starts the zoom method of this class
	*/
	@Override
	protected Object doInBackground()
	{
		// Runs on the worker thread; all Swing changes go through the posted runnables.
		return runZoom();
	}
}
