package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.astropixelprocessor.UserPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

/**
 * The star reduction tool on the shown frame. Its control on the TOOLS tab starts a session off
 * the event thread: the settings panel is built (it blocks until save or cancel), then a saved
 * result is written to the working directory and shown, while a cancel shows the frame as it was.
 * The settings panel puts its widgets in the fields below.
 */
public class ReductionWindow implements ActionListener, Runnable {

    boolean panelOpen;

    JToggleButton showOriginalToggle;

    JLabel statusLabel;

    JButton calculateButton;

    JButton cancelButton;

    JButton saveButton;

    JButton cancelCalculationButton;

    JCheckBox removeStarsCheckBox;

    JSlider starSizeSlider;

    JSlider peakIntensitySlider;

    JSlider correctionRadiusSlider;

    JSlider starHaloSlider;

    JSlider thresholdSlider;

    JProgressBar progressBar;

    volatile StarReductionTask task;

    /** The last calculated data array; save is possible once it is set. */
    Object reductionResult;

    Object displayedImage;

    ReductionPreview preview;

    StarReduction reduction;

    /** The TOOLS tab button that starts a session. */
    static JButton createButton() {
        JButton button = new JButton("STAR REDUCTION");
        button.setFont(AstroPixelProcessor.defaultFont);
        button.addActionListener(new ReductionWindow());
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (panelOpen) {
            return;
        }
        if (CalibrationState.args == null) {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.statusTextColor);
            AstroPixelProcessor.statusLabel.setText("star reduction: show a frame first");
            return;
        }
        panelOpen = true;
        ThreadPools.executor.submit(this);
    }

    @Override
    public void run() {
        try {
            Object[] data = CalibrationState.args;
            File file = CalibrationState.file;
            reductionResult = null;
            reduction = null;
            preview = new ReductionPreview();
            preview.originalImage = data;
            ReductionSettingsPanel panel = new ReductionSettingsPanel(this, file, data);
            if (reduction != null) {
                reduction.dispose();
                reduction = null;
            }
            Object[] shown = data;
            if (panel.isAccepted()) {
                shown = (Object[]) reductionResult;
                String name = file != null ? file.getName() : "image";
                if (name.lastIndexOf('.') > 0) {
                    name = name.substring(0, name.lastIndexOf('.'));
                }
                File out = new File(UserPreferences.workingDirectoryFile, name + (panel.removeStars ? "_starless.png" : "_starreduced.png"));
                if (ImageIO.write((BufferedImage) shown[1], "png", out)) {
                    shown[16] = out;
                    ConsolePanel.writeLine("STAR REDUCTION: saved " + out.getAbsolutePath());
                } else {
                    ConsolePanel.writeLine("STAR REDUCTION: no PNG writer for this image, not saved");
                }
            }
            reductionResult = null;
            CalibrationState.reducedImageShown = false;
            ImageViewer.show(shown);
        } catch (IOException | RuntimeException ex) {
            ErrorLogger.log(ex, "StarReductionSession");
        } finally {
            panelOpen = false;
        }
    }
}
