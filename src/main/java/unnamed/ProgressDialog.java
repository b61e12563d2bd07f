package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small "please wait" window over the main window while a tool computes. It is not modal, so
 * CANCEL stays usable. It may be created on any thread; building, updating and closing it are
 * posted to the event thread.
 */
public class ProgressDialog {

	private JDialog dialog;
	private JLabel label;

	public ProgressDialog(String message, Component parent) {
		this(message, parent, AstroPixelProcessor.progressIcon);
	}

	public ProgressDialog(String message, Icon icon) {
		this(message, AstroPixelProcessor.mainWindow, icon);
	}

	private ProgressDialog(String message, Component parent, Icon icon) {
		SwingUtilities.invokeLater(() -> {
			dialog = new JDialog(parent instanceof Window ? (Window) parent
					: (parent == null ? null : SwingUtilities.getWindowAncestor(parent)));
			dialog.setUndecorated(true);
			dialog.setFocusableWindowState(false);
			label = new JLabel(message, icon, JLabel.LEFT);
			label.setFont(AstroPixelProcessor.defaultFont);
			label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			JProgressBar bar = new JProgressBar();
			bar.setIndeterminate(true);
			dialog.getContentPane().add(label, BorderLayout.CENTER);
			dialog.getContentPane().add(bar, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
			dialog.setVisible(true);
		});
	}

	public void setMessage(String message) {
		SwingUtilities.invokeLater(() -> {
			label.setText(message);
			dialog.pack();
		});
	}

	public void close() {
		SwingUtilities.invokeLater(() -> dialog.dispose());
	}

}
