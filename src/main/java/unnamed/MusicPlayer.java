package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MusicPlayer — wraps javax.microedition.media.
 *
 * Plays MIDI tracks from /audio/. {@link #play} loads and starts a
 * track, {@link #stop} and {@link #pause} stop playback without closing
 * the Player, {@link #replay} starts the current track again looping.
 */
public final class MusicPlayer {

	private static Player player;

	private static String currentTrack;

	private static int loopCount;

	private static int volume = 100;

	// -----------------------------------------------------------------
	// Volume
	// -----------------------------------------------------------------

	/**
	 * Set the playback volume. 0 or less silences (and releases the current
	 * Player); any positive value is applied immediately to the active track.
	 */
	public static void setVolume(int vol) {
		if (vol > 0) {
			// Rising from a silenced level restarts the current track, looping, because close()
			// released the Player.
			if (volume <= 0) {
				volume = vol;
				play(currentTrack, -1);
				return;
			}
			volume = vol;
			// With no Player, only the stored level changes; it applies at the next play.
			if (player != null) {
				VolumeControl volumeControl = (VolumeControl) player
						.getControl("VolumeControl");
				volumeControl.setLevel(vol);
				return;
			}
		} else {
			// Zero or less releases the Player but keeps currentTrack, so a later positive volume
			// can restart it.
			volume = vol;
			close();
		}
	}

	// -----------------------------------------------------------------
	// Play
	// -----------------------------------------------------------------

	/**
	 * Play (or loop) a MIDI track. If the same track is already loaded
	 * with the same loop count, simply resumes playback. If the track
	 * name is null, the method returns without playing anything.
	 */
	public static void play(String track, int loops) {
		// Same track, same loop count and a live Player: playback starts again without a reload.
		if (currentTrack != null && player != null
				&& currentTrack.equals(track) && loopCount == loops) {
			startPlayback();
			return;
		}
		if (track == null) return;
		if (player != null) {
			close();
		}
		currentTrack = track;
		loopCount = loops;
		// At volume 0 the track is remembered, but no Player is created.
		if (volume == 0) return;
		try {
			InputStream is = track.getClass().getResourceAsStream(
					new StringBuffer().append("/audio/").append(track)
							.toString());
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			VolumeControl volumeControl = (VolumeControl) player
					.getControl("VolumeControl");
			volumeControl.setLevel(volume);
			// The Player API treats -1 as looping without end.
			player.setLoopCount(loops);
			startPlayback();
		} catch (Exception ex) {
			// After a load failure, there is neither a Player nor a current track, so replay does
			// nothing.
			close();
			currentTrack = null;
		}
	}

	private static void startPlayback() {
		// A Player that is already started is left alone.
		if (player == null || player.getState() == Player.STARTED)
			return;
		try {
			player.start();
		} catch (MediaException me) {
			// ignore
		}
	}

	// -----------------------------------------------------------------
	// Stop
	// -----------------------------------------------------------------

	/**
	 * Stop the currently playing music without releasing the Player.
	 */
	public static void stop() {
		if (player == null) return;
		try {
			player.stop();
		} catch (MediaException me) {
			// ignore
		}
	}

	// -----------------------------------------------------------------
	// Teardown
	// -----------------------------------------------------------------

	/**
	 * Close the Player and release its native resources. Safe to call
	 * multiple times.
	 */
	public static void close() {
		if (player != null) {
			player.close();
		}
		player = null;
		System.gc();
	}

	// -----------------------------------------------------------------
	// Lifecycle helpers (called by GameView)
	// -----------------------------------------------------------------

	/**
	 * Called when the game is hidden — pause only (don't close).
	 */
	public static void pause() {
		stop();
	}

	/**
	 * Called when the game is shown again — play the current track, looping.
	 */
	public static void replay() {
		play(currentTrack, -1);
	}

	// -----------------------------------------------------------------
	// Accessors
	// -----------------------------------------------------------------

	public static String getCurrentTrack() {
		return currentTrack;
	}
}
