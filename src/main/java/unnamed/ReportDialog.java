package unnamed;

import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * A modal report to the user: the text area is shown read-only in a message dialog over the main
 * window, and show returns when the user closes it.
 */
public class ReportDialog {

	public void show(JTextArea reportText) {
		reportText.setEditable(false);
		reportText.setFont(AstroPixelProcessor.dialogFont);
		reportText.setBackground(Color.DARK_GRAY);
		reportText.setForeground(new Color(204, 255, 255));
		JOptionPane.showMessageDialog(AstroPixelProcessor.mainWindow, new JScrollPane(reportText), AstroPixelProcessor.appName + " report", JOptionPane.INFORMATION_MESSAGE, AstroPixelProcessor.dialogIcon);
	}

}
