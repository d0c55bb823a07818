/*
 * Runs a one-player state machine over one playlist: onStartCommand maps the action intents to
 * play, pause, stop, previous and next, and start builds a fresh MediaPlayer per track whose
 * prepared, completion and error callbacks move the state on. Every state change passes through
 * setState, which also copies it into the playlist and broadcasts it. Screens bind through
 * AudioCacheBinder, hand in the playlist with setPlaylist and read state and position through the
 * getters. Order and repeat decisions belong to Playlist; the service only asks it to move, then
 * plays its current index.
 */
package com.meldetec.kacermasteroffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist it holds with one MediaPlayer. Started with the play, pause,
 * stop, previous and next actions, and bound by the screens. Times are in milliseconds. Every
 * change is broadcast with CATEGORY_DEFAULT after the getters already report it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * The get*Action methods return these strings, so callers can build start intents without
	 * copying them.
	 */
	private static final String ACTION_PLAY = "com.meldetec.kacermasteroffline.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.meldetec.kacermasteroffline.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.meldetec.kacermasteroffline.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.meldetec.kacermasteroffline.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.meldetec.kacermasteroffline.audio.action.NEXT";

	private static final String BROADCAST_STATE_CHANGED = "com.meldetec.kacermasteroffline.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.meldetec.kacermasteroffline.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.meldetec.kacermasteroffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.meldetec.kacermasteroffline.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.meldetec.kacermasteroffline.broadcast.ERROR";

	/**
	 * Read by PLAY; when it is missing, currentIndex is used instead.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.meldetec.kacermasteroffline.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.meldetec.kacermasteroffline.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.meldetec.kacermasteroffline.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.meldetec.kacermasteroffline.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.meldetec.kacermasteroffline.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.meldetec.kacermasteroffline.extra.ERROR_MESSAGE";

	/**
	 * Set by a bound client; while it is null, play and start do nothing, previous and next are
	 * skipped, and completion stops.
	 */
	private Playlist playlist;
	/**
	 * Current index and play order as last read by updatePlaylist.
	 */
	private int currentIndex = -1;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	/**
	 * Kept here too, so it survives while no playlist is set.
	 */
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String cacheFileName;
	/**
	 * Replaced on every start after the old one is released, and null after stop, release or
	 * onDestroy.
	 */
	private MediaPlayer player;
	/**
	 * The item loaded in the player; null until the first track is played.
	 */
	private AudioItem currentItem;
	/**
	 * Pause, seek and the getters test this field rather than asking the player.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Cleared by setAutoResume(false) for the next PLAY only.
	 */
	private boolean autoResume = true;

	@Override
	public IBinder onBind(final Intent intent) {
		return new AudioCacheBinder(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent matches no action and only returns START_NOT_STICKY.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Before any track, currentIndex is -1, so a PLAY without an index then depends on
			// what playlist.getItem(-1) returns.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentIndex));
			// Reset after play, so setAutoResume(false) affects exactly one PLAY.
			autoResume = true;
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause is ignored in every other state, including Preparing, so onPrepared still
			// starts that track afterwards.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.moveToPrevious();
				// start always builds a new player, so the track at the resulting index plays from
				// its beginning even when it is the one already playing.
				start(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.moveToNext(PlaylistAdvanceType.MANUAL);
				start(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/**
	 * Resumes the paused current track when auto-resume is on; otherwise starts the item afresh.
	 */
	private void play(final int index) {
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// Worked case: paused on track 2, a PLAY for index 2 resumes at the paused position, while
		// a PLAY for index 3, or with autoResume false, restarts through start.
		if (autoResume && state == PlaybackState.Paused && AudioItem.isSame(item, currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			start(index);
		}
	}

	/**
	 * Loads the item at the index into a new player and prepares it; onPrepared starts it. Asset
	 * items come from assets/<audio folder>/<uri>, the others from their URL.
	 */
	private void start(final int index) {
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The previous player is released first, so there is never more than one MediaPlayer.
		release();
		// Both indexes move before preparing, so they point at the new track even if loading it
		// fails.
		playlist.setCurrentIndex(index);
		currentIndex = index;
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				final AssetFileDescriptor descriptor = getAssets().openFd(playlist.getAudioFolder() + "/" + item.getUri());
				player.setDataSource(descriptor);
				descriptor.close();
			} else {
				player.setDataSource(item.getUri());
			}
			// Preparing is broadcast before prepareAsync, so listeners see it before onPrepared
			// can report Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			fail(e.toString());
			return;
		}
		// Sent while the track is still preparing; getNowPlayingText already returns the new
		// title.
		sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
	}

	private void stop() {
		release();
		// Stopped is set and broadcast even when the state was already Stopped.
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			// Clearing the field makes later calls from stop, start or onDestroy skip the release.
			player.release();
			player = null;
		}
	}

	/**
	 * Stops, then reports the message so it stays shown after the Stopped update.
	 */
	private void fail(final String message) {
		stop();
		sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void setState(final PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Keeps the playlist's copy of the state in step with the service.
			playlist.setPlaybackState(newState);
		}
		// The player type extra is always 0 here.
		sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private static Intent broadcast(final String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// mp is the current player, since start released any older one before creating it.
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Advances as the repeat mode allows, or stops at the end.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(PlaylistAdvanceType.AUTOMATIC)) {
			// The next track goes through start, so it gets a fresh player and its own Preparing
			// and track-changed broadcasts.
			start(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		fail("Playback error (" + what + ", " + extra + ")");
		// Returning true tells MediaPlayer that the error was handled, so onCompletion does not
		// follow it.
		return true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		// The new playlist's index is not read here; updatePlaylist does that.
		this.playlist = playlist;
	}

	/**
	 * Re-reads the current index and play order of the held playlist.
	 */
	public void updatePlaylist() {
		if (playlist != null) {
			// Needed after the playlist's index changes outside the service, because a PLAY
			// without an index uses currentIndex.
			currentIndex = playlist.getCurrentIndex();
			playOrder = playlist.getPlayOrder();
		}
	}

	public void setCacheFileName(final String cacheFileName) {
		this.cacheFileName = cacheFileName;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * True while playing an item that is not an asset.
	 */
	public boolean isStreaming() {
		// currentItem is non-null whenever the state is Playing, because start sets it before any
		// player can be prepared.
		return isPlaying() && !currentItem.isAsset();
	}

	/**
	 * True until the first track is played.
	 */
	public boolean isIdle() {
		return currentItem == null;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isActive() {
		return state == PlaybackState.Preparing || state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * True once the player is prepared, so duration and position are known.
	 */
	public boolean hasCurrentTrack() {
		// Preparing is excluded because the player's duration and position are not valid before
		// onPrepared.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.getTitle() : null;
	}

	/**
	 * In milliseconds; -1 when no track is prepared.
	 */
	public int getDuration() {
		return hasCurrentTrack() ? player.getDuration() : -1;
	}

	/**
	 * In milliseconds; -1 when no track is prepared.
	 */
	public int getCurrentPosition() {
		return hasCurrentTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(final int position) {
		// A seek outside Playing or Paused is dropped and sends no broadcast.
		if (hasCurrentTrack()) {
			player.seekTo(position);
			// The broadcast carries the requested position, not the player's position after the
			// seek.
			sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public void setRepeatMode(final RepeatMode repeatMode) {
		// While a playlist is set, getRepeatMode reads the playlist's value back rather than this
		// field.
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : repeatMode;
	}

	public PlayOrder getPlayOrder() {
		// Without a playlist, this is the order last copied by updatePlaylist, or SEQUENTIAL.
		return playlist != null ? playlist.getPlayOrder() : playOrder;
	}

	/**
	 * Takes effect on the next PLAY only, since onStartCommand sets it back to true afterwards.
	 */
	public void setAutoResume(final boolean autoResume) {
		this.autoResume = autoResume;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
