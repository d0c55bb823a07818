/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * while onStartCommand catches CANCEL on the main thread and applies it to the running job at
 * once. LOAD reads a cache file into a Playlist, EXPAND builds a new playlist from the last one
 * plus four string-array resources, and SAVE writes the last playlist to a file. Each step records
 * a PlaylistStatus both in a field and in a private preference file, and each outcome is sent as a
 * broadcast. The static lastPlaylist passes results between requests: LOAD and EXPAND set it, and
 * EXPAND and SAVE read it, so they need an earlier successful LOAD or EXPAND, or a setLastPlaylist
 * call.
 */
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
 * This service manages a playlist. It loads a playlist from a cache file, expands an already
 * loaded playlist with track data taken from string-array resources, and saves the current
 * playlist to a cache file for later use.<br>
 * Results are reported through broadcast intents, and the current status is kept in the
 * shared preferences so other components can query it.
 */
public class Audio161973_PlaylistManager extends IntentService {

    /**
     * The Playlist associated with the last loading or expansion process.
     */
    private static Playlist lastPlaylist;
    /**
     * Receivers of PLAYLIST_LOADED and PLAYLIST_EXPANDED fetch the result here. Those broadcasts
     * carry only the file name or the playlist id, not the playlist.
     */
    static Playlist getLastPlaylist() {
        // The field is static, so it outlives any one service instance and is shared across the
        // process; it is null until a load, an expansion or setLastPlaylist supplies one.
        return lastPlaylist;
    }

