/*
 * Redraws the panel's info area with the too-small warning, requirement and remaining counts,
 * using the TaskPanel's message fields as they stand when run executes.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

/**
 * Rebuilds the info area in red: step, the too-small and size lines, requirement, then remaining.
 * setText clears the old contents, and does nothing when infoArea is null.
 */
class InfoLabelUpdateTooSmallNeedMore implements Runnable{

final TaskPanel panel;
	
	InfoLabelUpdateTooSmallNeedMore(TaskPanel tp){
		this.panel = tp;
	}
	
	public void run(){
		
		// Without an info area nothing is styled or written.
		if(this.panel.infoArea != null) {
            this.panel.infoArea.setFont(AstroPixelProcessor.infoFont);
            this.panel.infoArea.setBackground(Color.DARK_GRAY);
            this.panel.infoArea.setForeground(TaskPanel.redColor);
            // The lone separator clears earlier text and leaves a blank first line above the step
            // message.
            this.panel.infoArea.setText(System.lineSeparator());
            this.panel.infoArea.append(this.panel.stepMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append(this.panel.tooSmallMessage);
            // One separator keeps the size line directly under the too-small line, while the other
            // blocks get a blank line between them.
            this.panel.infoArea.append(System.lineSeparator());
            this.panel.infoArea.append(this.panel.sizeMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append(this.panel.requirementMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append(this.panel.remainingMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
        }
	}
}
