/*
 * Each tune box action replaces the owner's tunePlayer. A running player is cancelled, then a new
 * TunePlayer for the selected item is created and executed.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import unnamed.TunePlayer;

// Plays the tune selected in the tune box of ConfigDialog
class TuneSelectionListener implements ActionListener {

    final JComboBox tuneBox;
    final ConfigDialog owner;

    TuneSelectionListener(ConfigDialog owner, JComboBox tuneBox) {
        this.owner = owner;
        this.tuneBox = tuneBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // owner.tunePlayer holds at most one player, so a new selection cancels the previous tune
        // before starting its own.
        if (owner.tunePlayer != null) {
            if (!owner.tunePlayer.isDone()) {
                owner.tunePlayer.cancel(true);
            }
            owner.tunePlayer = null;
        }
        // The item is cast to String, so the box must hold tune names as strings.
        owner.tunePlayer = new TunePlayer((String) tuneBox.getItemAt(tuneBox.getSelectedIndex()));
        owner.tunePlayer.execute();
    }
}
