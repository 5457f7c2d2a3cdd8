/*
 * Plays MIDI resources through one static Player, which GameCanvas also stops and restarts when
 * the app is hidden or shown. Each play method builds, prefetches and starts a new player from a
 * resource stream, and does nothing while soundEnabled is false. IO and media failures are
 * swallowed.
 */
package branora.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI sounds.
 */
final class SoundManager {

	public static SoundManager instance;
	public static boolean soundEnabled = true;
	public static Player player;

	private InputStream is;
	boolean playing = false;
	private SoundManager() {
	}

	public static SoundManager getInstance() {
		// Each call builds a new instance and replaces the shared one.
		instance = new SoundManager();
		return instance;
	}

	public final void playStartup() {
		if (!soundEnabled)
			return;
		try {
			is = getClass().getResourceAsStream("/sound/Applicationstart.mid");
			player = Manager.createPlayer(is, "audio/midi");
			player.prefetch();
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			vc.setLevel(100);
			player.start();
		} catch (IOException e) {
		} catch (MediaException e) {
		}

	}
/**
	 * Method for game-over greeting.
	 * 
	 */
	public final void playOver(int outcome) {

		if (!soundEnabled)
			return;
		// Acts only while the playing flag is set. The current player and stream are released
		// first, so only one sound plays at a time.
		if(playing) {
			try {
				if (player != null) {
					player.stop();
					player.close();
					player = null;
				}
	
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception ex) {
			}
	
			try {
				// Outcome 1 picks the game-over tune and 2 the high-score one.
				if (outcome == 1) {
					System.out.println("Inside playOver() --->" + outcome);
					is = getClass().getResourceAsStream("/sound/Gameover.mid");
				}
	
				else if (outcome == 2) {
					System.out.println("Inside playOver() --->" + outcome);
					is = getClass().getResourceAsStream("/sound/Highscore.mid");
				}
	
				player = Manager.createPlayer(is, "audio/midi");
				player.prefetch();
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				vc.setLevel(100);
				player.start();
	
			}
			catch (IOException e) {
			}
			catch (MediaException e) {
			}
		}

	}
	/**
	 * Method for move sound-effect.
	 * 
	 */
	public final void playEffect(int effectId) {

		if (!soundEnabled)
			return;

		// stop sound if playing.
		try {
			// Any current sound is stopped and released first, so a new effect cuts off the
			// previous one.
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}

			if (is != null) {
				is.close();
				is = null;
			}
		} catch (Exception ex) {
		}

		// make new player for required sound
		try {
			switch (effectId) {

			case 0:
				is = getClass().getResourceAsStream("/sound/Alarm.mid");
				break;

			case 1:
				is = getClass().getResourceAsStream("/sound/Clickblocks.mid");
				break;

			case 3:
				is = getClass().getResourceAsStream("/sound/Gamestart.mid");
				break;

			
			}

			player = Manager.createPlayer(is, "audio/midi");
			player.prefetch();
			VolumeControl vc = (VolumeControl) player
					.getControl("VolumeControl");
			// Effect 1 plays at full volume, the others at 70.
			if(effectId == 1)
				vc.setLevel(100);
			else
				vc.setLevel(70);
			player.start();

		} catch (IOException e) {
		} catch (MediaException e) {

		}

	}
}
