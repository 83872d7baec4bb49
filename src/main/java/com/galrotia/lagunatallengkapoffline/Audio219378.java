/*
 * Shows one fixed track list in a RecyclerView and drives playback through a bound AudioService,
 * with an AudioCacheService for downloads, and keeps the list, the control bar and the service in
 * step. The list is built straight from resource arrays, or, when Playlist.isExpandable says so,
 * loaded or expanded by the Audio219378_PlaylistManager service, which hands the result back
 * through a static slot and a local broadcast. onStart binds the audio service and registers three
 * local broadcast receivers, and onStop undoes both. When the binding connects, the activity's
 * playlist and the service's playlist are reconciled and any pending auto-play starts. Buttons,
 * list taps and menu choices become intents started on the service, and the receivers push state
 * changes back into the seek bar, the play/pause buttons and the title. Shuffle and repeat modes
 * are stored in shared preferences and copied onto both the local and the service playlist.
 */
package com.galrotia.lagunatallengkapoffline;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity is its own click, row-click and context-menu listener; refreshList passes this as
 * all three callbacks when it creates the AudioListAdapter, so row taps arrive in onItemClick and
 * long-press menus in onCreateContextMenu.
 */
public class Audio219378 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AccentColors.getDefault; the share actions pass it to
     * AccentColors.getName to build the fallback "listening to" text.
     */
    int appNameResId;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * The pending set-as-sound request: 1, 2 or 3 from the context menu, and -1 for none. It must
     * survive the trip to the system settings screen and the permission dialog, so each exit path
     * of that flow resets it to -1.
     */
    private int storageRequestType;
    /**
     * Playlist row the pending set-as-sound request applies to, or -1; always set and cleared
     * together with storageRequestType.
     */
    private int storageRequestTrack;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Colour for active controls (play, pause, times, title, and the shuffle or repeat icon while
     * that mode is on); applyToolbarTheme replaces the constructor default.
     */
    private int accentColor;
    /**
     * Colour for indicators whose mode is off; applyToolbarTheme derives it from accentColor
     * through the toolbar theme.
     */
    private int iconTint;
    /**
     * True between onServiceConnected and onStop or a disconnect; onStop unbinds only while it is
     * set.
     */
    private boolean serviceBound;
    /**
     * Set when a bind is requested, so a second onStart before the connection arrives does not
     * bind a second time.
     */
    private boolean serviceBinding;
    private boolean allowRingtone;
    private boolean allowNotificationSound;
    private boolean allowAlarmSound;
    private boolean allowShare;
    private boolean showShareAction;
    /**
     * Null until the first onServiceConnected, so nearly every playback action checks it;
     * onDestroy drops it, while a disconnect only clears serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private Audio219378.AudioServiceReceiver audioServiceReceiver;
    private Audio219378.SetRingtoneReceiver setRingtoneReceiver;
    private Audio219378.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped by each blink tick to alternate the current-time label between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible;
    private Audio219378.CacheSyncTask cacheSyncTask;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; track-info
     * callbacks use it to reach the UI thread.
     */
    private final Handler mainHandler;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the contents of the track-info dialog so it can be redrawn after
     * recreation; showTrackInfoAsync fills them and onPrepareDialog shows each one only when it is
     * non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running or about to start; it is parcelled into the saved state
     * so a lookup begun before recreation counts as restored work.
     */
    AudioItem pendingItem;
    /**
     * Background info lookup that is running; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a track URI by isNewBadHtml; while the two match, the stream-metadata fetch is
     * skipped and the dialog opens with empty metadata.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    /**
     * True when the list comes from the playlist manager service instead of the resource arrays;
     * onStop and onRestart then save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; the first point where the
     * list and the service both exist plays track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private int displayRotation;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1; it takes
     * priority over autoPlayPending and is cleared once it has been used.
     */
    private int autoPlayTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * then applies it, and it is also kept across recreation.
     */
    private boolean refreshVisible;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheRequest cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnectionService;
    /**
     * Runs the toggling runnable built in the constructor; startBlink and stopBlink drive it on
     * pause and resume.
     */
    private Blinker blinkAnimator;
    /**
     * Self-rescheduling seek-bar updater; see the constructor for when it stops.
     */
    private Runnable progressUpdater;

    /**
     * Sets the sentinels (-1 means none for the request, track, rotation and auto-play fields) and
     * builds the service connections and runnables before onStart can bind with them.
     */
    public Audio219378() {
        this.appNameResId = -1;
        this.storageRequestType = -1;
        this.storageRequestTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.iconTint = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.allowRingtone = true;
        this.allowNotificationSound = true;
        this.allowAlarmSound = true;
        this.allowShare = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is this app's ServiceBinder, and the service is read through its
                // serviceRef; the checks below still allow that value to be null.
                Audio219378.this.audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
                Audio219378.this.serviceBound = true;
                // Redraws the controls first so the seek bar, times and title match the service
                // before the playlists are reconciled.
                Audio219378.this.refreshPlaybackUi();
                // A service that is paused on this list shows the blinking current-time label as
                // soon as the screen reattaches.
                if(Audio219378.this.audioService != null && Audio219378.this.isPlayingThisPlaylist() && Audio219378.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio219378.this.startBlink();
                }

                // Reconciliation needs both sides: a list that is still loading through the
                // playlist manager is handled later by PlaylistManagerReceiver.
                if(Audio219378.this.playlist != null && Audio219378.this.audioService != null) {
                    Playlist servicePlaylist = Audio219378.this.audioService.getPlaylist();
                    // A service holding a non-empty list that matches ours wins: the activity
                    // adopts the service's instance so both share one current index and play
                    // state, and the adapter is pointed at it.
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Audio219378.this.playlist.matches(servicePlaylist)) {
                            Audio219378.this.playlist = servicePlaylist;
                            Audio219378.this.audioService.startIndex = 0;
                            Audio219378.this.audioService.setAutoResume(false);
                            AudioListAdapter adapter = (AudioListAdapter)Audio219378.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // A service with no list or an empty list receives the activity's list
                        // instead; auto-resume is switched off in both branches.
                        Audio219378.this.audioService.setPlaylist(Audio219378.this.playlist);
                        Audio219378.this.audioService.startIndex = 0;
                        Audio219378.this.audioService.setAutoResume(false);
                    }

                    // Because && binds tighter than ||, this reads "stopped, or paused on a
                    // different list". A service paused on this same list therefore does not
                    // restart when the screen reopens; a stopped service, or one paused on another
                    // list, does.
                    boolean mayAutoPlay = Audio219378.this.audioService.isStopped() || Audio219378.this.audioService.isPaused() && !Audio219378.this.playlist.matches(Audio219378.this.audioService.getPlaylist());
                    // An explicit track from the intent wins over the generic play-from-start;
                    // both flags are cleared even when mayAutoPlay is false, so a later rebind
                    // does not replay.
                    if(Audio219378.this.autoPlayTrack >= 0) {
                        if(mayAutoPlay) {
                            Audio219378.this.playTrack(Audio219378.this.autoPlayTrack);
                        }
                        Audio219378.this.autoPlayTrack = -1;
                        Audio219378.this.autoPlayPending = false;
                    } else if(Audio219378.this.autoPlayPending) {
                        if(mayAutoPlay) {
                            Audio219378.this.playTrack(0);
                        }
                        Audio219378.this.autoPlayPending = false;
                    }
                }

                // Redraws the shuffle and repeat icons from the stored modes, which may differ
                // from what the layout showed.
                Audio219378.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last value, so code that checks
                // it for null can still reach the old service object.
                Audio219378.this.serviceBound = false;
            }
        };
        this.cacheConnectionService = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The cache service is read through the binder's serviceRef in the same way as the
                // audio service.
                Audio219378.this.audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
                Audio219378.this.cacheServiceBound = true;
                // Switches the service to the shared "audio_cache.dat" file and then makes sure
                // this screen's own cache file is loaded; this pair runs on every connect.
                Audio219378.this.audioCacheService.switchTo("audio_cache.dat");
                Audio219378.this.audioCacheService.ensureLoaded("Audio219378_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio219378.this.cacheServiceBound = false;
                Audio219378.this.cacheConnection = null;
            }
        };
        // Each tick applies the current blinkVisible value and then flips it, so successive ticks
        // alternate VISIBLE (0) and INVISIBLE (4); a missing label makes the tick do nothing.
        this.blinkAnimator = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if(Audio219378.this.currentTimeView != null) {
                    if(Audio219378.this.blinkVisible) {
                        Audio219378.this.currentTimeView.setVisibility(0);
                    } else {
                        Audio219378.this.currentTimeView.setVisibility(4);
                    }

                    Audio219378.this.blinkVisible = !Audio219378.this.blinkVisible;
                }
            }
        });
        // Moves the seek bar and the time label once a second. It posts itself again through the
        // seek bar only while the service reports playing, so a pause, a stop or onStop nulling
        // seekBar ends the loop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio219378.this.audioService != null) {
                    if(Audio219378.this.seekBar != null) {
                        int position = Audio219378.this.audioService.getPosition();
                        // getPosition returns -1 when there is no position; the bar still receives
                        // that value but the label shows "0:00" instead of a formatted time.
                        if(position != -1) {
                            Audio219378.this.seekBar.setProgress(position);
                            Audio219378.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio219378.this.seekBar.setProgress(position);
                            Audio219378.this.setCurrentTime("0:00");
                        }

                        if(Audio219378.this.audioService.isPlaying()) {
                            Audio219378.this.seekBar.postDelayed(Audio219378.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the analytics event name, "audio_event", from the lower-cased type name.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219378_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is pending, the flow continues to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.storageRequestType != -1 && this.storageRequestTrack != -1) {
                    this.saveWithPermission(this.storageRequestType, this.storageRequestTrack);
                }
            } else {
                this.storageRequestType = -1;
                this.storageRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music-control bar by view id; play, pause and stop do nothing until the
     * service is bound.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play hands the activity's list to the service and starts at the playlist's
                    // current index, or 0 with no list; player type 0 is the same value that
                    // onStart sends when binding.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return;
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return;
                }
            } else if(id == R.id.prev) {
                // While the service plays this list it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn to show the new
                // current row, without starting playback.
                if(this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                    return;
                }

                if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if(id == R.id.next) {
                // Next mirrors Previous: the service advances when it owns this list, otherwise
                // the local playlist advances with reason MANUAL and the list is redrawn.
                if(this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                    return;
                }

                if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the mode stored in preferences and
                // shows a toast naming the new mode.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode;
                // setRepeatMode stores and applies it.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the content view and toolbar, so the findViewById lookups below
        // rely on super.onCreate having run first.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio219378_activity_title);

        // The control bar is a ViewStub filled with music_controls; setInflatedId(-1) lets the
        // inflated root keep the id from its own layout instead of one given by the stub.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(8);
            }
        }

        // The buttons are looked up only when not cached yet; each listener is attached only when
        // its view exists in this layout.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // List
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change;
        // the rows still rebind.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Fills the app-name resource id once; it is used later for the fallback share text.
        if(this.appNameResId == -1) {
            this.appNameResId = AccentColors.getDefault(this);
        }

        // Becomes true when the saved state shows the track-info dialog was open or a lookup was
        // pending; the playlist load below then asks for a maximum age of 0 instead of a day.
        boolean restoredFromSavedState = false;
        if(savedInstanceState != null) {
            restoredFromSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredFromSavedState;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                restoredFromSavedState = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text, such as an error message or "no track", before the
            // service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        boolean fromNotification = false;
        if(startIntent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the start only on a first launch: a recreation (non-null state) or a
        // launch from the playback notification leaves the current playback alone.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is not already loading, decide how the list is built: expandable lists
        // are loaded through the manager service, others are built here from the resource arrays.
        if(!Audio219378_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219378_track_types, R.array.Audio219378_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; with the dialog open or a lookup restored, 0 is passed
                // instead. Example: a fresh launch sends 86400000, a recreation with the info
                // dialog showing sends 0.
                long maxAgeMillis = !this.showingTrackInfo && !restoredFromSavedState?86400000L:0L;
                this.loadPlaylistFile(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from the file, title, description
                // and type arrays; the stored shuffle and repeat modes are applied, and the class
                // name becomes the playlist id used to match lists with the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio219378/playlist_696541_495624_219378";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio219378_track_files, R.array.Audio219378_track_titles, R.array.Audio219378_track_descriptions, R.array.Audio219378_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // A load is already in progress, as after a rotation: only a fresh instance recomputes
            // the flags, since restored ones came from the bundle, and the spinner is shown again
            // if the manager is expanding.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219378_track_types, R.array.Audio219378_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio219378_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Hardware volume keys control stream 3, AudioManager's music stream, while this screen is
        // in front.
        this.setVolumeControlStream(3);

        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Stores the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no palette colour has arrived yet, so the toolbar theme's primary text colour
        // is used for the controls.
        this.applyToolbarTheme(-1);
    }

    /**
     * Asks the playlist manager service to load Audio219378_playlist.json; the result comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.action.LOAD", (Uri)null, this, Audio219378_PlaylistManager.class);
        loadIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219378_playlist.json");
        loadIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info sheet and dialog 3 the "getting track info" spinner;
        // onPrepareDialog fills 2 and starts the lookup for 3.
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo so the dialog is not reopened
                        // after recreation.
                        Audio219378.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio219378.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and removes dialog 3, so the
                // next request builds and prepares it again and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio219378.this.pendingTask != null) {
                            Audio219378.this.pendingTask.cancel(true);
                            Audio219378.this.pendingTask = null;
                            Audio219378.this.pendingItem = null;
                            Audio219378.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share appears as an always-shown toolbar action (2 is SHOW_AS_ACTION_ALWAYS) with its
        // own icon, or is removed when sharing is off.
        if(this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is applied now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshVisible) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class overload with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A lookup still running when the activity dies is cancelled so its callback does not open
        // a dialog on a dead activity.
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Returning true consumes the item; the shuffle cases return false after acting, so the base
     * class also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mnuItem) {
        boolean mnuId;
        switch(mnuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                mnuId = true;
                break;
            case R.id.refresh:
                // Saves the list position first, then re-expands the playlist from resources in
                // the background; the spinner replaces the refresh icon until PLAYLIST_EXPANDED or
                // an expand error arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                mnuId = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    // The menu's repeat choices pass no message, so setRepeatMode shows no toast;
                    // without a playlist they fall through to the base class.
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    mnuId = true;
                    break;
                }
                mnuId = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    mnuId = true;
                    break;
                }
                mnuId = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    mnuId = true;
                    break;
                }
                mnuId = false;
                break;
            case R.id.share: {
                // Share text priority: the service's now-playing text wrapped in listening_to plus
                // the track URI when shareable; else the local current item through describeItem;
                // else "listening to" plus the app name. Example: now playing "Song", shareable
                // URI "u" gives the formatted text, a space, then "u".
                String formattedNowPlayingText = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is treated like empty
                    // text.
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        formattedNowPlayingText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable()) {
                        if(formattedNowPlayingText.length() > 0) {
                            formattedNowPlayingText = formattedNowPlayingText + " ";
                        }

                        formattedNowPlayingText = formattedNowPlayingText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    formattedNowPlayingText = this.describeItem(this.playlist.getCurrentItem());
                }

                if(formattedNowPlayingText.length() == 0) {
                    formattedNowPlayingText = this.getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.appNameResId)});
                }

                // A plain-text SEND intent is started directly, without a chooser.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", formattedNowPlayingText);
                this.startActivity(shareIntent);
                mnuId = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                mnuId = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                mnuId = false;
                break;
            // Stop from the menu is consumed even when the service is not bound.
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                mnuId = true;
                break;
            default:
                mnuId = false;
                break;
        }

        return mnuId?true:super.onOptionsItemSelected(mnuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state on every pause, since the activity may not
        // return.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set; each optional section (artist,
        // album, year, shoutcast, description) shows its heading, divider and text when its string
        // is non-empty and hides all three (GONE, 8) when not.
        if(id == 2) {
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
                String title = this.trackInfoTitle;
                // An empty or missing title shows the track_has_no_title string instead.
                if(title == null || title.length() <= 0) {
                    title = this.getString(R.string.track_has_no_title);
                }

                titleView.setText(title);
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(0);
                }

                if(line != null) {
                    line.setVisibility(0);
                }

                if(text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(0);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(8);
                }

                if(line != null) {
                    line.setVisibility(8);
                }

                if(text != null) {
                    text.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(0);
                }

                if(line != null) {
                    line.setVisibility(0);
                }

                if(text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(0);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(8);
                }

                if(line != null) {
                    line.setVisibility(8);
                }

                if(text != null) {
                    text.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(0);
                }

                if(line != null) {
                    line.setVisibility(0);
                }

                if(text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(0);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(8);
                }

                if(line != null) {
                    line.setVisibility(8);
                }

                if(text != null) {
                    text.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(heading != null) {
                    heading.setVisibility(0);
                }

                if(line != null) {
                    line.setVisibility(0);
                }

                if(text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(0);
                }
            } else {
                if(heading != null) {
                    heading.setVisibility(8);
                }

                if(line != null) {
                    line.setVisibility(8);
                }

                if(text != null) {
                    text.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // Scroll to saved position
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio219378_TrackInfoResultListener callback = new Audio219378_TrackInfoResultListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfoAsync(item, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                Audio219378_TrackInfoReceiver callback = new Audio219378_TrackInfoReceiver(this, item);
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.pendingTask = assetTask;

                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder when it has one.
                        // Example: folder "music", URI "a.mp3" opens "music/a.mp3"; no folder
                        // opens "a.mp3".
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if(folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if(this.mainHandler != null) {
                            this.mainHandler.post(new Audio219378_TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }

                StreamInfoTask streamTask = new StreamInfoTask(callback);
                this.pendingTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the lookup cannot start, so an error toast is posted instead.
            if(this.mainHandler != null) {
                this.mainHandler.post(new Audio219378_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens; OFF is the default repeat item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Puts a fresh playlist shell with the current modes and id in the manager's static slot, then
     * sends the resource array ids for the manager to expand into it and save to
     * Audio219378_playlist.json. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
     * shows meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio219378_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio219378/playlist_696541_495624_219378";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio219378_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219378_track_files);
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219378_track_titles);
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219378_track_descriptions);
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219378_track_types);
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219378_playlist.json");
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, so the scroll state survives
     * reloads; the row layout is this screen's own audio_list_row_audio219378.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219378));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls to the row that savePlaybackState stored under "listIndex" in this activity's
        // own preferences, 0 when nothing was saved.
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Same auto-play rule as the service connection (stopped, or paused on another list);
        // whichever of the two runs with both the list and the service present starts playback.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no explicit track and nothing pending there is no auto-play to do.
                if(!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's non-configuration object;
        // onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so a lookup that was running when the activity was destroyed
        // marks the new instance as restored.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshVisible);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reloaded on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binding uses flag 1, BIND_AUTO_CREATE, so the service is created if needed; the
            // result arrives in audioConnection.
            Intent serviceIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", (Uri)null, this, AudioService.class);
            serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.audioConnection, 1);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so every start registers exactly once.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio219378.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio219378.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio219378.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Redraws the controls from whatever service reference is held now; the connection
        // callback redraws again once binding completes.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already writing the file.
        if(this.playlistExpandable && !Audio219378_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the view references makes later code look them up again; a null seekBar also
        // stops progressUpdater from rescheduling.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * Like expandPlaylist, the list travels through the manager's static slot and not through the
     * intent; only the file name goes in the extras.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.action.SAVE", (Uri)null, this, Audio219378_PlaylistManager.class);
        saveIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219378_playlist.json");
        Audio219378_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * With the refresh item present, a ProgressBar becomes its action view; without it,
     * refreshVisible records the request so onCreateOptionsMenu applies it when the menu is built.
     */
    private void showRefreshItem() {
        boolean pending = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            pending = false;
        }

        this.refreshVisible = pending;
    }

    /**
     * Restores the normal refresh icon and clears any pending spinner request.
     */
    private void hideRefreshItem() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshVisible = false;
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // -1 means the palette found no muted colour; otherwise that colour fills the control bar.
        if(mutedColor != -1) {
            this.toolbarColor = mutedColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(vibrantColor);
    }

    /**
     * A vibrant colour of -1 falls back to the toolbar theme's primary text colour. iconTint is
     * the theme's inactive variant of the chosen accent, or the accent itself when the theme
     * attribute resolves to 0.
     */
    private void applyToolbarTheme(int vibrantColor) {
        int themeId;
        if(vibrantColor == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.accentColor = vibrantColor;
        }

        this.iconTint = this.accentColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            Context themeContext = ThemeUtils.resolveTheme(this, themeId);
            this.iconTint = ThemeUtils.getInactiveColor(themeContext, this.accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent colour; the
        // shuffle and repeat indicators start with the inactive tint.
        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Step two of set-as-sound, after write-settings: with storage permission missing, it asks
     * (after a rationale dialog when Android wants one) using the request type as request code;
     * with permission held, it sets the sound at once and clears the request.
     */
    private void saveWithPermission(int requestType, int pos) {
        this.storageRequestType = requestType;
        this.storageRequestTrack = pos;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -2 for the negative button and -1 for the positive one; only OK
                        // goes on to request the permission, and every other outcome drops the
                        // request.
                        switch(which) {
                            case -2:
                                Audio219378.this.storageRequestType = -1;
                                Audio219378.this.storageRequestTrack = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio219378.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio219378.this.storageRequestType);
                                break;
                            default:
                                Audio219378.this.storageRequestType = -1;
                                Audio219378.this.storageRequestTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio219378.this.storageRequestType = -1;
                        Audio219378.this.storageRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Context-menu request types map to sound types: 1 ringtone gives 1, 2 notification
            // gives 2, 3 alarm gives 4, the values getSoundTypeName accepts.
            switch(requestType) {
                case 1:
                    this.setAsSound(pos, 1);
                    break;
                case 2:
                    this.setAsSound(pos, 2);
                    break;
                case 3:
                    this.setAsSound(pos, 4);
            }

            this.storageRequestType = -1;
            this.storageRequestTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the request types passed to requestPermissions; a result of 0
        // (granted) sets the saved track as that sound. The pending request is cleared on every
        // path, including a denial.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.storageRequestTrack, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.storageRequestTrack, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.storageRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.storageRequestType = -1;
        this.storageRequestTrack = -1;
    }

    // Hands the new playlist to the service, keeping the current track position when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a new list exists. When the service's
        // list is the activity's own object, no index work is needed; a different list that does
        // not match the new one makes the method return without handing anything over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when its item is the one playing;
                    // otherwise the playing item is found in the new list by identity, then by
                    // URI. Example: playing "b.mp3" now at row 4 of the reloaded list sets the new
                    // cursor to 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !servicePlaylist.getItem(index).isSameAs(this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's play state.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this is true there.
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // Phone type 0 is PHONE_TYPE_NONE, a device without telephony; when no TelephonyManager is
        // returned the device is treated as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Step one of set-as-sound on API 23 and up: OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes the flow; cancel or dismiss
     * drops the request.
     */
    private void requestWriteSettings(int requestType, int pos) {
        this.storageRequestType = requestType;
        this.storageRequestTrack = pos;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio219378.this.storageRequestType = -1;
                        Audio219378.this.storageRequestTrack = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        Audio219378.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Audio219378.this.storageRequestType = -1;
                        Audio219378.this.storageRequestTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio219378.this.storageRequestType = -1;
                Audio219378.this.storageRequestTrack = -1;
            }
        });
    }

    /**
     * The same click listener serves OK and Cancel; it tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and, for ringtones (type 1), a phone. Each failure toasts its own reason and only success
     * starts SetRingtoneService.
     */
    private void setAsSound(int pos, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(pos)) {
                    item = this.playlist.getItem(pos);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When an expandable screen restarts it refreshes the ads and catches up with the manager:
        // a list that was expanded is expanded again, and a saved one is reloaded with the 24-hour
        // maximum age.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219378_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the mode to the service and the local list, redraws the icon and stores the name
     * under REPEAT_MODE with a synchronous commit; the toast shows only for a non-empty message,
     * so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String loadingMsg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(loadingMsg != null && loadingMsg.length() > 0) {
            this.showToast(loadingMsg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * colour; OFF and unknown modes show the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int resId;
            switch(mode) {
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(resId));
                    repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Shuffles the local list when SHUFFLE is chosen; the service's list is shuffled separately
     * only when there is no local list or hasSameOrder reports that the two orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String loadingMsg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null?this.audioService.getPlaylist():null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // The shuffle mode is stored under PLAYLIST_MODE, the key getShuffleMode reads
                // back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(loadingMsg != null && loadingMsg.length() > 0) {
            this.showToast(loadingMsg);
        }
    }

    /**
     * One Toast object is reused, so quick toggles replace the visible text instead of queueing
     * several toasts.
     */
    private void showToast(String loadingMsg) {
        if(loadingMsg != null && loadingMsg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(loadingMsg);
                this.toast.show();
            }
        }
    }

    /**
     * Can be called from a lookup's background callback: it clears the pending fields at once and
     * moves all dialog work onto the main handler, where the spinner is removed and the info sheet
     * opens.
     */
    void showTrackInfoAsync(final AudioItem item, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio219378.this.removeDialog(3);
                    String shoutcast;
                    // Real stream metadata adds the current song after a blank line and fills the
                    // status block, one value per line: online or offline, current and unique
                    // listeners, peak, maximum and bitrate; the shared empty object gives the bare
                    // title and an empty block.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            Audio219378.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio219378.this.trackInfoTitle = item.title;
                        }

                        shoutcast = Audio219378.this.getString(metadata.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        shoutcast = shoutcast + lineSeparator + Audio219378.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
                        shoutcast = shoutcast + lineSeparator + Audio219378.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)});
                        shoutcast = shoutcast + lineSeparator + Audio219378.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)});
                        shoutcast = shoutcast + lineSeparator + Audio219378.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        Audio219378.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Audio219378.this.trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so those sections are blanked and
                    // the dialog hides them; the scroll offset restarts at the top.
                    Audio219378.this.trackInfoArtist = "";
                    Audio219378.this.trackInfoAlbum = "";
                    Audio219378.this.trackInfoYear = "";
                    Audio219378.this.trackInfoDescription = item.description;
                    Audio219378.this.trackInfoScrollY = 0;
                    Audio219378.this.showingTrackInfo = true;
                    Audio219378.this.showDialog(2);
                    Audio219378.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The stored PLAYLIST_MODE wins, SEQUENTIAL when nothing is stored; valueOf throws for a
     * stored name that is not a ShuffleMode. The list and service fallbacks are used only when the
     * preferences object is null.
     */
    Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The gate for service-driven controls and for AudioServiceReceiver: true only when the bound
     * service holds a list that matches the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Resets the bar to 0 and the label to "0:00", looking the bar up again if onStop cleared it.
     */
    void inlineResetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void setCurrentTime(String currentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it is saved in the instance state
        // and compared against the no_track string later.
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Records the first fully visible row (0 when none is) and, with a list, its play state name
     * and current index in this activity's own preferences file, separate from the getPrefs file
     * that holds the modes.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(this.lastBadHtml);
    }

    /**
     * Moves the local cursor, gives the whole list to the service and sends a play intent with the
     * row index; it does nothing when the adapter has no item at that row or the service is not
     * bound.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(listAdapter != null) {
            item = (AudioItem)listAdapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // Clearing the view reference makes refreshPlaybackUi take the service's now-playing
            // text as the title instead of keeping the old one.
            this.trackTitleView = null;
            // The play intent doubles as the bind intent when the connection was lost; otherwise
            // the controls are redrawn at once.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.audioConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing this list; in every other case,
        // including playback of another list, play is shown.
        boolean thisPlaylist = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(thisPlaylist) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(thisPlaylist) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Not bound or playing another list: a disabled, zeroed bar, "0:00" times, the no_track title
     * and no blink. Otherwise the bar takes the track's duration as its maximum, the current
     * position and both times are shown, and the once-a-second updater starts while playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                int position;
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when its view was dropped, no text is set, or the
                    // text is still the no_track placeholder, so an error message from the service
                    // stays visible.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    position = this.audioService.getPosition();
                    String timeText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTime(timeText);
                    position = this.audioService.getDuration();
                    // getDuration returns -1 when unknown, which shows as "0:00".
                    if(position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTime(timeText);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek only while this list is playing, but the time label follows the
                // drag in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio219378.this.audioService != null) {
                            if(Audio219378.this.isPlayingThisPlaylist()) {
                                Audio219378.this.audioService.seekTo(progress);
                            }

                            Audio219378.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void startBlink() {
        if(this.blinkAnimator != null) {
            this.blinkAnimator.start();
        }
    }

    private void stopBlink() {
        // Stopping also forces the label visible, since the blink may have stopped on its hidden
        // phase; with no label cached yet nothing is stopped.
        if(this.blinkAnimator != null && this.currentTimeView != null) {
            this.blinkAnimator.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, with OFF as the stored default; valueOf
     * throws for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * SHUFFLE keeps whatever icon is shown and only tints it with the accent; SEQUENTIAL and
     * unknown modes reset the shuffle icon in the inactive tint.
     */
    void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int resId;
            switch(mode) {
                case SEQUENTIAL:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(resId));
                    shuffleIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resId = R.drawable.ic_shuffle_black_24dp;
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(resId));
                    shuffleIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the modes; mode 0 is MODE_PRIVATE.
        return this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", 0);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context items carry the row index as item id and the action as group id; id -1 goes
        // straight to the base class.
        int track = menuItem.getItemId();
        if(track == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 is track info: the item becomes pendingItem and dialog 3 opens, and its
        // onPrepareDialog starts the lookup.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(track);
                if(audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        boolean handled = false;
        boolean playlistChanged = false;
        AudioItem audioItem;
        Intent serviceIntent;
        switch(groupId) {
            case 1:
                if(!this.allowRingtone) {
                    break;
                }

                // Ringtone, notification and alarm share one flow: with write-settings already
                // allowed it goes straight to the storage-permission step, otherwise the settings
                // screen comes first and onActivityResult continues.
                if(this.canWriteSettings()) {
                    this.saveWithPermission(1, track);
                    return true;
                }

                this.requestWriteSettings(1, track);
                return true;
            case 2:
                if(!this.allowNotificationSound) {
                    break;
                }

                if(this.canWriteSettings()) {
                    this.saveWithPermission(2, track);
                    return true;
                }

                this.requestWriteSettings(2, track);
                return true;
            case 3:
                if(!this.allowAlarmSound) {
                    break;
                }

                if(this.canWriteSettings()) {
                    this.saveWithPermission(3, track);
                    return true;
                }

                this.requestWriteSettings(3, track);
                return true;
            case 4:
                if(!this.allowShare) {
                    break;
                }

                // Shares describeItem's text for the long-pressed row, falling back to the
                // app-name text when that is empty; a missing list or item toasts instead.
                Intent shareIntent = null;
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(track);
                    if(audioItem != null) {
                        String formattedNowPlayingText = this.describeItem(audioItem);
                        if(formattedNowPlayingText.length() == 0) {
                            formattedNowPlayingText = this.getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.appNameResId)});
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", formattedNowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(shareIntent != null) {
                    this.startActivity(shareIntent);
                    return true;
                }
                break;
            // Group 11 downloads a cacheable, non-live track and then plays it. The PendingIntent
            // carries the row, playlist id, manager prefix, title and a load intent so the service
            // can rebuild the list; IdGenerator supplies distinct request codes so PendingIntents
            // that differ only in extras are not merged.
            case 11:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(track);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219378_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio219378_PlaylistManager.createLoadIntent(this, "Audio219378_playlist.json");
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing for the download to trigger, so
                        // an error toast is shown and the item is consumed.
                        if(autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent starts it with the same autoplay PendingIntent.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            serviceIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(serviceIntent);
                        }

                        eventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Group 12 queues a download without autoplay, either directly or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(track);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        serviceIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download only through a bound cache service.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(track);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                this.playTrack(track);
                eventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop only when the row is the service's current track in
            // this list; other rows fall through and are still consumed.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                    return true;
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    serviceIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                    return true;
                }
                break;
            // Group 18 restarts from zero: the current track in this list seeks to 0 and its
            // cached progress resets, while other rows only have their cached progress reset, and
            // the list is redrawn when anything changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    playlistChanged = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track);
                    if(playlistChanged) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(track), 0);
                        }
                        handled = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(track), 0);
                        handled = true;
                    }

                    if(handled) {
                        RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                        if(listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file directly or through a DELETE intent.
            case 19:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(track);
                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        serviceIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Groups that break out of the switch are still reported as handled.
        return true;
    }

    /**
     * Builds "title (album, artist, genre)", leaving out empty fields and the parentheses when all
     * three are empty, and appends the URI for shareable items; with no title the bare URI is
     * used. Example: title "T", no album, artist "A", genre "G", shareable URI "u" gives "T (A, G)
     * u" inside listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if(item != null) {
            String link = item.title;
            if(link != null && link.length() > 0) {
                String queryString = item.album;
                String filename = item.artist;
                String genre = item.genre;
                boolean needAlbum = queryString != null && queryString.length() > 0;
                boolean needArtist = filename != null && filename.length() > 0;
                boolean needGenre = genre != null && genre.length() > 0;
                if(needAlbum || needArtist || needGenre) {
                    link = link + " (";
                    if(needAlbum) {
                        link = link + queryString;
                        if(needArtist) {
                            link = link + ", " + filename;
                        }

                        if(needGenre) {
                            link = link + ", " + genre;
                        }
                    } else if(needArtist) {
                        link = link + filename;
                        if(needGenre) {
                            link = link + ", " + genre;
                        }
                    } else if(needGenre) {
                        link = link + genre;
                    }

                    link = link + ")";
                }

                if(item.isShareable()) {
                    if(link.length() > 0) {
                        link = link + " ";
                    }

                    link = link + item.uri;
                }

                description = link;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{description});
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int rowClicked) {
        // Only valid rows get a menu. Each entry's id is the row and its group is the action that
        // onContextItemSelected switches on; the ringtone entry also needs a phone.
        if(this.playlist != null && this.playlist.isValidIndex(rowClicked)) {
            AudioItem audioItem = this.playlist.getItem(rowClicked);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, rowClicked, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.allowRingtone && this.hasPhone()) {
                menu.add(1, rowClicked, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.allowNotificationSound) {
                menu.add(2, rowClicked, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.allowAlarmSound) {
                menu.add(3, rowClicked, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.allowShare) {
                menu.add(4, rowClicked, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and the playback
     * state; it returns a Boolean that says whether the list needs a redraw, and onPostExecute
     * does the redraw on the UI thread.
     */
    static final class CacheSyncTask extends AsyncTask {
        Audio219378 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            // Needs both the list and the cache service; the two settings decide whether files are
            // checked on disk and whether queued items are requeued.
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean useCaching = CacheSettings.isAvailable();
                boolean useDownloading = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean needCacheItems = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no row counts
                    // as the current track.
                    AudioItem currentItem = needCacheItems?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // Checks isCancelled on each item so onStop's cancel ends the loop early.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String path = item.uri;
                            boolean itemIsCurrentTrack = item.isSameAs(currentItem);
                            if(this.activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                boolean exists;
                                // A record flagged downloaded whose file is missing loses the
                                // flag; the file is checked only when caching is available and a
                                // file name is recorded, so otherwise exists stays false and the
                                // flag is cleared.
                                if(cacheItem.downloaded) {
                                    exists = false;
                                    if(useCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        exists = (new File(this.activity.audioCacheService.getFilePath(path))).exists();
                                    }

                                    if(!exists) {
                                        this.activity.audioCacheService.setDownloadedFlag(path, false);
                                        needsUpdate = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if(useCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        exists = (new File(this.activity.audioCacheService.getFilePath(path))).exists();
                                    }

                                    if(exists) {
                                        this.activity.audioCacheService.setDownloadedFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    needsUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items are queued again on the
                                // service; a PLAYING or STREAMING mark on anything but the current
                                // track of this list becomes STOPPED.
                                if(useDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!needCacheItems || !itemIsCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if(needCacheItems && itemIsCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    needsUpdate = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, with no playback
                    // states.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String path = item.uri;
                            if(this.activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                boolean exists;
                                if(cacheItem.downloaded) {
                                    exists = false;
                                    if(useCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        exists = (new File(this.activity.audioCacheService.getFilePath(path))).exists();
                                    }

                                    if(!exists) {
                                        this.activity.audioCacheService.setDownloadedFlag(path, false);
                                        needsUpdate = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if(useCaching && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        exists = (new File(this.activity.audioCacheService.getFilePath(path))).exists();
                                    }

                                    if(exists) {
                                        this.activity.audioCacheService.setDownloadedFlag(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object needsUpdate) {
            // A cancelled task or a missing list skips the redraw.
            boolean needsUpdate1 = ((Boolean)needsUpdate).booleanValue();
            if(!this.isCancelled() && needsUpdate1 && this.activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = this.activity.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results; loaded and expanded lists are read from the manager's
     * static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service with the old
                // list: true when the service has no list or matches the previous one.
                wasPlaying = Audio219378.this.audioService != null && (Audio219378.this.audioService.getPlaylist() == null || Audio219378.this.audioService.getPlaylist().matches(Audio219378.this.playlist));
                repeatMode = Audio219378.this.getRepeatMode();
                shuffleMode = Audio219378.this.getShuffleMode();
                loadedPlaylist = Audio219378_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // The loaded list takes the stored repeat and shuffle modes, since the file
                    // may hold other values, then it is synced to the service, shown, and saved
                    // back.
                    Audio219378.this.playlist = loadedPlaylist;
                    Audio219378.this.playlist.repeatMode = repeatMode;
                    Audio219378.this.playlist.shuffleMode = shuffleMode;
                    Audio219378.this.syncServicePlaylist(Audio219378.this.playlist);
                    Audio219378.this.refreshList();
                    Audio219378.this.updateModeIndicators();
                    Audio219378.this.savePlaylist();
                    if(wasPlaying) {
                        Audio219378.this.audioService.setPlaylist(Audio219378.this.playlist);
                        Audio219378.this.audioService.startIndex = 0;
                    }

                    Audio219378.this.refreshPlaybackUi();
                    // A service paused on this list starts the blinking time label.
                    if(Audio219378.this.audioService != null && Audio219378.this.isPlayingThisPlaylist() && Audio219378.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio219378.this.startBlink();
                    }
                }
            } else if("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                Audio219378.this.expandPlaylist();
            } else if("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save-back, since expandPlaylist already
                // asked the manager to save after expanding.
                wasPlaying = Audio219378.this.audioService != null && (Audio219378.this.audioService.getPlaylist() == null || Audio219378.this.audioService.getPlaylist().matches(Audio219378.this.playlist));
                repeatMode = Audio219378.this.getRepeatMode();
                shuffleMode = Audio219378.this.getShuffleMode();
                loadedPlaylist = Audio219378_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio219378.this.playlist = loadedPlaylist;
                    Audio219378.this.playlist.repeatMode = repeatMode;
                    Audio219378.this.playlist.shuffleMode = shuffleMode;
                    Audio219378.this.syncServicePlaylist(Audio219378.this.playlist);
                    Audio219378.this.refreshList();
                    Audio219378.this.updateModeIndicators();
                    if(wasPlaying) {
                        Audio219378.this.audioService.setPlaylist(Audio219378.this.playlist);
                        Audio219378.this.audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no list was delivered.
                Audio219378.this.hideRefreshItem();
            } else if(!"com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusExtra = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                    if(statusExtra != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                        switch(status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Audio219378.this.hideRefreshItem();
                                break;
                            default:
                                break;
                        }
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
     * Service broadcasts are ignored unless the bound service holds a list matching this screen's,
     * so playback of another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio219378.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must be a PlaybackState constant; valueOf throws for a missing or
                // unknown name.
                String state = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: shows the new track's text, shows pause, stops blinking and
                    // resets the bar and time to zero.
                    case Preparing:
                        if(Audio219378.this.audioService != null) {
                            Audio219378.this.setTrackTitle(Audio219378.this.audioService.getNowPlayingText());
                        }

                        Audio219378.this.updatePlayPauseButtons(true);
                        Audio219378.this.stopBlink();
                        if(Audio219378.this.seekBar != null) {
                            Audio219378.this.seekBar.setProgress(0);
                        }

                        Audio219378.this.setCurrentTime("0:00");
                        break;
                    // Stopped: resets the bar and shows play; the title is blanked only when it
                    // held something other than the no_track placeholder.
                    case Stopped:
                        Audio219378.this.inlineResetSeekBar();
                        Audio219378.this.updatePlayPauseButtons(false);
                        Audio219378.this.stopBlink();
                        if(Audio219378.this.statusText != null && !Audio219378.this.statusText.equals(Audio219378.this.getString(R.string.no_track))) {
                            Audio219378.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole control bar, which also restarts the once-a-second
                    // updater.
                    case Playing:
                        Audio219378.this.refreshPlaybackUi();
                        Audio219378.this.updatePlayPauseButtons(true);
                        Audio219378.this.stopBlink();
                        break;
                    case Paused:
                        Audio219378.this.updatePlayPauseButtons(false);
                        Audio219378.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the current-track row shows its new
                // state.
                RecyclerView.Adapter listAdapter = Audio219378.this.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio219378.this.seekBar != null) {
                    // Position broadcasts move the bar and label directly, 0 when the extra is
                    // missing.
                    int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    Audio219378.this.seekBar.setProgress(position);
                    Audio219378.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked when the
                // service is stopped and the title already held real text, matching the Stopped
                // case above.
                if(statusText == null || statusText.length() == 0) {
                    statusText = Audio219378.this.getString(R.string.no_track);
                } else if(Audio219378.this.audioService != null && Audio219378.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio219378.this.statusText != null && !Audio219378.this.statusText.equals(Audio219378.this.getString(R.string.no_track))) {
                    statusText = "";
                }

                Audio219378.this.setTrackTitle(statusText);
            } else if(!"com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio219378.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
