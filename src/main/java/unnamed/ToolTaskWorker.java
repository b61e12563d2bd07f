package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.UserPreferences;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Runs one area-box tool on the frame shown in the viewer. TaskPanel's constructor returns only
 * after OK or cancel, so it is built here, off the event thread. Afterwards OK & SAVE is carried
 * out with what the panel collected: the corrected image is shown and written to the working
 * directory, with the artificial flat when it was asked for. After a cancel the frame is shown
 * again as it was.
 */
public class ToolTaskWorker extends SwingWorker<Object[], Object> {

	final String taskName;

	/** taskName is one of the names TaskPanel compares, e.g. "Calibrate Background Task". */
	public ToolTaskWorker(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * Puts the tool buttons on the TOOLS tab, in toolsPanel on its west side, which TaskPanel
	 * takes over while a tool runs.
	 */
	public static void addToolButtons() {
		JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
		AstroPixelProcessor.loadingPanel = new JPanel(new BorderLayout());
		AstroPixelProcessor.loadingPanel.add(buttons, BorderLayout.NORTH);
		addButton(buttons, "REMOVE LIGHT POLLUTION", "Remove Light Pollution/ Gradients Task");
		addButton(buttons, "CALIBRATE BACKGROUND", "Calibrate Background Task");
		addButton(buttons, "CALIBRATE STAR COLORS", "Star Color Calibration Task");
		addButton(buttons, "REMOVE VIGNETTING", "Remove Vignetting Task");
		buttons.add(ReductionWindow.createButton());
		AstroPixelProcessor.viewerScroll = new JScrollPane();
		AstroPixelProcessor.viewerScroll.setVisible(false);
		AstroPixelProcessor.toolsPanel = new JPanel(new BorderLayout());
		AstroPixelProcessor.toolsPanel.add(AstroPixelProcessor.loadingPanel, BorderLayout.CENTER);
		((JPanel) AstroPixelProcessor.tabbedPane.getComponentAt(1)).add(AstroPixelProcessor.toolsPanel, BorderLayout.WEST);
	}

	/** Adds a button that starts the named tool; other tools' buttons can be added the same way. */
	public static void addButton(JPanel buttons, String label, String taskName) {
		JButton button = new JButton(label);
		button.setFont(AstroPixelProcessor.defaultFont);
		button.addActionListener(e -> new ToolTaskWorker(taskName).execute());
		buttons.add(button);
	}

	@Override
	protected Object[] doInBackground() throws Exception {
		Object[] frame = CalibrationState.args;
		if (frame == null || !(frame[1] instanceof BufferedImage)) {
			ConsolePanel.writeLine("no image shown: load and show a frame first");
			return null;
		}
		TaskPanel panel = new TaskPanel(taskName, frame, taskName, 0, false, false, false, null);
		Object[] corrected = null;
		Object[] flat = null;
		if (panel.getResult() != null) {
			// the light pollution and vignetting tasks collect their model; it is applied to a copy
			corrected = ChannelSelector.select(frame, false);
			if (taskName.equals("Remove Vignetting Task")) {
				VignettingModelTask.correct(panel.getResult(), corrected);
				if (panel.createArtificialFlat) {
					flat = panel.getResult();
				}
			} else {
				ModelCalibrationTask subtract = new ModelCalibrationTask(panel.getResult(), corrected);
				subtract.run();
				subtract.get();
				BackgroundNeutralizerWorker neutralizer = new BackgroundNeutralizerWorker(corrected,
						(double[]) panel.getResult()[5]);
				neutralizer.run();
				neutralizer.get();
				corrected[30] = corrected[28];
			}
		} else if (panel.getCalibratedResult() != null) {
			corrected = panel.getCalibratedResult();
		}
		if (corrected != null) {
			String name = (frame[16] instanceof File) ? ((File) frame[16]).getName() : "image";
			if (name.lastIndexOf('.') > 0) {
				name = name.substring(0, name.lastIndexOf('.'));
			}
			name = name + "_" + taskName.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("_Task$", "");
			corrected[16] = write((BufferedImage) corrected[1], name);
			if (flat != null) {
				write((BufferedImage) flat[1], name + "_artificial_flat");
			}
			ImageViewer.show(corrected);
		} else {
			ImageViewer.show(frame);
		}
		// after the log lines the panel has queued, which dispose would otherwise cut off
		SwingUtilities.invokeAndWait(panel::dispose);
		return corrected;
	}

	@Override
	protected void done() {
		try {
			get();
		} catch (InterruptedException | CancellationException e) {
		} catch (ExecutionException e) {
			ErrorLogger.log(e, "ToolTaskWorker");
		}
	}

	/** Writes the image as PNG into the working directory and returns its file. */
	private static File write(BufferedImage image, String name) {
		File file = new File(UserPreferences.workingDirectoryFile, name + ".png");
		try {
			ImageIO.write(image, "png", file);
			ConsolePanel.writeLine("saved " + file.getAbsolutePath());
		} catch (IOException e) {
			ErrorLogger.log(e, "SaveToolResult");
		}
		return file;
	}

}
