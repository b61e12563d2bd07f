/*
 * Runnable that calls detachFromViewer on the panel it was built with.
 */
package unnamed;

class RefreshRunnable implements Runnable{

	final TaskPanel panel;
	
	RefreshRunnable(TaskPanel tp){
		this.panel = tp;
	}
	
	public void run(){
		
		this.panel.detachFromViewer();
	}
}
