/*
 * Ties the tune box to the sound check box. Ticking the sound box enables the tune box. Unticking
 * it stops any tune still playing through the owner's shared tunePlayer, clears that reference and
 * disables the tune box.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

class SoundToggleListener implements ActionListener {

    final JCheckBox soundBox;
    final JComboBox tuneBox;
    final ConfigDialog owner;

    SoundToggleListener(ConfigDialog owner, JCheckBox soundBox, JComboBox tuneBox) {
        this.owner = owner;
        this.soundBox = soundBox;
        this.tuneBox = tuneBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (soundBox.isSelected()) {
            tuneBox.setEnabled(true);
        } else {
            if (owner.tunePlayer != null) {
                // A finished player is not cancelled, but its reference is still cleared, so a
                // later selection starts with a new player.
                if (!owner.tunePlayer.isDone()) {
                    owner.tunePlayer.cancel(true);
                }
                owner.tunePlayer = null;
            }
            tuneBox.setEnabled(false);
        }
    }
}
