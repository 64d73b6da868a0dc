/*
 * Keeps at most one looping MIDI player, opened for a tune number by open and reused by play while
 * that number matches. pause and resume use wasPlaying to remember whether a started player was
 * stopped; stop and release clear that mark.
 */
package lines;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tune /tune<n>.mid from the jar, looped without end. Whatever the player throws
 * (no sound device, say) leaves the game running, silent.
 */
public final class MusicPlayer {
	private static Player player;
	/**
	 * Stays -1 while no player is open, so the next play reopens whatever number it gets.
	 */
	private static int tune = -1;
	private static boolean wasPlaying;

	static void init() {
		if (player == null) {
			open(0);
		}
	}

	private static void open(int n) {
		release();
		try {
			player = Manager.createPlayer("".getClass().getResourceAsStream("/tune" + n + ".mid"), "audio/midi");
			// A loop count of -1 repeats without end; prefetch readies the stream before the first
			// start.
			player.setLoopCount(-1);
			player.prefetch();
			tune = n;
		} catch (Exception e) {
			System.out.println("can't play tune " + n + ": " + e);
		}
	}

	static void play(int n) {
		if (player == null || tune != n) {
			open(n);
		}
		// Rewinds to the beginning, so every play starts the tune afresh, even on a reused player.
		stop();
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	static void pause() {
		if (player != null && player.getState() == Player.STARTED) {
			wasPlaying = true;
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	static void resume() {
		if (player != null && wasPlaying) {
			wasPlaying = false;
			try {
				player.start();
			} catch (Exception e) {
			}
		}
	}

	static void stop() {
		wasPlaying = false;
		if (player != null) {
			try {
				player.stop();
				player.setMediaTime(0);
			} catch (Exception e) {
			}
		}
	}

	static void release() {
		wasPlaying = false;
		if (player != null) {
			player.close();
			player = null;
			tune = -1;
		}
	}
}
