/*
 * Stores a star-region-selector start line in the static pending message field, appends it to the
 * shared result area and scrolls down.
 */
package unnamed;

class StarRegionSelectorMessage implements Runnable{

	final TaskPanel panel;
	
	StarRegionSelectorMessage(TaskPanel tp){
		
		this.panel = tp;
	}
	
	public void run() {
		

        TaskPanel.pendingMessage = "starting interactive star region selector..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
	}
}
