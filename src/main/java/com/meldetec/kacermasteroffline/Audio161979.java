/*
 * Shows one playlist as a list, drives playback through a bound AudioService and offers per-track
 * actions: ringtone setting, sharing, caching and an info dialog. An expandable playlist is loaded
 * or expanded by Audio161979_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver applies; a fixed playlist is built at once from resource arrays. onStart
 * binds the service and registers three receivers; onStop saves the playlist, unbinds and
 * unregisters them, so service code must handle a null audioService. Repeat and shuffle modes are
 * kept in shared preferences and pushed into both the local and the service playlist.
 */
package com.meldetec.kacermasteroffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List of audio tracks.
 */
@SuppressWarnings("deprecation")
public class Audio161979 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Shared by every instance; supplies the ad placement that onCreate passes to the action bar
	 * setup for the "list" screen.
	 */
	private static AdPlacer adPlacer = new AdPlacer();

	private static boolean defaultEnabled = true;

	/**
	 * Created and registered in onStart, then unregistered and set back to null in onStop, so a
	 * non-null receiver field means it is currently registered.
	 */
	private Audio161979$AudioServiceReceiver audioServiceReceiver;
	/**
	 * This and the next receiver follow the same rule as audioServiceReceiver: non-null exactly
	 * while registered.
	 */
	private Audio161979$SetRingtoneReceiver setRingtoneReceiver;
	private Audio161979$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These three flags are saved in onSaveInstanceState and read back in onCreate under
	 * PlaylistIsExpandable, NeedRefreshAction and StartProgressWhenActionReady.
	 */
	private boolean playlistExpandable;
	/**
	 * Read by onCreateOptionsMenu to decide whether the refresh item stays; set whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu shows the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
	 * is removed; the show and hide spinner methods change it only when it is set.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 means not resolved yet; onCreate fetches the theme only in that case.
	 */
	int themeId = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	private Toast statusToast = null;
	/**
	 * Looked up lazily by setCurrentTime and kept once found; onStop does not clear it.
	 */
	TextView currentTimeView;
	/**
	 * Cleared in onStop and playTrack; refreshSeekBar treats null as a request to rewrite the
	 * title from the service.
	 */
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle; saved under StatusText and reapplied in onCreate.
	 */
	String statusText;
	/**
	 * Assigned afresh by every refreshSeekBar call and dropped in onStop.
	 */
	SeekBar seekBar;
	/**
	 * Cleared in onStop after unbinding; onStart and playTrack issue a bind only while it is
	 * false.
	 */
	boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while one is pending; onStop clears it only
	 * together with serviceBound.
	 */
	private boolean bindRequested = false;
	boolean cacheServiceBound;

	/**
	 * Each flag gates both the context menu entry built in onCreateContextMenu and its handler in
	 * onContextItemSelected; all four start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a share provider to
	 * it.
	 */
	private boolean shareActionEnabled = true;
	
	/**
	 * Its image and background drawables are released in onDestroy.
	 */
	private ImageView backgroundImageView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The activity's own playlist, null while the manager is still loading. It can be a different
	 * object from the service's playlist, so the two are compared with matches rather than by
	 * reference.
	 */
	Playlist playlist;
	/**
	 * Null until a service connection supplies it and again after onDestroy; nearly every use
	 * checks it first.
	 */
	AudioService audioService;
	/**
	 * When null, caching actions fall back to intents to AudioCacheService or are skipped, as for
	 * cancel.
	 */
	AudioCacheService cacheService;
	AudioCacheStore playlistSession;

	/**
	 * Set by onRetainNonConfigurationInstance, which the framework calls only for a configuration
	 * change, and cleared in onPause.
	 */
	private boolean configChangeRetained;
	/**
	 * Taken from the restored bundle and applied once in onResume, then cleared.
	 */
	private Parcelable savedListState;

	/**
	 * When true, the next updateListAdapter call may start track 0 on the bound service; that call
	 * always resets it to false.
	 */
	boolean needsListRefresh;

	/**
	 * The trackInfo* fields hold the track info dialog's state and are written to the saved
	 * bundle, so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoPath;
	/**
	 * Track whose info is being loaded for dialog 3. It is saved as GettingTrackInfo, and onCreate
	 * treats its presence as a track info restore.
	 */
	AudioItem pendingItem;
	/**
	 * Captured in onSaveInstanceState only while the info dialog shows; onCreate reads it back
	 * with 0 as default.
	 */
	int trackInfoScrollY;
	/**
	 * The running info load; onDestroy cancels it and showTrackInfo forgets it when the result
	 * arrives.
	 */
	TrackLoadTask infoTask;
	/**
	 * Inflated in onCreateDialog for id 2, so it is null until that dialog has been built once.
	 */
	private View trackInfoView;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PrimaryCacheStateTask pendingTask;

	boolean showTimeOnBlink = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so every runnable posted to
	 * it runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Checked by isNewStreamUri. A live track whose URL equals this value is not fetched again and gets
	 * empty stream info instead.
	 */
	volatile String lastBadStreamUri;

	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Added to list positions to get playlist indices. Context menu items carry the raw position,
	 * e.g. position 3 with an offset of 2 selects playlist item 5.
	 */
	private int listOffset;

	/**
	 * audioConnection is bound in onStart or playTrack and unbound in onStop only when
	 * serviceBound is true.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection(this);

	private ServiceConnection cacheConnection = new PlaybackCacheServiceConnection(this);

	private TextView totalTimeView;

	/**
	 * PlaylistManagerReceiver starts its blinking when the service is paused on this playlist.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new PlaybackBlinkRunnable(this));

	/**
	 * Posted by refreshSeekBar one second ahead, and only while the service is playing.
	 */
	Runnable seekBarUpdater = new PlaybackProgressUpdater(this);

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out empty parts. Title "Song" with no artist,
	 * album "A" and year "1999" gives "Song (A, 1999)". A remote item gets a space and its URI
	 * appended. Without a title the URI alone is used, or an empty string when the URI is empty
	 * too. A null item gives empty track text. The result is always wrapped in
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackInfo = "";
		if (audioItem != null) {
			trackInfo = audioItem.getTitle();
			if (trackInfo != null && trackInfo.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parts are joined with ", " in the fixed order artist, album, year; the
				// nested branches only choose which present part comes first, without a leading
				// comma.
				if (haveArtist || haveAlbum || haveYear) {
					trackInfo += " (";
					if (haveArtist) {
						trackInfo += artist;
						if (haveAlbum) {
							trackInfo += ", " + album;
						}
						if (haveYear) {
							trackInfo += ", " + year;
						}
					} else if (haveAlbum) {
						trackInfo += album;
						if (haveYear) {
							trackInfo += ", " + year;
						}
					} else if (haveYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += audioItem.getUri();
				}
			} else {
				String defaultTrackInfo = audioItem.getUri();
				if (defaultTrackInfo != null && defaultTrackInfo.length() > 0) {
					trackInfo = audioItem.getUri();
				} else {
					trackInfo = "";
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before the default handling finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();

	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the play intent, so TRACK_INDEX refers
					// to it; with no playlist the index falls back to 0.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.meldetec.kacermasteroffline.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.meldetec.kacermasteroffline.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and stop are sent as intents even though the service is bound, and
					// nothing happens when it is not.
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, navigation goes through the service.
				// Otherwise only the local selection moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					// isPlayingPlaylist returns true only with a non-null audioService, so the
					// dereference here cannot see null.
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.moveToNext(PlaylistAdvanceType.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two orders: sequential becomes shuffle, and any other order
				// becomes sequential.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Item ids are list positions set in onCreateContextMenu, and group ids choose the action.
	 * Group numbers here must match the ones used when the menu is built. An id of -1 and unknown
	 * groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			// Item ids hold raw list positions, so the offset is added once here, before any group
			// handler uses the index.
			index += listOffset;

			switch (item.getGroupId()) {
				case 1:
					// The enabled flags are checked again, so a disabled action is ignored even if
					// its menu item exists.
					if (ringtoneMenuEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem selectedTrack = playlist.getItem(index);
							if (selectedTrack != null) {
								String status = buildNowPlayingText(selectedTrack);
								if (status.length() == 0) {
									status = getString(R.string.listening_to,
											ActionBarHelper.getAppName(this, themeId));
								}

								// Sent as a plain ACTION_SEND with text only, without a chooser.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, status);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(index);
						if (selectedTrack != null) {
							selectedTrack.getSourceType().isLiveStream();
							pendingItem = selectedTrack;
							// Dialog 3 is the loading dialog. Its onPrepareDialog starts loading
							// info for pendingItem.
							showDialog(3);
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(index);
						// Only cacheable tracks that are not live are downloaded. Group 11
						// autoplays after the download and group 12 does not. The last argument of
						// download mirrors the AUTOPLAY extra used when the cache service is not
						// bound.
						if (selectedTrack != null
								&& (selectedTrack.isCacheable())
								&& !selectedTrack.getSourceType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(selectedTrack.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.meldetec.kacermasteroffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", selectedTrack.getUri());
								intent.putExtra("com.meldetec.kacermasteroffline.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(index);
						if (selectedTrack != null
								&& (selectedTrack.isCacheable())
								&& !selectedTrack.getSourceType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(selectedTrack.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.meldetec.kacermasteroffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", selectedTrack.getUri());
								intent.putExtra("com.meldetec.kacermasteroffline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling only works through the bound cache service; there is no intent
					// fallback here.
					if (playlist != null && cacheService != null) {
						AudioItem selectedTrack = playlist.getItem(index);
						if (selectedTrack != null) {
							cacheService.cancelDownload(selectedTrack.getUri());
						}
					}
					break;

				case 14:
					// Groups 14 and 15 both start playback at the chosen index.
					playTrack(index);
					break;

				case 15:
					playTrack(index);
					break;

				case 16:
					// Pause (16) and stop (17) act only when the service is playing this playlist
					// and the chosen row is its current track. Auto-resume is turned off before
					// the intent is sent.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case 18:
					// Rewind. On the playing track it seeks to 0 and clears the saved position. On
					// any other track it only clears the saved position, which needs the cache
					// service. The list is redrawn only if one of these happened.
					if (audioService != null && playlist != null) {
						boolean updateUi = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.updatePlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(index), 0);
							}
							updateUi = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							updateUi = true;
						}

						if (updateUi) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Deletes the cached copy, through the bound cache service when there is one,
					// otherwise with a DELETE intent.
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(index);
						if (selectedTrack != null) {
							if (cacheService != null) {
								cacheService.deleteItem(selectedTrack.getUri());
							} else {
								Intent intent = new Intent("com.meldetec.kacermasteroffline.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", selectedTrack.getUri());
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every lookup below checks for null, so a layout missing one of these views skips that
		// control instead of failing.
		setContentView(R.layout.audio_list);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared by the music_controls layout on the inflated view.
			musicControlsStub.setInflatedId(View.NO_ID);
			// The stub is inflated on each onCreate because setContentView has just built a new
			// layout; a null result hides the stub.
			View musicControlsStubLayout = musicControlsStub.inflate();
			if (musicControlsStubLayout != null) {
				TextView trackTitle = (TextView) musicControlsStubLayout.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// If parsing throws, the title keeps its layout colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ex) {

					}
				}
			} else {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields. updatePlayPauseButtons also looks them
		// up on demand if the fields are still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, adPlacer.getPlacement(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		boolean restoreTrackInfo = false;
		// The list view gets a context menu, so long presses reach onCreateContextMenu with
		// AdapterContextMenuInfo.
		ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadImage(backgroundImageView, getResources(), R.drawable.audio161979_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// Semi-transparent grey (0x7F333333)
			backgroundFrosting.setBackgroundColor(2134061875);
		}

		// A visible track info dialog or a pending info load marks track info for restore. This
		// changes the max age passed to the playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreTrackInfo = showingTrackInfo;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Only a saved non-null title is reapplied; otherwise the layout text stays until
			// refreshSeekBar supplies one.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Starting false means the updateListAdapter call below never autostarts track 0.
		needsListRefresh = false;
		// When the playlist manager is idle, an expandable playlist is loaded from its saved file,
		// and a fixed one is built right away from the resource arrays. When the manager is busy,
		// the list is filled later by PlaylistManagerReceiver.
		if (!Audio161979_PlaylistManager.isLoadingOrExpanding(this)) {
			// The answer from the track type and file arrays chooses between an asynchronous load
			// and an immediate build.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio161979_track_types, R.array.Audio161979_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. A restore of track info passes 0 as the max age
				// instead.
				long maxAgeMillis = ((!showingTrackInfo && !restoreTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
				// The list stays empty until a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
				// reaches the receiver that onStart registers.
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// Uses the same name, create mode and owner class as requestExpandPlaylist, but
				// adds the track arrays here instead of through the manager.
				playlist = new PlaylistExpander(this)
						.setName("Audio161979/playlist_633223_417767_161979")
						.addTracks(this, R.array.Audio161979_track_files, R.array.Audio161979_track_titles,
								R.array.Audio161979_track_descriptions, R.array.Audio161979_track_types)
						.setCreateMode(PlaylistCreateMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwnerClass(this.getClass().getName()).build();
				updateListAdapter(listView);
			}
		} else {
			// Only on a fresh start; after recreation these flags came from the saved bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio161979_track_types, R.array.Audio161979_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio161979_PlaylistManager.isExpanding(this)) {
				// The options menu may not exist yet this early, in which case
				// showRefreshIndicator only sets progressPending.
				showRefreshIndicator();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		WindowStyler.apply(this);

		// The rotation is read once here and kept in displayRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast holds because only the list view is registered for a context menu, and list
		// views supply AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		AudioItem selectedTrack = null;
		// Items carry the raw position as id and onContextItemSelected adds listOffset again. An
		// invalid index adds no items, leaving only what super added.
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			selectedTrack = playlist.getItem(index);

			if (selectedTrack != null) {
				menu.setHeaderTitle(selectedTrack.getTitle());

				// Group ids here must match the switch in onContextItemSelected; track info is
				// group 6 and is offered only for a non-null item.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio besides its flag; setAsRingtone checks the
			// radio again when it runs.
			if (ringtoneMenuEnabled && hasCellularRadio()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Id 0 is the about dialog, 3 the "getting track info" progress and 2 the result. Dialog 2's
	 * view is kept in trackInfoView for onPrepareDialog and for saving its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;

			case 3:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new PrimaryTaskCancelListener(this));
				dialog = pdialog;
				break;

			case 2:
				// The view is inflated with a null parent because the dialog supplies the
				// container; the field is replaced each time this dialog is built.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new PrimaryClickListener(this))
						.setOnCancelListener(new PrimaryCancelListener(this));
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					// The history file lets the share provider rank share targets by past use.
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built once per menu creation, so it reflects the track
					// current at that moment.
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh handling runs after both inflates, so findItem sees items from either menu
		// resource.
		menuInflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when a refresh action is needed. A spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// An unfinished info load is cancelled with interruption and forgotten.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		this.audioService = null;

		// Clearing both drawables releases the background image that onCreate loaded.
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// The same offset as the context menu turns the row into a playlist index; a negative
		// index is ignored.
		int index = position + listOffset;

		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, so updateListAdapter can restore it when the
				// expanded list arrives.
				savePlaybackState();
				requestExpandPlaylist();
				handled = true;
				break;

			case R.id.share:
				// Uses the same text as the share provider, rebuilt at the moment of selection.
				startActivity(buildShareIntent());
				handled = true;
				break;

			// handled stays false for both shuffle items, so after the change the item still goes
			// on to ActionBarHelper and super.
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;

			// Without a playlist the repeat choice is ignored and the item passes on to
			// ActionBarHelper and super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					// The row is the current index minus listOffset, the reverse of the click
					// mapping: index 5 with offset 2 selects row 3.
					if (isPlayingPlaylist() && audioService.hasCurrentTrack() && playlist.isValidIndex(playlist.getCurrentIndex())) {
						getListView().setSelection(playlist.getCurrentIndex() - listOffset);
						handled = true;
						break;
					}
				}
				// Reached for every failed check, including a missing playlist.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		// Items not handled above fall through to ActionBarHelper, then to super.
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

		// Scroll position, player state and current track are saved on every pause, before a
		// possible stop.
		savePlaybackState();
		configChangeRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		ScrollView scroller;
		// Each optional section shows its heading, rule and text only for a non-empty value and
		// hides all three otherwise; the title falls back to track_has_no_title instead of hiding.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitle != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackTitle.setText(trackInfoTitle);
						} else {
							trackTitle.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLabelLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLabelLine != null) {
							artistLabelLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLabelLine != null) {
							artistLabelLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLabelLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLabelLine != null) {
							albumLabelLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLabelLine != null) {
							albumLabelLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLabelLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLabelLine != null) {
							yearLabelLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLabelLine != null) {
							yearLabelLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLabelLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLabelLine != null) {
							shoutcastLabelLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLabelLine != null) {
							shoutcastLabelLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLabelLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLabelLine != null) {
							descriptionLabelLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							// Posted instead of run now, because the description text was just set
							// and has not been laid out yet.
							scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new PrimaryScrollRunnable(this, scroller));
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLabelLine != null) {
							descriptionLabelLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live tracks fetch stream info from their URL unless it equals lastBadStreamUri; in
			// that case empty info is posted at once. The running task is kept in infoTask so
			// onDestroy can cancel it.
			final AudioItem selectedTrack = pendingItem;
			if (selectedTrack != null) {
				if (selectedTrack.getSourceType().isLiveStream()) {
					String url = selectedTrack.getUri();
					boolean worthTrying = isNewStreamUri(url);
					if (worthTrying) {
						pendingItem = selectedTrack;
						PrimaryTrackListener trackLoadResultListener = new PrimaryTrackListener(this, selectedTrack);
						HtmlLoadTask htmlTask = new HtmlLoadTask(trackLoadResultListener);
						infoTask = htmlTask;
						htmlTask.execute(new String[]{url});
					} else {
						showTrackInfo(selectedTrack, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = selectedTrack;
					final PrimaryTrackInfoCallback callback = new PrimaryTrackInfoCallback(this, selectedTrack);
					// Asset paths are prefixed with a non-empty audio folder, e.g. "a.mp3" in
					// folder "music" opens "music/a.mp3". A playlist still loading gives no folder.
					// If opening fails, the pending state is cleared before the fallback runnable is
					// posted.
					if (selectedTrack.isAsset()) {
						AssetTrackLoadTask aTask = new AssetTrackLoadTask(callback);
						infoTask = aTask;
						try {
							String filename = selectedTrack.getUri();
							String audioFolder = playlist != null ? playlist.getAudioFolder() : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							// openFd throws IOException when the asset cannot be opened, for
							// example when it is missing, which leads to the fallback below.
							aTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new PrimaryTrackInfoRunnable(this, selectedTrack));
							}
						}
					} else {
						// Neither asset nor live: the info is read from the item's URI.
						UrlTrackLoadTask uTask = new UrlTrackLoadTask(callback);
						infoTask = uTask;
						uTask.execute(new String[]{selectedTrack.getUri()});
					}
				}
			} else if (handler != null) {
				// Without a pending item only a toast runnable is posted; no load starts.
				handler.post(new PrimaryToastRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				// Exactly one shuffle item is checked from the stored mode; any order other than
				// SEQUENTIAL checks shuffle_mode_on.
				MenuItem shuffleModeItem = submenu
						.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// OFF is the fallback if the stored mode matches no case.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = submenu.findItem(menuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on return. EXPANDED status starts a new expand,
		// SAVED a load with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus playlistStatus = Audio161979_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				requestExpandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Applied in onResume, then cleared.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The framework calls this only when the activity is recreated for a configuration change.
		configChangeRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Also kept in the field, so if this instance resumes without being recreated, onResume
		// reapplies the same list state.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		// Written only while a load is pending; onCreate treats the key's presence as a track info
		// restore.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// The key must match the one read back in onCreate.
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll position is captured only while the dialog is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
				if (trackInfoScroller != null) {
					trackInfoScrollY = trackInfoScroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.meldetec.kacermasteroffline.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is the same value the play button sends.
			audioIntent.putExtra("com.meldetec.kacermasteroffline.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so an onStart without an onStop
		// in between does not register it twice.
		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.meldetec.kacermasteroffline.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.meldetec.kacermasteroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.meldetec.kacermasteroffline.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.meldetec.kacermasteroffline.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.meldetec.kacermasteroffline.broadcast.ERROR");
			// A broadcast matches only if the filter lists every category it carries; broadcasts
			// with no category or with DEFAULT both match.
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio161979$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.meldetec.kacermasteroffline.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.meldetec.kacermasteroffline.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio161979$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, receiverFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(
					"com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio161979$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, receiverFilter);
			}
		}

		// On a first start audioService is still null, so this leaves the bar disabled until a
		// later refresh.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless an expand is running; the expand request itself
		// sets SAVE_AFTER_EXPANDING.
		if (playlistExpandable) {
			boolean expanding = Audio161979_PlaylistManager.isExpanding(this);
			if (!expanding) {
				savePlaylist();
			}
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		// Both bind flags are cleared together so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes the next refreshSeekBar look the bar up again and rewrite the
		// title.
		trackTitleView = null;
		seekBar = null;

		// Hides the spinner and drops any pending spinner request; onCreate or onRestart decide
		// again later.
		hideRefreshIndicator();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the playlist manager to load Audio161979_playlist.json, passing the max age through to
	 * it. Results come back as PlaylistManager broadcasts.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent requestLoad = new Intent("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.action.LOAD",
				null, this, Audio161979_PlaylistManager.class);
		requestLoad.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME",
				"Audio161979_playlist.json");
		requestLoad.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(requestLoad);
	}

	/**
	 * Creates the adapter once and afterwards swaps only its playlist. Then it restores the scroll
	 * position saved by savePlaybackState. When needsListRefresh is set, track 0 starts if the
	 * service is idle, or if it is stopped on a different playlist.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			// The adapter is created once with this row layout; later calls only swap in the
			// playlist, which may be null.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio161979));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				// With nothing saved, both defaults of 0 put the first row at the top.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (needsListRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playingCurrentList = playlist.matches(servicePlaylist);
				if (audioService.isIdle() || (audioService.isStopped() && !playingCurrentList)) {
					playTrack(0);
				}
				// The flag is cleared only when this block runs, so without a playlist or a bound
				// service it stays set for a later call.
				needsListRefresh = false;
			}
		}
	}

	void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		// Compared by reference with ShoutcastInfo.empty(). A song title is appended after a blank
		// line, e.g. "Radio X", blank line, "Song". Status 0 shows offline and any other value
		// online.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			// Five lines: status, current and unique listeners, peak, maximum and bitrate, each
			// from a string resource.
			trackInfoShoutcast = new StringBuilder()
					.append(shoutcastInfo.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Cleared so the dialog hides the artist, album and year sections for stream info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item in both branches and may be null; onPrepareDialog
		// then hides that section.
		trackInfoDescription = audioItem.getDescription();
	}

	/**
	 * Clears the pending task and item before posting. Otherwise a later save would store
	 * GettingTrackInfo again, and onCreate would restore a load that is already finished.
	 */
	void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The result runnable runs on the UI thread through handler.
			handler.post(new TrackLoadRunnable(this, audioItem, shoutcastInfo));
		}
	}

	void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Any order other than SHUFFLE shows the off icon.
			switch (playOrder) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * The activity's list is reshuffled on every switch to shuffle. The service's list is shuffled
	 * only when there is no activity list or the two orders differ. The mode is stored under
	 * PLAYLIST_MODE; callers passing a null or empty message get no toast.
	 */
	private void setShuffleMode(PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				// shuffle runs even when the order was already SHUFFLE, so each call gives a new
				// order.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playOrder);

		SharedPreferences settings = getSharedPreferences("com.meldetec.kacermasteroffline.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				// commit writes before returning, so getPlaylistMode sees the new mode at once.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, updates the indicator and stores the
	 * mode under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// Unlike shuffle, the repeat mode is set on the service itself, not on the service's
			// playlist.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.meldetec.kacermasteroffline.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes before returning, so getRepeatMode sees the new mode at once.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing and the service is on this playlist; in every other case
		// play shows.
		boolean isPlayingPlaylist = playing && isPlayingPlaylist();

		// Looked up here too in case onCreate found no button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	boolean isCached(String uri) {
		// True only with a bound cache service, a non-empty URI and an existing file at the cache
		// path.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * The cache file this activity selects in the cache service, also handed to the audio service.
	 */
	static String getCacheFileName() {
		return "Audio161979_cache.dat";
	}

	boolean isNewStreamUri(String uri) {
		// False only for null or for the URL last recorded in lastBadStreamUri.
		boolean good = uri != null;

		if (good) {
			if (uri.equals(lastBadStreamUri)) {
				good = false;
			}
		}

		return good;
	}

	/**
	 * The position serves both as the playlist index and as the adapter position. When the service
	 * is not bound yet, the play intent is also used to bind. trackTitleView is dropped so the
	 * next refreshSeekBar fills the title again.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			// The local selection moves even when no play request follows.
			playlist.setCurrentIndex(position);
		}

		// Only a non-null item at this position leads to a play request.
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				// Auto-resume is turned off before each explicit play, as in the pause, stop and
				// rewind context actions.
				audioService.setAutoResume(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.meldetec.kacermasteroffline.extra.TRACK_INDEX", position);
				startService(i);

				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track the service is on selected.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// An identical service playlist skips the index mapping. A different one must
				// match the new list, or the service is left untouched. Example: the service plays
				// item x at index 4 and the new list holds x at index 6, so index 6 is selected.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the item the service is
					// playing. Otherwise the new list is searched for that item, then for its URI,
					// giving -1 if neither is found. The index is applied only when it is valid.
					int selectedIndex = servicePlaylist.getCurrentIndex();
					if (selectedIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							selectedIndex = newPlaylist.indexOf(nowPlaying);
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOfUri(nowPlaying.getUri());
							}
						} else {
							selectedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}

				// The new list copies the service's playback state in both the identical and the
				// mapped case.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}

			// Also reached when the service had no playlist; the new list then keeps its own
			// index.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	private void showToast(String message) {
		// One toast is reused, so quick mode changes replace its text instead of queueing new
		// toasts.
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Needs mounted external storage and refuses live streams. A ringtone (unlike a notification
	 * or alarm sound) also needs a phone radio. Every refusal is reported with a toast.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			// An out-of-range index leaves the item null and leads to the could-not-get toast.
			if (playlist.isValidIndex(itemIndex)) {
				audioItem = playlist.getItem(itemIndex);
			}

			if (audioItem != null) {
				if (!audioItem.getSourceType().isLiveStream()) {
					if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.meldetec.kacermasteroffline.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.meldetec.kacermasteroffline.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
						intent.putExtra("com.meldetec.kacermasteroffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					String typeName = getRingtoneTypeName(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	final void setCurrentTime(String time) {
		// Looked up once and kept, since onStop does not clear this view.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Hands the manager a playlist that holds only path, modes and owner, through the static
	 * setter, and then starts the expand. The resource array ids and the file name go in the
	 * intent; the file name must match the one used by load and save. If the build returns null,
	 * the list is refreshed from the current playlist.
	 */
	final void requestExpandPlaylist() {
		Intent expand = new Intent("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio161979_PlaylistManager.class);
		Playlist expanding = new PlaylistExpander(this)
				.setName("Audio161979/playlist_633223_417767_161979")
				.setCreateMode(PlaylistCreateMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();

		if (expanding != null) {
			// Set before startService, so the skeleton playlist is in place when the manager
			// handles EXPAND.
			Audio161979_PlaylistManager.setLastPlaylist(expanding);

			expand.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio161979_track_files);
			expand.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio161979_track_titles);
			expand.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio161979_track_descriptions);
			expand.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio161979_track_types);
			expand.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", "Audio161979_playlist.json");
			expand.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expand);

			// The spinner stays until an EXPANDED broadcast, an ERROR with ERROR_EXPANDING, or
			// onStop.
			showRefreshIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			// With the build failed, the list keeps showing the current playlist.
			updateListAdapter(getListView());
		}
	}

	final void setTrackTitle(String trackTitle) {
		// Stored even when the view is missing, so the text can be saved and restored in onCreate.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The stored value always wins when preferences are available, with OFF as default; valueOf
	 * throws on an unknown stored name. The playlist and service fallbacks are used only when no
	 * preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.meldetec.kacermasteroffline.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// A stored ONE_TRACK gives ONE_TRACK; nothing stored gives OFF.
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;

		SharedPreferences settings = getSharedPreferences("com.meldetec.kacermasteroffline.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			playOrder = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}

		return playOrder;
	}

	/**
	 * Saves the first visible row and the pixel offset of its top. Index 12 with top -30 means row
	 * 12 sits 30 px above the top edge; setSelectionFromTop restores it. Player state and current
	 * track are saved only with a playlist.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// An empty list has no child, so the top offset is saved as 0.
		int top = (view == null ? 0 : view.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		// False whenever the service is not bound or there is no playlist.
		boolean playingPlaylist = false;
		if (audioService != null && playlist != null) {
			playingPlaylist = playlist.matches(audioService.getPlaylist());
		}

		return playingPlaylist;
	}

	/**
	 * Missing TelephonyManager counts as having a radio, so the ringtone option stays available.
	 */
	private boolean hasCellularRadio() {
		boolean hasCellularRadio = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			hasCellularRadio = true;
		} else {
			int phoneType = tm.getPhoneType();
			// Any phone type other than NONE, such as GSM or CDMA, counts as a radio.
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				hasCellularRadio = true;
			}
		}

		return hasCellularRadio;
	}

	/**
	 * Prefers the service's now-playing text, skipping the no_track placeholder, and appends the
	 * URI for remote items. Without a current service track it uses the activity's current item.
	 * Falls back to the app name.
	 */
	private Intent buildShareIntent() {
		String status = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			// The no_track text counts as no title, leaving status empty so the URI or app-name
			// fallback can fill it.
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				status = getString(R.string.listening_to, trackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.hasShareableUri()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += audioItem.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Used only when the service has no current track and the local playlist has a current
			// index.
			AudioItem audioItem = playlist.getCurrentItem();
			status = buildNowPlayingText(audioItem);
		}
		if (status.length() == 0) {
			status = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, status);

		return shareIntent;
	}

	private void showRefreshIndicator() {
		// Without a refresh menu item yet, the request is remembered in progressPending.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clearing progressPending also cancels a spinner that was requested before the menu
		// existed.
		progressPending = false;
	}

	final void refreshSeekBar() {
		// Looked up on every call because onStop drops the field. A position or duration of -1
		// shows as 0:00. The updater is scheduled one second ahead only while playing. The bar is
		// disabled unless the service is bound and playing this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						// The title is rewritten only when trackTitleView was dropped, as
						// playTrack and onStop do.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1) {
						setTotalTime(TimeFormatter.format(trackDuration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every refresh while the bar is enabled.
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		// The playlist goes through the static setter rather than the intent. The file name must
		// match the one used by load and expand.
		Intent save = new Intent("com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.action.SAVE",
				null, this, Audio161979_PlaylistManager.class);
		save.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", "Audio161979_playlist.json");
		Audio161979_PlaylistManager.setLastPlaylist(playlist);
		startService(save);
	}
}
