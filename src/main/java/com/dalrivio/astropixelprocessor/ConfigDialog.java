/*
 * Builds a dark-themed settings form each time the configureAPP command arrives, pre-filled from
 * the current AstroPixelProcessor static fields, and shows it in a modal confirm dialog whose OK
 * button is relabelled Save. While the dialog is open, the controls only change their own Swing
 * state, with two exceptions: picking a tune plays it at once through a TunePlayer, and the reset
 * button sets the controls to defaults and raises resetRequested. After Save, each choice is
 * copied into AstroPixelProcessor and persisted through its UserPreferences save method. The
 * console is then moved between tab and window as needed, and the display layout is rebuilt only
 * when a panel placement changed or a reset was asked for.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import unnamed.TunePlayer;

/**
 * Listens for the "configureAPP" command and shows the settings panel in a Save/Cancel dialog.
 * Only Save writes the choices to the AstroPixelProcessor fields and persists each one through
 * UserPreferences.
 */
public class ConfigDialog implements ActionListener {
    /**
     * Tune currently playing as a preview from the tune list. It is kept across events so that a
     * new selection, or unticking sound, can cancel the previous one; it is null before any
     * preview and after cancelling.
     */
    TunePlayer tunePlayer;
    /**
     * Set only by the reset button and read only in the Save branch. It is cleared at the start of
     * every dialog, so a reset clicked in an earlier, cancelled dialog is not carried over.
     */
    boolean resetRequested;

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Any other action command reaching this listener is ignored.
        if ("configureAPP".equals(ev.getActionCommand())) {
            resetRequested = false;
            JPanel configPanel = new JPanel();
            configPanel.setBackground(Color.DARK_GRAY);
            GridBagLayout configGridBagLayout = new GridBagLayout();
            // Four columns: two 20-wide margins around a 50-wide label column and a 150-wide
            // control column. Row heights are minimums, so row 12, listed at 10, still grows to
            // fit its checkbox. Rows 0, 2, 4, 6, 9 and 14 hold no component and act as spacers,
            // while the components sit in rows 1, 3, 5, 7, 8 and 10 to 13.
            configGridBagLayout.columnWidths = new int[]{20, 50, 150, 20};
            // With every weight zero, extra dialog space is given to no column or row, so the grid
            // keeps its computed size and stays centred in the panel.
            configGridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0};
            configGridBagLayout.rowHeights = new int[]{20, 40, 10, 40, 10, 40, 10, 40, 40, 10, 40, 40, 10, 50, 20};
            configGridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                    0.0, 0.0};
            configPanel.setLayout(configGridBagLayout);

            JLabel titleLabel = new JLabel("Astro Pixel Processor configuration");
            titleLabel.setFont(AstroPixelProcessor.consoleFont);
            titleLabel.setForeground(new Color(102, 255, 255));

            JCheckBox cbToolTip = new JCheckBox("tool tips");
            cbToolTip.setFont(AstroPixelProcessor.consoleFont);
            // Each control starts from the value currently in effect, so Cancel leaves nothing to
            // undo.
            cbToolTip.setSelected(AstroPixelProcessor.toolTipsEnabled);
            cbToolTip.setForeground(new Color(102, 255, 255));
            cbToolTip.setToolTipText("<html>"
                    + "<table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">Enabling <b>tool tips</b> will provide you specific instructions in popup windows when you move your mouse over buttons, selectboxes and other interface components."
                    + "</font></td></tr></table>"
                    + "</html>");

            JCheckBox cbGeneralOutput = new JCheckBox("general console output");
            cbGeneralOutput.setFont(AstroPixelProcessor.consoleFont);
            cbGeneralOutput.setSelected(AstroPixelProcessor.generalConsoleOutput);
            cbGeneralOutput.setForeground(new Color(102, 255, 255));
            cbGeneralOutput.setToolTipText("<html>" +
                    "<table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">Enabling the <b>general console output</b> will provide you detailed information about what Astro Pixel Processor is doing. It can help to understand issues with your data or help solve bugs in the application.<br><br>"
                    + "Enabling it should not harm application performance."
                    + "</font></td></tr></table>"
                    + "</html>");

            JCheckBox cbSound = new JCheckBox("sound on process completion");
            cbSound.setFont(AstroPixelProcessor.consoleFont);
            cbSound.setSelected(AstroPixelProcessor.soundOnCompletion);
            cbSound.setForeground(new Color(102, 255, 255));
            cbSound.setToolTipText("<html>"
                    + "<table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">Enabling <b>sound on process completion</b> has the effect that Astro Pixel Processor will play a tune of your choice when a long running task finishes and the application needs your input again.<br><br>"
                    + " Select the tune of your choice from the tune options."
                    + "</font></td></tr></table>"
                    + "</html>");

            JLabel tuneLabel = new JLabel("tune :");
            tuneLabel.setFont(AstroPixelProcessor.consoleFont);
            tuneLabel.setForeground(new Color(102, 255, 255));

            // The combo items are the name strings themselves, which is why later reads cast
            // getItemAt back to String.
            JComboBox tunesList = new JComboBox(UserPreferences.soundTuneNames);
            // Index 0 is the fallback when the stored tune name is not in UserPreferences.soundTuneNames.
            int tunePlaceIndex = 0;
            // Finds the stored tune's position by exact string match. For example, if the stored
            // name equals the entry at index 2, the loop stops there. An unknown or null stored
            // name matches nothing and leaves index 0.
            for (int index = 0; index < UserPreferences.soundTuneNames.length; index++) {
                if (UserPreferences.soundTuneNames[index].equals(AstroPixelProcessor.tuneName)) {
                    tunePlaceIndex = index;
                    break;
                }
            }
            // The selection is made before the tune list's action listener is attached further
            // down, so opening the dialog does not start a preview.
            tunesList.setSelectedIndex(tunePlaceIndex);
            tunesList.setFont(AstroPixelProcessor.consoleFont);
            tunesList.setToolTipText("<html>"
                    + "<table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">Enabling <b>sound on process completion</b> has the effect that Astro Pixel Processor will play a tune of your choice when a long running task finishes and the application needs your input again.<br><br>"
                    + " Select the tune of your choice from the tune options."
                    + "</font></td></tr></table>"
                    + "</html>");
            // Placement as it was before the dialog. After Save it is compared with the checkbox
            // to detect a move, and it is passed to applyDisplayState.
            boolean oldframeListInWindow = AstroPixelProcessor.frameListDetached;
            JCheckBox cbframeList = new JCheckBox("frame list in separate window");
            cbframeList.setFont(AstroPixelProcessor.consoleFont);
            cbframeList.setSelected(AstroPixelProcessor.soundOnCompletion);
            cbframeList.setForeground(new Color(102, 255, 255));
            cbframeList.setToolTipText("<html>"
                    + "<table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">Enable this if you want the frame list panel to show in its own window."
                    + "<br><br>"
                    + "Disable this to have the frame list panel at the bottom of the main window."
                    + "</font></td></tr></table>"
                    + "</html>");
            cbframeList.setSelected(AstroPixelProcessor.frameListDetached);
            // Previous image viewer placement, compared after Save to decide whether the split
            // ratio must be stored and the layout rebuilt.
            boolean oldimageViewerInWindow = AstroPixelProcessor.imageViewerDetached;
            JCheckBox cbimageViewer = new JCheckBox("image viewer in separate window");
            cbimageViewer.setFont(AstroPixelProcessor.consoleFont);
            cbimageViewer.setSelected(AstroPixelProcessor.soundOnCompletion);
            cbimageViewer.setForeground(new Color(102, 255, 255));
            cbimageViewer.setToolTipText("<html>"
                    + "<table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">Enable this if you want the image viewer panel to show in its own window."
                    + "<br><br>"
                    + "Disable this to have the image viewer panel in the middle of the main window."
                    + "<br><br><b>Please note</b>: for the OpenGL image viewer, depending on the hardware, operating system and graphical drivers, performance can be significantly better when the image viewer has its own window."
                    + "</font></td></tr></table>"
                    + "</html>");
            cbimageViewer.setSelected(AstroPixelProcessor.imageViewerDetached);
            // Previous console placement; a difference after Save also triggers a layout rebuild.
            boolean oldconsoleViewerInWindow = AstroPixelProcessor.consoleInWindow;
            JCheckBox cbconsoleViewer = new JCheckBox("console output in separate window");
            cbconsoleViewer.setFont(AstroPixelProcessor.consoleFont);
            cbconsoleViewer.setSelected(AstroPixelProcessor.soundOnCompletion);
            cbconsoleViewer.setForeground(new Color(102, 255, 255));
            cbconsoleViewer.setToolTipText("<html>"
                    + "<table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">Enable this if you want the console output to show in its own window."
                    + "<br><br>"
                    + "Disable this to have the console output in a tab of the main window."
                    + "<br><br>"
                    + "</font></td></tr></table>"
                    + "</html>");
            cbconsoleViewer.setSelected(AstroPixelProcessor.consoleInWindow);

            JButton btReset = new JButton("RESET to defaults");
            btReset.setFont(AstroPixelProcessor.consoleFont);
            btReset.setForeground(Color.DARK_GRAY);
            btReset.setToolTipText("<html>"
                    + "<table cellpadding=\"20\"><tr><td width=\"400\" bgcolor=\"#404040\"><font color=\"ccffff\">This RESET button will reset the following to it's defaults:"
                    + "<br><br>"
                    + " - the Working Directory is reset to:<br>"
                    + "   Operating System User directory"
                    + "<br><br>"
                    + " - tool tips enabled"
                    + "<br><br>"
                    + " - general console output enabled"
                    + "<br><br>"
                    + " - sound on process completion on with tune : Gong"
                    + "<br><br>"
                    + " - frame dimensions and lokations are resetted"
                    + "<br><br>"
                    + " - frame list panel will be at the bottom of the main window"
                    + "<br><br>"
                    + " - image viewer panel will be in the middle of the main window"
                    + "<br><br>"
                    + "Click this button and then <b>Save</b> to restore these settings to defaults."
                    + "</font></td></tr></table>"
                    + "</html>");
            btReset.setActionCommand("reset to defaults");
            // The reset handler only changes the controls; nothing is written until Save. The
            // working directory has no control of its own, so its reset is carried to the Save
            // branch through resetRequested.
            btReset.addActionListener((ActionEvent resetEvent) -> {
                if (resetEvent.getActionCommand().equals("reset to defaults")) {
                    cbToolTip.setSelected(true);
                    cbGeneralOutput.setSelected(true);
                    cbSound.setSelected(true);
                    int tuneIndex = 0;
                    // Falls back to index 0 when no entry is named Gong.
                    for (int i = 0; i < UserPreferences.soundTuneNames.length; i++) {
                        if (UserPreferences.soundTuneNames[i].equals("Gong")) {
                            tuneIndex = i;
                            break;
                        }
                    }
                    // JComboBox fires its action listeners on setSelectedIndex, so a reset also
                    // starts a preview of the default tune.
                    tunesList.setSelectedIndex(tuneIndex);
                    // The list needs enabling by hand because setSelected on cbSound does not fire
                    // cbSound's action listener, which is what normally enables it.
                    tunesList.setEnabled(true);
                    cbframeList.setSelected(false);
                    cbimageViewer.setSelected(false);
                    cbconsoleViewer.setSelected(true);
                    resetRequested = true;
                }
            });

            GridBagConstraints gbc_titleLabel = new GridBagConstraints();
            gbc_titleLabel.anchor = GridBagConstraints.CENTER;
            // A gridwidth of 2 spans both the label and the control column; only the tune row
            // splits them.
            gbc_titleLabel.gridwidth = 2;
            gbc_titleLabel.insets = new Insets(5, 5, 5, 5);
            gbc_titleLabel.gridx = 1;
            gbc_titleLabel.gridy = 1;
            configPanel.add(titleLabel, gbc_titleLabel);

            GridBagConstraints gbc_cbToolTip = new GridBagConstraints();
            gbc_cbToolTip.anchor = GridBagConstraints.WEST;
            gbc_cbToolTip.gridwidth = 2;
            gbc_cbToolTip.insets = new Insets(5, 5, 5, 5);
            gbc_cbToolTip.gridx = 1;
            gbc_cbToolTip.gridy = 3;
            configPanel.add(cbToolTip, gbc_cbToolTip);

            GridBagConstraints gbc_cbGeneralOutput = new GridBagConstraints();
            gbc_cbGeneralOutput.anchor = GridBagConstraints.WEST;
            gbc_cbGeneralOutput.gridwidth = 2;
            gbc_cbGeneralOutput.insets = new Insets(5, 5, 5, 5);
            gbc_cbGeneralOutput.gridx = 1;
            gbc_cbGeneralOutput.gridy = 5;
            configPanel.add(cbGeneralOutput, gbc_cbGeneralOutput);

            GridBagConstraints gbc_cbSound = new GridBagConstraints();
            gbc_cbSound.anchor = GridBagConstraints.WEST;
            gbc_cbSound.gridwidth = 2;
            gbc_cbSound.insets = new Insets(5, 5, 5, 5);
            gbc_cbSound.gridx = 1;
            gbc_cbSound.gridy = 7;
            configPanel.add(cbSound, gbc_cbSound);

            GridBagConstraints gbc_tuneLabel = new GridBagConstraints();
            gbc_tuneLabel.anchor = GridBagConstraints.WEST;
            gbc_tuneLabel.gridwidth = 1;
            gbc_tuneLabel.insets = new Insets(5, 5, 5, 5);
            gbc_tuneLabel.gridx = 1;
            gbc_tuneLabel.gridy = 8;
            configPanel.add(tuneLabel, gbc_tuneLabel);

            GridBagConstraints gbc_tunesList = new GridBagConstraints();
            // The tune label sits left in the 50-wide column and the combo sits right in the
            // 150-wide column, both on row 8.
            gbc_tunesList.anchor = GridBagConstraints.EAST;
            gbc_tunesList.gridwidth = 1;
            gbc_tunesList.insets = new Insets(5, 5, 5, 5);
            gbc_tunesList.gridx = 2;
            gbc_tunesList.gridy = 8;
            configPanel.add(tunesList, gbc_tunesList);

            // selecting a tune plays it, stopping any tune still playing
            tunesList.addActionListener((ActionEvent tuneEvent) -> {
                // Any preview still running is cancelled before the next one starts, so two tunes
                // never play over each other from this dialog.
                if (tunePlayer != null) {
                    if (!tunePlayer.isDone()) {
                        tunePlayer.cancel(true);
                    }
                    tunePlayer = null;
                }
                // Plays the name now selected, even when the same entry is picked again.
                tunePlayer = new TunePlayer((String) tunesList.getItemAt(tunesList.getSelectedIndex()));
                tunePlayer.execute();
            });
            // Unticking sound cancels a running preview and greys out the list. Ticking it only
            // re-enables the list and does not play anything.
            cbSound.addActionListener((ActionEvent soundEvent) -> {
                if (cbSound.isSelected()) {
                    tunesList.setEnabled(true);
                } else {
                    if (tunePlayer != null) {
                        if (!tunePlayer.isDone()) {
                            tunePlayer.cancel(true);
                        }
                        tunePlayer = null;
                    }
                    tunesList.setEnabled(false);
                }
            });
            // The initial enabled state must be set here, because the listener above reacts only
            // to later clicks.
            tunesList.setEnabled(cbSound.isSelected());

            GridBagConstraints gbc_cbframeList = new GridBagConstraints();
            gbc_cbframeList.anchor = GridBagConstraints.WEST;
            gbc_cbframeList.gridwidth = 2;
            gbc_cbframeList.insets = new Insets(5, 5, 5, 5);
            gbc_cbframeList.gridx = 1;
            gbc_cbframeList.gridy = 10;
            configPanel.add(cbframeList, gbc_cbframeList);

            GridBagConstraints gbc_cbimageViewer = new GridBagConstraints();
            gbc_cbimageViewer.anchor = GridBagConstraints.WEST;
            gbc_cbimageViewer.gridwidth = 2;
            gbc_cbimageViewer.insets = new Insets(5, 5, 5, 5);
            gbc_cbimageViewer.gridx = 1;
            gbc_cbimageViewer.gridy = 11;
            configPanel.add(cbimageViewer, gbc_cbimageViewer);

            GridBagConstraints gbc_cbconsoleViewer = new GridBagConstraints();
            gbc_cbconsoleViewer.anchor = GridBagConstraints.WEST;
            gbc_cbconsoleViewer.gridwidth = 2;
            gbc_cbconsoleViewer.insets = new Insets(5, 5, 5, 5);
            gbc_cbconsoleViewer.gridx = 1;
            gbc_cbconsoleViewer.gridy = 12;
            configPanel.add(cbconsoleViewer, gbc_cbconsoleViewer);

            GridBagConstraints gbc_btReset = new GridBagConstraints();
            gbc_btReset.anchor = GridBagConstraints.CENTER;
            // fill BOTH stretches the button across both columns and the 50-high row 13.
            gbc_btReset.fill = GridBagConstraints.BOTH;
            gbc_btReset.gridwidth = 2;
            gbc_btReset.insets = new Insets(5, 5, 5, 5);
            gbc_btReset.gridx = 1;
            gbc_btReset.gridy = 13;
            configPanel.add(btReset, gbc_btReset);

            String title = "Astro Pixel Processor configuration";

            // The OK label is changed globally through UIManager for this dialog only. It is put
            // back to OK after the dialog closes, whichever way it was closed.
            UIManager.put("OptionPane.okButtonText", "Save");
            // Blocks until the dialog closes. Cancel or closing the window gives a result other
            // than OK_OPTION, so nothing below runs and every change to the controls is dropped,
            // including a reset.
            int result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainWindow, configPanel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

            if (result == JOptionPane.OK_OPTION) {
                AstroPixelProcessor.toolTipsEnabled = cbToolTip.isSelected();
                // Applies the choice to the shared ToolTipManager at once, not only at the next
                // start.
                ToolTipManager.sharedInstance().setEnabled(AstroPixelProcessor.toolTipsEnabled);
                UserPreferences.saveTooltipsMode();
                if (cbGeneralOutput.isSelected()) {
                    AstroPixelProcessor.generalConsoleOutput = true;
                    // consoleInWindow is set here, ahead of the later assignment, because the
                    // tab-or-window logic below reads it.
                    AstroPixelProcessor.consoleInWindow = cbconsoleViewer.isSelected();
                    // The tab count shows where the console lives now. Three tabs mean the console
                    // tab at index 2 is present; two mean it is in its own window, was removed, or
                    // was never built.
                    switch (AstroPixelProcessor.tabbedPane.getTabCount()) {
                        case 2:
                            if (AstroPixelProcessor.tabbedPane.getTabCount() < 3) {
                                // Four cases are handled. A console wanted in the tab but still
                                // shown in a window has that window disposed and is rebuilt as a
                                // tab. A console wanted in a window that is not shown gets a new
                                // window. A window whose consoleWindow is null gets a new one. A
                                // console wanted in the tab while none is shown is rebuilt in the
                                // tab.
                                if (!AstroPixelProcessor.consoleInWindow && AstroPixelProcessor.consoleWindowShown) {
                                    // The old writer is stopped before the panel is replaced, and
                                    // buildConsole on the new panel adds it as tab index 2.
                                    AstroPixelProcessor.consolePanel.writer.stop();
                                    AstroPixelProcessor.consolePanel.consoleWindow.dispose();
                                    AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.displayMode);
                                    AstroPixelProcessor.consolePanel.buildConsole();
                                    AstroPixelProcessor.consoleWindowShown = false;
                                } else if (AstroPixelProcessor.consoleInWindow && !AstroPixelProcessor.consoleWindowShown) {
                                    AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.displayMode);
                                    AstroPixelProcessor.consolePanel.openWindow();
                                    AstroPixelProcessor.consoleWindowShown = true;
                                } else if (AstroPixelProcessor.consoleInWindow && AstroPixelProcessor.consoleWindowShown && AstroPixelProcessor.consolePanel.consoleWindow == null) {
                                    AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.displayMode);
                                    AstroPixelProcessor.consolePanel.openWindow();
                                    AstroPixelProcessor.consoleWindowShown = true;
                                } else if (!AstroPixelProcessor.consoleInWindow && !AstroPixelProcessor.consoleWindowShown) {
                                    AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.displayMode);
                                    AstroPixelProcessor.consolePanel.buildConsole();
                                    AstroPixelProcessor.consoleWindowShown = false;
                                }
                            }
                            break;
                        case 3:
                            // The console tab exists. It is moved only when a separate window is
                            // now wanted; otherwise the tab stays as it is.
                            if (AstroPixelProcessor.tabbedPane.getTabCount() == 3) {
                                if (AstroPixelProcessor.consoleInWindow && !AstroPixelProcessor.consoleWindowShown) {
                                    AstroPixelProcessor.consolePanel.writer.stop();
                                    // Index 2 is the console tab, the position where buildConsole
                                    // places it when it adds the tab to the tabbed pane.
                                    AstroPixelProcessor.tabbedPane.removeTabAt(2);
                                    AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.displayMode);
                                    AstroPixelProcessor.consolePanel.openWindow();
                                    AstroPixelProcessor.consoleWindowShown = true;
                                } else if (!AstroPixelProcessor.consoleInWindow && !AstroPixelProcessor.consoleWindowShown) {
                                    AstroPixelProcessor.consoleWindowShown = false;
                                }
                            }
                            break;
                        default:
                            // For any other tab count, a console is built in a tab only when no
                            // console panel exists at all.
                            if (AstroPixelProcessor.consolePanel == null) {
                                AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.displayMode);
                                AstroPixelProcessor.consolePanel.buildConsole();
                                AstroPixelProcessor.consoleWindowShown = false;
                            }
                            break;
                    }
                } else {
                    // Switching output off stops the writer and removes the tab or window, but
                    // keeps the consolePanel object. The two-tab branches above replace it when
                    // output is switched back on.
                    AstroPixelProcessor.generalConsoleOutput = false;
                    if (AstroPixelProcessor.consolePanel != null) {
                        AstroPixelProcessor.consolePanel.removeConsole();
                    }
                }

                // Saved in both branches, so the stored console mode always matches the field just
                // set.
                UserPreferences.saveConsoleMode();
                AstroPixelProcessor.soundOnCompletion = cbSound.isSelected();
                UserPreferences.saveSoundOnCompletionMode();
                AstroPixelProcessor.tuneName = (String) tunesList.getItemAt(tunesList.getSelectedIndex());
                UserPreferences.saveSoundTune();
                // These flags decide whether applyDisplayState runs at the end; imageViewerChanged
                // also covers a console placement change.
                boolean frameListChanged = false;
                boolean imageViewerChanged = false;
                AstroPixelProcessor.frameListDetached = cbframeList.isSelected();
                UserPreferences.saveDetachFrameListMode();
                // When the frame list leaves the main window while visible, its current divider
                // position is saved first so that a later return can restore it. Nothing is saved
                // when it was hidden or was already detached.
                if (oldframeListInWindow != cbframeList.isSelected()) {
                    if (!oldframeListInWindow
                            && !AstroPixelProcessor.frameListHidden) {
                        AstroPixelProcessor.frameListDividerLocation = AstroPixelProcessor.mainSplitPane.getDividerLocation();
                        UserPreferences.saveSplitLocation();
                    }
                    frameListChanged = true;
                }
                AstroPixelProcessor.imageViewerDetached = cbimageViewer.isSelected();
                UserPreferences.saveDetachImageViewerMode();
                if (oldimageViewerInWindow != cbimageViewer.isSelected()) {
                    if (!oldimageViewerInWindow) {
                        AstroPixelProcessor.viewerSplitWidth = AstroPixelProcessor.splitPane.getWidth();
                        AstroPixelProcessor.viewerSplitDivider = AstroPixelProcessor.splitPane.getDividerLocation();
                        // The ratio is the share of usable width to the left of the divider. For
                        // example, width 1000, divider location 594 and divider size 6 give 594 /
                        // 994 ≈ 0.598.
                        AstroPixelProcessor.viewerSplitRatio = (double) AstroPixelProcessor.viewerSplitDivider / (AstroPixelProcessor.viewerSplitWidth - AstroPixelProcessor.splitPane.getDividerSize());
                        UserPreferences.saveSplitRatio();
                    }
                    imageViewerChanged = true;
                }
                AstroPixelProcessor.consoleInWindow = cbconsoleViewer.isSelected();
                UserPreferences.saveConsoleWindowMode();
                if (oldconsoleViewerInWindow != cbconsoleViewer.isSelected()) {
                    // A console placement change has no flag of its own and reuses
                    // imageViewerChanged to force the layout rebuild.
                    imageViewerChanged = true;
                }
                // A reset restores the working directory to the user home directory and forces a
                // rebuild even when no placement changed.
                if (resetRequested) {
                    UserPreferences.workingDirectoryFile = new File(UserPreferences.userHome);
                    UserPreferences.saveWorkingDirectory();
                    frameListChanged = true;
                    imageViewerChanged = true;
                }
                if (imageViewerChanged || frameListChanged) {
                    // applyDisplayState receives both the old and the new placement so it can tell which
                    // panels moved.
                    UserPreferences.applyDisplayState(AstroPixelProcessor.frameListDetached, AstroPixelProcessor.imageViewerDetached, oldframeListInWindow, oldimageViewerInWindow);
                }
            }

            // Runs for Save and Cancel alike, so other option panes show OK again.
            UIManager.put("OptionPane.okButtonText", "OK");
        }
    }
}
