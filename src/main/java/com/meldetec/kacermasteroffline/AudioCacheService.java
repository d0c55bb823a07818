/*
 * Runs the audio cache as an Android service. It holds a store of per-URI entries and starts
 * FileDownloader, AudioCacheSaver and AudioCacheLoader for the slow work. Their results arrive
 * through three receivers registered in onCreate, which write back into the package-private fields
 * here, so the service and its receivers share one state. Switching files goes through
 * selectCache, which saves the current map and leaves the next load to the saver receiver. The
 * store methods at the end delegate to the cache and return defaults once onDestroy has set it to
 * null.
 */
package com.meldetec.kacermasteroffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Name of the file whose map is in cache; while it is empty, selectCache loads directly
	 * instead of saving first.
	 */
	String currentFile = "";
	/**
	 * Name given to the running save; saveCache skips a second request for the same name, and the
	 * saver receiver acts only on results that carry it.
	 */
	String savingFile;
	/**
	 * Name given to the running load; it has the same role for loadCache and the loader receiver.
	 */
	String loadingFile;
	/**
	 * File to load after the current save ends; "" means none is queued.
	 */
	String pendingFile = "";
	boolean saving;
	boolean loading;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Starts as an empty map, is replaced by the loader receiver with each loaded map and is set
     * to null in onDestroy, which the store methods guard against.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Held on the service only; the cache gets its own ServiceCacheListener in onCreate and after
     * each load.
     */
    AudioCacheListener listener;

	/**
	 * Downloader progress is re-sent under the service's own action with the same FROM_URI and
	 * TO_PATH extras, so clients listen only to AudioCache actions.
	 */
	void broadcastDownloading(final String uri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", uri);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(final String uri, final String filePath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", uri);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.TO_PATH", filePath);
        intent.putExtra(ARG_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    void broadcastDeleted(final String uri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", uri);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    void broadcastStatusChange(final String uri, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so a receiver can rebuild it with CacheState.valueOf.
        intent.putExtra(ARG_STATUS, status.name());
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * The error broadcasts share BROADCAST_ERROR and differ only in extras: a message plus URI
     * here, an empty FILE in broadcastError, and a name in FILE in broadcastErrorFile.
     */
    void broadcastErrorMessage(final String uri, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FILE", uri);
        sendBroadcast(intent);
    }

    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FILE", "");
        sendBroadcast(intent);
    }

    void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.meldetec.kacermasteroffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

	void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.meldetec.kacermasteroffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so the FILENAME extra is the only way to
     * tell them apart.
     */
    void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.meldetec.kacermasteroffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    void broadcastErrorFile(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.kacermasteroffline.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra. The call is skipped for a null
     * or empty name, a null cache or a name that is already being saved.
     */
    private void saveCache(final String fileName) {
    	if (fileName != null && fileName.length() > 0 && cache != null &&
    			!fileName.equals(savingFile)) {
        	final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        	// The cast requires cache to be an AudioCacheMap at this point.
        	saverIntent.putExtra("com.meldetec.kacermasteroffline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        	saverIntent.putExtra("com.meldetec.kacermasteroffline.extra.FILENAME", fileName);
        	saving = true;
        	// Recorded before startService so that the saver receiver can match the result by
        	// name.
        	savingFile = fileName;
        	startService(saverIntent);
    	}
    }

    /**
     * Only starts the loader; cache keeps its old map until the loader receiver swaps in the
     * result. The call is skipped for a null or empty name, a null cache or a name that is already
     * loading.
     */
    void loadCache(final String fileName) {
    	if (fileName != null && fileName.length() > 0 && cache != null &&
    			!fileName.equals(loadingFile)) {
        	final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        	loaderIntent.putExtra("com.meldetec.kacermasteroffline.extra.FILENAME", fileName);
        	loading = true;
        	loadingFile = fileName;
        	startService(loaderIntent);
        	// Clearing a matching pendingFile keeps the saver receiver from starting this load a
        	// second time.
        	if (fileName.equals(pendingFile)) {
        		pendingFile = "";
        	}
    	}
    }

    /**
     * With no current file, the load starts at once. Otherwise a different name is queued and the
     * current map is saved first. Example: with "a" current and its save running, selectCache("c")
     * queues "c", saveCache("a") is skipped as a duplicate, and "c" loads when that save reports.
     * Selecting the current name drops any queued switch.
     */
    public void selectCache(final String fileName) {
    	if (fileName != null && fileName.length() > 0) {
	    	if (currentFile == null || currentFile.length() == 0) {
	    		// This is a good time to load cache
	    		loadCache(fileName);
	    	} else {
	    		if (!fileName.equals(currentFile)) {
	    			pendingFile = fileName;
	    			saveCache(currentFile);
	    		} else {
	    			pendingFile = "";
	    		}
	    	}
    	}
    }

    /**
     * Returns true when an existing file is reused or a download is started. It returns false for
     * a null cache, an empty URI or no network. With overwrite false and the entry cached, an
     * existing file is reported through ALREADY_IN_CACHE; if that file is missing, the call falls
     * through to a new download.
     */
    public boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay) {
        boolean result = false;
        if (cache != null && uri != null && uri.length() > 0) {
        	// Equivalent to !overwrite && isCached(uri).
        	if (!(overwrite || !cache.isCached(uri))) {
	            final String filePath = cache.getFilePath(uri);
	            if (new File(filePath).exists()) {
					cache.setStatus(uri, CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", uri);
					intent.putExtra("com.meldetec.kacermasteroffline.extra.TO_PATH", filePath);
					intent.putExtra(ARG_AUTOPLAY, autoplay);
        			sendBroadcast(intent);
	            	return true;
	            }
	        }
            if (NetworkHelper.isAvailable()) {
                cache.setStatus(uri, CacheState.QUEUED);
                // The cache directory is created before a path inside it is handed to the
                // downloader.
                new File(cache.getCacheDirectory()).mkdirs();
                // A fresh path is stored in the entry, and the intent reads it back through
                // getFilePath.
                final String filePath = cache.createFilePath(uri);
                cache.setFilePath(uri, filePath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", uri);
                intent.putExtra("com.meldetec.kacermasteroffline.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.meldetec.kacermasteroffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(ARG_AUTOPLAY, autoplay);
                // The overwrite argument only decides between reusing the cached file and
                // downloading again; the downloader itself is always sent false.
                intent.putExtra("com.meldetec.kacermasteroffline.extra.OVERWRITE", false);
				final ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
                intent.putStringArrayListExtra("com.meldetec.kacermasteroffline.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                result = true;
	        }
        }
        return result;
    }

    /**
     * Only a DOWNLOADING entry gets a CANCEL request; QUEUED and other states are left as they
     * are. The outcome returns through FileDownloaderReceiver, which sets CANCELLED.
     */
    public void cancelDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheState state = cache.getStatus(uri);
            if (state != CacheState.QUEUED) {
                if (state == CacheState.DOWNLOADING) {
                    final Intent cancelIntent = new Intent("com.meldetec.kacermasteroffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", uri);
                    startService(cancelIntent);
                }
            }
        }
    }

	/**
	 * Returns true once the network is reported available and the entry is cached, even when the
	 * stored path is empty and nothing else happens. An existing file is removed by
	 * FileDeleteTask; if the file is already gone, the entry is reset to not cached and READY at
	 * once.
	 */
	public boolean deleteItem(final String uri) {
		boolean result = false;
        if (cache != null && uri != null && uri.length() > 0) {
        	if (NetworkHelper.isAvailable() && cache.isCached(uri)) {
        		result = true;
        		final String filePath = cache.getFilePath(uri);
        		if (filePath != null && filePath.length() > 0) {
					if (new File(filePath).exists()) {
						final DeleteRequest request = new DeleteRequest(this, uri, filePath);
		            	new FileDeleteTask(request).execute(filePath);
					} else {
						cache.setCached(uri, false);
						cache.setStatus(uri,  CacheState.READY);
					}
        		}
        	}
        }
        return result;
	}

	public static final String BROADCAST_DOWNLOADING = "com.meldetec.kacermasteroffline.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.meldetec.kacermasteroffline.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.meldetec.kacermasteroffline.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.meldetec.kacermasteroffline.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "com.meldetec.kacermasteroffline.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.meldetec.kacermasteroffline.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * String
	 */
	public static final String ARG_STATUS = "com.meldetec.kacermasteroffline.extra.STATUS";

	/**
	 * Boolean
	 */
	public static final String ARG_AUTOPLAY = "com.meldetec.kacermasteroffline.extra.AUTOPLAY";

	/**
	 * Actions accepted by onStartCommand.
	 */
	private static final String ACTION_START = "com.meldetec.kacermasteroffline.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "com.meldetec.kacermasteroffline.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.meldetec.kacermasteroffline.AudioCache.action.DELETE";
	private static final String ACTION_SAVE_CACHE = "com.meldetec.kacermasteroffline.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.meldetec.kacermasteroffline.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.meldetec.kacermasteroffline.AudioCache.action.SET_ITEM";

	@Override
    public IBinder onBind(final Intent intent) {
		// Each bind gets a new AudioCacheBinder wrapping this service.
		return new AudioCacheBinder(this);
    }

	@Override
    public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
	/**
	 * Registers the downloader, saver and loader broadcast receivers.
	 */
	@Override
	public void onCreate() {
		// A null cache or AudioCacheMap.NULL is replaced by an empty map before the listener is
		// attached.
		if (cache == null || cache == AudioCacheMap.NULL) {
        	cache = new AudioCacheMap();
		}
		
		cache.setListener(new ServiceCacheListener(this));
		// The null checks register each receiver only once; because onDestroy nulls them, a new
		// onCreate registers them again.
		if (downloaderReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.meldetec.kacermasteroffline.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.meldetec.kacermasteroffline.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.meldetec.kacermasteroffline.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.meldetec.kacermasteroffline.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver(this);
	        if (downloaderReceiver != null) {
	        	registerAppReceiver(downloaderReceiver, filter);
	        }
		}
		
		if (saverReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.meldetec.kacermasteroffline.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.meldetec.kacermasteroffline.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.meldetec.kacermasteroffline.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver(this);
	        if (saverReceiver != null) {
	        	registerAppReceiver(saverReceiver, filter);
	        	// Resets the save state to "" rather than null, so name comparisons start clean.
	        	saving = false;
	        	savingFile = "";
	        }
		}

		if (loaderReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.meldetec.kacermasteroffline.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.meldetec.kacermasteroffline.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.meldetec.kacermasteroffline.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver(this);
	        if (loaderReceiver != null) {
	        	registerAppReceiver(loaderReceiver, filter);
	        	loading = false;
	        	loadingFile = "";
	        }
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// this app reach it; older versions take no such flag.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed first, so results that arrive after this point are not
		// handled.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
        	saving = false;
        	savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
        	loading = false;
        	loadingFile = "";
		}
    	// Final save of the current map. savingFile was just reset, so saveCache is not skipped as
    	// a duplicate, but no receiver remains to handle its result.
    	saveCache(currentFile);
    	if (cache != null) {
			cache.setListener(null);
    	}
    	// From here on, the store methods see null and return their defaults.
    	cache = null;
    }
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start request is expected to carry one of the ACTION_ names; unknown actions fall
        // through with no effect.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Starting needs no further work
        } else if (action.equals(ACTION_SAVE_CACHE)) {
        	String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
        	if (fileName == null || fileName.length() == 0) {
				// Save and load share this default, so a save and a later load that both give no
				// name use the same file.
				fileName = "com.meldetec.kacermasteroffline_cache.dat";
        	}
        	saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
        	String fileName = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FILENAME");
        	if (fileName == null || fileName.length() == 0) {
        		fileName = "com.meldetec.kacermasteroffline_cache.dat";
        	}
        	loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String uri = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.meldetec.kacermasteroffline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(ARG_AUTOPLAY, false);
            startDownload(uri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra("com.meldetec.kacermasteroffline.extra.FROM_URI");
            deleteItem(uri);
        }
        // The system does not recreate the service after killing it unless start requests are
        // still pending.
        return Service.START_NOT_STICKY;
    }

	@Override
	public final void setProgress(final String uri, final int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setStatus(final String uri, final CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setStatusAt(final String uri, final int index, final CacheState status) {
		if (cache != null) {
			cache.setStatusAt(uri, index, status);
		}
	}

	@Override
	public final void setCached(final String uri, final boolean cached) {
		if (cache != null) {
			cache.setCached(uri, cached);
		}
	}

	@Override
	public final void setFilePath(final String uri, final String filePath) {
		if (cache != null) {
			cache.setFilePath(uri, filePath);
		}
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(final String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final boolean contains(final String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(final String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheState getStatus(final String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(final String uri) {
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getFileName(final String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String createFilePath(final String uri) {
		return cache != null ? cache.createFilePath(uri) : "";
	}
	
	@Override
	public final void setListener(final AudioCacheListener listener) {
		this.listener = listener;
		
	}
}
