package unnamed;

/**
* the zoom done runnable class
* repaints the cpu viewer
*/
class ZoomDoneRunnable implements Runnable
{
	final ZoomWorker worker;
	
	ZoomDoneRunnable(ZoomWorker worker)
	{
		this.worker = worker;
	}
	@Override
	public void run()
	{
		// Final repaint after done() has reset the worker's flags.
		ThreadPools.cpuViewer.repaint();
	}
}
