package com.meldetec.kacermasteroffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a job already running. Every
 * status change is persisted so the static is* helpers work from any context.
 */
public class Audio161984_PlaylistManager extends IntentService {
	private volatile PlaylistFileCache playlistStore;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance. LOAD and EXPAND replace it only on success;
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread and read on the worker thread, hence volatile. Once set, it stays set
	 * for the life of this instance.
	 */
	private volatile boolean cancelled;

	public Audio161984_PlaylistManager() {
		super("Audio161984_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Restores a Playlist serialized to a file in the cache
	 * @param filename Name of the file
	 * @param maxCacheAgeMs Maximum allowed age in milliseconds; zero or less disables the age check
	 * @return Playlist restored from disk (by filename) or NULL if something went wrong
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeMs) {
		Playlist playlist = null;
		playlistStore = new PlaylistFileCache();

		if(playlistStore != null) {
			try {
				// Reading playlist into file cache...
				long nowTimestamp = System.currentTimeMillis();
				// The current time is taken before read(), so time spent reading does not count
				// toward the playlist's age.
				playlistStore.read(this, filename);

				if( ! playlistStore.isCancelled() &&
					! playlistStore.isFailed()) {

					// It was successfully loaded
					long timestamp = playlistStore.timestamp;
					// Example: with the default limit of 86400000 ms, a file stamped 25 h ago
					// gives diff 90000000 and is STALE. One stamped 1 h ago gives 3600000 and is
					// FRESH.
					long diff = nowTimestamp - timestamp;

					// A negative diff means the stored timestamp is ahead of the clock, and it
					// counts as stale. If the load is cancelled or fails without throwing, no
					// status is set here and null is returned.
					if((maxCacheAgeMs > 0) &&
					   ((diff < 0) || (diff > maxCacheAgeMs))) {
						// The playlist was loaded but it is older than the allowed age
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist was loaded successfully and it has not "expired"
						// Deserializing...
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

					}

				}
			}
			catch(FileNotFoundException fnfex) {
				// No need to log this, as this method will return NULL
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads what setStatus persisted, so no running instance is needed; UNKNOWN if nothing was
	 * written. The preferences name includes this class's number, keeping its status apart from
	 * the other manager's.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager", MODE_PRIVATE);

		if((sp != null) &&
		   sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty name, ends as ERROR_SAVING. The ERROR broadcast
		// leaves out FILENAME when the name is null.
		if((playlist == null) ||
		   (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistFileCache(playlist);

			if(playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notifying the event
					Intent bcast = new Intent();
					bcast.setAction("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
				}
				catch(IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		SharedPreferences sp;
		SharedPreferences.Editor spe;

		// Caching the status in memory and persisting it in the Shared Preferences
		this.status = status;
		sp = getSharedPreferences("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager", MODE_PRIVATE);

		if(sp != null) {
			spe = sp.edit();

			if(spe != null) {
				spe.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is stored before any broadcast sent
				// after this call.
				spe.commit();
			}
		}
	}

	/**
	 * STATUS comes from the last setStatus call, so callers must set the error status first.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent bcast;

		bcast = new Intent();
		bcast.setAction("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.STATUS", this.status.name());

		if(filename != null) {
			bcast.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlist_id != null) {
			bcast.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}

		sendBroadcast(bcast);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Asking running jobs to stop, unless a save is in progress
		if(status != PlaylistStatus.SAVING) {
			// Uses the in-memory status, not the persisted one. The expander below is cancelled
			// even during a save.
			if((playlistStore != null) &&
			   (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = JobState.CANCELLED;
			}
		}

		if((playlistExpander != null) &&
		   (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		Intent bcast;

		if(intent != null) {
			action = intent.getAction();

			if("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				long maxCacheAgeMs;

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 h (24 × 60 × 60 × 1000). Zero or less accepts a playlist of
				// any age.
				maxCacheAgeMs = intent.getLongExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if((filename != null) && ! "".equals(filename)) {
					// Reading serialized playlist...
					playlist = loadPlaylist(filename, maxCacheAgeMs);

					// Cancellation wins even if a playlist was read, so currentPlaylist is left
					// unchanged.
					if(cancelled ||
					   ((playlistStore != null) && playlistStore.isCancelled()) ||
					   ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {

						// The playlist was loaded successfully!
						if(playlist != null) {
							// Notifying the event
							bcast = new Intent();
							bcast.setAction("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the loaded playlist.
							currentPlaylist = playlist;
							bcast.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcast);
						}
					}
					else {
						bcast = new Intent();
						bcast.setAction("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING when the store failed without throwing.
						bcast.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					}
				}
				else {
					// The filename was NULL or void
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			/* ******
			 * EXPAND
			 */
			else if("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				int files_resId;
				int titles_resId;
				int descriptions_resId;
				int tracktypes_resId;
				boolean save;
				String filename_save;
				String playlist_id;

				// Persisted before the null check, so isExpanding stays true until an outcome
				// below overwrites it.
				setStatus(PlaylistStatus.EXPANDING);
				// An earlier EXPAND's expander is dropped, so a cancel reported below is this one's.
				playlistExpander = null;
				playlist = getCurrentPlaylist();

				if(playlist != null) {
					playlist_id = playlist.getId();
					// All four IDs default to 0, which getStringArray cannot resolve, so callers
					// must supply them; an unresolved ID ends as ERROR_EXPANDING.
					files_resId = intent.getIntExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILES_RES_ID", Resources.ID_NULL);
					titles_resId = intent.getIntExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.TITLES_RES_ID", Resources.ID_NULL);
					descriptions_resId = intent.getIntExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", Resources.ID_NULL);
					tracktypes_resId = intent.getIntExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", Resources.ID_NULL);
					filename_save = intent.getStringExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME");
					// A missing FILENAME is not equal to "". With SAVE_AFTER_EXPANDING set, the
					// save is still attempted and ends as ERROR_SAVING.
					save = ! "".equals(filename_save) && intent.getBooleanExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					}
					else if(playlist != null) {
						// Restoring the resource strings needed for expanding the playlist
						Resources resources = getResources();

						if(resources != null) {
							// Creating the PlaylistExpander instance (to enable cancelling the on-going expansion routine)
							playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getName());

							// The expander is held in the field before build() runs, so a CANCEL
							// arriving meanwhile can stop it.
							if(playlistExpander != null) {
								try {
									// Reading resources needed by PlaylistExpander
									String[] files = resources.getStringArray(files_resId);
									String[] titles = resources.getStringArray(titles_resId);
									String[] descriptions = resources.getStringArray(descriptions_resId);
									String[] trackTypes = resources.getStringArray(tracktypes_resId);

									expandedPlaylist = playlistExpander.withTracks(playlist.getTracks())
															   .setPlayOrder(playlist.getPlayOrder())
															   .setRepeatMode(playlist.getRepeatMode())
															   .withCurrentPosition(playlist.getCurrentIndex())
															   .addTracks(files, titles, descriptions, trackTypes)
															   .build();
								} catch(Resources.NotFoundException e) {
									// A resource ID that is missing or unknown ends as ERROR_EXPANDING below.
									e.printStackTrace();
								}
							}
						}
					}

					// User may have cancelled when the expansion routine was underway, or before
					// the expander was assigned
					if((playlistExpander != null) && (cancelled || playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if(expandedPlaylist != null) {
						// Status, then currentPlaylist, then broadcast: receivers see both already
						// updated.
						setStatus(PlaylistStatus.EXPANDED);

						if(expandedPlaylist != null) {
							// Notifying the event
							bcast = new Intent();
							bcast.setAction("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcast.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(bcast);
						}

						// Want to save it as well?
						if(save) {
							// This changes the status again, to SAVED or ERROR_SAVING, after
							// EXPANDED was broadcast.
							savePlaylist(expandedPlaylist, filename_save);
						}
					}
					else if(!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			/* ****
			 * SAVE
			 */
			else if("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME"));
			}

			/* ******
			 * CANCEL
			 */
			else if("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if(intent != null) {
			action = intent.getAction();

			if("com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.action.CANCEL".equals(action)) {
				// Running jobs are told directly because the worker thread won't reach this intent
				// until its current one ends.
				cancelled = true;

				if(playlistStore != null) {
					playlistStore.state = JobState.CANCELLED;
				}

				if(playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stops the service without waiting for queued intents; onDestroy follows.
				stopSelf();
			}
		}

		// The super call also queues CANCEL for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
