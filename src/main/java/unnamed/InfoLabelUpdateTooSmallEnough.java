/*
 * Rewrites the panel's info area in red on dark gray, in the info font: a leading line break, the
 * step message, the too-small message with the size message on the next line, and then the created
 * message. Nothing happens when the info area is null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

class InfoLabelUpdateTooSmallEnough implements Runnable{

	final TaskPanel panel;
	
	InfoLabelUpdateTooSmallEnough(TaskPanel tp){
		this.panel = tp;
	}
	
	public void run(){
		if(this.panel.infoArea != null) {
            this.panel.infoArea.setFont(AstroPixelProcessor.infoFont);
            this.panel.infoArea.setBackground(Color.DARK_GRAY);
            this.panel.infoArea.setForeground(TaskPanel.redColor);
            // setText discards all earlier content, so the appends below build the whole text
            // afresh.
            this.panel.infoArea.setText(System.lineSeparator());
            this.panel.infoArea.append(this.panel.stepMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append(this.panel.tooSmallMessage);
            // A single separator keeps the size message on the line directly under the too-small
            // message.
            this.panel.infoArea.append(System.lineSeparator());
            this.panel.infoArea.append(this.panel.sizeMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append(this.panel.createdMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append("");
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
        }
	}
}
