package unnamed;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * Plays one of the completion tunes (UserPreferences.soundTuneNames), read from the sound
 * resource of the same name. Cancelling stops the tune; a machine without an audio device only
 * logs that the tune could not be played.
 */
public class TunePlayer extends SwingWorker<Void, Void> {

	String tuneName;

	public TunePlayer(String tuneName) {
		this.tuneName = tuneName;
	}

	@Override
	protected Void doInBackground() {
		try (AudioInputStream tune = AudioSystem.getAudioInputStream(new BufferedInputStream(TunePlayer.class.getResourceAsStream("/sounds/" + tuneName + ".wav")));
				Clip clip = AudioSystem.getClip()) {
			clip.open(tune);
			clip.start();
			Thread.sleep(clip.getMicrosecondLength() / 1000 + 50);
			clip.stop();
		} catch (InterruptedException e) {
			// cancelled: closing the clip stops the tune
		} catch (Exception e) {
			ConsolePanel.writeLine("SOUND: could not play tune " + tuneName + ": " + e.getMessage());
		}
		return null;
	}

}
