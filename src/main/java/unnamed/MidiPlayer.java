/*
 * Wraps one looping MIDI player built through SoundManager. Its start, stop and close methods
 * return false instead of throwing when the player is missing or a call fails.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
	private Player player;
	private VolumeControl volumeControl;
	private long startTime;
	private int mediaType;
	private String fileName;
	private final SoundManager owner;

	public MidiPlayer(SoundManager soundManager, String path, int type) {
		owner = soundManager;
		try {
			fileName = path;
			mediaType = type;


			// If creation or setup throws, the exception is printed and player may stay null,
			// after which the methods return false.
			player = SoundManager.createPlayer(fileName, mediaType, "audio/midi");
			player.realize();
			player.prefetch();

			// A loop count of -1 plays until stopped.
			player.setLoopCount(-1);

			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			volumeControl.setLevel(30);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public boolean start() {
		try {
			if (player == null)
				return false;

			player.start();
			// getMediaTime is in microseconds, so dividing by 1000 gives milliseconds. startTime
			// becomes the wall-clock time at which playback position zero would have been.
			startTime = System.currentTimeMillis() - player.getMediaTime() / 1000L;
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public boolean stop() {
		try {
			if (player == null)
				return false;

			player.stop();
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}


	public boolean close() {
		try {
			if (player == null)
				return false;
			player.stop();
			player.deallocate();
			player.close();
			// Clearing player makes later calls return false instead of touching a closed player.
			player = null;
			volumeControl = null;
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public boolean isPlaying() {
		if (player != null && player.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}
}
