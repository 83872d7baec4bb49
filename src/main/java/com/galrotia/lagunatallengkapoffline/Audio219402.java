/*
 * Shows a list of audio tracks and drives playback of that list through a bound AudioService, with
 * play, pause, seek, previous and next controls and a time display that blinks while paused. The
 * playlist is either built at once from resource arrays or, when the arrays need expanding,
 * requested from Audio219402_PlaylistManager, which answers with local broadcasts that replace the
 * shared playlist field and push it to the service. onStart binds the player service and registers
 * three local receivers, the binding callback and the receivers keep the list adapter and player
 * bar in step with the service, and onStop unbinds and unregisters them. Context-menu actions set
 * a track as ringtone, notification or alarm sound after the write-settings and storage permission
 * steps, share text, fetch track info behind a progress dialog, or start, queue, cancel and delete
 * cache downloads. Shuffle and repeat modes are stored in shared preferences and applied to both
 * the activity's playlist and the service's.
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

/**
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu callback, so row taps, long presses and button presses all end up in methods of
 * this class.
 */
public class Audio219402 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Last text put in the track title; kept even when the title view is missing, saved and
     * restored with the instance state, and compared against the no_track string to decide whether
     * new now-playing text may replace it.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so no cache reconciliation keeps running after the activity
     * leaves the screen.
     */
    private Audio219402.CacheUpdateTask cacheTask;
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the parent activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour taken from onToolbarSwatchReady and applied to the music controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog; all of these are written to the saved state and read back
     * in onCreate so the dialog reappears with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up; a non-null value restored in
     * onCreate counts as the info dialog having been open.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled when dialog 3 is cancelled or the activity is destroyed,
     * and cleared once a result is shown.
     */
    TrackInfoTask pendingTask;

    /**
     * URL that hasNewHtml compares against; a live stream whose URL equals it gets an empty info
     * dialog instead of a new metadata fetch. volatile makes a write from any thread visible to
     * the others at once.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh menu item is kept at all; true only for an expandable playlist.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBindRequested stops onStart from calling bindService a second time while a bind is
     * pending; both flags are reset in onStop after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private ServiceConnection playerConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private PendingCacheRequest cacheLoader;
    private boolean configChanging;
    /**
     * True only on a first creation that was not launched from a notification; consumed once by
     * whichever of the binding callback or refreshList first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean showRingtoneAction;
    private boolean showNotificationAction;
    private boolean showAlarmAction;
    private boolean showShareAction;
    private boolean showShareMenu;
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private Blinker blinker;
    private boolean blinkVisible;
    private Runnable progressUpdater;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity, which for an activity is the main thread.
     */
    private final Handler uiHandler;
    private int displayRotation;
    /**
     * -1 means not yet chosen; onCreate fills it from AccentColors.getDefault and the share
     * fallback passes it to AccentColors.getName.
     */
    private int appNameResId;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it takes priority
     * over autoPlayOnStart and is reset to -1 after its one use.
     */
    private int autoPlayTrack;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-as-sound request across the permission
     * dialogs and the settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * Sets every sentinel to -1, the player type to STREAM and all context actions to shown, then
     * builds the two service connections and the two timer runnables that the lifecycle methods
     * reuse.
     */
    public Audio219402() {
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start from the same fallback value and are replaced by applyToolbarColors
        // once the toolbar theme resolves.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.showRingtoneAction = true;
        this.showNotificationAction = true;
        this.showAlarmAction = true;
        this.showShareAction = true;
        this.showShareMenu = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when bindService succeeds: it takes the service out of the binder, refreshes the
        // player bar, reconciles the two playlists and then carries out any auto-play that was
        // waiting for the service.
        this.playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Audio219402.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio219402.this.serviceBound = true;
                Audio219402.this.refreshPlayerUi();
                // A service paused on this activity's playlist makes the elapsed time blink at
                // once, so a paused track looks paused right after binding.
                if(Audio219402.this.audioService != null && Audio219402.this.isPlaylistPlaying() && Audio219402.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio219402.this.startBlinking();
                }

                // If the service already holds a non-empty playlist with the same tracks, the
                // activity adopts the service's instance so both share one current index and
                // state; an empty or missing service playlist is replaced by ours instead.
                if(Audio219402.this.playlist != null && Audio219402.this.audioService != null) {
                    Playlist p = Audio219402.this.audioService.getPlaylist();
                    if(p != null && p.size() != 0) {
                        if(Audio219402.this.playlist.matches(p)) {
                            Audio219402.this.playlist = p;
                            // Each hand-over or adoption here resets startIndex to 0 and turns
                            // auto-resume off, the same pair of steps used wherever this class
                            // passes a playlist to the service.
                            Audio219402.this.audioService.startIndex = 0;
                            Audio219402.this.audioService.setAutoResume(false);
                            AudioListAdapter listAdapter1 = (AudioListAdapter)Audio219402.this.recyclerView.getAdapter();
                            if(listAdapter1 != null) {
                                listAdapter1.setPlaylist(p);
                            }
                        }
                    } else {
                        Audio219402.this.audioService.setPlaylist(Audio219402.this.playlist);
                        Audio219402.this.audioService.startIndex = 0;
                        Audio219402.this.audioService.setAutoResume(false);
                    }

                    // && binds tighter than ||, so auto-play is allowed when the service is
                    // stopped, or when it is paused on some other playlist; a paused track from
                    // this same playlist is left alone.
                    boolean canAutoPlay = Audio219402.this.audioService.isStopped() || Audio219402.this.audioService.isPaused() && !Audio219402.this.playlist.matches(Audio219402.this.audioService.getPlaylist());
                    // Both auto-play flags are cleared whether or not playback started, so a later
                    // reconnect cannot start playback a second time.
                    if(Audio219402.this.autoPlayTrack >= 0) {
                        if(canAutoPlay) {
                            Audio219402.this.playTrackAt(Audio219402.this.autoPlayTrack);
                        }
                        Audio219402.this.autoPlayTrack = -1;
                        Audio219402.this.autoPlayOnStart = false;
                    } else if(Audio219402.this.autoPlayOnStart) {
                        if(canAutoPlay) {
                            Audio219402.this.playTrackAt(0);
                        }
                        Audio219402.this.autoPlayOnStart = false;
                    }
                }

                // Runs even without a playlist so the shuffle and repeat icons reflect the stored
                // modes as soon as the service is known.
                Audio219402.this.updateModeIndicators();
            }

            public final void onServiceDisconnected(ComponentName className) {
                Audio219402.this.serviceBound = false;
            }
        };
        // On connect it points the cache service at the shared audio_cache.dat store and then asks
        // it to load this activity's own cache file, in that order.
        this.cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Audio219402.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio219402.this.cacheBound = true;
                Audio219402.this.audioCacheService.switchTo("audio_cache.dat");
                Audio219402.this.audioCacheService.ensureLoaded("Audio219402_cache.dat");
            }

            // Dropping the cache service also drops the pending cache request tied to it.
            public final void onServiceDisconnected(ComponentName className) {
                Audio219402.this.cacheBound = false;
                Audio219402.this.cacheLoader = null;
            }
        };
        // Each tick flips the elapsed-time view between VISIBLE (0) and INVISIBLE (4); INVISIBLE
        // keeps the view's space, so the bar does not shift. blinkVisible starts false, so the
        // first tick hides the text.
        this.blinker = new Blinker(new Runnable() {
            public final void run() {
                if(Audio219402.this.currentTimeView != null) {
                    Audio219402.this.currentTimeView.setVisibility(Audio219402.this.blinkVisible?0:4);
                    Audio219402.this.blinkVisible = !Audio219402.this.blinkVisible;
                }

            }
        });
        // Polls the service once a second and moves the seek bar and elapsed time; it re-posts
        // itself only while the service reports playing, so pausing or stopping ends the loop
        // without an explicit cancel.
        this.progressUpdater = new Runnable() {
            public final void run() {
                if(Audio219402.this.audioService != null && Audio219402.this.seekBar != null) {
                    int pos = Audio219402.this.audioService.getPosition();
                    // A position of -1 is shown as 0:00 rather than formatted.
                    if(pos != -1) {
                        Audio219402.this.seekBar.setProgress(pos);
                        Audio219402.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Audio219402.this.seekBar.setProgress(pos);
                        Audio219402.this.setCurrentTimeText("0:00");
                    }

                    if(Audio219402.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the loop to that view; once onStop sets
                        // seekBar to null the next run finds it null and stops.
                        Audio219402.this.seekBar.postDelayed(this, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Names of the classes that may act as this activity's parent, read from a string-array
     * resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Yields "audio_event": "Audio" lower-cased plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the player controls, wires the buttons, restores saved state, then either builds
     * the playlist in place or asks the playlist manager for it, and finally sets up the ad
     * banner, volume stream and colours.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio219402_activity_title);
        // The controls come from a ViewStub; setInflatedId(-1) (View.NO_ID) lets the inflated root
        // keep the id it has in its own layout, and a failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up by id and null-checked, so a layout without one of these ids
        // leaves that control unwired instead of failing.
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

        // The recycler view is used without a null check here and in many later methods, so the
        // layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AccentColors.getDefault(this);
        }

        // Becomes true when the info dialog was open or its data was still being fetched; that
        // forces a zero maximum age for the playlist load below.
        boolean bWasShowingInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            bWasShowingInfo = this.showingTrackInfo;
            // The key spelling here must match the one used in onSaveInstanceState or the value is
            // lost.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                bWasShowingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back in the title right away, before the service is
            // bound.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the start happens only on a fresh launch; a recreation or a launch from
        // the playback notification leaves current playback alone.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is idle, an expandable playlist is requested from it with a maximum
        // age, and a plain one is built here from the resource arrays; while it is busy, the
        // result arrives later as a broadcast.
        if(!Audio219402_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219402_track_types, R.array.Audio219402_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // Maximum age is 0 when the info dialog was showing or being fetched, and
                // 86,400,000 ms (24 hours) otherwise.
                this.loadPlaylistIfStale(this.showingTrackInfo?0:bWasShowingInfo?0:86400000L);
            } else {
                // The fixed playlist is assembled from four parallel resource arrays, given the
                // activity class name as its id, and seeded with the stored shuffle and repeat
                // modes before refreshList creates or updates the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio219402/playlist_696541_495624_219402";
                expander = expander.fromResources(this, R.array.Audio219402_track_files, R.array.Audio219402_track_titles, R.array.Audio219402_track_descriptions, R.array.Audio219402_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // After recreation the saved expandable and refresh flags are kept; only a fresh start
            // recomputes them.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219402_track_types, R.array.Audio219402_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // During an expansion the spinner is requested now; with no menu item yet,
            // startRefreshAnimation only records the request for onCreateOptionsMenu.
            if(Audio219402_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch is known yet, so applyToolbarColors reads the colours from
        // the toolbar theme.
        this.applyToolbarColors(-1);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219402_activity_title);
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so only API 23 and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing telephony manager counts as having telephony; PHONE_TYPE_NONE is what marks a
     * device without a phone radio, and that blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of setting a sound: checks the storage write permission, shows a rationale
     * dialog or asks for it directly, or, when granted, maps request codes 1, 2 and 3 to sound
     * types 1, 2 and 4 and calls setAsSound.
     */
    private void setAsSoundWithPermission(int requestCode, final int trackIndex) {
        // The request is stored first because the dialog, the system prompt and
        // onRequestPermissionsResult all finish later and need both values.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one; cancelling or any
                        // other answer drops the pending request.
                        switch(which) {
                            case -2:
                                Audio219402.this.pendingRequestCode = -1;
                                Audio219402.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The stored request code is reused as the permission request code
                                // so onRequestPermissionsResult can tell which sound type was
                                // asked for.
                                ActivityCompat.requestPermissions(Audio219402.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio219402.this.pendingRequestCode);
                                break;
                            default:
                                Audio219402.this.pendingRequestCode = -1;
                                Audio219402.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio219402.this.pendingRequestCode = -1;
                        Audio219402.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: an alarm request arrives as code 3 and becomes setAsSound(trackIndex, 4),
            // which getSoundTypeName names as alarm_sound.
            switch(requestCode) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to the
     * flags, and starts a deferred refresh spinner now that its item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar instead
                // of the overflow.
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is only kept for an expandable playlist; otherwise it is nulled so
        // startRefreshAnimation only records a flag.
        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar menu; items handled here return true, and any item that leaves bHandled
     * false is also passed to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        Intent shareIntent;
        String titleText;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                bHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                bHandled = true;
                // The list position is saved before the expansion request so refreshList can
                // scroll back to it when the new playlist arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            default:
                break;
            case R.id.share:
                bHandled = true;
                // The share text is taken first from the service's now-playing text, then from the
                // playlist's current track, and finally from the app name, each step only when the
                // one before gave nothing.
                String currentTrackTitle = "";
                if(this.audioService != null && !this.audioService.isStopped()) {
                    titleText = this.audioService.getNowPlayingText();
                    // A placeholder no_track text is not shared.
                    if(titleText != null && titleText.length() > 0 && !titleText.equals(this.getString(R.string.no_track))) {
                        currentTrackTitle = this.getString(R.string.listening_to, titleText);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    // For a remote item the URI follows the title after one space; with no title
                    // the text is just the URI.
                    if(item1 != null && item1.isRemote()) {
                        if(currentTrackTitle.length() > 0) {
                            currentTrackTitle = currentTrackTitle + " ";
                        }

                        currentTrackTitle = currentTrackTitle + item1.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentTrackTitle = this.describeTrack(this.playlist.getCurrentItem());
                }

                if(currentTrackTitle.length() == 0) {
                    currentTrackTitle = this.getString(R.string.listening_to, AccentColors.getName(this, this.appNameResId));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", currentTrackTitle);
                this.startActivity(shareIntent);
                break;
            // The shuffle items pass a null toast message, so no toast appears, and they leave
            // bHandled false.
            case R.id.shuffle_mode_off:
                titleText = null;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, titleText);
                break;
            case R.id.shuffle_mode_on:
                titleText = null;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, titleText);
                break;
            // The repeat items only count as handled when a playlist exists.
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    bHandled = true;
                }
                break;
            // Stopping is sent to the service as a start command with its stop action.
            case R.id.stop:
                bHandled = true;
                if(this.audioService != null) {
                    shareIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(shareIntent);
                }
        }

        boolean result;
        if(!bHandled) {
            if(super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Each time the menu opens, the radio item matching the stored shuffle and repeat mode is
     * checked, so the submenus never show a stale choice.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        MenuItem item1;
        if(shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null) {
                item1 = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(item1 != null) {
                    item1.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null) {
                MenuItem item2;
                switch(this.getRepeatMode()) {
                    // An OFF or unknown mode checks the repeat-off item.
                    case ONE_TRACK:
                        item2 = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item2 = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        item2 = repeatSubMenu.findItem(R.id.repeat_mode_off);
                }

                if(item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request: codes 1, 2 and 3 map to sound types 1, 2 and 4 for
     * the track stored in pendingTrackIndex. An empty grantResults array counts as a denial.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including those passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. Its result code is not used; the permission is read again,
     * and if granted the request goes on to the storage step with the stored values.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both stored values must still be set; a cleared request does nothing even when
                // the permission was granted.
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On returning to an expandable playlist, an EXPANDED status leads to a new expansion and a
     * SAVED status to a load with a 24-hour maximum age; any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219402_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                // The return keeps the SAVED branch from also running after an expansion was
                // started.
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    /**
     * Saves the info-dialog state, track info fields, refresh flags and status text under the keys
     * onCreate reads.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored offset is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Carries out a context-menu choice. The group id picks the action and the item id is the list
     * position; id -1 is passed to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // The context-menu item id carries the list position, as set by menu.add in
        // onCreateContextMenu, and the group id selects the action.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 1:
                    // The sound actions run only if their option is enabled; without
                    // write-settings permission the request first goes through
                    // requestWriteSettingsPermission. Example: choosing notification sound on row
                    // 5 without it runs requestWriteSettingsPermission(2, 5), then the settings
                    // screen, onActivityResult(50), setAsSoundWithPermission(2, 5) and finally
                    // setAsSound(5, 2).
                    if(this.showRingtoneAction) {
                        if(this.canWriteSettings()) {
                            this.setAsSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.showNotificationAction) {
                        if(this.canWriteSettings()) {
                            this.setAsSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.showAlarmAction) {
                        if(this.canWriteSettings()) {
                            this.setAsSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares a description of the chosen row, falling back to the app-name text if the
                // description comes out empty; a missing playlist or item shows an error toast
                // instead.
                case 4:
                    if(this.showShareAction) {
                        Intent shareIntent = null;
                        String errorMessage;
                        if(this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if(selectedItem != null) {
                                String currentTrackTitle = this.describeTrack(selectedItem);
                                if(currentTrackTitle.length() == 0) {
                                    currentTrackTitle = this.getString(R.string.listening_to, AccentColors.getName(this, this.appNameResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", currentTrackTitle);
                            } else {
                                errorMessage = this.getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorMessage = this.getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Info for the row: the item is stored and progress dialog 3 is shown, and
                // onPrepareDialog for that dialog starts the fetch.
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(position);
                        if(infoItem != null) {
                            infoItem.type.isLiveStream();
                            this.pendingTrackItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and then play: only cacheable, non-live items qualify. A PendingIntent
                // for the player's PLAY action, with the track index, player type 0, playlist id,
                // manager prefix and title, is given to the cache service to fire once the
                // download completes.
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same
                            // intent, so each one gets a fresh request code from IdGenerator to
                            // keep a later request from reusing an earlier one.
                            int requestId = IdGenerator.next();
                            Playlist playlistToPlay = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                            if(playlistToPlay != null) {
                                playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", playlistToPlay.id);
                            }

                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219402_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent that reloads Audio219402_playlist.json
                            // through the playlist manager travels inside the play intent.
                            Intent loadIntent = Audio219402_PlaylistManager.buildLoadIntent(this, "Audio219402_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if(pendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // cache service is started with a DOWNLOAD intent carrying the
                                // same URI and play intent.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                String showErrorMessage = this.getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, showErrorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without auto-play, under the same cacheable and non-live rule,
                // by direct call or by starting the cache service.
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track, so a long press on another row cannot stop unrelated
                // playback.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Restart from the beginning: the current track in the service is rewound and its
                // saved cache progress zeroed; for any other row only the saved progress is
                // zeroed, and only when the cache service is bound. The list is redrawn when
                // something was reset.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean resetPosition = false;
                        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            }

                            resetPosition = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                            resetPosition = true;
                        }

                        if(resetPosition) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, by direct call when bound or by starting the cache
                // service with a DELETE intent otherwise.
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
            }

            // Every group handled above reports the choice as consumed.
            return true;
        }
    }

    /**
     * Fills dialog 2 from the track info fields each time it is shown, and for dialog 3 starts the
     * background fetch whose result later replaces it with dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView;
        View lineView;
        TextView textView;
        if(id == 2) {
            // Filled only while showingTrackInfo is set and the view exists, so a dialog restored
            // after it was dismissed stays untouched.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleTv != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String titleStr = this.getString(R.string.track_has_no_title);
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleStr = this.trackInfoTitle;
                    }

                    titleTv.setText(titleStr);
                }

                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a divider line and a text; an empty value hides all
                // three with GONE so no empty heading is left behind. The same pattern repeats for
                // album, year, stream statistics and description.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the new text is laid
                        // out; scrolling before layout would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio219402.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // For dialog 3: live streams get a metadata fetch unless their URL equals lastBadHtml,
            // assets are read through a file descriptor, and other items go through
            // StreamInfoTask; each task's listener receives the activity and the item.
            final AudioItem localItem = this.pendingTrackItem;
            if(localItem != null) {
                if(localItem.type.isLiveStream()) {
                    if(this.hasNewHtml(localItem.uri)) {
                        this.pendingTrackItem = localItem;
                        MetadataTask.DownloadListener listener = new Audio219402_TrackInfoResultListener(this, localItem);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{localItem.uri});
                    } else {
                        // A live stream whose URL equals lastBadHtml skips the network and shows
                        // the dialog with empty metadata.
                        this.showTrackInfoDialog(localItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = localItem;
                    TrackInfoCallback listener = new Audio219402_TrackInfoReceiver(this, localItem);
                    if(localItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.pendingTask = assetTask;

                        try {
                            String fileName = localItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String pathname;
                            // Assets are looked up under the playlist folder when one is set.
                            // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; an
                            // empty folder opens "a.mp3".
                            if(folder != null && !"".equals(folder)) {
                                pathname = folder + "/" + fileName;
                            } else {
                                pathname = fileName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(pathname);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if(this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    public final void run() {
                                        Audio219402.this.removeDialog(3);
                                        Toast.makeText(Audio219402.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{localItem.uri});
                    }
                }
            } else if(this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    public final void run() {
                        Audio219402.this.removeDialog(3);
                        Toast.makeText(Audio219402.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog built around trackInfoView, 3 is the
     * indeterminate progress dialog shown while info is fetched. The framework keeps a created
     * dialog until removeDialog, and onPrepareDialog refreshes it on each showing.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder alertBuilder;
        String message;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(Audio219402.this).inflate(R.layout.audio_track_info, null);
                alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(this.trackInfoView);
                // OK and cancel both clear showingTrackInfo so the dialog is not brought back
                // after recreation.
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio219402.this.showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio219402.this.showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                message = this.getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch, drops its item and removes
                // the dialog so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio219402.this.pendingTask != null) {
                            Audio219402.this.pendingTask.cancel(true);
                            Audio219402.this.pendingTask = null;
                            Audio219402.this.pendingTrackItem = null;
                            Audio219402.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Binds the player service, registers the service, ringtone and playlist receivers with the
     * local broadcast manager, and refreshes the player bar.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
        // type 0 go with the binding intent.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", (Uri)null, this, AudioService.class);
            serviceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so registrations stay paired across start and stop.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Called here as well as on connect, so the bar shows the stopped state until the service
        // connects.
        this.refreshPlayerUi();
    }

    /**
     * Saves the scroll position and playback state on every pause, so they survive even if the
     * activity is killed later.
     */
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * background work, unbinds the player, unregisters the three receivers and forgets views
     * cached in fields.
     */
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio219402_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling seekBar ends the progress loop at its next tick, and nulling trackTitleView
        // makes setTrackTitle look the view up again later.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A running info fetch is cancelled before the activity goes away.
     */
    protected void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * First step of setting a sound when write-settings is missing: stores the request and shows a
     * confirmation dialog whose OK opens the system screen for this package with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio219402.this.pendingRequestCode = -1;
                        Audio219402.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        Audio219402.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio219402.this.pendingRequestCode = -1;
                        Audio219402.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio219402.this.pendingRequestCode = -1;
                Audio219402.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons; its which argument tells positive from negative, and back
     * or outside taps reach the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, listener);
        alertBuilder.setNegativeButton(android.R.string.cancel, listener);
        alertBuilder.setOnCancelListener(cancelListener);
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and that a ringtone is not asked for on a
     * device without telephony; each failure shows its own toast. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String currentState = Environment.getExternalStorageState();
        String errorMessage;
        if("mounted".equals(currentState)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        errorMessage = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is the ringtone type in getSoundTypeName, so only ringtones are
                    // refused without telephony.
                    if(!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    errorMessage = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                errorMessage = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            errorMessage = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to their display strings; 3 and any other value throw. Every
     * call of setAsSound passes 1, 2 or 4.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch(ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                stringId = R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    /**
     * Asks the playlist manager to load Audio219402_playlist.json if its saved copy is no older
     * than the given age in milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, and the latter starts an expansion.
     */
    private void loadPlaylistIfStale(long timeoutMilliseconds) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.action.LOAD", (Uri)null, this, Audio219402_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219402_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliseconds);
        this.startService(intent);
    }

    /**
     * Builds a playlist skeleton with the name, automatic expansion, stored modes and id, puts it
     * in the manager's static slot, then sends the four resource array ids and asks for a save
     * after expanding. The spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio219402_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio219402/playlist_696541_495624_219402";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // The skeleton goes into the manager before the EXPAND request is sent.
        Audio219402_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219402_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219402_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219402_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219402_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219402_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The current playlist is placed in the manager's static slot before the SAVE request for the
     * same file is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.action.SAVE", (Uri)null, this, Audio219402_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219402_playlist.json");
        Audio219402_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row plus the playlist's state name and current index in this
     * activity's private preferences; refreshList reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, no row fully visible, is stored as 0.
            if(index == -1) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses the action as its group id and
     * the row position as its item id, which onContextItemSelected decodes. The info entry needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.showRingtoneAction && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Moves the playlist cursor to the row, and if the adapter has an item there and a service is
     * known, hands the playlist to the service and sends PLAY with the index. When the service is
     * not bound it is bound with the same intent and the bar refreshes on connect; otherwise it
     * refreshes now.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if((listAdapter != null ? (AudioItem)listAdapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Forgetting the title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlayerUi();
        }
    }

    /**
     * Creates the adapter on first use, with this activity as all three of its listeners, or gives
     * the existing one the new playlist; then restores the saved scroll and runs any waiting
     * auto-play, as the binding callback does when the service arrives second.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219402));
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if(listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist;
                if(this.autoPlayTrack >= 0) {
                    isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // Same rule as canAutoPlay in the binding callback: play if stopped, or if
                    // paused on a different playlist.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayOnStart = false;
                } else if(this.autoPlayOnStart) {
                    isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                        this.playTrackAt(0);
                    }

                    this.autoPlayOnStart = false;
                }
            }

        }
    }

    /**
     * A preference file named by string, so modes stored here are shared by any component opening
     * the same name, unlike getPreferences, which is keyed to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", 0);
    }

    /**
     * Reads the stored mode name with OFF as the default; when no preferences object is available
     * it falls back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if(preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if(preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * True when the service holds a playlist matching ours, whatever its playback state; most
     * player-bar updates and every AudioServiceReceiver action depend on it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Takes a fetch result: clears the pending fetch at once, then on the main thread replaces the
     * progress dialog with the info dialog, starting at the top of its scroll view.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                public final void run() {
                    Audio219402.this.removeDialog(3);
                    Audio219402.this.setTrackInfo(item, metadata);
                    Audio219402.this.trackInfoScrollY = 0;
                    Audio219402.this.showingTrackInfo = true;
                    Audio219402.this.showDialog(2);
                    Audio219402.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Fills the info fields from an item and optional stream metadata; artist, album and year are
     * always emptied, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata result) {
        String shoutcastText;
        // A null result or one that is the same object as StreamMetadata.empty() gives only the
        // item title and no statistics.
        if(result != null && result != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            this.trackInfoTitle = item.title;
            if(result.getSongTitle().length() > 0) {
                // Example: item title "Radio X" and song title "Tune" give "Radio X", a blank
                // line, then "Tune".
                this.trackInfoTitle = this.trackInfoTitle + nl + nl + result.getSongTitle();
            }

            // Builds five lines of statistics: online or offline, current and unique listeners,
            // peak, maximum, then bitrate.
            shoutcastText = result.online != 0?this.getString(R.string.metadata_status_online):this.getString(R.string.metadata_status_offline);
            shoutcastText = shoutcastText + nl + this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            shoutcastText = shoutcastText + nl + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            shoutcastText = shoutcastText + nl + this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            shoutcastText = shoutcastText + nl + this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Formats a track for sharing, wrapped in the listening_to string. Example: title "Song",
     * artist "A", album empty, year "1999" gives "Song (A, 1999)"; a remote item then gets a space
     * and its URI; an item without a title uses its URI alone.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if(item != null && item.title != null && item.title.length() > 0) {
            String base = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
                base = base + " (";
                if(hasArtist) {
                    base = base + artist;
                    if(hasAlbum) {
                        base = base + ", " + album;
                    }

                    if(hasYear) {
                        base = base + ", " + year;
                    }
                } else if(hasAlbum) {
                    base = base + album;
                    if(hasYear) {
                        base = base + ", " + year;
                    }
                } else if(hasYear) {
                    base = base + year;
                }

                base = base + ")";
            }

            if(item.isRemote()) {
                if(base.length() > 0) {
                    base = base + " ";
                }

                base = base + item.uri;
            }

            title = base;
        } else if(item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }

        return this.getString(R.string.listening_to, title);
    }

    /**
     * False whenever the cache service is unbound or the name is empty; otherwise checks the file
     * at the path the cache service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(!servicePlaylist.equals((Object)this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when its item is still the one playing;
                    // otherwise the playing item is searched in the new list by item and then by
                    // URI. Example: the playing URI sits at row 4 of the old copy and row 6 of the
                    // new one, so the new list's current index becomes 6.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if(playingIndex == -1 || !servicePlaylist.getItem(playingIndex).isSameAs(this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if(playingIndex == -1) {
                                playingIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The service's playback state is copied so the new list reports playing or paused
                // correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping also forces the time view visible, so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Looks the seek bar up again if onStop forgot it, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * One Toast object is reused, so quick repeated mode taps replace its text instead of queuing
     * several toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Pause shows only when the service is playing this playlist; in every other case play shows.
     * Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The text is stored even when no title view is found, so it is still saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * -1 means read the active colour from the toolbar theme's primary text colour; if the theme
     * attribute is missing, activeColor keeps its previous value. The inactive colour is derived
     * from the active one through the same theme.
     */
    private void applyToolbarColors(int swatchValue) {
        if(swatchValue == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                Context baseTheme = ThemeUtils.resolveTheme(this, toolbarTheme);
                swatchValue = ThemeUtils.getPrimaryTextColor(baseTheme);
                this.activeColor = swatchValue;
            }
        } else {
            this.activeColor = swatchValue;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            Context baseTheme = ThemeUtils.resolveTheme(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.getInactiveColor(baseTheme, this.activeColor);
        }

        // Transport buttons, title and times use the active colour; the shuffle and repeat icons
        // start inactive until their update methods tint them by mode.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE tints the current icon
     * in the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicatorButton != null) {
            int tintColor;
            switch(mode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = this.activeColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            int tintColor;
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = this.activeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Redraws the player bar from the service. With the service on this playlist and not stopped,
     * it sets the range, title, elapsed and total times and restarts the once-a-second updater
     * while playing; without it, it resets everything to the no_track placeholder and redraws the
     * list.
     */
    private void refreshPlayerUi() {
        String totalText;
        String currentText;
        // The seek bar is looked up every time, since onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(!this.audioService.isStopped()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status text exists or the title is the placeholder, so an error
                    // message put in the title survives a refresh.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    this.setCurrentTimeText(currentText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    totalText = "0:00";
                    if(duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }

                    this.setTotalTimeText(totalText);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only while it plays this playlist; the
                // elapsed time follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio219402.this.audioService != null) {
                            if(Audio219402.this.isPlaylistPlaying()) {
                                Audio219402.this.audioService.seekTo(progress);
                            }

                            Audio219402.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    // Shows the refresh progress now, or remembers to show it once the menu item exists.
    private void startRefreshAnimation() {
        // When a refresh is asked for during onCreate, before onCreateOptionsMenu has run, the
        // item is still null, the flag stays true and onCreateOptionsMenu starts the spinner
        // later.
        boolean toggleProgress = true;
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this));
            toggleProgress = false;
        }

        this.progressWhenReady = toggleProgress;
    }

    /**
     * Also clears the deferred flag so a later onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Handles the player-bar buttons. Play hands this playlist to the service; previous and next
     * go to the service only while it plays this playlist, and otherwise just move the playlist
     * cursor and redraw the list without playing.
     */
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            Intent playIntent;
            RecyclerView.Adapter adapter;
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                // Pause and stop act on whatever the service is playing, without checking the
                // playlist.
                if(this.audioService != null) {
                    playIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(playIntent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    playIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(playIntent);
                }
            } else if(id == R.id.prev) {
                if(this.isPlaylistPlaying()) {
                    playIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(playIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlaylistPlaying()) {
                    playIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(playIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then ALL_TRACKS,
                // then OFF again, with a toast naming the new mode.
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
                }
            }
        }

    }

    /**
     * Sets the mode on this playlist and on the service's, shuffling each when the mode is
     * SHUFFLE, then tints the icon, stores the mode and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when there is no local playlist or its order
            // differs from the local one after the local shuffle.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Applies the mode through the service's setter and directly on the playlist field, then tints
     * the icon, stores the mode and shows any toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * A null URL never counts as new, so a live stream without a URI gets no metadata fetch.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * A background of -1 leaves the controls' colour as it is; the text colour always goes through
     * applyToolbarColors, where -1 again means read it from the theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Handles the playlist manager's replies; the loaded and expanded cases both take the playlist
     * from the manager's static slot, reapply the stored modes, sync the service and redraw the
     * list and indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                // Worked out against the playlist shown before this broadcast: false when no
                // service exists or the service holds a different playlist, true when it holds
                // none or a matching one; only then is the new playlist handed to the service a
                // second time.
                boolean reconcileNeeded = true;
                if(Audio219402.this.audioService == null || Audio219402.this.audioService.getPlaylist() != null && !Audio219402.this.audioService.getPlaylist().matches(Audio219402.this.playlist)) {
                    reconcileNeeded = false;
                }

                Playlist.RepeatMode repeatMode = Audio219402.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219402.this.getShuffleMode();
                Playlist loadedPlaylist = Audio219402_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio219402.this.playlist = loadedPlaylist;
                    // Stored shuffle and repeat modes override whatever modes the loaded playlist
                    // carried.
                    Audio219402.this.playlist.repeatMode = repeatMode;
                    Audio219402.this.playlist.shuffleMode = shuffleMode;
                    Audio219402.this.syncServicePlaylist(Audio219402.this.playlist);
                    Audio219402.this.refreshList();
                    Audio219402.this.updateModeIndicators();
                    // The loaded list is written back through the manager straight away.
                    Audio219402.this.savePlaylist();
                    if(reconcileNeeded) {
                        Audio219402.this.audioService.setPlaylist(Audio219402.this.playlist);
                        Audio219402.this.audioService.startIndex = 0;
                    }

                    Audio219402.this.refreshPlayerUi();
                    if(Audio219402.this.audioService != null && Audio219402.this.isPlaylistPlaying() && Audio219402.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio219402.this.startBlinking();
                    }
                }
            } else if(("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved playlist exists, so a full expansion from the resource arrays is
                // started.
                Audio219402.this.expandPlaylist();
            } else if(("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same steps as the loaded case, without the save, since the expansion request
                // already asked the manager to save, and without the player-bar refresh.
                boolean reconcileNeeded = true;
                if(Audio219402.this.audioService == null || Audio219402.this.audioService.getPlaylist() != null && !Audio219402.this.audioService.getPlaylist().matches(Audio219402.this.playlist)) {
                    reconcileNeeded = false;
                }

                Playlist.RepeatMode repeatMode = Audio219402.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219402.this.getShuffleMode();
                Playlist loadedPlaylist = Audio219402_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio219402.this.playlist = loadedPlaylist;
                    Audio219402.this.playlist.repeatMode = repeatMode;
                    Audio219402.this.playlist.shuffleMode = shuffleMode;
                    Audio219402.this.syncServicePlaylist(Audio219402.this.playlist);
                    Audio219402.this.refreshList();
                    Audio219402.this.updateModeIndicators();
                    if(reconcileNeeded) {
                        Audio219402.this.audioService.setPlaylist(Audio219402.this.playlist);
                        Audio219402.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager's slot turns out empty.
                Audio219402.this.stopRefreshAnimation();
            } else if(("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
                ;
            } else if(("com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.broadcast.ERROR").equals(action)) {
                // Only an ERROR_EXPANDING status has an effect: it stops the refresh spinner.
                String statusName = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio219402.this.stopRefreshAnimation();
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the player service's broadcasts to the bar; every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio219402.this.isPlaylistPlaying()) {
                if(("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED").equals(action)) {
                    String stateName = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                    intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name and is turned back into the enum with
                    // valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows the new title and the pause button and resets the
                        // elapsed time, so the bar is ready before audio starts.
                        case Preparing:
                            if(Audio219402.this.audioService != null) {
                                Audio219402.this.setTrackTitle(Audio219402.this.audioService.getNowPlayingText());
                            }

                            Audio219402.this.updatePlayPauseButtons(true);
                            Audio219402.this.stopBlinking();
                            if(Audio219402.this.seekBar != null) {
                                Audio219402.this.seekBar.setProgress(0);
                            }

                            Audio219402.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing runs a full refresh, which also restarts the progress loop
                            // that ended on pause.
                            Audio219402.this.refreshPlayerUi();
                            Audio219402.this.updatePlayPauseButtons(true);
                            Audio219402.this.stopBlinking();
                            break;
                        case Paused:
                            Audio219402.this.updatePlayPauseButtons(false);
                            Audio219402.this.startBlinking();
                            break;
                        // Stopped resets the bar and blanks the title unless it already shows the
                        // placeholder.
                        case Stopped:
                            Audio219402.this.resetSeekBar();
                            Audio219402.this.updatePlayPauseButtons(false);
                            Audio219402.this.stopBlinking();
                            if(Audio219402.this.statusText != null && !Audio219402.this.statusText.equals(Audio219402.this.getString(R.string.no_track))) {
                                Audio219402.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change.
                    RecyclerView.Adapter adapter = Audio219402.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if(("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED").equals(action)) {
                    if(Audio219402.this.seekBar != null) {
                        // The seek position defaults to 0 when the extra is absent.
                        int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                        Audio219402.this.seekBar.setProgress(position);
                        Audio219402.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if(("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder; while stopped, non-empty text blanks the
                    // title instead of showing a stale track name, unless the title already shows
                    // the placeholder.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio219402.this.getString(R.string.no_track);
                    } else if(Audio219402.this.audioService != null && Audio219402.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio219402.this.statusText != null && !Audio219402.this.statusText.equals(Audio219402.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    Audio219402.this.setTrackTitle(nowPlayingText);
                } else if(("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED").equals(action)) {
                    ;
                } else if(("com.galrotia.lagunatallengkapoffline.broadcast.ERROR").equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        // A service error message replaces the track title.
                        Audio219402.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with current playback, returning whether any record changed so the list is redrawn only
     * when needed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio219402 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean cachingEnabled;
            boolean autoDownload;
            boolean isServicePlaylist;
            AudioItem nowPlaying;
            boolean isCachedFileAvailable;
            int count;
            int i;
            AudioItem item;
            String url;
            boolean isSameItem;
            if(activity.playlist != null && activity.audioCacheService != null) {
                cachingEnabled = CacheSettings.isAvailable();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // now-playing item, so no row of this list counts as current.
                    nowPlaying = isServicePlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
                    count = activity.playlist.size();

                    // The loop checks isCancelled on every step, so cancelling in onStop ends it
                    // between items.
                    for(i = 0; i < count && !this.isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if(item != null) {
                            url = item.uri;
                            isSameItem = item.isSameAs(nowPlaying);
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked downloaded loses the mark when caching is
                                // unavailable or the file is gone; a DOWNLOADED state without the
                                // mark gains it when the file exists and is reset to NONE when it
                                // does not.
                                if(cacheItem.downloaded) {
                                    isCachedFileAvailable = cachingEnabled && activity.cachedFileExists(url);
                                    if(!isCachedFileAvailable) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCachedFileAvailable = cachingEnabled && activity.cachedFileExists(url);
                                    if(isCachedFileAvailable) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, items left QUEUED are queued again if
                                // cacheable and not live; a PLAYING or STREAMING mark on any item
                                // that is not the current one of the service's playlist becomes
                                // STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isSameItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // according to isStreaming, or PAUSED while paused.
                            if(isServicePlaylist && isSameItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; playback marks are left
                    // as they are.
                    count = activity.playlist.size();

                    for(i = 0; i < count && !this.isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if(item != null) {
                            url = item.uri;
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    isCachedFileAvailable = cachingEnabled && activity.cachedFileExists(url);
                                    if(!isCachedFileAvailable) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCachedFileAvailable = cachingEnabled && activity.cachedFileExists(url);
                                    if(isCachedFileAvailable) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        /**
         * The list is redrawn only when the pass was not cancelled, something changed and the
         * recycler view still exists.
         */
        protected final void onPostExecute(Object result) {
            Boolean doRefresh = (Boolean)result;
            if(!this.isCancelled() && doRefresh.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        protected final void onCancelled() {
        }
    }
}