    /**
     * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, which is why they are volatile.
     */
    private volatile PlaylistFileCache fileCache;
    private volatile PlaylistExpander expander;
    /**
     * Only onStartCommand sets this flag, and nothing clears it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelRequested;

    /**
     * Returns null when no usable playlist was read: the cache is stale, missing, unreadable,
     * cancelled or failed. A cancelled or failed read sets no status, so the caller's LOADING
     * stays in place.
     */
    private Playlist loadPlaylist(
            String fileName, long maxCacheAgeMs)
    {
        // Stays null on every path except a complete, uncancelled read that is within the age
        // limit.
        Playlist playlist = null;

        // Kept in the field rather than a local so a CANCEL or onDestroy can mark this read as
        // cancelled.
        fileCache = new PlaylistFileCache();

        if (fileCache != null) {
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the cache age.
                long nowMs = System.currentTimeMillis();
                // read blocks the worker thread. A cancel that arrives meanwhile sets
                // fileCache.state, and the isCancelled check below then drops the result.
                fileCache.read(
                        this,
                        fileName
                );
                if (!fileCache.isCancelled()
                        && !fileCache.isFailed())
                {
                    // Example: with the default limit of 86400000 ms (one day) and a cache written
                    // 25 hours ago, the difference is 90000000 ms. That exceeds the limit, so the
                    // cache is STALE and null is returned. A negative difference means the
                    // timestamp lies in the future, and that is treated as stale too.
                    long differenceMs =
                            nowMs - fileCache.timestamp;
                    // A maximum age of zero or less disables the staleness check.
                    if (maxCacheAgeMs > 0
                            && (
                                differenceMs < 0
                                || differenceMs > maxCacheAgeMs
                            )
                        ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The cached data becomes a playlist only after it passes the age check,
                        // so a stale cache is read but never returned.
                        playlist = fileCache.toPlaylist(
                                this
                        );
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                // No broadcast is sent here; because the playlist stays null, onHandleIntent sends
                // PLAYLIST_NOT_LOADED with this status, unless a cancel was requested.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted in this class's own preference file, so any
     * component can query it without a reference to the service. Returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // This default is returned when the preference file has no STATUS key, that is, before any
        // request has set a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one in setStatus, or reads and writes would go to different
        // files.
        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(
                "com.meldetec.kacermasteroffline.Audio161973.PlaylistManager",
            MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name. setStatus only writes name() values, so its own entries parse.
            status = PlaylistStatus.valueOf(
                sharedPreferences.getString("STATUS",
                PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE will work on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Holds the last value passed to setStatus. broadcastError, the PLAYLIST_NOT_LOADED broadcast
     * and onDestroy read this field, not the preferences.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    public Audio161973_PlaylistManager()
    {
        // IntentService gives this name to its worker thread.
        super("Audio161973_PlaylistManager");
    }

    /**
     * Saves a playlist to a file and broadcasts a success intent carrying the file name when
     * successful. When it fails, the status is set to ERROR_SAVING and the error intent is
     * broadcast.
     * @param playlist the playlist to save
     * @param fileName the cache file name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // For SAVE, a null playlist means nothing has been loaded or expanded yet. All three cases
        // fail before any file is touched.
        if (playlist == null
            || fileName == null
            || "".equals(fileName)
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // fileName may be null here, and broadcastError then leaves out the FILENAME extra.
            broadcastError(fileName, null);
            return;
        }

        // For SAVE this repeats the SAVING that onHandleIntent already set; for an EXPAND that
        // saves afterwards, it moves the status on from EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // This replaces any earlier read job in the field, so a later cancel or onDestroy targets
        // this write.
        fileCache = new PlaylistFileCache(playlist);
        if (fileCache == null) {
            return;
        }
        try {
            // write blocks the worker thread; SAVED and the success broadcast follow only when it
            // returns without an IOException.
            fileCache.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            // The broadcast carries only the file name. The saved playlist is the one in
            // lastPlaylist on both the SAVE path and the EXPAND path.
            broadcastIntent.setAction(
                "com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            // An intent matches a receiver's filter only if the filter lists every category the
            // intent carries, so receivers must declare DEFAULT for this and the other broadcasts
            // here.
            broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT
            );
            broadcastIntent.
                putExtra(
                    "com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME",
                    fileName
            );
            sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            // The write failed after SAVING was set, so the status moves straight from SAVING to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it for the STATUS extra. Callers
     * therefore set the status before broadcasting. commit() writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences =
            getSharedPreferences(
                "com.meldetec.kacermasteroffline.Audio161973.PlaylistManager",
                MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor =
                sharedPreferences.edit();
            if (editor != null) {
                editor.putString(
                    "STATUS",
                    newStatus.name()
                );
                // commit returns false when the write fails. That result is ignored, and the field
                // already holds the new status either way.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the error intent with the current status.
     * @param fileName Here describing a cache file name.
     */
    private void broadcastError(String fileName, String playlistID) {
        // The file name and playlist id extras are added only when non-null, so receivers must
        // treat both as optional.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
            "com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.broadcast.ERROR"
        );
        broadcastIntent.addCategory(
            Intent.CATEGORY_DEFAULT
        );
        // name() is the same form readStatus parses, so receivers can turn this extra back into a
        // PlaylistStatus with valueOf.
        broadcastIntent.putExtra(
            "com.meldetec.kacermasteroffline.PlaylistManager.extra.STATUS",
            status.name()
        );
        if (fileName != null) {
            broadcastIntent.putExtra(
                "com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME",
                fileName
            );
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(
                "com.meldetec.kacermasteroffline.PlaylistManager.extra.PLAYLIST_ID",
                playlistID
            );
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the persisted status, not the field. onDestroy writes no status, so a
     * service torn down in the middle of a job leaves LOADING, EXPANDING or SAVING in the file,
     * and these checks keep reporting it.
     */
    static boolean isExpanding( ContextWrapper contextWrapper ) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
        ContextWrapper contextWrapper
    ) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPAND with SAVE_AFTER_EXPANDING passes through both of these statuses in turn.
     */
    static boolean isSavingOrExpanding(
        ContextWrapper contextWrapper
    ) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the file cache job is not marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            // Only a job that is still pending or running is marked. A job that has finished,
            // failed or already been cancelled is left as it is.
            if (fileCache != null
                && (fileCache.isPending()
                || fileCache.isRunning())
            ) {
                // The state is written directly, as onStartCommand also does, so the worker's
                // isCancelled checks see CANCELLED.
                fileCache.state = JobState.CANCELLED;
            }
        }
        if (expander != null
            && (expander.isPending()
            || expander.isRunning())
        ) {
            // Uses the same cancel that onStartCommand applies to the expander.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        // IntentService can deliver a null intent when the service is restarted after its process
        // has gone away, and that case does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is saved before the file name is checked, so readers see the request as
                // in progress from the moment it starts.
                setStatus(PlaylistStatus.LOADING);

                // The same FILENAME key names the file that SAVE writes and the file that an
                // EXPAND writes when it saves.
                final String sourceFileName =
                    intent.getStringExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME");

                // Defaults to 86400000 ms, one day. Zero or a negative value disables the
                // staleness check.
                long ageLimit =
                    intent.getLongExtra(
                        "com.meldetec.kacermasteroffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );
                // An empty or missing name fails before any file is touched. When the name is
                // null, the error broadcast leaves out FILENAME.
                if (sourceFileName == null
                    || "".equals(sourceFileName)
                ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFileName, null);
                    return;
                }
                playlist = loadPlaylist(sourceFileName, ageLimit);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read. The expander field may still hold
                // the expander of an earlier EXPAND intent handled by this instance.
                if (cancelRequested
                    || fileCache != null
                    && fileCache.isCancelled()
                    || expander != null
                    && expander.isCancelled()
                ) {
                    // This replaces whatever status the read left: STALE, FRESH, NOT_FOUND,
                    // ERROR_LOADING or the LOADING set above.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(sourceFileName, null);
                }
                else if (playlist == null) {
                    // The STATUS extra tells receivers why nothing was loaded. It is STALE,
                    // NOT_FOUND or ERROR_LOADING, or still LOADING when the read failed without an
                    // exception.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        "com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    );
                    broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT
                    );
                    broadcastIntent.putExtra(
                        "com.meldetec.kacermasteroffline.PlaylistManager.extra.STATUS",
                        status.name()
                    );
                    broadcastIntent.putExtra(
                        "com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME",
                        sourceFileName
                    );
                    sendBroadcast(broadcastIntent);
                }
                else {
                    // On success the status stays FRESH from loadPlaylist; no separate loaded
                    // status is written.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                        "com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    );
                    broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT
                    );
                    // Set before sending so receivers can call getLastPlaylist right away.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(
                        "com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME",
                        sourceFileName
                    );
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is saved first. Each exit below replaces it with ERROR_EXPANDING,
                // CANCELLED_EXPANDING or EXPANDED, and with a save status when saving follows.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // An earlier EXPAND's expander is dropped, so a cancel reported below is this one's.
                expander = null;
                // Captured once so a concurrent setLastPlaylist cannot swap the source partway
                // through the expansion.
                Playlist sourcePlaylist = lastPlaylist;
                // With no playlist loaded or expanded there is nothing to build on, and the error
                // broadcast carries only STATUS.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Taken before the build, so the cancel and error broadcasts below can name
                    // the source even when no new playlist exists.
                    String playlistID = sourcePlaylist.getId();

                    // A missing resource id extra stays 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException, caught below.
                    int resourceIdFiles =
                        intent.getIntExtra(
                            "com.meldetec.kacermasteroffline.PlaylistManager.extra.FILES_RES_ID", Resources.ID_NULL
                    );
                    int resourceIdTitles =
                        intent.getIntExtra(
                            "com.meldetec.kacermasteroffline.PlaylistManager.extra.TITLES_RES_ID", Resources.ID_NULL
                    );
                    int resourceIdDescriptions =
                        intent.getIntExtra(
                            "com.meldetec.kacermasteroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", Resources.ID_NULL
                    );
                    int resourceIdTrackTypes =
                        intent.getIntExtra(
                            "com.meldetec.kacermasteroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", Resources.ID_NULL
                    );
                    // For EXPAND, FILENAME is only where to save; the expansion itself reads
                    // nothing from disk.
                    String fileName =
                            intent.getStringExtra( "com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME" );

                    boolean save = false;
                    // A null file name also passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion has already been broadcast.
                    if (!"".equals(fileName)) {
                        // This defaults to false, so without the extra the expanded playlist is
                        // only kept in lastPlaylist and never written to a file.
                        save = intent.getBooleanExtra(
                                "com.meldetec.kacermasteroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false
                        );
                    }

                    // A cancel that came before this point skips the resource reads. Because
                    // expander stays null and cancelRequested is true, the checks after this block
                    // send nothing more.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                    }
                    else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while it runs.
                                expander =
                                    new PlaylistExpander(
                                        sourcePlaylist.getId(),
                                        sourcePlaylist.getName()
                                    );

                                if (expander != null) {
                                    try {
                                        // Each getStringArray throws NotFoundException for an
                                        // unknown id, so the first missing array ends the build
                                        // and playlist stays null.
                                        String[] files =
                                            resources.getStringArray(
                                                resourceIdFiles
                                            );
                                        String[] titles =
                                            resources.getStringArray(
                                                resourceIdTitles
                                            );
                                        String[] descriptions =
                                            resources.getStringArray(
                                                resourceIdDescriptions
                                            );
                                        String[] trackTypes =
                                            resources.getStringArray(
                                                resourceIdTrackTypes
                                            );

                                        // The new playlist starts from the source's tracks, shuffle
                                        // mode, repeat mode and current position. The arrays are then
                                        // passed in files, titles, descriptions, track types order.
                                        playlist =
                                                expander
                                                    .withTracks( sourcePlaylist.getTracks() )
                                                    .setPlayOrder( sourcePlaylist.getPlayOrder() )
                                                    .setRepeatMode( sourcePlaylist.getRepeatMode() )
                                                    .withCurrentPosition( sourcePlaylist.getCurrentIndex() )
                                                    .addTracks(
                                                            files,
                                                            titles,
                                                            descriptions,
                                                            trackTypes
                                                    )
                                                    .build();
                                    } catch (Resources.NotFoundException e) {
                                        // A resource id that is missing or unknown ends as
                                        // ERROR_EXPANDING below.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Cancellation wins over a built playlist, and the source id is reported
                    // because the built playlist is discarded. The flag also catches a cancel that
                    // came before this expander was assigned.
                    if (
                        expander != null
                        && (cancelRequested || expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null) {
                        // EXPANDED is saved before the broadcast, so receivers that call
                        // readStatus see it.
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        );
                        broadcastIntent.addCategory(
                            Intent.CATEGORY_DEFAULT
                        );
                        // Replaced before sending, so a receiver that calls getLastPlaylist gets
                        // the expanded playlist, and a later SAVE writes this one.
                        lastPlaylist = playlist;

                        broadcastIntent.putExtra(
                            "com.meldetec.kacermasteroffline.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.getId()
                        );
                        sendBroadcast(broadcastIntent);

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else if (!cancelRequested) {
                        // Reached when the resources were unavailable or an array lookup threw.
                        // The cancelRequested check stops an error from following a cancel that
                        // was already reported earlier.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            }
            else if ("com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist, so even a rejected request passes through SAVING before
                // it ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds right now. A null playlist or a missing
                // FILENAME ends as ERROR_SAVING.
                savePlaylist(
                    lastPlaylist,
                    intent.getStringExtra(
                        "com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME"
                    )
                );
            }
            else if ("com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles a cancel request right away, before the intent is queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so it reaches a job
            // already running on the worker thread. The CANCEL intent is still queued, and it does
            // nothing there.
            if ("com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // The flag is set before the job states, so a worker that has not created its job
                // yet still sees the request at its next check.
                cancelRequested = true;
                if (fileCache != null) {
                    // This marks whatever job the cache holds, including a write, whereas
                    // onDestroy leaves a save alone.
                    fileCache.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service, so onDestroy runs and repeats the
                // cancel on any job that is still pending or running.
                stopSelf();
            }
        }
        // The super call queues the intent, CANCEL included, for onHandleIntent and returns
        // IntentService's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
