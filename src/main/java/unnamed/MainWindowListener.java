/*
 * Handles main-window events for the whole application through shared static fields. Closing asks
 * for confirmation and, only on Yes, saves preferences through UserPreferences, releases the
 * session resources and background service, disposes the window and ends the JVM. Iconifying or
 * restoring the main window does the same to whichever of the panel, viewer and frame-list frames
 * exist. Gaining focus raises those frames without letting them take the focus, and open,
 * activate, deactivate and restore each re-lay out and repaint the main panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.UserPreferences;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * APP main window Listener
 *
 */
public class MainWindowListener implements WindowFocusListener, WindowListener, WindowStateListener {

    private static final Logger logger = Logger.getLogger(MainWindowListener.class.getName());

    @Override
    public void windowOpened(WindowEvent e) {
        // Forces the shared main panel to lay out again and repaint once the window first opens;
        // activation, deactivation and restore repeat this pair.
        AstroPixelProcessor.mainPanel.revalidate();
        AstroPixelProcessor.mainPanel.repaint();
    }

    @Override
    public void windowClosing(WindowEvent e) {

        // The question goes in a text area rather than a plain string so it can take the dialog
        // font and the dark background with light text.
        JTextArea closingMessage = new JTextArea();
        closingMessage.setFont(AstroPixelProcessor.dialogFont);
        closingMessage.setBackground(Color.DARK_GRAY);
        closingMessage.setForeground(new Color(204, 255, 255));
        closingMessage.append(System.lineSeparator() + System.lineSeparator());
        closingMessage.append("Do you really want to close Astro Pixel Processor?" + System.lineSeparator() + System.lineSeparator());
        closingMessage.append("We will save all window positions and dimensions for a next APP session." + System.lineSeparator() + System.lineSeparator());

        // Only YES_OPTION continues; No, or dismissing the dialog, returns with nothing saved,
        // released or closed.
        int answer = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainWindow, closingMessage, "Closing Astro Pixel Processor ...", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

        if (answer == JOptionPane.YES_OPTION) {

            /* User chose to exit; store the window layout and settings */
            UserPreferences.saveWindowLayout();
            UserPreferences.saveDetachFrameListMode();

            // Store the split location only if neither pane is detached.
            if (!AstroPixelProcessor.leftPaneDetached && !AstroPixelProcessor.frameListDetached) {
                // The divider position is read from the live split pane into the shared field just
                // before saveSplitLocation; with either pane detached the last stored value is
                // left as it was.
                AstroPixelProcessor.frameListDividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
                UserPreferences.saveSplitLocation();
            }

            UserPreferences.saveDetachImageViewerMode();

            // Store the split ratio only if the image viewer is not detached.
            if (!AstroPixelProcessor.imageViewerDetached) {
                AstroPixelProcessor.viewerSplitWidth = AstroPixelProcessor.splitPane.getWidth();
                AstroPixelProcessor.viewerSplitDivider = AstroPixelProcessor.splitPane.getDividerLocation();
                // Width minus divider size is the range the divider can move over, so the ratio is
                // its position within that range: width 1000, divider size 10 and divider at 495
                // give 495 / 990 = 0.5. The double cast avoids integer division, which would give
                // 0.
                AstroPixelProcessor.viewerSplitRatio = (double) AstroPixelProcessor.viewerSplitDivider / (AstroPixelProcessor.viewerSplitWidth - AstroPixelProcessor.splitPane.getDividerSize());
                UserPreferences.saveSplitRatio();
            }

            UserPreferences.saveCpuThreads();

            // Clean up and close our resources completely before a terminate
            if (SessionResources.primaryResource != null) {
                // Each of the five session resources is released and then nulled only if present,
                // so absent ones are skipped and none is released twice by this handler.
                SessionResources.primaryResource.release();
                SessionResources.primaryResource = null;
            }

            if (SessionResources.secondaryResource != null) {
                SessionResources.secondaryResource.release();
                SessionResources.secondaryResource = null;
            }

            if (SessionResources.tertiaryResource != null) {
                SessionResources.tertiaryResource.release();
                SessionResources.tertiaryResource = null;
            }

            if (SessionResources.fourthResource != null) {
                SessionResources.fourthResource.release();
                SessionResources.fourthResource = null;
            }

            if (SessionResources.fifthResource != null) {
                SessionResources.fifthResource.release();
                SessionResources.fifthResource = null;
            }

            if (AstroPixelProcessor.backgroundService != null) {
                // The background service is shut down and cleared the same way, after all the
                // resources.
                AstroPixelProcessor.backgroundService.shutdown();
                AstroPixelProcessor.backgroundService = null;
            }

            // Dispose comes before exit; System.exit(0) ends the JVM, so every save and release
            // above has to finish before this point.
            e.getWindow().dispose();

            System.exit(0);

        }
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {

        // Each secondary frame that exists and is not already reported as iconified is iconified
        // along with the main window; null frames are skipped.
        if (AstroPixelProcessor.panelFrame != null) {

            if (AstroPixelProcessor.panelFrame.getExtendedState() != Frame.ICONIFIED) {
                AstroPixelProcessor.panelFrame.setState(Frame.ICONIFIED);
            }
        }

        if (AstroPixelProcessor.viewerFrame != null) {

            if (AstroPixelProcessor.viewerFrame.getExtendedState() != Frame.ICONIFIED) {
                AstroPixelProcessor.viewerFrame.setState(Frame.ICONIFIED);
            }
        }

        if (AstroPixelProcessor.frameListWindow != null) {

            if (AstroPixelProcessor.frameListWindow.getExtendedState() != Frame.ICONIFIED) {
                AstroPixelProcessor.frameListWindow.setState(Frame.ICONIFIED);
            }
        }
    }

    @Override
    public void windowDeiconified(WindowEvent e) {

        if (AstroPixelProcessor.panelFrame != null) {

            // Restoring acts only on frames whose extended state is exactly ICONIFIED, setting
            // them to NORMAL.
            if (AstroPixelProcessor.panelFrame.getExtendedState() == Frame.ICONIFIED) {
                AstroPixelProcessor.panelFrame.setState(Frame.NORMAL);
            }
        }

        if (AstroPixelProcessor.viewerFrame != null) {

            if (AstroPixelProcessor.viewerFrame.getExtendedState() == Frame.ICONIFIED) {
                AstroPixelProcessor.viewerFrame.setState(Frame.NORMAL);
            }
        }

        if (AstroPixelProcessor.frameListWindow != null) {

            if (AstroPixelProcessor.frameListWindow.getExtendedState() == Frame.ICONIFIED) {
                AstroPixelProcessor.frameListWindow.setState(Frame.NORMAL);
            }
        }

        AstroPixelProcessor.mainPanel.revalidate();
        AstroPixelProcessor.mainPanel.repaint();

    }

    @Override
    public void windowActivated(WindowEvent e) {
        AstroPixelProcessor.mainPanel.revalidate();
        AstroPixelProcessor.mainPanel.repaint();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        AstroPixelProcessor.mainPanel.revalidate();
        AstroPixelProcessor.mainPanel.repaint();
    }

    @Override
    public void windowGainedFocus(WindowEvent e) {

        if (AstroPixelProcessor.viewerFrame != null) {

            if (!AstroPixelProcessor.viewerFrame.hasFocus()) {

                // Focusability is switched off around toFront so the frame is raised without
                // taking the focus from the main window, then switched back on; a frame that
                // already has the focus is left alone.
                AstroPixelProcessor.viewerFrame.setFocusableWindowState(false);
                AstroPixelProcessor.viewerFrame.toFront();
                AstroPixelProcessor.viewerFrame.setFocusableWindowState(true);

            }
        }

        if (AstroPixelProcessor.frameListWindow != null) {

            if (!AstroPixelProcessor.frameListWindow.hasFocus()) {

                AstroPixelProcessor.frameListWindow.setFocusableWindowState(false);
                AstroPixelProcessor.frameListWindow.toFront();
                AstroPixelProcessor.frameListWindow.setFocusableWindowState(true);

            }
        }

        if (AstroPixelProcessor.panelFrame != null) {

            if (!AstroPixelProcessor.panelFrame.hasFocus()) {

                AstroPixelProcessor.panelFrame.setFocusableWindowState(false);
                AstroPixelProcessor.panelFrame.toFront();
                AstroPixelProcessor.panelFrame.setFocusableWindowState(true);
            }
        }
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
    }

    @Override
    public void windowStateChanged(WindowEvent e) {
    }

}
