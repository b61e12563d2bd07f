/*
 * Rewrites the panel's info area in green on dark gray, in the info font: a leading line break,
 * the step message, then the created message, with blank lines between blocks. Nothing happens
 * when the info area is null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

class InfoLabelUpdateEnough implements Runnable{

	final TaskPanel panel;
	
	InfoLabelUpdateEnough(TaskPanel tp){
		this.panel = tp;
	}
	public void run(){
		
		if(this.panel.infoArea != null) {
            this.panel.infoArea.setFont(AstroPixelProcessor.infoFont);
            this.panel.infoArea.setBackground(Color.DARK_GRAY);
            this.panel.infoArea.setForeground(TaskPanel.greenColor);
            // setText discards all earlier content, so the appends below build the whole text
            // afresh.
            this.panel.infoArea.setText(System.lineSeparator());
            this.panel.infoArea.append(this.panel.stepMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append(this.panel.createdMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            // The empty appends add no text; only the separators after them lengthen the content.
            this.panel.infoArea.append("");
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append("");
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
        }
	}
}
