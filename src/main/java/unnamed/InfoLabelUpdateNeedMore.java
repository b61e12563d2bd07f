/*
 * Rewrites the panel's info area in red on dark gray, in the info font: a leading line break, the
 * step message, the requirement message and the remaining message, with blank lines between
 * blocks. Nothing happens when the info area is null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

class InfoLabelUpdateNeedMore implements Runnable{

final TaskPanel panel;
	
	InfoLabelUpdateNeedMore(TaskPanel tp){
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
            this.panel.infoArea.append(this.panel.requirementMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append(this.panel.remainingMessage);
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator());
            this.panel.infoArea.append("");
            this.panel.infoArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
        }
	}
}
