/*
 * Shows a list of audio tracks with a bar of playback controls and drives a bound AudioService
 * that does the actual playing. The playlist comes from one of two places. If it can't be
 * expanded, it is built here from resource arrays. Otherwise the Audio219388_PlaylistManager
 * service loads, expands or saves it and reports back through local broadcasts, which
 * PlaylistManagerReceiver turns into adapter and service updates. The service binding and the
 * broadcast receivers are set up in onStart and torn down in onStop, and AudioServiceReceiver
 * keeps the seek bar, title and play/pause buttons in step with the service. Per-track context
 * menu commands set ringtones after a write-settings and storage permission chain, share, manage
 * cached downloads, and show track info through dialog 3 (progress) and then dialog 2 (result);
 * shuffle and repeat modes are stored in shared preferences.
 */
package com.galrotia.lagunatallengkapoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio219388 extends AndromoActivity
        implements View.OnClickListener,
            AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener
{
	/**
	 * One helper shared by every instance of this activity; isParentReachable is its only use
	 * here, always with the key "material".
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no request. It
	 * is used once, by refreshAdapter or onServiceConnected, and each of them sets it back to -1
	 * after deciding.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Hold the context-menu command (1 ringtone, 2 notification, 3 alarm) and the track while the
	 * write-settings screen or the storage permission prompt is open. The value -1 in both means
	 * nothing is waiting. Every outcome path sets both back to -1, so a stale request can't fire
	 * later.
	 */
	private int pendingRingtoneType = -1, pendingTrackIndex = -1;

	/**
	 * Stays -1 until onCreate fills it from AccentColors.getDefault. Its only use is naming the
	 * fallback share text when no track text is available.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Starting values only; applyToolbarTheme overwrites both from the toolbar theme or from the
	 * accent colour, before any indicator is tinted.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	private PlayerType playerType = PlayerType.STREAM;

	private MenuItem refreshItem;
	/**
	 * refreshProgressShown records a spinner request made before the refresh menu item existed.
	 * refreshNeeded decides whether that menu item is kept. autoPlayPending allows one automatic
	 * start on a fresh launch. These two flags, together with playlistExpandable, are carried
	 * through the saved-instance bundle.
	 */
	private boolean refreshProgressShown, refreshNeeded, playlistExpandable, autoPlayPending, retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * cacheBound and pendingCacheRequest are changed only by cacheServiceConnection;
	 * onServiceDisconnected clears both.
	 */
	private PendingCacheRequest pendingCacheRequest;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * serviceBinding is set as soon as bindService is called, so a second onStart or playTrackAt
	 * does not bind again before onServiceConnected sets serviceBound. onStop clears both flags
	 * after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private SeekBar seekBar;
	private TextView trackTitleView, timeCurrentView, timeTotalView;
	private ImageButton playButton, pauseButton;
	/**
	 * Flipped by the blink runnable on each tick; stopBlinking forces the view visible whatever
	 * this holds.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Whether the track info dialog (id 2) is open. It is saved in the bundle so onCreate can ask
	 * for the cached playlist without an age limit, and onSaveInstanceState only records the
	 * scroll offset while it is true.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means the progress dialog (id 3) is up.
	 * pendingTask is the running fetch, cancelled in onDestroy or when that dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * Mirrors whatever setTrackTitle last wrote, even when the title view is missing. Several
	 * places compare it with R.string.no_track to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * The URL that isNewHtmlSource compares against: a live stream whose URL equals this value
	 * gets no metadata fetch. Being volatile makes a write from one thread visible to reads on
	 * another.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	private View trackInfoView;
	private static boolean enabled = true;

	/**
	 * Group ids given to context menu entries by onCreateContextMenu. onContextItemSelected
	 * matches the same values as the literals 1, 2, 3, 4 and 6, so changing a constant here
	 * requires changing that switch too.
	 */
	private static final int CMD_RING_TONE = 1;
	private static final int CMD_SHARE_NOTIFICATION = 2;
	private static final int CMD_ALARM_SOUND = 3;
	private static final int CMD_SHARE_ITEM = 4;
	private static final int CMD_TRACK_INFO = 6;

	// Toggles the current time while playback is paused.
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// timeCurrentView is looked up lazily by setTimeCurrent, so the blink does nothing
			// until that has run at least once.
			if (timeCurrentView != null)
			{
				// Visibility follows the flag's value before it is flipped, so successive ticks
				// alternate: false gives INVISIBLE, the next tick gives VISIBLE, and so on.
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics()
	{
	    return getString(R.string.Audio219388_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	@Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override
	protected boolean isDetailActivity()
    {
        return false;
    }

	@Override
    protected boolean isParentReachable()
	{
		// Reachability of the parent screen is decided entirely by the shared ParentChecker, keyed
		// by "material".
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screen candidates come from the resource array activity_000_classes.
		String[] strings = getResources().getStringArray(R.array.activity_000_classes);
		return strings;
	}

	@Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219388_activity_title);

		// The controls bar is a ViewStub filled with R.layout.music_controls. The id -1 equals
		// View.NO_ID, so inflate keeps the id the layout's root already has instead of replacing
		// it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			// If inflation yields no view the stub is hidden, so the empty space does not take up
			// layout.
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updateMusicControls toggles their visibility
		// often; the other buttons only need this activity as their click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// There is no null check here: the layout must contain R.id.recycler, or the next line
		// throws. refreshAdapter and playTrackAt also rely on this field.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AccentColors.getDefault(this);

		boolean showingInfo = false;
		// Keys mirror onSaveInstanceState. A saved pendingTrackItem means an info fetch was
		// running when the activity was destroyed, which sets showingInfo and so forces a fresh
		// playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			if ((pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null)
			{
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The status text is applied again so the title bar shows the same message after
			// recreation, before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean launchedFromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is allowed only on a fresh launch that did not come from the notification. A
		// rotation or a tap on the playback notification therefore never restarts playback.
		autoPlayPending = (savedInstanceState == null && !launchedFromNotification);

		// When the playlist manager is idle this activity decides how to get a playlist; when it
		// is busy, its broadcasts deliver the result instead.
		if (!Audio219388_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist manager service not available: load, expand and save the playlist here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219388_track_types, R.array.Audio219388_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Maximum cache age in milliseconds. 86400000 ms is 24 hours normally, and 0 when
				// a track info dialog was showing or being fetched. So after a rotation with info
				// open the cached file is loaded only with maxAge 0, or the manager reports
				// PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
				long maxAge = (showingTrackInfo || showingInfo ? 0 : 86400000);
				loadPlaylistFromCache(maxAge);
			}
			else
			{
				// A playlist that can't be expanded is built synchronously from the four resource
				// arrays, with the saved shuffle and repeat modes and the class name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio219388/playlist_696541_495624_219388";
				expander = expander.fromResources(this,
						R.array.Audio219388_track_files,
						R.array.Audio219388_track_titles,
						R.array.Audio219388_track_descriptions,
						R.array.Audio219388_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getSavedPlaylistMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, the flags are only recomputed on a fresh start; after
			// recreation the restored values stand. A running expansion gets its spinner requested
			// at once.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio219388_track_types, R.array.Audio219388_track_files);
			}
			if (Audio219388_PlaylistManager.isExpanding(this))
				updateRefreshMenu();
		}

		// Volume keys act on the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
			displayRotation = disp.getRotation();

		// Passing -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies
		// an accent colour.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
	    // A primary colour of -1 means no swatch colour, so the bar keeps its background. The
	    // accent is passed on as is, and -1 there again selects the theme colour.
	    if (primaryColor != -1)
	    {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
	    }
        applyToolbarTheme(accentColor);
	}

	private void applyToolbarTheme(int tint)
	{
		int theme;
		// With tint -1, activeTint becomes the theme's primary text colour; if the toolbar_theme
		// attribute does not resolve, activeTint keeps its previous value.
		if (tint == -1)
		{
			if ((theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
			{
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
			}
		}
		else
			activeTint = tint;
		// inactiveTint starts as a copy of activeTint and is only dimmed when the toolbar theme
		// resolves. Shuffle and repeat use it below, and updateShuffleIndicator and
		// updateRepeatIndicator retint them later according to the mode.
		inactiveTint = activeTint;
		if ((theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
		{
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeTint);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from handleSettingsPermission. resultCode is not consulted;
		// canWriteSettings reads the real setting. If it is now allowed and a command is still
		// waiting, the flow continues to the storage permission step; otherwise the request is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					handleWritePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is re-read on every start, so a change made elsewhere applies
		// when the user comes back.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it isn't running. The START action carries
		// player type 0, the same extra the play intents use.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start/stop pair registers exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
		    	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
		    	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Until onServiceConnected runs, audioService may be null and this shows the blank state;
		// the connection callback refreshes the controls again.
		refreshMusicControls();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The visible row and current track are saved on every pause, so refreshAdapter can scroll
		// back to the row after a restart.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// retainingInstance is true only between this call and the next onPause, which clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only if it is expandable and the manager isn't already saving or
		// expanding, which avoids queuing a second save. savePlaylist passes the current instance
		// by reference.
		if (playlistExpandable && !Audio219388_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// After unbinding, audioService still refers to the service object; only onDestroy clears
		// it.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are found again after a restart. seekBar being null also ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// An unfinished info fetch is cancelled so its callback does not post a dialog to a
		// destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			// Share is pinned to the toolbar with its own icon when enabled, otherwise removed.
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. It is remembered so
		// updateRefreshMenu can swap in a spinner, and a spinner requested before the menu existed
		// is applied now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
				updateRefreshMenu();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// This calls the three-argument overload of AndromoActivity, passing the already-inflated
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
        // The list position is saved before the playlist is rebuilt, so refreshAdapter can scroll
        // back to the same row afterwards.
        case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// handled stays false for both shuffle entries, so super.onOptionsItemSelected also
		// receives the item. A null message means no toast.
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		// The text prefers what the service reports as now playing, unless that equals
		// R.string.no_track, with the item URI appended when shareable. Example: "Song A" with a
		// shareable URI gives the formatted listening_to text, a space, then the URI. Without a
		// service track, the playlist's current item is used; as a last resort, the AccentColors
		// name.
		case R.id.share:
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack())
			{
				// Here, just ask the player.
				String playingText = audioService.getNowPlayingText();
				if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
					nowPlaying = getString(R.string.listening_to, playingText);
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isShareable())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += trackItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check marks come from the stored preferences, not from the playlist, so they match what
		// setPlaylistMode and setRepeatMode last saved.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem = subMenu.findItem(getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int selectionId = R.id.repeat_mode_off;
				switch (getSavedRepeatMode())
				{
                    case ONE_TRACK:
                        selectionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectionId = R.id.repeat_mode_all;
                        break;
                    case OFF:
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(selectionId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// This key is written only while a fetch is pending; a null getParcelable on restore
		// therefore means no fetch was running.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing. Otherwise the
		// key is absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				outState.putInt("TrackInfoScrollY", (trackInfoScrollY = scrollView.getScrollY()));
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react to a restart. A finished expansion is run again, and a
		// saved playlist is reloaded if it is at most 24 hours old; other statuses do nothing.
		if (!playlistExpandable)
			return;
		AdManager.refresh();
		PlaylistStatus status = Audio219388_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
			return;
		}
		if (status == PlaylistStatus.SAVED)
		{
			loadPlaylistFromCache(86400000);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu items carry the track index as their item id and the command as their group id (see
		// onCreateContextMenu); id -1 is not one of ours.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		int cmdId = item.getGroupId();
		AudioItem trackItem;
		Intent intent;
		switch (cmdId)
		{
		// Only records the item and opens progress dialog 3; onPrepareDialog for id 3 starts the
		// actual fetch.
		case 6: // CMD_TRACK_INFO
			if (playlist != null)
			{
				trackItem = playlist.getItem(trackIndex);
				if (trackItem != null)
				{
					trackItem.type.isLiveStream();
					pendingTrackItem = trackItem;
					showDialog(3);
				}
			}
			break;
		// Ringtone-type commands need write-settings access first, then storage permission. A
		// disabled command breaks out of the switch, and the final return still reports the item
		// as handled.
		case 1: // CMD_RING_TONE
			if (!ringtoneMenuEnabled)
				break;
			if (canWriteSettings())
			{
				handleWritePermission(1, trackIndex);
			}
			else
			{
				handleSettingsPermission(1, trackIndex);
			}
			return true;
		case 2: // SHARE_NOTIFICATION
			if (!notificationMenuEnabled)
				break;
			if (canWriteSettings())
			{
				handleWritePermission(2, trackIndex);
			}
			else
			{
				handleSettingsPermission(2, trackIndex);
			}
			return true;
		case 3: // CMD_ALARM_SOUND
			if (!alarmMenuEnabled)
				break;
			if (canWriteSettings())
			{
				handleWritePermission(3, trackIndex);
			}
			else
			{
				handleSettingsPermission(3, trackIndex);
			}
			return true;
		// Shares text about the selected track, not the playing one. A missing item or playlist
		// shows a toast and falls through to the final return true.
		case 4: // SHARE_ITEM
			if (!shareMenuEnabled)
				break;
			intent = null;
			if (playlist != null)
			{
				if ((trackItem = playlist.getItem(trackIndex)) != null)
				{
					// Just get info about the item.
					String nowPlaying = buildNowPlayingText(trackItem);
					if (nowPlaying.length() == 0)
						nowPlaying = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			if (intent != null)
			{
				startActivity(intent);
				return true;
			}
			break;
		// Both ids play the selected track through playTrackAt.
		case 14: // CMD_PLAY
		case 15: // CMD_PLAY
			playTrackAt(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the service is playing this playlist and the index is its
		// current track. In any other case the switch breaks, yet the final return still reports
		// the item as handled.
		case 16: // CMD_PAUSE
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
				&& playlist.isCurrentIndex(trackIndex))
			{
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass()));
				return true;
			}
			break;
		case 17: // CMD_STOP
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
				&& playlist.isCurrentIndex(trackIndex))
			{
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
				return true;
			}
			break;
		// For the current track of the playing playlist, both the player and the cached progress
		// go back to 0. For any other track only the cache's progress is reset, and only when the
		// cache service is bound. The list is redrawn so progress markers update.
		case 18: // CMD_RESET
			if (audioService != null && playlist != null)
			{
				boolean reset = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
					}
					reset = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
					reset = true;
				}
				if (reset)
				{
				    RecyclerView.Adapter adapter = recycler.getAdapter();
	                if (adapter != null)
	                {
	                    adapter.notifyDataSetChanged();
	                    return true;
	                }
				}
			}
			break;
		// Builds a PLAY intent wrapped in a PendingIntent, so playback can begin once the download
		// is done. It also carries a PendingIntent that asks the manager to reload the playlist
		// from its JSON file. Each IdGenerator.next call gives its own request code, so the two
		// PendingIntents are not merged with earlier ones that differ only in extras.
		case 11: // CMD_STREAM_AND_DOWNLOAD
			if (playlist != null && (trackItem = playlist.getItem(trackIndex)) != null && trackItem.isRemote()
				&& !trackItem.type.isLiveStream())
			{
				int rc = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = trackItem.title;
				intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null)
					intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", currentPlaylist.id);
				intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX",
					Audio219388_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
				Intent loadIntent = Audio219388_PlaylistManager.createLoadIntent(this, "Audio219388_playlist.json");
				intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, rc, intent, 0);
				if (autoPlayPendingIntent != null)
				{
					// With the cache service bound the download is requested directly; otherwise a
					// DOWNLOAD intent with AUTOPLAY true starts the cache service.
					if (audioCacheService != null)
					{
						audioCacheService.download(trackItem.uri, false, true, autoPlayPendingIntent);
					}
					else
					{
						intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
						intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		// Same eligibility as above (remote and not a live stream), but this only queues the
		// download without auto-play.
		case 12: // CMD_DOWNLOAD
			if (playlist != null && (trackItem = playlist.getItem(trackIndex)) != null && trackItem.isRemote()
				&& !trackItem.type.isLiveStream())
			{
				if (audioCacheService != null)
				{
					audioCacheService.queueDownload(trackItem.uri);
				}
				else
				{
					intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", trackItem.uri);
					intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			break;
		// Cancelling a download needs the bound cache service; with no service the command does
		// nothing and still returns true.
		case 13: // CMD_DELETE
			if (playlist != null && audioCacheService != null)
			{
				if ((trackItem = playlist.getItem(trackIndex)) != null)
				{
					audioCacheService.cancelDownload(trackItem.uri);
					return true;
				}
			}
			break;
		// Removes the cached copy, through the bound service or a DELETE intent when it isn't
		// bound.
		case 19: // CMD_FORGET
			if (playlist != null)
			{
				if ((trackItem = playlist.getItem(trackIndex)) != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCached(trackItem.uri);
					}
					else
					{
						intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", trackItem.uri);
						startService(intent);
					}
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons, and its which argument tells them apart.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void handleSettingsPermission(final int type, final int trackIndex)
	{
		// The request is recorded before the system write-settings screen opens; onActivityResult
		// (code 50) picks it up again.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The settings screen is opened for this app's own package only.
						intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dlg)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private void handleWritePermission(final int type, final int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		// WRITE_EXTERNAL_STORAGE is checked each time; the command waits in the pending fields
		// until the outcome arrives.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// After the user sees the explanation, request the permission.
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType was just set to type, so the request code is
								// the command number that onRequestPermissionsResult maps back.
								ActivityCompat.requestPermissions(Audio219388.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dlg)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed--we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (type)
			{
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;
            case 3:
				startSetRingtoneService(trackIndex, 4);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
	    super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onItemClick(int position)
	{
		// A negative position, which a list can report for a row no longer attached, is ignored.
		if (position < 0)
			return;
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the context menu command, see handleWritePermission().
		switch (requestCode)
		{
        // The same 1/2/3 to 1/2/4 mapping as in handleWritePermission. The track comes from
        // pendingTrackIndex, which must still be set when the result arrives.
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtoneService(pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtoneService(pendingTrackIndex, 2);
            }
            break;
        case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtoneService(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending fields are cleared after every result, including codes handed to super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void startSetRingtoneService(int trackIndex, int type)
	{
		// Setting a sound needs mounted external storage. Live streams are refused, and so is the
		// ringtone (type 1) on a device without telephony, each with a toast naming the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String name = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
						return;
					}
					if (hasPhoneService() == false && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the type code;
					// it reports back through the RINGTONE_SET and ERROR broadcasts that onStart
					// registers for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String name = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhoneService()
    {
        TelephonyManager tm;
        // A missing TelephonyManager counts as having phone service; only a phone type of NONE
        // returns false.
        return (tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)) == null
            || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	private String getRingtoneTypeName(int type)
	{
		int id;
		switch (type)
		{
        case 4:
            id = R.string.alarm_sound;
            break;
        case 2:
            id = R.string.notification_sound;
            break;
        case 1:
            id = R.string.ringtone;
            break;
        default:
            // Only 1, 2 and 4 are valid. Every caller in this class passes one of them, already
            // mapped from the menu command.
            throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				// Play hands the activity's playlist to the service and starts at its current
				// index, or 0 without a playlist. Nothing happens until the service is connected.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// If the service is playing this playlist, previous/next go through the service;
				// otherwise only the playlist cursor moves and the list is redrawn to show the new
				// position.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
				else if (playlist != null)
				{
	                playlist.previous();
	                RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				else if (playlist != null)
				{
	                playlist.advance(Playlist.AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes and announces the new one with a toast.
				if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
				// with a toast.
				switch (getSavedRepeatMode())
				{
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
				}
			}
		}
	}

	private SharedPreferences getAudioPrefs()
	{
		// A fixed preferences file for shuffle and repeat. It is separate from getPreferences,
		// which savePlaybackPosition uses for the list position.
		return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			mode =  Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			mode =  Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{ // Default value.
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True when both sides exist and the service's playlist matches this one. Most control and
		// broadcast handling is gated on this.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Checks the file on disk, not only the cache service's records. CacheSyncTask uses it to
	 * detect cached files that have disappeared.
	 */
	private boolean isCachedFilePresent(String url)
	{
		// A null or empty key (the track's URL) never counts as present.
		return audioCacheService != null && url != null && url.length() > 0
			&& new File(audioCacheService.getFilePath(url)).exists();
	}

	// Hands the loaded playlist to the service, keeping the track it is playing.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				// If the service still holds this activity's own playlist, no index mapping is
				// needed. Otherwise it continues only when the service's playlist matches the new
				// one, so a different playlist that is playing is left untouched.
				if (!audioServicePlaylist.equals((Object) playlist))
				{
					if (!audioServicePlaylist.matches(newPlaylist))
						return;
					// The service's current index is kept when its item is still the one playing.
					// Otherwise the playing item is looked up in the new playlist, first as an
					// item and then by URI. Example: service at index 3 but playing a track now at
					// index 5 in the new list gives setCurrentIndex(5); -1 leaves the new
					// playlist's index as it is.
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !audioServicePlaylist.getItem(trackIndex).isSameAs(
						audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							trackIndex = newPlaylist.indexOf(playingItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(playingItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes the service's playback state, so the list rows show
				// playing or paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void resetProgress()
	{
		// The seek bar may have been cleared in onStop, so it is looked up again here.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getSavedPlaylistMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another screen's playback does not drive these controls.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
				intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
            // Preparing shows the pause button and the service's now-playing text, and zeroes the
            // time while buffering.
            case Preparing:
                if (audioService != null)
                    setTrackTitle(audioService.getNowPlayingText());
                updateMusicControls(true);
                stopBlinking();
                if (seekBar != null)
                    seekBar.setProgress(0);
                setTimeCurrent("0:00");
                break;
            case Stopped:
				resetProgress();
				updateMusicControls(false);
				stopBlinking();
				// On stop, a real title is blanked but the "no track" text is left in place.
				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					setTrackTitle("");
				break;
            // refreshMusicControls reads duration and position again and restarts the one-second
            // progress updates.
            case Playing:
                refreshMusicControls();
                updateMusicControls(true);
                stopBlinking();
                break;
            case Paused:
                updateMusicControls(false);
                startBlinking();
                break;
            default:
                break;
				}
				// Every state change redraws the list so each row's playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position goes straight into the seek bar, whose maximum
					// refreshMusicControls set from getDuration, so both use the service's units.
					int value = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setTimeCurrent(TimeFormatter.format(value));
				}
			}
			else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes R.string.no_track. While stopped, a title other than "no
				// track" becomes blank, which matches the Stopped branch above.
				if (value == null || value.length() == 0)
					value = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					value = "";
				setTrackTitle(value);
			}
			else if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title; a missing message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the current playback
	 * state, for each playlist item, off the main thread. The activity field must be set before
	 * execute. doInBackground returns whether anything changed, and onPostExecute redraws the list
	 * only then, and only if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio219388 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			int i, count;
			String url;
			CacheItem item;
			CacheItem.CacheState status;
			AudioItem trackItem, currentTrackItem;
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean autoCacheOn, autoDownloadOn;
				autoCacheOn = CacheSettings.isAvailable();
				autoDownloadOn = CacheSettings.isAutoDownloadEnabled();
				boolean playingCurrentPlaylist;
				if (activity.audioService != null)
				{
					playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, entries are compared with
					// AudioItem.empty(), so none of them counts as the current track.
					currentTrackItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						if ((trackItem = activity.playlist.getItem(i)) != null)
						{
							url = trackItem.uri;
							boolean isCurrentTrackItem = trackItem.isSameAs(currentTrackItem);
							if (activity.audioCacheService.hasItem(url))
							{
								item = activity.audioCacheService.getItem(url);
								// A record flagged as downloaded whose file is gone, or with
								// caching unavailable, loses the flag. A record in state
								// DOWNLOADED without the flag gets the flag if its file exists;
								// otherwise it is reset to NONE.
								if (item.downloaded)
								{
									boolean cacheExists = autoCacheOn && activity.isCachedFilePresent(url);
									if (!cacheExists)
									{
										activity.audioCacheService.setDownloadedFlag(url, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = autoCacheOn && activity.isCachedFilePresent(url);
									if (cacheExists)
									{
										activity.audioCacheService.setDownloadedFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								status = item.state;
								// Queued items are requested again when auto-download is on, but
								// only for remote, non-live tracks.
								if (autoDownloadOn && status == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isRemote() && !trackItem.type.isLiveStream())
										activity.audioCacheService.queueDownload(trackItem.uri);
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// Either not playing or not the current track.
									if (!playingCurrentPlaylist || !isCurrentTrackItem)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record then takes the service's live state:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// service leaves it unchanged.
							if (playingCurrentPlaylist && isCurrentTrackItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the download-flag reconciliation runs; playback marks
					// are left as they are.
					for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						if ((trackItem = activity.playlist.getItem(i)) != null)
						{
							url = trackItem.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								item = activity.audioCacheService.getItem(url);
								if (item.downloaded)
								{
									boolean cacheExists = autoCacheOn && activity.isCachedFilePresent(url);
									if (!cacheExists)
									{
										activity.audioCacheService.setDownloadedFlag(url, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = autoCacheOn && activity.isCachedFilePresent(url);
									if (cacheExists)
									{
										activity.audioCacheService.setDownloadedFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean) result).booleanValue();
			// The result is ignored after cancellation, which onStop does when it cancels
			// cacheTask.
			if (!isCancelled())
			{
				if (changed)
				{
					if (activity.recycler != null)
					{
						RecyclerView.Adapter adapter = activity.recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSyncTask cacheTask;

	private void stopBlinking()
	{
		// Stopping always leaves the time visible, whichever phase the blink was in.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Polls the service position once a second while it is playing, re-posting itself on the seek
	 * bar. It ends when the service stops playing or seekBar becomes null after onStop. A position
	 * of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private static String getAnalyticsEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void loadPlaylistFromCache(long maxAge)
	{
		// Asks the manager to load the JSON playlist file if it is no older than maxAge
		// milliseconds. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads
		// to expandPlaylist.
		Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.action.LOAD", null,
			this, Audio219388_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219388_playlist.json");
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.action.SAVE", null,
			this, Audio219388_PlaylistManager.class);
		// The manager reads the playlist through the static setter, so it must be set before
		// startService sends the SAVE intent.
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219388_playlist.json");
		// Just pass a reference.
		Audio219388_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// The expander is built without fromResources; the four resource ids travel in the intent
		// instead, for the manager to use. SAVE_AFTER_EXPANDING makes the manager write the file
		// itself, and the result comes back as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio219388_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio219388/playlist_696541_495624_219388";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getSavedPlaylistMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.id = getClass().getName();
		// Just pass a reference.
		Audio219388_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio219388_track_files);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio219388_track_titles);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio219388_track_descriptions);
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio219388_track_types);
		// For auto-save after expanding.
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219388_playlist.json");
		intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the spinner at once, or marks it pending if the menu isn't built yet.
		updateRefreshMenu();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced: it checks whether the service
				// has no playlist or holds one matching the old one here.
				boolean samePlaylist
					= (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Retrieve settings as used by AudioService.
	            Playlist.RepeatMode repeatMode = Audio219388.this.getSavedRepeatMode();
	            Playlist.ShuffleMode shuffleMode = Audio219388.this.getSavedPlaylistMode();
                // The manager's static playlist becomes this screen's playlist, with the saved
                // modes overriding whatever the file held. It is then passed to the service, the
                // adapter and the indicators, and saved again.
                Playlist tempPlaylist = Audio219388_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					// updateServicePlaylist changes nothing when the service's playlist does not
					// match, so a service that had none, or had the old matching one, is given the
					// new instance explicitly here.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
					}
					refreshMusicControls();
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
	            // Same handover as PLAYLIST_LOADED but with no save, since the manager saves after
	            // expanding. The spinner is hidden even when no playlist came back.
	            boolean samePlaylist
		            = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

	            // Retrieve settings as used by AudioService.
	            Playlist.RepeatMode repeatMode = Audio219388.this.getSavedRepeatMode();
	            Playlist.ShuffleMode shuffleMode = Audio219388.this.getSavedPlaylistMode();
                Playlist tempPlaylist = Audio219388_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only an expansion error changes the UI, by hiding the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	private void savePlaybackPosition()
	{
		SharedPreferences rv;
		SharedPreferences.Editor editor;
		if (layoutManager != null)
		{
			// The first fully visible row; -1 (no such row, e.g. an empty list) is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			if ((rv = getPreferences(Context.MODE_PRIVATE)) != null
				&& (editor = rv.edit()) != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
				    // Playback state and current track are stored only when a playlist exists.
				    // commit writes synchronously before the activity goes on.
				    editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void refreshAdapter()
    {
        if (recycler == null)
            return;
        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only give it the new playlist.
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219388));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the row savePlaybackPosition stored, or row 0 on a first run.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

        // Auto-play needs both a playlist and a connected service. Until then autoPlayPending
        // stays set, and onServiceConnected makes the decision instead.
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Auto-play starts only if the service is stopped, or paused on a different playlist.
            // Example: autoPlayTrack 2 while paused on this same playlist starts nothing, but the
            // request is still used up.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrackAt(0);
        }
        else
            return;
        autoPlayPending = false;
    }

	private void playTrackAt(int trackIndex)
	{
		// The cursor moves even if the adapter has no item at that index, in which case nothing
		// plays.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		AudioItem trackItem;
		if ((trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// The title view is looked up again on the next setTrackTitle.
				trackTitleView = null;
				// If not yet bound, the service is bound with the play intent; onServiceConnected
				// then refreshes the controls. When already bound they are refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshMusicControls();
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is a ServiceBinder whose serviceRef gives the service object; get() may
			// return null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshMusicControls();
			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist pl = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this playlist. A matching
				// one is adopted instead, so the screen and the service share one instance with
				// the same cursor and state.
				if (pl == null || pl.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.matches(pl))
				{
					// Use the service's instance of this playlist.
					playlist = pl;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
					if (adapter != null)
					    adapter.setPlaylist(pl);
				}
				// The same auto-play rule as refreshAdapter; here both flags are always cleared
				// once the decision is made.
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
            updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared; audioService keeps its reference and serviceBinding
			// stays as it was, so onStart won't bind again until onStop resets it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache service is pointed at "audio_cache.dat" before ensureLoaded is asked for
			// "Audio219388_cache.dat"; the calls run in this order.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.ensureLoaded("Audio219388_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	private void updateMusicControls(boolean showPause)
	{
		// Exactly one of play and pause is visible. Pause shows only when asked for and the
		// service is playing this playlist.
		boolean pause = false;
		if (showPause && isPlayingCurrentPlaylist())
			pause = true;
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (pause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (pause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void refreshMusicControls()
	{
		// The seek bar is looked up on every call; without one nothing here is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when no title is shown yet or it
				// reads "no track", so an error message already shown is kept.
				if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int timeProgress = audioService.getPosition();
				String timeString = null;
				if (timeProgress != -1)
				{
					seekBar.setProgress(timeProgress);
					timeString = TimeFormatter.format(timeProgress);
				}
				else
				{
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setTimeCurrent(timeString);
				int timeDuration = audioService.getDuration();
				if (timeDuration != -1)
					timeString = TimeFormatter.format(timeDuration);
				else
					timeString = "0:00";
				setTimeTotal(timeString);
				// Each call while playing posts another progressUpdater run one second later.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
            }
            else
				seekBar.setProgress(0);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only while the service plays this playlist; the
					// time label follows the thumb either way.
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setTimeCurrent(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			updateMusicControls(audioService.isPlaying());
		}
		else
		{
			// Initialize screen to blank state if audioService is null or not
			// playing this playlist.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updateMusicControls(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	// Shows the refresh progress now, or once the refresh action exists.
	private void updateRefreshMenu()
	{
		// The spinner replaces the refresh icon as its action view. Without the menu item, the
		// request is remembered, and onCreateOptionsMenu applies it when the menu is built.
		if (refreshItem != null)
		{
			refreshItem.setActionView(new ProgressBar(this));
			refreshProgressShown = false;
		}
		else
			refreshProgressShown = true;
	}

	private void hideRefreshProgress()
	{
		// Restores the normal refresh icon and drops any pending spinner request.
		if (refreshItem != null)
			refreshItem.setActionView(null);
		refreshProgressShown = false;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// Switching to shuffle reorders the activity's playlist at once; switching back only
			// changes the mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null)
		{
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
			    // The service's playlist is shuffled separately only when it is a different object
			    // from ours, so one shared instance is not shuffled twice.
			    if (playlist != null ? !pl.equals(playlist) : true)
					pl.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Save in prefs.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name, which getSavedPlaylistMode reads back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton == null)
			return;
		switch (mode)
		{
        case SEQUENTIAL:
            imageButton.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
        // SHUFFLE only changes the tint and keeps the current drawable; the other modes reset the
        // icon and use the inactive tint.
        case SHUFFLE:
            imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            break;
		default:
			imageButton.setImageDrawable(getResources()
				.getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode goes to the service, the playlist, the indicator and preferences, so every
		// reader sees the same value.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		// Save in prefs.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null)
			return;
		switch (mode)
		{
        case OFF:
            imageView.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_black_24dp));
        	imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            // Only ONE_TRACK uses the repeat-one icon; the other modes use the plain repeat icon.
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            imageView.setImageDrawable(getResources()
                .getDrawable(R.drawable.ic_repeat_black_24dp));
        	imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        	imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            break;
		default:
			imageView.setImageDrawable(getResources()
				.getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void setTimeCurrent(String timeString)
	{
		// Looked up lazily, because the controls come from the ViewStub and may be missing.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeString);
		}
	}

	private void setTimeTotal(String timeString)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(timeString);
		}
	}

	private void setTrackTitle(String value)
	{
		// statusText is updated even without a view, so onSaveInstanceState still carries the
		// latest text.
		statusText = value;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(value);
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int trackIndex)
	{
		// An invalid index or a missing playlist leaves the menu empty. Every entry uses the
		// command as its group and the track index as its item id, which onContextItemSelected
		// reads back.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CMD_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs phone service as well as being enabled; the notification, alarm
		// and share entries need only their flags.
		if (ringtoneMenuEnabled && hasPhoneService())
			menu.add(CMD_RING_TONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(CMD_SHARE_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(CMD_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(CMD_SHARE_ITEM, trackIndex, 0, R.string.audio_context_menu_share);
	}

	private void refreshMainInfo(View view)
	{
		TextView textView;
		View headerView;
		View lineView;
		textView = (TextView) view.findViewById(R.id.title_text);
		// An empty title is shown as R.string.track_has_no_title. Every other field hides its
		// heading, separator line and text together when empty.
		if (textView != null)
			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
				? trackInfoTitle : getString(R.string.track_has_no_title));
		if (trackInfoArtist == null || trackInfoArtist.length() == 0)
		{
			headerView = view.findViewById(R.id.artist_heading);
			lineView = view.findViewById(R.id.artist_line);
			textView = (TextView) view.findViewById(R.id.artist_text);
			if (headerView != null)
				headerView.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
			headerView = view.findViewById(R.id.artist_heading);
			lineView = view.findViewById(R.id.artist_line);
			textView = (TextView) view.findViewById(R.id.artist_text);
			if (headerView != null)
				headerView.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
		{
			headerView = view.findViewById(R.id.album_heading);
			lineView = view.findViewById(R.id.album_line);
			textView = (TextView) view.findViewById(R.id.album_text);
			if (headerView != null)
				headerView.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
			headerView = view.findViewById(R.id.album_heading);
			lineView = view.findViewById(R.id.album_line);
			textView = (TextView) view.findViewById(R.id.album_text);
			if (headerView != null)
				headerView.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		if (trackInfoYear == null || trackInfoYear.length() == 0)
		{
			headerView = view.findViewById(R.id.year_heading);
			lineView = view.findViewById(R.id.year_line);
			textView = (TextView) view.findViewById(R.id.year_text);
			if (headerView != null)
				headerView.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
			headerView = view.findViewById(R.id.year_heading);
			lineView = view.findViewById(R.id.year_line);
			textView = (TextView) view.findViewById(R.id.year_text);
			if (headerView != null)
				headerView.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		}
		if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
		{
			headerView = view.findViewById(R.id.shoutcast_heading);
			lineView = view.findViewById(R.id.shoutcast_line);
			textView = (TextView) view.findViewById(R.id.shoutcast_text);
			if (headerView != null)
				headerView.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
			headerView = view.findViewById(R.id.shoutcast_heading);
			lineView = view.findViewById(R.id.shoutcast_line);
			textView = (TextView) view.findViewById(R.id.shoutcast_text);
			if (headerView != null)
				headerView.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}
		if (trackInfoDescription == null || trackInfoDescription.length() == 0)
		{
			headerView = view.findViewById(R.id.description_heading);
			lineView = view.findViewById(R.id.description_line);
			textView = (TextView) view.findViewById(R.id.description_text);
			if (headerView != null)
				headerView.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		else
		{
			headerView = view.findViewById(R.id.description_heading);
			lineView = view.findViewById(R.id.description_line);
			textView = (TextView) view.findViewById(R.id.description_text);
			if (headerView != null)
				headerView.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the dialog has been laid out; it is
                // restored only when a description is present.
                final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    scrollView.post(new Runnable()
                    {
                        public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
			}
		}
	}

	private String buildNowPlayingText(AudioItem trackItem)
	{
		String nowPlaying = "";
		if (trackItem != null)
		{
			// Example: title "Song", artist "A", no album, genre "Jazz" gives "Song (A, Jazz)",
			// then a space and the URI if shareable, all wrapped in R.string.listening_to. Without
			// a title the URI alone is used, whether shareable or not.
			if (trackItem.title != null && trackItem.title.length() > 0)
			{
				String album = trackItem.album,
				artist = trackItem.artist,
				genre = trackItem.genre;
				boolean hasArtist = artist != null && artist.length() > 0,
				hasAlbum = album != null && album.length() > 0,
				hasGenre = genre != null && genre.length() > 0;
				nowPlaying = trackItem.title;
				// Items that describe the music go in parentheses.
				if (hasArtist || hasAlbum || hasGenre)
				{
					nowPlaying += " (";
					if (hasArtist)
					{
						nowPlaying += artist;
						if (hasAlbum)
							nowPlaying += ", " + album;
						if (hasGenre)
							nowPlaying += ", " + genre;
					}
					else if (hasAlbum)
					{
						nowPlaying += album;
						if (hasGenre)
							nowPlaying += ", " + genre;
					}
					else if (hasGenre)
					{
						nowPlaying += genre;
					}
					nowPlaying += ")";
				}
				if (trackItem.isShareable())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += trackItem.uri;
				}
			}
			else if (trackItem.uri != null && trackItem.uri.length() > 0)
			{ // title unavailable, just put the URL in there
				nowPlaying = trackItem.uri;
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	private void applyStreamMetadata(AudioItem item, StreamMetadata metadata)
	{
		String streamData;
		// Compares by identity with StreamMetadata.empty(), the value onPrepareDialog passes when
		// no fetch is made.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String nl = System.getProperty("line.separator");
			// The stream's song title goes on its own line after a blank line, below the item
			// title; the listener and bitrate figures fill the stream section.
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + nl + nl + metadata.getSongTitle()
				: item.title;
			streamData = getString(metadata.online != 0
				? R.string.metadata_status_online
				: R.string.metadata_status_offline) + nl
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				+ nl
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				+ nl
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
				+ nl
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			streamData = "";
		}
		trackInfoShoutcast = streamData;
		// Stream items have no tag data, so artist, album and year are cleared; the description
		// comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// The pending fields are cleared at once, so cancelling the progress dialog after this
		// does nothing. The dialog work is posted to the handler because dialogs must change on
		// the thread that created it, which is the main thread.
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, then the fields are filled and the scroll
					// reset before dialog 2 is shown, so onPrepareDialog reads fresh values.
					removeDialog(3);
					applyStreamMetadata(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtmlSource(item.uri);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
        case 2:
            // The view exists only after onCreateDialog(2) has run; on every showing it is
            // refilled from the trackInfo fields.
            if (showingTrackInfo && trackInfoView != null)
            {
                refreshMainInfo(trackInfoView);
            }
            break;
        case 3:
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                // For a live stream a metadata fetch runs only when its URL differs from
                // lastBadHtml; otherwise the info dialog opens at once with empty stream data.
                if (trackItem.type.isLiveStream())
                {
                    // Stream info
                    if (isNewHtmlSource(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        MetadataTask.DownloadListener metadataListener = new Audio219388_TrackInfoResultListener(this, trackItem);
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { trackItem.uri });
                        return;
                    }
                    showTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }
                // File tags
                pendingTrackItem = trackItem;
                TrackInfoCallback trackInfoListener = new Audio219388_TrackInfoReceiver(this, trackItem);
                if (trackItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    pendingTask = assetTask;
                    try
                    {
                        // Assets are opened relative to the playlist folder: folder "audio" and
                        // uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri as
                        // is.
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio219388_TrackInfoFallback(this, trackItem));
                        }
                        return;
                    }
                }
                // Any other non-live track has its tags read from its URI by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                pendingTask = streamTask;
                streamTask.execute(new String[] { trackItem.uri });
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and the failure shown.
            if (handler != null)
            {
                handler.post(new Audio219388_TrackInfoErrorToast(this));
            }
            break;
        }
	}

	@Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so refreshMainInfo and onSaveInstanceState
                // can reach it. OK or cancel marks the dialog closed for the next save.
                trackInfoView = (View) inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface interf, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface interf)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next track
                        // info request builds a new one. With no task running, the dialog just
                        // closes.
                        if (pendingTask != null)
                        {
                        	pendingTask.cancel(true);
                        	pendingTask = null;
                        	pendingTrackItem = null;
                        	removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

	private boolean isNewHtmlSource(String url)
	{
		boolean rv = false;
		// A null URL never counts as new; any URL other than lastBadHtml does.
		if (url != null)
		{
			if (!url.equals(lastBadHtml))
				rv = true;
		}
		return rv;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick taps on shuffle or repeat replace the text instead of
			// queuing several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}		
	}

	/**
	 * Created on the first showToast call and reused after that.
	 */
	private Toast toast = null;

}
