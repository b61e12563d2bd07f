package unnamed;

/**
 * Runs via invokeLater. Records the step in pendingMessage and appends it to the result area.
 */
class NeutralizeStartedRunnable implements Runnable{

    final TaskPanel panel;

    NeutralizeStartedRunnable(TaskPanel tp){
        this.panel = tp;
    }

    public void run(){

        // The panel replaces the tool buttons while the image is prepared.
        this.panel.attachToViewer();

        TaskPanel.pendingMessage = "neutralizing background and sending image to image viewer..." + System.lineSeparator();
        TaskPanel.resultArea.append(TaskPanel.pendingMessage);
        TaskPanel.scrollResultToBottom();
    }
}
