/*
 * Restores the configuration dialog's controls when the action command is "reset to defaults". The
 * tool tips, console output and sound boxes are ticked, and the tune box selects "Gong" and is
 * enabled. The frame list and image viewer boxes are cleared, and owner.resetRequested is set to
 * true. Any other command leaves everything as it is.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

class ResetDefaultsListener implements ActionListener {

    final JCheckBox toolTipsBox;
    final JCheckBox consoleOutputBox;
    final JCheckBox soundBox;
    final JComboBox tuneBox;
    final JCheckBox frameListBox;
    final JCheckBox imageViewerBox;

    final ConfigDialog owner;

    ResetDefaultsListener(ConfigDialog owner, JCheckBox toolTipsBox, JCheckBox consoleOutputBox, JCheckBox soundBox, JComboBox tuneBox, JCheckBox frameListBox, JCheckBox imageViewerBox) {
        this.owner = owner;
        this.toolTipsBox = toolTipsBox;
        this.consoleOutputBox = consoleOutputBox;
        this.soundBox = soundBox;
        this.tuneBox = tuneBox;
        this.frameListBox = frameListBox;
        this.imageViewerBox = imageViewerBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // The command must be non-null, or equals throws a NullPointerException.
        if (e.getActionCommand().equals("reset to defaults")) {
            toolTipsBox.setSelected(true);
            consoleOutputBox.setSelected(true);
            soundBox.setSelected(true);

            // Searches UserPreferences.soundTuneNames for "Gong". For example, names {"Bell",
            // "Gong"} give index 1. If "Gong" is absent the index stays 0, so the first tune is
            // chosen.
            int index = 0;
            for (int i = 0; i < UserPreferences.soundTuneNames.length; i++) {
                if (UserPreferences.soundTuneNames[i].equals("Gong")) {
                    index = i;
                    break;
                }
            }
            tuneBox.setSelectedIndex(index);
            // Enabled because the sound box was just ticked, which matches SoundToggleListener
            // keeping the tune box usable only while sound is on.
            tuneBox.setEnabled(true);

            frameListBox.setSelected(false);
            imageViewerBox.setSelected(false);

            owner.resetRequested = true;
            return;
        }
    }
}
