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
import android.media.RingtoneManager;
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

import com.galrotia.lagunatallengkapoffline.CacheItem.CacheState;
import com.galrotia.lagunatallengkapoffline.Playlist.AdvanceReason;
import com.galrotia.lagunatallengkapoffline.Playlist.ExpansionMode;
import com.galrotia.lagunatallengkapoffline.Playlist.RepeatMode;
import com.galrotia.lagunatallengkapoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so taps on the controls and on the list rows land in methods of this one
 * instance and share its fields.
 */
public class Audio219404 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean verbose = true;

    // saved instance state keys
    private static final String LIST_INDEX = "listIndex";
    /**
     * PLAYER_STATE and CURRENT_TRACK_INDEX, like LIST_INDEX, are written by savePosition into the
     * activity's own preferences file rather than into the instance-state Bundle, so they outlive
     * the process.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_INDEX = "currentTrack";
    /**
     * The track-info keys below are written in onSaveInstanceState and read back in onCreate; a
     * key renamed in one place must change in the other or the restored dialog comes back blank.
     */
    private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_DESCRIPTION_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Carries progressPending across recreation so a refresh spinner requested before the options
     * menu existed is still started once onCreateOptionsMenu runs.
     */
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    /**
     * Carries needRefresh, which decides in onCreateOptionsMenu whether the refresh item stays in
     * the menu.
     */
    private static final String NEEDS_REFRESH = "NeedRefreshAction";
    /**
     * Carries playlistExpandable so onStop and onRestart of a recreated activity still know
     * whether the playlist manager owns the list.
     */
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    // preference keys
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys live in the file returned by getPrefs and hold enum constant names, which
     * savedShuffleMode and savedRepeatMode turn back into enums with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // playlist parameters
    private static final String PLAYLIST_ID = "Audio219404/playlist_696541_495624_219404";

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; DIALOG_PROGRESS shows
     * the spinner while a fetch runs and DIALOG_TRACK_INFO shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * These request codes double as the pendingRequest value, and handleStoragePermission switches
     * on the literals 1, 2 and 3 for ringtone, notification and alarm, so these values must stay
     * equal to those cases.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the parent screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Tint for the play, pause, prev and next buttons and the title and time texts; applyTheme
     * replaces this starting value from a swatch or the toolbar theme.
     */
    private int primaryColor = -536870913;
    /**
     * Inactive tint, used on the shuffle and repeat indicators while their mode is off; applyTheme
     * derives it from primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * -1 marks it as unset; onCreate fills in the default accent, whose name is the last-resort
     * text for shares.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * serviceBound is set by the connection callback; bindRequested stops onStart and playTrack
     * from issuing a second bindService while a bind is already in flight. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when cacheConnection connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * True only on a fresh launch that did not come from the notification; refreshList or
     * onServiceConnected consumes it once both a playlist and the service are available.
     */
    private boolean autoPlayPending;
    private boolean retained;
    /**
     * Remembers a spinner request made while refreshItem is still null, so onCreateOptionsMenu can
     * start the spinner when the menu is built.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True when the resource track list needs the playlist manager to expand it instead of being
     * built directly.
     */
    private boolean playlistExpandable;
    /**
     * The sound type (1 to 3) and list position a permission flow is for, kept across the confirm
     * dialog, the settings screen and the permission callback; -1 means no flow is pending.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;
    /**
     * Vertical scroll offset of the track-info description, saved across recreation and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is open; cleared by its OK button and cancel listener and
     * consulted before saving the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated for the track-info dialog in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;

    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy, so callers check it
     * for null before use.
     */
    private AudioService audioService;
    /**
     * Filled when cacheConnection connects; context-menu cache actions fall back to start intents
     * while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Play and pause share one slot in the control bar; updatePlayPauseButtons shows exactly one
     * of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Found in onCreate; several methods read its adapter without a null check on the view, so the
     * layout must provide R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again by updateControls and cleared in onStop, so it can be null between those
     * calls.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text passed to setTrackTitle; saved in the Bundle and compared against the no_track
     * string to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of one still
     * showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * These flags gate both which context-menu entries are added and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so work posted to it from
     * background callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Track-info texts are filled by showTrackInfo, read by onPrepareDialog and saved in the
     * Bundle so an open dialog survives recreation.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null only while a fetch is pending, and saving it
     * lets onCreate see that a fetch was in progress.
     */
    AudioItem trackInfoItem;
	/**
	 * The refresh menu item kept so the spinner can be attached to it; null when the menu is not
	 * built or refresh is removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receivers registered here only get broadcasts sent within this app's process through
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation captured when the activity is created; -1 until then.
     */
    private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
	 * auto-play is attempted.
	 */
	private int autoPlayTrack = -1;

    /**
     * The list shown by the adapter; onServiceConnected may replace it with the service's own
     * instance so both sides share one object.
     */
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PendingCacheRequest pendingCacheRequest;

    /**
     * Volatile because it can be read and written from different threads; isDifferentFromLastBad
     * compares item URIs against it.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Lowercases the literal, giving the analytics event name audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every time the screen leaves the foreground, the scroll position and playback state are
     * written to preferences.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs before retained is cleared, so the saved position reflects the list as the user
        // left it.
        savePosition();
        retained = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the track-info state so onCreate can rebuild an open dialog or an unfinished fetch,
     * plus the flags that drive the refresh spinner and the status title.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // A non-null trackInfoItem means a fetch was still running; onCreate reads it back and
        // then reloads the playlist file with a zero age limit.
        if (trackInfoItem != null)
        {
            state.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        state.putString(LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is kept in the field but not written to the Bundle.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_DESCRIPTION_SCROLLY, trackInfoScrollY);
            }
        }

        state.putString(TRACK_TITLE, trackInfoTitle);
        state.putString(TRACK_ALBUM, trackInfoAlbum);
        state.putString(TRACK_ARTIST, trackInfoArtist);
        state.putString(TRACK_YEAR, trackInfoYear);
        state.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_DESCRIPTION, trackInfoDescription);
        state.putBoolean(PROGRESS_PENDING, progressPending);
        state.putBoolean(NEEDS_REFRESH, needRefresh);
        state.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * Asks the shared static checker whether the parent screen can be reached from this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
	/**
	 * Reads the parent class names from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Sets primaryColor from the given swatch, or for -1 from the toolbar theme's primary text
     * color, then derives secondaryColor as that theme's inactive variant. Example: applyTheme(-1)
     * with no toolbar_theme attribute leaves primaryColor as it was and secondaryColor equal to
     * it.
     */
    private void applyTheme(int toolbarSwatch)
    {
        // With -1 and no toolbar theme, neither branch assigns, so primaryColor keeps its current
        // value.
        if (toolbarSwatch == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarSwatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
                primaryColor = toolbarSwatch;
            }
        }
        else
        {
            primaryColor = toolbarSwatch;
        }

        // secondaryColor starts as primaryColor so the indicators still get a tint when no toolbar
        // theme resolves.
        secondaryColor = primaryColor;
        // The theme is resolved again here because the first lookup only runs in the -1 branch.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), primaryColor);
        }

        // Each control is optional in the layout, so every lookup is null-checked and a missing
        // view is skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later recolour them per mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The toolbar swatch paints the control bar background and the body swatch tints the controls;
     * -1 for the toolbar swatch leaves the background alone.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int bodySwatch)
    {
        if (toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // applyTheme treats a bodySwatch of -1 as a request to fall back to the toolbar theme.
        applyTheme(bodySwatch);
    }

    /**
     * Supplies the layout the base class inflates.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores saved state, decides where the playlist comes from and applies
     * the initial tint; playback itself waits for the service bound in onStart.
     */
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219404_activity_title);
        
        // The control bar is a ViewStub filled with the music_controls layout; a null result from
        // inflate hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of overwriting
            // it.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and wired to this activity, whose onClick dispatches on
        // the view id.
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

        // Prev, next and the two indicators are not kept in fields; onClick identifies them by id.
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip re-measuring itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
       
        boolean hasSavedInstanceState = false;

        // Fills the unset accent (-1) with the app default.
        if (accentColor == -1)
        {
            accentColor = AccentColors.getDefault(this);
        }

        // A non-null Bundle means the activity is being recreated, so track-info and status state
        // are restored before the playlist is set up.
        if (b != null)
        {
            showingTrackInfo = b.getBoolean(TRACK_INFO_SHOWING);
            lastBadHtml = b.getString(LAST_BAD_HTML);
            // A restored in-flight item marks that a fetch was running, which changes the playlist
            // reload age below.
            trackInfoItem = (AudioItem) b.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null)
            {
                hasSavedInstanceState = true;
            }
            trackInfoTitle = b.getString(TRACK_TITLE);
            trackInfoAlbum = b.getString(TRACK_ALBUM);
            trackInfoArtist = b.getString(TRACK_ARTIST);
            trackInfoYear = b.getString(TRACK_YEAR);
            trackInfoShoutcast = b.getString(TRACK_SHOUTCAST);
            trackInfoDescription = b.getString(TRACK_DESCRIPTION);
            trackInfoScrollY = b.getInt(TRACK_DESCRIPTION_SCROLLY, 0);
            statusText = b.getString(STATUS_TEXT);

            // Shows the restored title at once instead of waiting for the service connection.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = b.getBoolean(PROGRESS_PENDING);
            needRefresh = b.getBoolean(NEEDS_REFRESH);
            playlistExpandable = b.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // AutoPlayTrack selects a specific row to start; fromNotification suppresses the default
        // auto-play.
        Intent intent = getIntent();
        boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

		// Auto-play only on a fresh start that did not come from the notification. Example: after
		// a rotation b is non-null, so autoPlayPending is false and nothing restarts.
		autoPlayPending = (b == null && !fromNotification);

        // When the manager is not already expanding, the list is either loaded from its saved file
        // (expandable) or built here from the resource arrays.
        if (!Audio219404_PlaylistManager.isExpanding(this))
        {
            // Checked against the parallel track-type and track-file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219404_track_types, R.array.Audio219404_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh menu item so the user can re-expand the list.
                needRefresh = true;
                // reload the saved playlist file if it is older than a day
                loadPlaylistFile(showingTrackInfo || hasSavedInstanceState ? 0L : 86400000L);
            }
            else
            {
                // The fixed list is built synchronously from four parallel resource arrays, with
                // shuffle and repeat taken from preferences so it opens in the last chosen modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_ID;
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio219404_track_files,
                        R.array.Audio219404_track_titles,
                        R.array.Audio219404_track_descriptions,
                        R.array.Audio219404_track_types);
                trackBuilder.expansionMode = ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = savedShuffleMode();
                trackBuilder.repeatMode = savedRepeatMode();
                // The class name is used as the playlist id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // Attaches the adapter right away; auto-play in refreshList still waits for
                // audioService.
                refreshList();
            }
        }
        else
        {
            // An expansion is already running, so the list arrives later by the PLAYLIST_EXPANDED
            // broadcast; on a fresh start the flags are recomputed, on recreation the restored
            // values are kept.
            if (b == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219404_track_types, R.array.Audio219404_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is loading, startRefreshAnimation records progressPending because the
            // menu is not built yet.
            if (Audio219404_PlaylistManager.isLoading(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // cache rotation when entering
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Records the display rotation at creation time.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Initial tint from the toolbar theme, applied before any swatch callback arrives.
        applyTheme(-1);
    }

    /**
     * A shared-preferences file under a fixed name, separate from the activity-private file that
     * getPreferences returns for savePosition and refreshList.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode by enum name, defaulting to OFF when nothing is stored.
     */
    private RepeatMode savedRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException for a stored string that names no RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the persisted shuffle mode by enum name, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private ShuffleMode savedShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException for a stored string that names no
            // ShuffleMode constant.
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, plus the playlist's playback state name and current
     * index when a list exists, to the activity-private preferences that refreshList reads back.
     */
    private void savePosition()
	{
        if (layoutManager == null) return;
        // NO_POSITION is returned when no row is fully visible, for example a single row taller
        // than the screen or an empty list; position 0 is stored instead.
        int adapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (adapterPosition == RecyclerView.NO_POSITION)
        {
            adapterPosition = 0;
        }
        
        // getPreferences is the activity-private file, not the getPrefs file that holds the modes.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX, adapterPosition);
                if (playlist != null)
                {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
	}

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
	/**
	 * Attaches a new adapter on the first call or swaps the playlist into the existing one,
	 * scrolls back to the saved row, then, if the service is bound, consumes any pending
	 * auto-play.
	 */
	private void refreshList()
	{
        if (recyclerView == null) return;

        // The adapter is created once; later calls only replace its playlist, which keeps the
        // RecyclerView's adapter stable.
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219404);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore last scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// LIST_INDEX comes from savePosition and defaults to row 0.
		if (settings != null)
		{
	        int i = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
		}
		
		// Auto-play only starts when the service is stopped, or paused on a different list, so
		// playback of this list is never interrupted. Example: service paused on this list gives
		// isSame true, so nothing starts. The flags are cleared either way, so each request is
		// tried once.
		if (playlist != null && audioService != null)
		{
			// A specific row from the launching intent wins over the default row 0.
			if (autoPlayTrack >= 0)
			{
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
			}
			else if (autoPlayPending)
            {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
				autoPlayPending = false;
			}
		}
	}

    /**
     * Moves the local current index, hands the playlist to the service and sends a play intent
     * carrying the index; if not yet bound it also binds with that intent, otherwise it redraws
     * the controls at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // When the adapter yields no item for the position, nothing is sent to the service,
        // although the local current index has already moved.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // startIndex and auto-play are reset before the play action so that the service
            // plays exactly the index in the intent.
            audioService.startIndex = 0;
            // Auto-resume is turned off so the service plays the requested row instead of resuming
            // an earlier one.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next updateControls treat the title as stale and reload
            // the now-playing text from the service.
            titleView = null;

            // The same intent is used to bind, so a first tap before binding both starts the track
            // and connects the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Plays the tapped row through playTrack.
     */
    @Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * SHUFFLE keeps the current icon and uses the active tint; SEQUENTIAL and any other mode reset
     * the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            // mode must not be null; a switch on a null enum throws NullPointerException.
            switch (mode)
            {
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with the active tint, ALL_TRACKS uses the plain icon
     * with the active tint, and OFF uses the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator and persists the
     * name under REPEAT_MODE, where savedRepeatMode, the toggle and the menu read it next.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        // Either side may be missing; each present one is updated independently.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null so they change the mode silently; the indicator button passes
        // a message.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, redraws the indicator and
     * persists the name under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
    {
        // Choosing SHUFFLE reshuffles the local list each time, even if it was already shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service may hold its own list object, which gets the mode separately.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // When hasSameOrder reports the two lists equal, the service list is not shuffled a
            // second time. With no local list the service list is always shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                boolean sameList = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (sameList)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the preference are updated even when neither list exists, so the
        // choice applies to the next list built.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        // The view is cached in titleView; playTrack and onStop clear the cache to force a fresh
        // lookup.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Lazily finds and caches the current-time view; blinker and stopTitleBlink use the same
     * cached field.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lazily finds and caches the total-time view.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows a short toast through the single reused Toast; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The Toast is created with empty text and then given the message, so the same object
            // can carry later messages.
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

    // blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each tick applies titleBlinkVisible to the time view and then flips it, alternating
        // visible and invisible; nothing happens before currentTimeView has been found.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and forces the time visible so a pause that ends mid-blink does not leave
     * it hidden.
     */
    private void stopTitleBlink()
    {
        // Both the blinker and the cached time view must exist; otherwise nothing is stopped.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a list that matches the local one, whatever its play state;
     * callers add their own state checks.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Updates the seek bar and time once, then re-posts itself after 1000 ms only while the
     * service is playing, so ticking stops on its own after a pause or stop.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int i = audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    }
                    else
                    {
                        seekBar.setProgress(i);
                        setCurrentTime("0:00");
                    }

                    // Posting on the seek bar ties the callback to that view's message queue.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the control bar from service state: when the service holds this list it enables the
     * seek bar, sets its maximum to the duration and shows position and times; otherwise it
     * disables and resets everything to the no_track state.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service or another list in the service, the else branch resets the controls.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                // Without a track the bar stays enabled at 0.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing, not cached, or still the
                    // no_track placeholder, so an error message or title already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position -1 is shown as 0:00 with the bar at 0.
                    int i = audioService.getPosition();
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 also shows 0:00.
                    i = audioService.getDuration();
                    if (i != -1)
                    {
                        setTotalTime(TimeFormatter.format(i));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second ticker while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call; only user drags act.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Drags seek the service only when it still holds this list; the time
                        // label follows the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }
                    }
                });

                // The play/pause pair is set from the service's current state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Reset path: no service or another list is in the service.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows are redrawn so they reflect the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows pause and hides play while playing, the reverse otherwise; exactly one of the two is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only when the service also holds this list. Example: service playing
        // another list gives playing false, so play is shown.
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

    /**
     * Callbacks for the AudioService binding requested in onStart or playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; the following code allows for a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null)
            {
                // A service paused on this list starts the time blinking right after connecting.
                if (isCurrentPlaylistPlaying())
                {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that matches ours is adopted, so both sides share one
                // object with one current index; an empty or missing service list is replaced by
                // ours; a non-empty list that does not match is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // After the swap, the adapter must point at the same instance, or its rows
                    // would show a stale copy.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // startIndex and auto-resume are reset so the service does not jump to an old
                    // position when it next plays.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Same auto-play rule as refreshList; whichever of the two first has both a
                // playlist and the service performs it, then clears the flags.
                boolean isSame = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                // An explicit row from the intent wins over the default row 0.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from preferences once the service is known.
            updateShuffleIndicator(savedShuffleMode());
            updateRepeatIndicator(savedRepeatMode());
        }

        // Only serviceBound is cleared; the audioService reference and bindRequested stay as they
        // were.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Callbacks for a binding to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service reference is taken from the same kind of binder as the audio
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Switches the service to the audio_cache.dat file first, then asks it to make sure
            // Audio219404_cache.dat is loaded; this order is kept on every connection.
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Audio219404_cache.dat");
        }

        // A lost connection also drops any pending cache request.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the
     * service's mapped path exists on disk.
     */
    private boolean isCachedFileAvailable(String filePath)
    {
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Background pass that reconciles each playlist item's cache record with reality: downloaded
     * markers against files on disk, stale playing states, queued downloads and the service's
     * current item. It returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Audio219404 owner;

        /**
         * Reads owner fields from the worker thread; each loop checks isCancelled so onStop's
         * cancel ends the pass between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise nothing is reconciled and
            // false is returned.
            if (ownerPlaylist != null && owner.cacheService != null) {
                // When caching is not available, every downloaded marker is cleared below, because
                // keepDownloads makes every file check fail.
                boolean keepDownloads = CacheSettings.isAvailable();
                // Controls whether QUEUED items are handed back to the download queue.
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Without a match, no item of this list can be the service's current one.
                    boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the current
                    // item, so no item in this list counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Compared against the sentinel empty item when the service plays
                            // another list, so isCurrent is then false for every row.
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache service already knows are reconciled.
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Two markers mean downloaded: the flag and the DOWNLOADED state.
                                // A flagged item whose file is missing is unflagged; an unflagged
                                // item in DOWNLOADED state is flagged when its file exists or
                                // reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloads && owner.isCachedFileAvailable(uri))) {
                                        owner.cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepDownloads && owner.isCachedFileAvailable(uri)) {
                                        owner.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are re-queued when auto-download is on, skipping
                                // non-cacheable items and live streams; a PLAYING or STREAMING
                                // record that is not the service's current item is set to STOPPED.
                                CacheState itemStatus = cacheItem.state;
                                // Re-queuing does not set changed, so it alone does not trigger a
                                // redraw.
                                if (resumeQueued && itemStatus == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((itemStatus == CacheState.PLAYING || itemStatus == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                                    owner.cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record untouched.
                            if (isCurrentPlaylist && isCurrent) {
                                // Runs even for items the cache does not know, so the current
                                // track always gets a status entry while it plays or pauses.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded bookkeeping runs.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // continue skips items that need no change, so changed is set only
                                // for real updates.
                                if (cacheItem.downloaded) {
                                    if (keepDownloads && owner.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloadedFlag(uri, false);
                                } else {
                                    // An unflagged item not in DOWNLOADED state needs nothing.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && owner.isCachedFileAvailable(uri)) {
                                        owner.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // Boxed for the Object result type; onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task leaves the list as is, otherwise the list is
         * redrawn when changed is true.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task leaves the list untouched.
            if (isCancelled()) {
                return;
            }
            if (changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the controls; broadcasts are ignored while the service holds
     * another list, so other playback does not disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check covers every action, including position and error updates.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            String text;
            // The playback state arrives as an enum constant name in the STATE extra.
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text and the pause button and resets the
                    // time to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (Audio219404.this.seekBar != null) {
                            Audio219404.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing runs updateControls, which reloads the duration and restarts the
                    // once-a-second ticker.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Stopped resets the bar and time and shows play.
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here.
                        if (Audio219404.this.seekBar == null) {
                            Audio219404.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio219404.this.seekBar != null) {
                            Audio219404.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no_track placeholder.
                        if (Audio219404.this.statusText != null && !Audio219404.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time to the broadcast position, 0 when the extra is
                // missing.
                if (Audio219404.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    Audio219404.this.seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped blanks the title instead, unless it already shows the placeholder.
                text = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                // Example: text "Song" with the service stopped and the title showing "Song" gives
                // an empty title, not "Song".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio219404.this.statusText != null && !Audio219404.this.statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else {
                // An error broadcast shows its message in the title; a missing message leaves the
                // title as is.
                if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded list replaces the local one, a
     * missing file triggers expansion and errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentPlaylist;

            // Outcome of loading the saved JSON file.
            if ("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the local list is replaced, so it compares the service's list
                // with the old local list; it is also true when the service has no list, and
                // decides whether the new list is pushed to the service.
                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The modes come from preferences and are applied to the loaded list, so the
                // user's last choice wins over whatever the file held.
                RepeatMode repeatMode = savedRepeatMode();
                ShuffleMode shuffleMode = savedShuffleMode();

                // The manager hands the list over through a static field rather than through the
                // intent.
                Playlist pl = Audio219404_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylist carries over the playing track when the service's list matches;
                    // refreshList then rebinds the adapter and scrolls back.
                    setPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(savedShuffleMode());
                    updateRepeatIndicator(savedRepeatMode());

                    // The loaded list is written back to the file; savePlaylistToFile also sets it
                    // as the manager's current list.
                    savePlaylistToFile();

                    // Pushed a second time with startIndex reset when the service was on this list
                    // or had none.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws the controls for the new list, then blinks the time if the service
                    // is paused on it.
                    updateControls();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the loaded case, but without writing the file here, because the
                // expand request already asked the manager to save.
                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = savedRepeatMode();
                ShuffleMode shuffleMode = savedShuffleMode();

                Playlist pl = Audio219404_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(savedShuffleMode());
                    updateRepeatIndicator(savedRepeatMode());

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // spinner here.
                String status = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches the control bar buttons by view id; actions that need the service do nothing
     * while it is unbound.
     */
    @Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

            // Play hands the local list to the service and plays its current index, or row 0
            // without a list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Uses the local list's current index, so play after moving with prev/next
                    // starts the selected row.
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause is routed through a start intent to the service's pause action.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on this list, prev is sent to the service; otherwise only the
                // local selection moves, without playing, and the rows redraw.
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio219404.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        // Advances the local selection with MANUAL as the reason; nothing plays
                        // until play is pressed.
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio219404.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles from the stored mode rather than from a playlist field: SEQUENTIAL turns
                // shuffle on, any other stored mode turns it off.
                ShuffleMode shuffleMode = savedShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, message);
                }
                else
                {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast
                // naming the new mode.
                RepeatMode repeatMode = savedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        {
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(RepeatMode.ONE_TRACK, message);
                            break;
                        }
                    case ONE_TRACK:
                        {
                            String message = getString(R.string.repeating_all_songs);
                            setRepeatMode(RepeatMode.ALL_TRACKS, message);
                            break;
                        }
                    case ALL_TRACKS:
                        {
                            String message = getString(R.string.repeat_is_off);
                            setRepeatMode(RepeatMode.OFF, message);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the options menu: share is forced into the toolbar, and refresh is kept only for
     * lists that need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is disabled the item is removed rather than hidden.
        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so startRefreshAnimation can attach the spinner.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now.
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Replaces the refresh icon with a spinner; without a menu item yet it records progressPending
     * so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(new ProgressBar(this));
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request, so a later menu build does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        // Reset even when no menu item exists.
        progressPending = false;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                ShuffleMode shuffleMode = savedShuffleMode();
                // Any stored mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                RepeatMode repeatMode = savedRepeatMode();
                // Starts at off, so a mode outside the two cases checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true directly; the rest go to the base class, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Shows a toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it.
                savePosition();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // Builds the share text from the service's now-playing title, then from the local
                // current item, then from the accent name.
                String text = "";
                // With a track loaded, the title is wrapped in listening_to and a shareable item's
                // URI is appended. Example: title "Song" with URI u gives the listening_to text
                // for "Song", a space, then u.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        // A space is inserted only when text already exists, so a share with no
                        // title is just the URI.
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without service playback, the local current item is formatted by
                    // buildTrackLabel.
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                // Last fallback names the accent color through listening_to, so the share text is
                // not empty.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AccentColors.getName(Audio219404.this, accentColor));
                }

                // Starts the plain-text share intent directly, without a chooser.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class is also asked and its
            // answer is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // The repeat entries need a playlist; without one they fall through to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio219404_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch with interruption and drops the service reference; the binding
     * itself is released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        // A cancelled task cannot deliver its result to this destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

	/**
	 * Reloads the banner when the base class signals a delayed ad load.
	 */
	@Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
	/**
	 * Binds the audio service if not already bound or binding, registers the three receivers and
	 * redraws the controls, which show the reset state until the connection arrives.
	 */
	@Override
    protected void onStart()
    {
		super.onStart();

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while one is pending; bindService with
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop restores, so
        // registrations are not doubled.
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
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results are listened for on the same local manager.
        if (ringtoneReceiver == null)
        {
			IntentFilter filter;
			
			filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
		}

        // Listens for the five playlist manager outcomes under this activity's action prefix.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so it shows the reset state first.
        updateControls();
    }
    
	/**
	 * Saves the playlist, cancels the cache task, unbinds the service, unregisters the receivers
	 * and drops cached views, undoing onStart.
	 */
	@Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving, to avoid a second save of the same file.
        if (playlistExpandable && !Audio219404_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }

        // Cancelling with interruption stops the reconciliation loop between items.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use.
        titleView = null;
        seekBar = null;

        // Clears the spinner and progressPending so they do not resume on restart.
        stopRefreshAnimation();
    }

    /**
     * When the list is expandable, it resyncs with the manager: an EXPANDED status re-runs the
     * expansion, SAVED reloads the file if it is older than a day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Fixed resource lists need no resync.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // The status reflects what the manager last finished.
            PlaylistStatus status = Audio219404_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same one-day limit onCreate uses for a
                // fresh start.
                final long MAX_AGE_MILLISECONDS = 24L * 60L * 60L * 1000L;
                loadPlaylistFile(MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Handles the return from the system write-settings screen; other request codes pass straight
     * to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION:
                // Granted: continue with the storage step for the remembered request. Denied:
                // forget the request.
                if (canWriteSettings())
                {
                    if (pendingRequest != -1 && pendingPosition != -1)
                    {
                        handleStoragePermission(pendingRequest, pendingPosition);
                    }
                }
                else
                {
                    // Clearing both values ends the flow, so a late permission callback has no
                    // position to use.
                    pendingRequest = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request and position, then either asks for storage permission (with an
     * explanation first when Android advises one) or, when already granted, sets the sound at
     * once. Request 1 means ringtone, 2 notification and 3 alarm.
     */
    private void handleStoragePermission(int request, int position)
    {
        // Stored first because every later step, including the dialog and permission callbacks,
        // reads these fields.
        pendingRequest = request;
        pendingPosition = position;

        // The runtime request uses the request value as its code, so onRequestPermissionsResult
        // can map it back to the sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // The explanation dialog is shown only when Android reports that a rationale should be
            // offered.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the field, not the parameter, so the request made from the
                                // dialog matches what was stored.
                                ActivityCompat.requestPermissions(Audio219404.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // Without a rationale the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        }
        else
        {
            // Already granted: the sound is set now and the pending values are cleared.
            switch (request)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after use so a later callback does not repeat the action.
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Records the request, explains why write access to system settings is needed, and on OK opens
     * the system screen for this package; the answer arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int request, int position)
    {
        // Stored before the dialog so onActivityResult can continue with the same request.
        pendingRequest = request;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent;

                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        // Started for a result so onActivityResult can check canWriteSettings
                        // again.
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Context-menu items encode the list position as the item id and the action as the group id.
     * Example: the Share entry for row 3 has group 4 and id 3, so case 4 shares playlist item 3.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The position travels as the item id set in onCreateContextMenu.
		int pos = item.getItemId();

		if (pos != -1)
		{
	        // The group id selects the action.
	        int group = item.getGroupId();

            switch (group)
			{
				// Sound entries first need permission to write system settings, then storage
				// permission; either path returns true at once while the rest runs through dialogs
				// and callbacks.
				case 1: // ringtone
					if (ringtoneEnabled)
                    {
                        // Before Android M this is always true, so the flow goes straight to the
                        // storage check.
                        boolean canWriteRingtone = canWriteSettings();
                        if (canWriteRingtone)
                        {
                            handleStoragePermission(PERMISSION_REQUEST_RINGTONE, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, pos);
                        }

                        return true;
                    }
					break;

				case 2: // notification
					if (notificationEnabled)
                    {
                        boolean canWriteNotifications = canWriteSettings();
                        if (canWriteNotifications)
                        {
                            handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, pos);
                        }

                        return true;
                    }
					break;

				case 3: // alarm
					if (alarmEnabled)
                    {
                        boolean canWriteAlarm = canWriteSettings();
                        if (canWriteAlarm)
                        {
                            handleStoragePermission(PERMISSION_REQUEST_ALARM, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, pos);
                        }

                        return true;
                    }
					break;
					
				// Shares the formatted label of the selected row.
				case 4: // share
					if (shareEnabled)
                    {
                        String text = "";

                        Intent i = null;
                        // A missing list or row shows an error toast and falls through, ending at
                        // the shared return true below.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null)
                            {
                                text = buildTrackLabel(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AccentColors.getName(Audio219404.this, accentColor));
                                }

                                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                i = sharingIntent;
                            }
                            else
                            {
                                Toast.makeText(Audio219404.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio219404.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null)
                        {
                            startActivity(i);
                            return true;
                        }
                    }
					break;

                // Records the row and shows the progress dialog; onPrepareDialog starts the actual
                // fetch for trackInfoItem.
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Must be set before showDialog, because onPrepareDialog reads it.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Asks the cache service to download the row and hands it a PendingIntent that
                // plays this row through AudioService, with the playlist id, manager prefix, title
                // and a nested PendingIntent that reloads the playlist file.
                case 11: // download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Distinct request codes from IdGenerator keep the PendingIntents
                            // apart, since Android treats PendingIntents with the same intent and
                            // request code as one and ignores differing extras.
                            int messageCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names AudioService explicitly rather than the bound
                            // instance, as it can be fired later.
                            Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219404_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                            }
                            // The nested PendingIntent asks the manager to load the saved playlist
                            // file.
                            Intent loadIntent = Audio219404_PlaylistManager.newLoadIntent(this, "Audio219404_playlist.json");
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 creates or reuses the PendingIntent for this request code.
                            PendingIntent pendingIntent = PendingIntent.getService(this, messageCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // start intent carries the URI, the autoplay flag and the
                                // PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // The application context is used so the intent is not tied to
                                    // this activity.
                                    Intent serviceIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }

                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, skipping non-cacheable rows and live
                // streams.
                case 12: // queue
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Direct call when bound; otherwise a DOWNLOAD intent with AUTOPLAY
                            // false.
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(audioItem.uri);
                                return true;
                            }

                            // Same DOWNLOAD action as the download case, but without a
                            // PendingIntent.
                            Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                // Cancel needs the bound cache service; there is no intent fallback.
                case 13: // cancel
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Play and play linked both go through playTrack.
                case 14: // play
                case 15: // play linked
                    playTrack(pos);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pauses only when the service holds this list and this row is current; otherwise
                // it falls through.
                case 16: // pause
                    if (audioService != null && playlist != null)
                    {
                        // Both conditions must hold, so pausing another row does nothing.
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // For the current row it seeks the service to 0 and resets the stored progress;
                // for any other row it only resets the stored progress. The rows then redraw.
                case 18: // restart
                    if (audioService != null && playlist != null)
                    {
                        boolean isSame = playlist.matches(audioService.getPlaylist());
                        boolean updated = false;
                        // A current row also requires the service to hold this list.
                        boolean isCurrent = isSame && playlist.isCurrentIndex(pos);
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            // Seek to 0 restarts the playing track without reloading it.
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(pos), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null)
                        {
                            // Resets the progress stored for the row's URI without touching
                            // playback.
                            cacheService.setProgress2(playlist.getUri(pos), 0);
                            updated = true;
                        }

                        // True is returned here only when the adapter exists; otherwise the shared
                        // return true below is reached.
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly when bound, otherwise through a DELETE start
                // intent.
                case 19: // delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                // Unknown groups go to the base class.
                default:
                    return super.onContextItemSelected(item);
			}

            // Known groups whose conditions failed still report the item as handled.
            return true;
		}

        // Items with id -1 go to the base class.
        return super.onContextItemSelected(item);
    }

	/**
	 * Adds entries for the long-pressed row, each using the position as item id and the action
	 * number as group id, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos)
	{
        // Invalid rows get no menu at all.
        if (playlist == null || !playlist.isValidIndex(pos))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item.
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone-capable device.
        if (ringtoneEnabled && canSetRingtone())
        {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
	}

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                // Any other type throws, so callers must pass one of the three constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Asks the manager to load the saved JSON file, passing the age limit in milliseconds as
     * MAX_AGE_MILLISECS. onCreate passes 0 while restoring a fetch or open dialog and one day
     * otherwise.
     */
    private void loadPlaylistFile(long minAgeMilliseconds)
    {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.action.LOAD", null, this, Audio219404_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219404_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMilliseconds);
        startService(intent);
    }

    /**
     * Asks the manager to write the current list to the JSON file.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.action.SAVE", null, this, Audio219404_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219404_playlist.json");
        // The list is handed over through the manager's static field before the intent is sent, so
        // the service reads this list when it runs.
        Audio219404_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to expand the list from the resource arrays and save it afterwards, then
     * starts the spinner; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219404_PlaylistManager.class);
        // The builder is seeded with name, id and modes but no tracks; the manager fills the
        // tracks from the resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_ID;
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = savedShuffleMode();
        builder.repeatMode = savedRepeatMode();
        builder.id = getClass().getName();

        // The seed list is set before startService so the manager finds it when the intent runs.
        Audio219404_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219404_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219404_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219404_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219404_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219404_playlist.json");
        // Tells the manager to write the file after expanding.
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    // hands the playlist to the audio service, keeping the current track when it is the same list
    private void setPlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list nothing happens.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service holds a different object than the local list but it matches the
                // new one, the playing track is carried over. The service's index is used if it
                // still points at the playing item; otherwise the new list is searched by item,
                // then by URI. Example: service index 2 while its playing item sits at 5 in the
                // new list, so 5 is used.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service list for another playlist is left alone and nothing is handed
                    // over.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // -1 means the service list has no current row.
                    int current = servicePlaylist.getCurrentIndex();
                    // The index is checked against the playing item because the service list may
                    // have been reordered since.
                    if (current == -1 || !servicePlaylist.getItem(current).isSameAs(audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1)
                            {
                                current = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            current = -1;
                        }
                    }

                    // Only a valid index is applied; -1 leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(current))
                    {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no list, when it holds the local object, or when its
            // list matched the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Formats a row for sharing: title, then album, artist and year in parentheses when present,
     * then the URI when the item is shareable; an untitled item falls back to its URI. The result
     * is wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String label = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            // Example: title "Song", album "B", artist "A", no year gives "Song (B, A)".
            if (title != null && title.length() > 0)
            {
                label = title;

                {
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;
                    if (hasAlbum || hasArtist || hasYear)
                    {
                        label += " (";

                        if (hasAlbum)
                        {
                            label += album;

                            if (hasArtist)
                            {
                                label += ", " + artist;
                            }

                            if (hasYear)
                            {
                                label += ", " + year;
                            }
                        }
                        else if (hasArtist)
                        {
                            label += artist;
                            if (hasYear)
                            {
                                label += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            label += year;
                        }

                        label += ")";
                    }
                }

                // The URI is appended only for titled items, separated by a space.
                if (audioItem.isShareable())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }

                    label += audioItem.uri;
                }
            }
            else
            {
                // An untitled item with no URI leaves the label empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    label = audioItem.uri;
                }
            }
        }

        // Even an empty label is wrapped in the listening_to text.
        String trackLabel = getString(R.string.listening_to, label);
        return trackLabel;
    }

    /**
     * True when the app may change system settings, such as the default sounds.
     */
    private boolean canWriteSettings()
    {
        // From Android M the user grants write-settings access separately; earlier it is granted
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * False only on a device that reports no phone radio; a missing TelephonyManager counts as
     * capable.
     */
    private boolean canSetRingtone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, the row and its type, then starts SetRingtoneService with the item,
     * the playlist folder and the sound type; every failure shows a toast instead.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        final int type = ringtoneType;

        // Requires mounted external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null and shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    // Live streams cannot be set as a sound; the toast names the sound type.
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream)
                    {
                        final String message = getSoundTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, message);
                        Toast.makeText(Audio219404.this, text, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type is refused on devices without telephony;
                        // notification and alarm go ahead.
                        Toast.makeText(Audio219404.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item goes to the service as an extra along with the asset folder and the
                    // type.
                    Intent intent = new Intent(Audio219404.this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                else
                {
                    Toast.makeText(Audio219404.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio219404.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio219404.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The dialog is built and shown in one chain and is not kept.
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the request code back to the sound type and sets the sound for pendingPosition when the
     * first permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // An empty grant array, as with an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed to the base class.
        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * True when the path is non-null and differs from lastBadHtml; a null path returns false.
     */
    private boolean isDifferentFromLastBad(String path)
    {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Called with the fetch result, possibly from a background callback; it clears the in-flight
     * markers and posts the UI work so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // Cleared first so the progress dialog's cancel and onSaveInstanceState no longer see a
        // running fetch.
        trackInfoTask = null;
        trackInfoItem = null;

        // The handler was created on the main thread, so the dialog work runs there.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast;

                    // The empty metadata instance is compared by identity as the no-metadata
                    // marker.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String EOL = System.getProperty("line.separator");
                        // With a stream song title, the item title and song title are joined by
                        // two line separators.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + EOL + EOL + metadata.getSongTitle() : audioItem.title;

                        StringBuilder sb = new StringBuilder();
                        // Stream status, listener counts, peak, maximum and bitrate each become
                        // one line of the shoutcast section.
                        sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(EOL)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(EOL)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(EOL)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(EOL)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Blank artist, album and year hide those sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts at the top of its description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which fills the dialog from these
                    // fields.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the fetch
     * for trackInfoItem; it runs each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Needs the view created in onCreateDialog and an open dialog.
                if (!showingTrackInfo || trackInfoView == null) break;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Each section's heading, divider and text are shown or hidden together, depending
                // on whether the text is non-empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The description section also restores the scroll offset.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the info fetch for trackInfoItem while the spinner shows.
            case DIALOG_PROGRESS:
            {
                final AudioItem audioItem = trackInfoItem;
                // Without an item, the spinner is removed in a posted call, after this prepare has
                // returned.
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    break;
                }

                // Non-live items use AssetInfoTask for bundled assets and StreamInfoTask
                // otherwise; live streams use MetadataTask, unless the URI equals lastBadHtml.
                boolean isLive = audioItem.type.isLiveStream();
                if (!isLive)
                {
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new Audio219404_TrackInfoReceiver(this, audioItem);

                    // Assets are read through a file descriptor from the app's assets.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "f" and file "a.mp3" give "f/a.mp3"; a null or empty
                            // folder uses the file name alone.
                            String pathInAssets = folder != null && !"".equals(folder) ?  folder + "/" + fileName  : fileName;
                            // openFd throws IOException for a missing asset or one that cannot be
                            // opened as a file descriptor, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(pathInAssets) });
                        }
                        catch (IOException ioe)
                        {
                            // On failure the empty info is shown, posted so the dialog code runs
                            // after this prepare.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote files go to StreamInfoTask with the item URI.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    }
                }
                else
                {

                    // A URI equal to lastBadHtml skips the network fetch.
                    if (isDifferentFromLastBad(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        final MetadataTask.DownloadListener receiver = new Audio219404_TrackInfoResultListener(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(receiver);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        // Shows the empty info straight away.
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                break;
            }
        }
    }

	/**
	 * Creates the two dialogs once; removeDialog discards them so they are created afresh next
	 * time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
        {
        	case DIALOG_TRACK_INFO:
        		LayoutInflater inflater = LayoutInflater.from(this);
        		// The inflated view is kept in trackInfoView for onPrepareDialog and
        		// onSaveInstanceState.
        		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
       			
        		return new AlertDialog.Builder(this)
             		.setTitle(R.string.track_info_dialog_title)
             		.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // OK and cancel both clear showingTrackInfo, so the scroll offset is
                            // no longer saved.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .create();
              
      		case DIALOG_PROGRESS:
      			ProgressDialog dialog = new ProgressDialog(this);
      			dialog.setMessage(getString(R.string.getting_track_info));
      			dialog.setIndeterminate(true);
      			// Cancelling the spinner cancels the fetch and removes the dialog; with no running
      			// task the dialog is only dismissed.
      			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      			{
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // removeDialog runs inside this check, so the next DIALOG_PROGRESS is
                        // built fresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
      			return dialog;
        }
        return super.onCreateDialog(id);
    }

}
