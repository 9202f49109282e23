/*
 * Plays game sounds through one MediaPlayer per sound id, each created on first use, and tracks
 * one music track and one effect. play uses slot 1 for music, which loops at musicVolume, and slot
 * 0 for effects at effectVolume. It skips playback while the keyguard restricts input or while
 * that slot's volume is 0. Volumes are percentages scaled to the player's 0 to 1 range. setPaused,
 * stopAll and release2 act on every created player, and release2 ends use of the instance by
 * setting players to null.
 */
package velnerel.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import velnerel.game.td_google.GameScreen;

public final class SoundPlayer implements MediaPlayer.OnCompletionListener {
	public MediaPlayer[] players;
	public boolean[] prepared;
	/**
	 * Last id started in each slot, 0 for effects and 1 for music; -1 after stopAll or a failed
	 * create.
	 */
	public int[] currentSound;
	int maxVolume;
	GameScreen owner;
	AudioManager audioManager = null;
	/**
	 * Sound ids run from 0 to 33.
	 */
	final int voiceCount=34;
	public int musicVolume;
	public int effectVolume;
	
	public SoundPlayer() {
		players=new MediaPlayer[voiceCount];
		prepared=new boolean[voiceCount];
		currentSound=new int[2];
		musicVolume=50;
		effectVolume=50;
	}
	
	public final void attach(GameScreen screen) {
		owner = screen;
		audioManager = (AudioManager) GameView.context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Music is left alone when the same id is already playing, while an effect calls start on
	 * every request. For example, play(5, true) twice leaves track 5 running undisturbed.
	 */
	public final void play(int id, boolean music) {
		int slot=music?1:0;
		if (!GameView.keyguardManager.inKeyguardRestrictedInputMode()) {
			// An effectVolume of 0 mutes only effects, and a musicVolume of 0 mutes only music.
			if (effectVolume != 0 || slot != 0) {
				if (musicVolume != 0 || slot != 1) {
					if (players[id] == null) {
						try {
							// sound resources are consecutive raw resource ids
							players[id] = MediaPlayer.create(GameView.context, 2130968576 + id);
							// create answers null for a sound it can't prepare
							if (players[id] == null) {
								currentSound[slot] = -1;
								return;
							}
						} catch (Exception e) {
							System.out.println(e.getStackTrace());
							currentSound[slot] = -1;
							return;
						}
					}
					if (!music || currentSound[slot] != id || !players[id].isPlaying()) {
						currentSound[slot] = id;
						// Looping marks a player as music, and applyVolume and setPaused rely on
						// that, so it is set before the volume is applied.
						if (players[id].isLooping() != music) {
							players[id].setLooping(music);
						}
						applyVolume(id);
						players[id].start();
					}
				}
			}
		}
	}

	@Override
	public final void onCompletion(MediaPlayer player) {
	}

	/**
	 * A musicVolume of 50 gives 0.5 on both channels.
	 */
	private void applyVolume(int id) {
		float vol;
		if (players[id] != null) {
			if (players[id].isLooping()) {
				vol = ((float) musicVolume) / 100.0f;
			} else {
				vol = ((float) effectVolume) / 100.0f;
			}
			players[id].setVolume(vol, vol);
		}
	}

	public final void applyVolumes() {
		for (int i = 0; i < players.length; i++) {
			applyVolume(i);
		}
	}

	/**
	 * Pausing rewinds and pauses each playing music player; resuming starts only the player
	 * recorded as current music.
	 */
	public final void setPaused(boolean paused) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && players[i].isLooping()) {
				if (paused) {
					if (players[i].isPlaying()) {
						players[i].seekTo(0);
						players[i].pause();
					}
				} else if (currentSound[1] == i) {
					applyVolume(i);
					players[i].start();
				}
			}
		}
	}

	/**
	 * Stopping is a rewind plus pause, so the player stays prepared for the next play.
	 */
	public final void stop2(int soundId) {
		if (players[soundId] != null && players[soundId].isPlaying()) {
			players[soundId].seekTo(0);
			players[soundId].pause();
		}
	}

	public final void stopAll() {
		for (int i = 0; i < players.length; i++) {
			stop2(i);
		}
		for (int i2 = 0; i2 < 2; i2++) {
			currentSound[i2] = -1;
		}
	}

	public final void release2() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].stop();
				players[i].release();
				players[i] = null;
			}
		}
		players = null;
	}
}
