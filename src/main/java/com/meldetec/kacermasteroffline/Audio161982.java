/*
 * Runs the playlist screen for one fixed set of audio tracks: a list, transport buttons, a seek
 * bar with elapsed and total time, shuffle and repeat indicators, an options menu, and a
 * long-press menu for ringtones, sharing, track info and the download cache. Playback itself runs
 * in AudioService, which onStart binds. Commands go to it as startService intents, and its state
 * comes back through the receiver classes, which write into this class's package-private fields.
 * When the track sources are expandable, Audio161982_PlaylistManager loads, expands and saves the
 * playlist, passing it through its static last-playlist slot and reporting results by broadcast;
 * otherwise onCreate builds it from resource arrays. Shuffle and repeat modes live in a
 * preferences file and are read back on every use.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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

public class Audio161982 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int ABOUT_DIALOG = 0;

	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Preferences file holding the repeat and shuffle modes by enum name; the list scroll position
	 * goes to the activity's own getPreferences store instead.
	 */
	private static final String PREFERENCES_FILE = "com.meldetec.kacermasteroffline.AudioActivity";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";

	private static final String TITLE_TEXT_COLOR = "#bebebe";

	/**
	 * Name given to both playlists this class builds: the one built from resources and the empty
	 * one handed to the expander.
	 */
	private static final String PLAYLIST_NAME = "Audio161982/playlist_633223_417767_161982";
	/**
	 * Save file for the playlist, passed with the manager's load, save and expand requests.
	 */
	private static final String FILENAME = "Audio161982_playlist.json";
	/**
	 * One hour in milliseconds, 3,600,000; the one-day load limit is 24 times this, 86,400,000.
	 */
	private static final long ONE_HOUR = 60 * 60 * 1000;

	// Configuration keys
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * Key under which lastBadStreamUri is kept in the saved instance state.
	 */
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	/**
	 * Key for the parcelled pendingItem, so a lookup running at recreation is started again.
	 */
	private static final String GETTING_TRACKINFO = "GettingTrackInfo";
	private static final String LIST_STATE_KEY = "listState";

	/**
	 * -1 means no theme has been looked up yet; onCreate then resolves it through ActionBarHelper.
	 */
	int themeId = -1;
	private ImageView backgroundImage;
	/**
	 * True when the track sources must be expanded by the playlist manager. In that case the list
	 * is loaded or expanded there, onRestart reloads it and onStop saves it.
	 */
	private boolean isExpandable;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The list shown here; the service counts as playing it only when this list matches the
	 * service's own.
	 */
	Playlist playlist;
	AudioCacheStore playlistLoader;
	/**
	 * Null until connected and again after onDestroy. Uses in this class sit behind a null check
	 * or behind isPlayingPlaylist, which is false while it is null.
	 */
	AudioService audioService;
	/**
	 * When set, downloads, deletes and progress resets go straight to it; otherwise download and
	 * delete requests go out as intents.
	 */
	AudioCacheService cacheService;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private StreamType playerType = StreamType.STREAM;
	private Toast toast = null;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private Audio161982$AudioServiceReceiver audioServiceReceiver;
	private Audio161982$PlaylistManagerReceiver playlistManagerReceiver;
	private AsyncTask metadataTask;
	private Audio161982$SetRingtoneReceiver ringtoneReceiver;
	boolean cacheServiceBound;
	TextView currentTimeView;
	private TextView totalTimeView;
	SeekBar seekBar;
	/**
	 * Together with isBindRequested, keeps onStart from binding twice while a bind is pending;
	 * onStop clears both after unbinding.
	 */
	boolean isServiceBound = false;
	private boolean isBindRequested = false;
	/**
	 * Switches for the long-press menu; each one both adds its entry and lets its selection run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean showTimeOnBlink = false;
	private final Handler handler = new Handler();
	/**
	 * Cleared in onCreate. When true, the next updateListAdapter with a bound service may start
	 * track 0, and then clears it again.
	 */
	boolean needsSync;
	/**
	 * Track info dialog state, written to the instance state so an open dialog survives
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoPath;
	private View trackInfoView;
	/**
	 * Shared by all instances; supplies the action bar placement in onCreate.
	 */
	private static AdPlacer sBannerHelper = new AdPlacer();
	private static boolean sEnabled = true;
	/**
	 * The running track-info lookup; cancelled in onDestroy and cleared when its result is shown.
	 */
	TrackLoadTask infoTask;
	/**
	 * Item whose track info is being fetched. It is parcelled in onSaveInstanceState so the
	 * progress dialog can restart the lookup after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Compared with an item URI in isNewStreamUri, and carried across recreation in the
	 * instance state.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	private int lastRotation = -1;
	/**
	 * The refresh menu item; null before the menu is built or when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showProgress runs before refreshItem exists; onCreateOptionsMenu then shows the
	 * spinner.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh action; onCreate sets it from whether the sources
	 * are expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Drives the blinking elapsed time shown while paused.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new SecondaryBlinkRunnable(this));
	/**
	 * Posted one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable positionUpdater = new SecondaryProgressRunnable(this);
	/**
	 * Added to list-view positions to get playlist indices, and subtracted when scrolling to a
	 * track's row.
	 */
	private int pageOffset;
	/**
	 * Last text given to setTrackTitle. The service receiver compares it with the no-track string,
	 * and it is kept across recreation.
	 */
	String statusText;
	/**
	 * List scroll state from a restore; onResume applies it once.
	 */
	private Parcelable listState;

	/**
	 * Builds the share text for one item. With a title, it appends whichever of show name, episode
	 * name and episode number are present, in parentheses, then the URI when it is shareable.
	 * Without a title, it uses the URI alone. For example, title Talk with show Weekly and episode
	 * number 3 gives "Talk (Weekly, 3)". A null item gives an empty argument. The result is always
	 * wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningText = (item != null) ? item.getTitle() : "";
		if (listeningText == null || listeningText.length() <= 0)
		{
			listeningText = (item != null) ? item.getUri() : "";
			if (listeningText == null || listeningText.length() <= 0)
			{
				listeningText = "";
			}
			else
			{
				listeningText = item.getUri();
			}
		}
		else
		{
			String showName = item.getShowName();
			String episodeName = item.getEpisodeName();
			String episodeNum = item.getEpisodeNumber();
			boolean haveShowName = (showName != null && showName.length() > 0);
			boolean haveEpisodeName = (episodeName != null && episodeName.length() > 0);
			boolean haveEpisodeNum = (episodeNum != null && episodeNum.length() > 0);
			if (haveShowName || haveEpisodeName || haveEpisodeNum)
			{
				listeningText += " (";
				if (haveShowName)
				{
					listeningText += showName;
					if (haveEpisodeName)
					{
						listeningText += ", " + episodeName;
					}
					if (haveEpisodeNum)
					{
						listeningText += ", " + episodeNum;
					}
				}
				else if (haveEpisodeName)
				{
					listeningText += episodeName;
					if (haveEpisodeNum)
					{
						listeningText += ", " + episodeNum;
					}
				}
				else if (haveEpisodeNum)
				{
					listeningText += episodeNum;
				}
				listeningText += ")";
			}
			if (item.hasShareableUri())
			{
				if (listeningText.length() > 0)
				{
					listeningText += " ";
				}
				listeningText += item.getUri();
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Both connections are created once per instance, so the object passed to bindService is the
	 * same one unbindService later receives.
	 */
	public Audio161982()
	{
		audioConnection = new AudioServiceConnection(this);
		cacheConnection = new CacheServiceConnection(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * ActivityTracker sees the back press before the default handling finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the two mode boxes. Play, pause and stop send the matching
	 * service action as a startService intent. Previous and next go through the service only while
	 * it plays this list; otherwise they just move the highlighted row.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent intent;
			switch (v.getId())
			{
				// The service is given this list before the play intent, so playback starts at
				// this screen's current index, or at 0 without a playlist.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int selectedTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.meldetec.kacermasteroffline.extra.TRACK_INDEX", selectedTrack);
						intent.putExtra("com.meldetec.kacermasteroffline.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlayingPlaylist())
					{
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						/* Just update the current track */
						playlist.moveToPrevious();
						BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
						if (baseAdapter != null)
						{
							baseAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingPlaylist())
					{
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						/* Just update the current track */
						playlist.moveToNext(PlaylistAdvanceType.MANUAL);
						BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
						if (baseAdapter != null)
						{
							baseAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Any order other than SEQUENTIAL counts as shuffled, so a tap then returns to
				// sequential.
				case R.id.indicator_shuffle_box:
					if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
					{
						setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Each tap moves repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				case R.id.indicator_repeat_box:
					RepeatMode currentMode = getRepeatMode();
					switch (currentMode)
					{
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
					break;
			}
		}
	}

	/**
	 * Long-press actions. The item id carries the list position and the group id the action, as
	 * onCreateContextMenu adds them; pageOffset turns the position into a playlist index. A
	 * position of -1, and any group not listed, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result;
		int position = item.getItemId();
		if (position != -1)
		{
			position += pageOffset;
			switch (item.getGroupId())
			{
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only
				// while its switch is on.
				case 1:
					if (ringtoneEnabled)
					{
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null)
							{
								String listeningText = buildListeningText(selectedItem);
								// If the share text comes out empty, it falls back to naming the
								// app.
								if (listeningText.length() == 0)
								{
									listeningText = getString(R.string.listening_to, ActionBarHelper.getAppName(this,
											themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				// The lookup itself starts in onPrepareDialog for PROGRESS_DIALOG, which reads
				// pendingItem.
				case 6:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							selectedItem.getSourceType().isLiveStream();
							pendingItem = selectedItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;

				// Download with autoplay, skipping live streams and items that are not cacheable.
				// It goes through the bound cache service when present; otherwise a DOWNLOAD
				// intent starts that service.
				case 11:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getSourceType().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(selectedItem.getUri(), false, true);
							}
							else
							{
								Intent intent = new Intent("com.meldetec.kacermasteroffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.meldetec.kacermasteroffline.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;

				// Same as group 11, but without autoplay.
				case 12:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getSourceType().isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(selectedItem.getUri(), false, false);
							}
							else
							{
								Intent intent = new Intent("com.meldetec.kacermasteroffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", selectedItem.getUri());
								intent.putExtra("com.meldetec.kacermasteroffline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;

				case 14:
					playTrack(position);
					break;

				case 15:
					playTrack(position);
					break;

				// Pause and stop act only when the service plays this list and the position is its
				// current track; auto-resume is turned off first.
				case 16:
					if (audioService != null && playlist != null)
					{
						boolean pausePlay = (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
						if (pausePlay)
						{ /* Pausing the current track */
							audioService.updatePlaylist();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						boolean stopPlay = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
						if (stopPlay)
						{ /* Stopping the current track */
							audioService.updatePlaylist();
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// The current track is also rewound to 0 in the player. For any track, the cached
				// progress is reset only while the cache service is bound. The rows are redrawn
				// when anything was reset.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean resetPlay = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
						boolean anyReset = false;
						if (resetPlay)
						{ /* Resetting the current track */
							audioService.updatePlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							anyReset = true;
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(position), 0);
							anyReset = true;
						}
						if (anyReset)
						{
							BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
							if (baseAdapter != null)
							{
								baseAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(selectedItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.meldetec.kacermasteroffline.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meldetec.kacermasteroffline.extra.FROM_URI", selectedItem.getUri());
								startService(intent);
							}
						}
					}
					break;

				// Returns the superclass's answer directly, so the true result below applies only
				// to handled groups.
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Called when the activity is created. Sets up the controls and loads or
	 * builds the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Inflates the transport controls into the stub and tints their title. A colour the parser
		// rejects leaves the layout's own colour.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleView = (TextView)inflatedView.findViewById(R.id.track_title);
				if (titleView != null)
				{
					try
					{
						titleView.setTextColor(ColorParser.parse(TITLE_TEXT_COLOR));
					}
					catch (IllegalArgumentException e)
					{
						/* Do nothing. */
					}
				}
			}
		}
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}
		// themeId starts at -1, so the first onCreate of an instance looks the theme up.
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false, sBannerHelper.getPlacement(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		// Long-presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio161982_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			// ARGB colour; the 0x7f alpha makes the grey overlay about half transparent.
			frosting.setBackgroundColor(0x7f333333);
		}
		boolean restoreTrackInfo = false;
		// Restores the track info, stream and status state. A pending item or an open info dialog
		// marks the track info for restoration.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadStreamUri = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACKINFO);
			if (pendingItem != null)
			{
				restoreTrackInfo = true;
			}
			if (showingTrackInfo)
			{
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			isExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		}
		needsSync = false;
		// Work starts here only when the manager is not already loading or expanding; otherwise
		// its broadcast brings the list to the receiver.
		if (!Audio161982_PlaylistManager.isLoadingOrExpanding(this))
		{
			isExpandable = Playlist.isExpandable(this, R.array.Audio161982_track_types, R.array.Audio161982_track_files);
			if (isExpandable)
			{
				/*
				 * If the sources can be expanded, load the playlist from the
				 * saved file, if possible.
				 */
				needRefreshAction = true;
				// maxAge stays 0 while track info is being restored, and is one day, 86,400,000
				// ms, otherwise; it goes to the manager with the load request.
				long maxAge = 0;
				if (!showingTrackInfo && !restoreTrackInfo)
				{
					maxAge = ONE_HOUR * 24; /* milliseconds * seconds * hours = 1
											 * day */
				}
				loadPlaylist(maxAge);
			}
			else
			{
				/* Otherwise, just build the playlist from the local files. */
				playlist = new PlaylistExpander(this).setName(PLAYLIST_NAME)
						.addTracks(this, R.array.Audio161982_track_files, R.array.Audio161982_track_titles,
								R.array.Audio161982_track_descriptions, R.array.Audio161982_track_types)
						.setCreateMode(PlaylistCreateMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwnerClass(this.getClass().getName()).build();
				// Without expansion, the list is shown at once from the resource arrays.
				updateListAdapter(listView);
			}
		}
		else
		{
			// On a fresh start the refresh action follows whether the sources are expandable;
			// after recreation the saved flags stand.
			if (savedInstanceState == null)
			{
				isExpandable = Playlist.isExpandable(this, R.array.Audio161982_track_types, R.array.Audio161982_track_files);
				needRefreshAction = isExpandable;
			}
			// If an expansion is already running, the spinner is shown now, or deferred until the
			// menu exists.
			if (Audio161982_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		WindowStyler.apply(this);
		// Records the display rotation at creation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds the long-press menu for a valid row. It adds a track info entry when the item exists,
	 * then ringtone (only on devices with a phone), notification, alarm and share entries. Each
	 * uses the unshifted list position as its item id, which onContextItemSelected then shifts by
	 * pageOffset.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int selectedItem = info.position + pageOffset;
		if (playlist != null && playlist.isValidIndex(selectedItem))
		{
			AudioItem item = playlist.getItem(selectedItem);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called to create dialogs.
	 * 
	 * @param id The unique ID of the dialog.
	 * @return Returns the created dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id)
		{
			case ABOUT_DIALOG:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;

			// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it each time
			// and onSaveInstanceState can read its scroll.
			case TRACK_INFO_DIALOG:
				builder = new AlertDialog.Builder(this);
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new SecondaryClickListener(this));
				builder.setOnCancelListener(new SecondaryCancelListener(this));
				dialog = builder.create();
				break;

			// Cancelling the progress dialog goes to a listener built with this activity.
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new SecondaryTaskCancelListener(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Builds the action bar menu. The share provider gets an intent built now, so it reflects the
	 * track at menu creation. The refresh item is kept only while needRefreshAction is set, and a
	 * spinner deferred by showProgress is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * After the tracker and the superclass have run, drops the running lookup, the service
	 * reference and the background image drawables.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the selected track when an item in the list is clicked.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, final int index, long id)
	{
		int selectedItem = index + pageOffset;
		// A negative playlist index is ignored.
		if (selectedItem >= 0)
		{
			playTrack(selectedItem);
		}
		super.onListItemClick(listView, view, index, id);
	}

	/**
	 * Handles the options menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list.
				savePosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				intent = createShareIntent();
				startActivity(intent);
				handled = true;
				break;

			// The shuffle cases leave handled false, so the item also reaches ActionBarHelper and
			// the superclass.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat changes count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			// Scrolls to the current track only while the service plays this list and the current
			// index is valid; any other case shows the no-current-track toast.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					if (isPlayingPlaylist() && audioService.hasCurrentTrack() && playlist.isValidIndex(playlist.getCurrentIndex()))
					{
						getListView().setSelection(playlist.getCurrentIndex() - pageOffset);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			if (ActionBarHelper.handleOptionsItem(this, item))
			{
				handled = true;
			}
			else
			{
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Saves the current list position.
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		savePosition();
		// retainingConfig is reset on each pause.
		retainingConfig = false;
	}

	/**
	 * Fills in the track info dialog, or starts fetching the track info, before
	 * a dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case ABOUT_DIALOG:
				break;

			case TRACK_INFO_DIALOG:
				// Each section is shown only when its text is non-empty and hidden otherwise; a
				// missing title shows the no-title string instead.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// A set description also posts a runnable to the scroll view after
								// layout.
								scrollView.post(new SecondaryScrollRunnable(this, scrollView));
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case PROGRESS_DIALOG:
				// Live streams fetch the page only when the URI differs from lastBadStreamUri.
				// Otherwise the info is shown with empty stream details. Other items read tags
				// from an asset or from the URI.
				if (pendingItem != null)
				{
					AudioItem item = pendingItem;
					if (item.getSourceType().isLiveStream())
					{
						if (isNewStreamUri(item.getUri()))
						{
							pendingItem = item;
							SecondaryTrackListener listener = new SecondaryTrackListener(this, item);
							HtmlLoadTask htmlTask = new HtmlLoadTask(listener);
							infoTask = htmlTask;
							htmlTask.execute(new String[] { item.getUri() });
						}
						else
						{
							/* Unchanged page; show the track info without stream details. */
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						SecondaryTrackInfoCallback listener = new SecondaryTrackInfoCallback(this, item);
						// Asset items are opened from the app assets through openFd; other items
						// are read from their URI.
						if (item.isAsset())
						{
							AssetTrackLoadTask assetTask = new AssetTrackLoadTask(listener);
							infoTask = assetTask;
							try
							{
								String fileName = item.getUri();
								String folder = playlist != null ? playlist.getAudioFolder() : null;
								// With a null or empty folder the asset path is the file name
								// itself. Otherwise it is "folder/file", e.g. "audio" and "a.mp3"
								// give "audio/a.mp3". A playlist still loading gives no folder.
								if (folder != null && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the lookup state is cleared and
								// a runnable is posted for the item instead.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new SecondaryTrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							UrlTrackLoadTask urlTask = new UrlTrackLoadTask(listener);
							infoTask = urlTask;
							urlTask.execute(new String[] { item.getUri() });
						}
					}
				}
				else
				{
					// With no pending item, a toast runnable is posted.
					if (handler != null)
					{
						handler.post(new SecondaryToastRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Resets the radio buttons in the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				PlayOrder playlistMode = getPlaylistMode();
				// Any order other than SEQUENTIAL checks the shuffle-on item.
				int id = (playlistMode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Expands or reloads the playlist, if necessary.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (isExpandable)
		{
			ActivityTracker.onRestart();
			// EXPANDED runs the expansion again and SAVED reloads with a one-day limit; any other
			// status does nothing.
			PlaylistStatus status = Audio161982_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = ONE_HOUR * 24; /* milliseconds * seconds * hours *
												 * days */
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * The list state is held until onResume, which applies it once and clears it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}

	/**
	 * Restores the saved list view state.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	/**
	 * Marks that a configuration change is under way; onPause clears the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, the pending lookup item, the track info texts and flags, and the
	 * status text. The dialog scroll is written only while the info dialog is showing; restore
	 * then reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE_KEY, listState);
		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACKINFO, pendingItem);
		}
		outState.putString(LAST_BAD7_HTML_KEY, lastBadStreamUri);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, progressPending);
		outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		outState.putBoolean(IS_EXPANDABLE_KEY, isExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds to the audio service and registers the receivers when the activity
	 * starts.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
		// The stream type is refreshed on each start.
		playerType = PodcastPreferences.getStreamType(this);
		// A bind is requested only when the service is neither bound nor already requested, so
		// repeated onStart calls do not stack binds.
		if (!isServiceBound && !isBindRequested)
		{
			isBindRequested = true;
			Intent intent = new Intent("com.meldetec.kacermasteroffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.meldetec.kacermasteroffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when null, matching the
		// unregister-and-clear steps in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldetec.kacermasteroffline.broadcast.STATE_CHANGED");
			filter.addAction("com.meldetec.kacermasteroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.meldetec.kacermasteroffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.meldetec.kacermasteroffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.meldetec.kacermasteroffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio161982$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldetec.kacermasteroffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meldetec.kacermasteroffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio161982$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio161982$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Disconnects the audio service when the activity is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The list is saved only for expandable sources, and only when the manager is not already
		// saving or expanding.
		if (isExpandable && !Audio161982_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (isServiceBound)
		{
			unbindService(audioConnection);
			isServiceBound = false;
			isBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		hideProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks SetRingtoneService to make the track the ringtone, notification or alarm sound. It
	 * needs mounted external storage, a playlist and a valid index. Live streams are refused, as
	 * is a ringtone on a device without a phone. Each failure shows a toast, some naming the sound
	 * type.
	 */
	private void setAsRingtone(int selectedIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(selectedIndex))
				{
					selectedItem = playlist.getItem(selectedIndex);
				}
				if (selectedItem != null)
				{
					if (selectedItem.getSourceType().isLiveStream())
					{
						String ringtoneName = getTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						/* Device does not support the Phone capability. */
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.meldetec.kacermasteroffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.meldetec.kacermasteroffline.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
						intent.putExtra("com.meldetec.kacermasteroffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ringtoneName = getTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Requests the saved list from the playlist manager; the answer comes back to
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		/* Ask the playlist manager to load the saved playlist. */
		Intent intent = new Intent("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.action.LOAD",
				null, this, Audio161982_PlaylistManager.class);
		intent.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/** Updates the list adapter with the newly loaded playlist. */
	void updateListAdapter(ListView listView)
	{
		if (listView != null)
		{
			// The first call creates the adapter; later calls only swap its playlist.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio161982));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			/* Restore the saved list index and position. */
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Restores the scroll position written by savePosition, defaulting to the top.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (needsSync && playlist != null && audioService != null)
			{
				boolean sameList = playlist.matches(audioService.getPlaylist());
				// Track 0 starts when the service is idle, or when it is active on a different
				// list.
				boolean needStart = audioService.isIdle()
						|| (audioService.isActive() && !sameList);
				if (needStart)
				{
					playTrack(0);
				}
				needsSync = false;
			}
		}
	}

	/** Fills in the track info fields from the item and its stream info. */
	void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// empty() is compared by identity. For example, item Radio with song Tune gives a title of
		// Radio, two line separators, then Tune. The stream block lists status, listeners, peak,
		// maximum and bitrate on separate lines.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()),
							Integer.valueOf(info.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate()))).toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so those dialog sections hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/** Ends the pending lookup and shows the track info on the UI thread. */
	void showTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// Clearing both before posting means a later onSaveInstanceState stores no pending item,
		// so recreation does not repeat a finished lookup.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new SecondaryTrackReadyRunnable(this, item, info));
		}
	}

	/**
	 * Shows the shuffle-on icon for SHUFFLE and the off icon for any other order.
	 */
	private void updateShuffleIndicator(PlayOrder playMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (playMode)
			{
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;

				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Changes the shuffle mode.
	 * 
	 * @param newMode The new mode.
	 * @param message The toast to show, or NULL if it isn't needed.
	 */
	private void setPlaylistMode(PlayOrder newMode, String message)
	{
		if (playlist != null)
		{
			// The local list is reshuffled on every switch to SHUFFLE.
			playlist.setPlayOrder(newMode);
			if (newMode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist currentList = null;
		if (audioService != null)
		{
			currentList = audioService.getPlaylist();
		}
		if (currentList != null)
		{
			currentList.setPlayOrder(newMode);
			// The service's list is shuffled only when there is no local list or when its order
			// differs from the local one.
			if (newMode == PlayOrder.SHUFFLE
					&& (playlist == null || !currentList.hasSameOrder(playlist)))
			{
				currentList.shuffle();
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences playerPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (playerPreferences != null)
		{
			SharedPreferences.Editor editor = playerPreferences.edit();
			if (editor != null)
			{
				// Stored by enum name and committed synchronously; getPlaylistMode reads it back.
				editor.putString(PLAYLIST_MODE_PREFERENCE, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Picks the icon for each repeat mode, showing repeat-off for any unlisted one.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Changes the repeat mode.
	 * 
	 * @param newMode The new mode.
	 * @param message The toast to show, or NULL if it isn't needed.
	 */
	private void setRepeatMode(RepeatMode newMode, String message)
	{
		// The mode goes to the service and the local list, then to the icon and the preferences.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIndicator(newMode);
		SharedPreferences playerPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (playerPreferences != null)
		{
			SharedPreferences.Editor editor = playerPreferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREFERENCE, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Shows pause while playing and play otherwise, so only one of them is visible when both
	 * exist. Playing counts only while the service plays this list. The buttons are looked up
	 * again when their fields are null.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		playing = (playing && isPlayingPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns whether the given track has already been downloaded to the cache. */
	boolean isCached(String uri)
	{
		// A null or empty URI, or an unbound cache service, gives false.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/** The cache file this activity selects in the cache service, also handed to the audio service. */
	static String getCacheFileName()
	{
		return "Audio161982_cache.dat";
	}

	/**
	 * True for a non-null URI that differs from the last bad stream URI. A null URI gives false,
	 * so onPrepareDialog shows the info without stream details.
	 */
	private boolean isNewStreamUri(String uri)
	{
		return (uri != null && !uri.equals(lastBadStreamUri));
	}

	/**
	 * Starts playback of the selected track.
	 */
	private void playTrack(int selectedPosition)
	{
		if (playlist != null)
		{
			// The index is set before the service gets the list, so play starts at that track.
			playlist.setCurrentIndex(selectedPosition);
		}
		// Needs the list adapter to be set; the item is read from the adapter, not the playlist.
		AudioItem item = (AudioItem)getListAdapter().getItem(selectedPosition);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.meldetec.kacermasteroffline.extra.TRACK_INDEX", selectedPosition);
				startService(intent);
				// titleView is cleared so that updateSeekBar sets the title again from the
				// service.
				titleView = null;
				// When not yet bound, the play intent itself is used to bind.
				if (!isServiceBound)
				{
					isBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Hands the playlist to the audio service, keeping the current track when
	 * the service is playing the same list.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				// If the service's list is this screen's list, only the playback state is copied.
				// A different list that does not match the new one leaves the service untouched.
				// Otherwise the current position is kept when it still points at the service's
				// current item; failing that, it is looked up in the new list by item, then by
				// URI, and a valid result becomes the new list's current track. A service with no
				// list gets the new one as it is.
				if (!currentPlaylist.isIdentical(playlist))
				{
					if (!currentPlaylist.matches(newPlaylist))
					{
						return;
					}
					int currentListPos = currentPlaylist.getCurrentIndex();
					if (currentListPos == -1
							|| !AudioItem.isSame(currentPlaylist.getItem(currentListPos), audioService.getCurrentItem()))
					{
						/* Try to find current item. */
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentListPos = newPlaylist.indexOf(currentItem);
							if (currentListPos == -1)
							{
								currentListPos = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							currentListPos = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentListPos))
					{
						newPlaylist.setCurrentIndex(currentListPos);
					}
				}
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	void updateModeIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/** Stops the blinking of the current time and shows it. */
	void stopProgressBlink()
	{
		// Nothing happens until the time view has been looked up.
		if (progressIndicator != null && currentTimeView != null)
		{
			progressIndicator.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Makes the current time blink, as while paused. */
	void startProgressBlink()
	{
		if (progressIndicator != null)
		{
			progressIndicator.startBlinking();
		}
	}

	/**
	 * Puts the seek bar and elapsed time back to zero, finding the seek bar if it is not cached.
	 */
	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * One toast is reused, so a new message replaces its text on screen.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException. The calls in this class pass only the three listed types.
	 */
	private String getTypeName(int ringtoneType)
	{
		String ringtoneName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneName;
	}

	/**
	 * The total and current time views are found on first use and kept.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	final void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Has the playlist manager expand the playlist sources.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio161982_PlaylistManager.class);
		// An empty list carrying the name and modes goes into the manager's static slot first. The
		// EXPAND request then carries the resource array ids, the file name and
		// SAVE_AFTER_EXPANDING, and the result returns as PLAYLIST_EXPANDED or ERROR.
		Playlist expanded = new PlaylistExpander(this).setName(PLAYLIST_NAME)
				.setCreateMode(PlaylistCreateMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwnerClass(this.getClass().getName()).build();
		if (expanded != null)
		{
			Audio161982_PlaylistManager.setLastPlaylist(expanded);
			intent.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio161982_track_files);
			intent.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio161982_track_titles);
			intent.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio161982_track_descriptions);
			intent.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio161982_track_types);
			intent.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", FILENAME);
			intent.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else
		{
			// If no list could be built, the current one is shown again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so it still reaches the
	 * saved state.
	 */
	final void setTrackTitle(String status)
	{
		this.statusText = status;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(status);
		}
	}

	/**
	 * The stored preference decides, and a missing one reads as OFF. valueOf throws if the stored
	 * name is not a RepeatMode. The playlist, then the service, are consulted only when no
	 * preferences object is returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences playerPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (playerPreferences != null)
		{
			String modeName = playerPreferences.getString(REPEAT_MODE_PREFERENCE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same rules for the shuffle order, with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode()
	{
		PlayOrder mode = null;
		SharedPreferences playerPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (playerPreferences != null)
		{
			String modeName = playerPreferences.getString(PLAYLIST_MODE_PREFERENCE, PlayOrder.SEQUENTIAL.name());
			mode = PlayOrder.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlayOrder();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlayOrder();
			}
			else
			{
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the current list position.
	 */
	private void savePosition()
	{
		// Example: with row 12 first visible and scrolled 30 pixels up, listIndex 12 and listTop
		// -30 are stored, and updateListAdapter passes them to setSelectionFromTop.
		int listIndex = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int listTop = (child == null) ? 0 : child.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				// The playback state and current track are stored too when a list exists;
				// getPlaybackState must not return null here, since name is called on it.
				if (playlist != null)
				{
					PlaybackState playbackState = playlist.getPlaybackState();
					editor.putString("playerState", playbackState.name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, a list exists and the service's list matches it.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A device counts as having a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE
	 * means no phone.
	 */
	private boolean hasPhoneService()
	{
		/* Determine if the device has the Phone capability. */
		boolean hasService = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasService = false;
			}
		}
		return hasService;
	}

	/**
	 * Builds the plain-text share intent. While the service has a current track, its now-playing
	 * text is used unless it is empty or the no-track string, and a shareable URI is appended.
	 * Otherwise the playlist's current item goes through buildListeningText. If nothing results,
	 * the text names the app.
	 */
	private Intent createShareIntent()
	{
		String listeningText = "";
		String trackName;
		if (audioService != null && audioService.hasCurrentTrack())
		{
			trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track)))
			{
				listeningText = getString(R.string.listening_to, trackName);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri())
			{
				if (listeningText.length() > 0)
				{
					listeningText += " ";
				}
				listeningText += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			listeningText = buildListeningText(playlist.getCurrentItem());
		}
		if (listeningText.length() == 0)
		{
			listeningText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
		return intent;
	}

	/**
	 * Shows the spinner on the refresh item, or sets progressPending so onCreateOptionsMenu shows
	 * it once the item exists.
	 */
	private void showProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Removes the spinner and cancels any deferred one.
	 */
	final void hideProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes the seek bar from the service. The bar is looked up on each call and enabled only
	 * while the service plays this list. With a current track, it takes position and duration from
	 * the service and sets the title when none is cached. While playing, it schedules
	 * positionUpdater one second later. The seek listener is attached anew each time, and the
	 * buttons follow isPlaying.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					// Max is the duration, in the same units as getCurrentPosition and TimeFormatter.
					// A position or duration of -1 shows 0:00.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}
					/* Keep the position updated while playing. */
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SecondarySeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The list is placed in the manager's static slot before the SAVE request starts; the
	 * PLAYLIST_SAVED broadcast changes nothing here.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.action.SAVE", null,
				this, Audio161982_PlaylistManager.class);
		intent.putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", FILENAME);
		Audio161982_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

}
