/*
 * Presents a list of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives AudioService by binding to it and sending it start intents. A static playlist is
 * built from resource arrays; an expandable one is loaded, expanded and saved by
 * Audio219407_PlaylistManager, and PlaylistManagerReceiver picks up the results from local
 * broadcasts. AudioServiceReceiver mirrors playback state changes into the controls and the list.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Context menu items set a track as a system sound, share it, manage its
 * download or show its metadata.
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

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own playback buttons, and serves as the item click and context menu
 * listener of its AudioListAdapter. Row taps therefore reach onItemClick, and context menu
 * requests reach onCreateContextMenu, each with the row position.
 */
public class Audio219407 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * File name handed to the cache service's switchTo as soon as cacheServiceConnection connects,
     * before this activity's own cache file is requested.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";

    private static boolean flagEnabled = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set back to null when the cache service disconnects.
     */
    private PendingCacheRequest audioCacheClient;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown in the RecyclerView. It is replaced wholesale when the playlist manager
     * reports a loaded or expanded list. On connect, if the service already holds a matching list,
     * the service's own object replaces it, and activity and service then share one object,
     * current index and state included.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu group of a sound request that is waiting on a permission (1 ringtone, 2 notification
     * sound, 3 alarm sound) and the track it applies to; -1 in both means nothing is pending. They
     * survive the round trip to the settings screen or the permission prompt. They are reset to -1
     * once the request is carried out, refused or cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and refreshPlaybackUi and
     * the receivers compare it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Refresh menu item. It is present only when needRefreshAction was true while the menu was
     * built, and null otherwise, in which case updateRefreshAnimation only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a progress spinner is wanted but the refresh item does not exist yet;
     * onCreateOptionsMenu sees it and shows the spinner once the item is created. It is saved
     * across recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the menu keeps the refresh item: true for an expandable playlist, false for the
     * static one built from resources.
     */
    private boolean needRefreshAction;

    /**
     * Lowercases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Single Toast reused by showToast, so a new message replaces the text of the previous one
     * rather than creating a new toast per call.
     */
    private Toast toast = null;

    /**
     * Primary swatch color from onToolbarSwatchReady, painted as the controls' background.
     */
    private int toolbarColor;
    /**
     * Tints for enabled controls and for active and inactive mode indicators; appl recomputes both
     * from the toolbar theme or a swatch color.
     */
    private int colorActive = -536870913;
    private int colorInactive = -536870913;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Many methods check it
     * for null because the service may not have connected yet.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called, so onStart does not bind a second time while a
     * connection is still on its way.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches that decide which context menu items onCreateContextMenu adds and whether
     * onContextItemSelected acts on a chosen one.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * True only for a fresh launch that did not come from a notification. It asks for the first
     * track to play once both the playlist and the service are ready.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * priority over autoPlayOnStart. Whichever of onServiceConnected or refreshList first finds
     * both playlist and service clears both flags, so auto-play is attempted once.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /** True if we should save the playlist on the next call to onStop(). */
    private boolean playlistIsExpandable;

    /**
     * Accent color id, -1 until onCreate asks AccentColors for the default. The share actions pass
     * it to AccentColors.getName to build the fallback message.
     */
    int listenerId = -1;

    /**
     * Background pass that reconciles each playlist item that has a cache entry with the files on
     * disk and with what the service is playing, and reports whether any entry changed. The
     * activity field must be assigned before execute, since both callbacks dereference it. onStop
     * cancels a running task through cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio219407 activity;

        /**
         * Redraws the whole list once, and only when the task was not cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // Don't process the result if this task was cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a worker thread and does nothing unless both a playlist and the cache service
         * are present. With a bound audio service it syncs downloaded flags, queued downloads and
         * playing states. Without one it can sync only the downloaded flags, because the playback
         * state is unknown.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is unavailable, file existence is not checked, so each entry
                // flagged as downloaded is treated as missing below.
                boolean isCacheEnabled = CacheSettings.isAvailable();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // An item here can be the service's current item only when the service plays
                    // this same playlist, and the playing-state updates further down depend on
                    // that.
                    boolean isPlayingCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem =
                            isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    // The loop also ends early once the task is cancelled, which onStop does.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Synchronize the cached status of this item.
                            if (activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                // An entry flagged as downloaded keeps the flag only if caching is
                                // available, the entry has a file name and that file exists;
                                // otherwise the flag is cleared. For example, an entry with an
                                // empty fileName gets isDownloaded false, so its flag is cleared
                                // and changed becomes true.
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = false;
                                    if (isCacheEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService
                                                    .getFilePath(mediaUri);
                                            File file = new File(filePath);
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setDownloadedFlag(mediaUri,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = false;
                                    if (isCacheEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService
                                                    .getFilePath(mediaUri);
                                            File file = new File(filePath);
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if (isDownloaded) {
                                        activity.audioCacheService.setDownloadedFlag(mediaUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Synchronize the playback status of this item.
                                CacheItem.CacheState playbackState = cacheItem.state;
                                // QUEUED entries are queued again when auto-download is on, but
                                // only for remote items that are not live streams.
                                if (isQueueEnabled && playbackState ==
                                        CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on an item that the service
                                    // is not playing becomes STOPPED.
                                    if (playbackState ==
                                            CacheItem.CacheState.PLAYING
                                            || playbackState ==
                                            CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setStatus(
                                                    mediaUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Synchronize the visual status of the current item.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                // The service's current item gets STREAMING or PLAYING while the
                                // service plays, or PAUSED while it is paused. A stopped service
                                // leaves the item's state as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(mediaUri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(mediaUri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(mediaUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Synchronize only the downloaded flag of the playlist items,
                    // the playback state is unknown without the service.
                    int count = activity.playlist.size();
                    // Same downloaded-flag checks as in the bound branch, without the queue and
                    // playback steps.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            if (activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = false;
                                    if (isCacheEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService
                                                    .getFilePath(mediaUri);
                                            File file = new File(filePath);
                                            isDownloaded = file.exists();
                                        }
                                    }
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setDownloadedFlag(mediaUri,
                                                false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded = false;
                                        if (isCacheEnabled && activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.audioCacheService
                                                        .getFilePath(mediaUri);
                                                File file = new File(filePath);
                                                isDownloaded = file.exists();
                                            }
                                        }
                                        if (isDownloaded) {
                                            activity.audioCacheService.setDownloadedFlag(mediaUri,
                                                    true);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    mediaUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Visibility the blink runnable applies on its next run; it flips after every run.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread's
     * looper; showTrackInfo and the dialog removals post here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 if no display was available.
     */
    private int rotation = -1;

    /**
     * Blinks the elapsed-time label while playback is paused, showing or hiding it on alternate
     * runs. It is started when the service pauses on this playlist; stopBlinking stops it and
     * leaves the label visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Make sure we don't run if we were disabled.
            if (timeCurrentView != null) {
                final int visibility = blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible; // toggle visibility
            }
        }
    });

    /**
     * Polls the service once a second for the position, then updates the seek bar and the elapsed
     * time. It reposts itself while the service is playing, and stops on its own once playback
     * stops or onStop has set seekBar to null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the elapsed time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // Queue the next update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioService. On connect it adopts or seeds the service's playlist, then
     * carries out any auto-play request that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow cover the
            // case where it yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Draws the controls from the service's state before the playlists are reconciled.
            refreshPlaybackUi();

            // Restarts the blinking time label if the service is paused on this playlist.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Playlist hand-over: a non-empty service list that matches ours replaces ours, so
            // activity and service work on one object and the adapter is pointed at it. A null or
            // empty service list receives ours instead. A non-empty service list for another
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // If we were waiting for the service to be ready
                // so the activity can auto-play, play now
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // canAutoPlay parses as stopped || (paused && not this playlist), because && binds
                // tighter than ||. A service paused on this very playlist is therefore not
                // overridden, while one that is stopped or paused elsewhere is. A specific track
                // beats autoPlayOnStart, and both flags are cleared whether or not playback
                // started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators follow the stored preferences, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference is kept.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * True while cacheServiceConnection is connected.
     */
    private boolean cacheBound;

    /**
     * Connection to the cache service. On connect it selects CACHE_FILENAME and then asks for this
     * activity's own cache file to be loaded, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo(CACHE_FILENAME);
            audioCacheService.ensureLoaded("Audio219407_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheClient = null;
        }
    };

    /**
     * Null until the cache connection delivers the service. While it is null, the download, queue
     * and delete menu actions fall back to start intents addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * onCreate override.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list and restores the dialog and refresh state. It then
        // either starts loading a stored playlist or builds the static one from resources. The
        // views are looked up before the playlist arrives because refreshList and the receivers
        // use them.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219407_activity_title);

        // The controls live in a ViewStub, and inflating it puts the music_controls layout in its
        // place. NO_ID leaves the inflated root with the id from its own layout, and the stub is
        // hidden if nothing was inflated.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used here without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listenerId == -1) {
            listenerId = AccentColors.getDefault(this);
        }

        // Restore the saved state, if any.
        boolean showingTrackInfo = false;
        // Restores the track info dialog. A saved pendingTrackItem means a metadata fetch was
        // under way, which counts as showing track info, so the age limit below is skipped. The
        // local copy carries that case while the field keeps the saved flag.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once so the title line is not blank until the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The keys read here must stay in step with the ones onSaveInstanceState writes.
            refreshAnimating = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A notification launch or a restored state suppresses autoPlayOnStart; an explicit
        // AutoPlayTrack extra still applies either way.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Don't auto-play if we are restoring state or launching from a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the playlist manager is idle, decide now between a stored, expandable playlist and a
        // static one. If it is already loading or expanding, no new request is started, and its
        // broadcast delivers the list.
        if (!Audio219407_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio219407_track_types,
                    R.array.Audio219407_track_files);
            if (playlistIsExpandable) {
                // Re-load the previous playlist.
                needRefreshAction = true;
                // The age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when no track
                // info dialog is being restored; otherwise 0 is passed.
                long maxAge = 0;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // Check if the playlist is too old.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // This is a static playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A static playlist comes straight from the resource arrays, with the stored
                // shuffle and repeat modes and the class name as its id. refreshList shows it at
                // once.
                expander.name = "Audio219407/playlist_696541_495624_219407";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio219407_track_files,
                        R.array.Audio219407_track_titles,
                        R.array.Audio219407_track_descriptions, R.array.Audio219407_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();

                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they were
            // already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio219407_track_types,
                                R.array.Audio219407_track_files);
            }

            // This will update the refreshMenuItem if needed.
            if (Audio219407_PlaylistManager.isExpanding(this)) {
                // updateRefreshAnimation shows the spinner now, or defers it if the menu item does
                // not exist yet.
                updateRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Remember the initial rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes appl derive the control colors from the toolbar theme;
        // onToolbarSwatchReady may repaint them later.
        appl(-1);
    }

    /**
     * onStart override.
     */
    @Override
    protected void onStart() {
        // Binds the service if it is not bound or being bound, registers the three local receivers
        // that are not registered, and redraws the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0. bindRequested stays set
        // until onStop unbinds an established connection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.galrotia.lagunatallengkapoffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each start registers one instance.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws from whatever service reference is held; a fresh connection redraws again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * onResume override.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When the activity comes back from being stopped with an expandable playlist, an EXPANDED
     * manager status triggers another expansion. A SAVED status reloads the file with the one-day
     * limit of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * onSaveInstanceState override.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the dialog fields, refresh state and status text under the keys that onCreate
        // reads back.
        super.onSaveInstanceState(savedInstanceState);

        // Save any info the dialog needs.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing with its view
        // inflated; otherwise no TrackInfoScrollY entry is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * onUserLeaveHint override.
     */
    @Override
    protected void onUserLeaveHint() {
        // Not used in this activity.
    }

    /**
     * onStop override.
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // stops the cache sync, unbinds the service and unregisters the receivers.
        super.onStop();

        if (playlistIsExpandable && !Audio219407_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset only together with an established binding.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next setTrackTitle and refreshPlaybackUi look them up
        // again, and a null seekBar stops progressRunnable from reposting.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the current list position when the activity is paused.
     */
    @Override
    protected void onPause() {
        // Saves the list position and current track on every pause, so refreshList can scroll back
        // to it.
        super.onPause();

        // Save the current playlist position.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running metadata task and drops the pending item and the service reference before
     * the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        // Make sure the task is stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses. On return, a granted
     * write-settings permission resumes the stored sound request, and a refusal discards it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups that setRingtoneWithPermission passes to
     * requestPermissions, so each maps to one sound type. A grant applies the sound to the stored
     * track. Afterwards the pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219407_activity_title);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows when the caller reports playing
     * and the service plays this playlist, play otherwise; for example, a service playing another
     * playlist leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A primary of -1 leaves the controls' background as it is. secondary goes to appl, where -1
     * again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primary, final int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        appl(secondary);
    }

    /**
     * Applies the active and inactive colors to the playback controls.
     * A value of -1 derives the active color from the toolbar theme.
     */
    private void appl(int primaryColor) {
        // When no explicit color is given and the toolbar theme does not resolve (id 0),
        // colorActive keeps its previous value.
        if (primaryColor == -1) {
            int replaceColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (replaceColor != 0) {
                colorActive = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this,
                        replaceColor));
            }
        } else {
            colorActive = primaryColor;
        }

        // The inactive color defaults to the active one and is derived from the theme when one
        // resolves. Shuffle and repeat start with the inactive tint; their update methods repaint
        // them by mode.
        colorInactive = colorActive;
        int themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeColor != 0) {
            colorInactive = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this,
                    themeColor), colorActive);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorActive);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorActive);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorActive);
        }
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {
        // The playlist object reaches the manager through its static setCurrentPlaylist, so it is
        // set before startService; the intent only names the file. Completion comes back as
        // PLAYLIST_SAVED, which the receiver ignores.
        final Intent intent = new Intent(
                "com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.action.SAVE",
                null, this, Audio219407_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio219407_playlist.json");
        Audio219407_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the stored file, passing maxAgeMillis as the age limit; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.action.LOAD",
                null, this, Audio219407_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio219407_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the current playlist position.
     */
    private void savePlaylistPosition() {
        // Uses the first fully visible row. NO_POSITION, as with an empty list or no fully visible
        // row, is stored as 0.
        if (layoutManager != null) {
            // Save the current scroll position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            savePlaylistPosition(index);
        }
    }

    /**
     * Saves the current playlist position.
     *
     * @param index the index to save.
     */
    private void savePlaylistPosition(int index) {
        // Writes the list index, plus the playlist's playback state and current track, to this
        // activity's own preferences. commit writes synchronously, and refreshList reads listIndex
        // back.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service holds a playlist that matches the activity's; previous, next and
     * seeking act on the service only in this case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Leaves the time label visible after stopping the blinker, because it may have been hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * file that holds the list position.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. Enum valueOf returns a constant or throws for an unknown
     * name, so the fallbacks to the playlist, then the service, then OFF are reached only when
     * prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Attaches the adapter on the first call and later just swaps its playlist. It then scrolls
     * back to the saved index and runs a pending auto-play if the service is ready.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Apply the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio219407));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Load the previous scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play if we were waiting for the playlist to load
        // and the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: play when the service is stopped or paused on
            // another playlist. For example, autoPlayTrack 2 with a stopped service plays index 2
            // and resets the field to -1. The flags are cleared only when both playlist and
            // service are present, so a later connection can still act on them.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Makes index the current track. If the adapter has an item there and the service is present,
     * it hands the playlist to the service and starts playback with a TRACK_INDEX extra.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes refreshPlaybackUi treat the title as unset and show the
            // new track's text.
            trackTitleView = null;
            // When the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected redraws the UI later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, persists it, updates the
     * indicator and toasts when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the service list too, unless hasSameOrder reports
                // that it already matches the activity's list.
                boolean isSameList;
                if (playlist != null) {
                    isSameList = serviceList.hasSameOrder(playlist);
                } else {
                    isSameList = false;
                }
                if (!isSameList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL, and any other value through default, sets the shuffle icon with the inactive
     * tint. SHUFFLE only switches the tint to active and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = colorInactive;
                    break;
                case SHUFFLE:
                    color = colorActive;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists REPEAT_MODE, updates the
     * indicator and toasts when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
     * repeat icon active. For ALL_TRACKS, the setColorFilter call after the switch replaces the
     * one inside the case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = colorInactive;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = colorActive;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorActive;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Removes the spinner and forgets any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    /**
     * With the menu item present, the spinner replaces its icon at once. Without it, the request
     * is remembered in refreshAnimating for onCreateOptionsMenu.
     */
    private void updateRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Pins share to the toolbar or removes it, and keeps the refresh item only when
     * needRefreshAction is set. It also applies a spinner that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items leave handled false, so the superclass also sees them. The repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            // Share text is chosen in order. First comes the service's now-playing text, plus the
            // item's uri when shareable. Next is the playlist's current item through
            // getNowPlayingText. Last is listening_to filled from AccentColors.getName. Example:
            // now-playing "Song" and a shareable uri "u" give the listening_to text for "Song",
            // then a space and "u".
            case R.id.share: {
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to,
                                trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isShareable()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += playingItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    messageText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AccentColors.getName(this, listenerId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back once
                // the new list arrives.
                savePlaylistPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // Stop reaches the service as a start intent carrying its stop action.
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio219407_PlaylistManager.class);

        // Save the current playlist state.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The manager receives a playlist shell through the static setter, carrying only the name,
        // expansion mode, stored modes and id. The intent carries the resource ids of the track
        // arrays, the file name and a request to save after expanding. PLAYLIST_EXPANDED or an
        // ERROR broadcast later ends the spinner started below.
        expander.name = "Audio219407/playlist_696541_495624_219407";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio219407_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219407_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219407_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219407_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219407_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio219407_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAnimation();
    }

    /**
     * Override of onBackPressed().
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds "title (artist, album, genre)" from the parts present and adds the uri for shareable
     * items. Without a title it falls back to the uri, and the result is wrapped in listening_to.
     * Example: title "A", no artist, album "B" and genre "C" give "A (B, C)", and with a shareable
     * uri "u" it becomes "A (B, C) u". A null item yields listening_to with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String retVal = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String composer = item.genre;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasComposer = (composer != null && composer.length() > 0);
                if (hasArtist || hasAlbum || hasComposer) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasComposer) {
                            text += ", " + composer;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasComposer) {
                            text += ", " + composer;
                        }
                    } else if (hasComposer) {
                        text += composer;
                    }
                    title = text + ")";
                }
                if (item.isShareable()) {
                    retVal = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    retVal = title;
                }
            } else {
                // Fall back to the URI when the title is unknown.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    retVal = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, retVal);
    }

    /**
     * Handles clicks on the playback controls.
     *
     * @param v is the view clicked.
     */
    @Override
    public void onClick(View v) {

        // Null views are ignored.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play hands the playlist to the service with startIndex 0 and asks it to play the
                // playlist's current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    i.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.prev:
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // they just move the playlist's own index and redraw the list, sending nothing to
                // the service.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped
     * track plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item uses the track position as its item id and an action code as its group id: 6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. The
     * ringtone item is offered only on devices with a phone radio, and nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id of each menu item selects the action in onContextItemSelected().
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id. An item id of -1
     * goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the metadata fetch.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // The sound items first need write-settings access, then storage permission in
            // setRingtoneWithPermission. The group number travels along as the request code.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            case 4:
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String messageText = getNowPlayingText(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        AccentColors.getName(this, listenerId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case 11:
                // Download the item and play it when it is ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Download then play: the play intent names the track, player type,
                        // playlist id and manager prefix, and carries a PendingIntent that reloads
                        // the playlist file. The resulting autoplay PendingIntent is handed to the
                        // download. Two separate IdGenerator request codes keep the two
                        // PendingIntents from matching and replacing one another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio219407_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio219407_PlaylistManager.createIntent(this,
                                "Audio219407_playlist.json");
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise an AudioCacheService DOWNLOAD intent carries the same uri and
                        // the autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download the item without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloads remote, non-live items without playing them, either directly or
                    // through a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, and stop below, act only when the service plays this playlist and trackIndex
            // is its current track.
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Rewind seeks the playing track to 0 and clears its stored progress. Any other track
            // only has its stored progress cleared, which needs the cache service. The list
            // redraws when something changed.
            case 18:
                // Rewind the track to the beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file, either directly or through a DELETE intent.
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
     */
    private boolean isCellularPhone() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return (telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Do not respond to updates for other playlists.
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent
                        .getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra names a PlaybackState constant; valueOf throws if the extra is
                // missing or unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets the time to 0:00 while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // Stopped blanks a real title but leaves the no_track text, and returns the
                    // seek bar and time to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws everything, which also restarts the once-a-second progress
                    // polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list redraws after every state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and time label to the reported position, or
                // to 0 when the extra is missing.
                if (seekBar != null) {
                    int pos = intent
                            .getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text that arrives while the
                // service is stopped and a real title is showing is blanked, matching what the
                // Stopped case did.
                if (text != null && text.length() != 0) {
                    // Keep the title blank after stopping.
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                // ERROR shows the service's message in the title line. TRACK_CHANGED matches no
                // branch and is ignored.
                final String message = intent
                        .getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument.
     * Cancelling the dialog, for example with back, goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, then on OK opens the system write-settings screen for this package
     * with request code 50. Any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Stores the request, then checks storage permission. Without it, the system prompt is shown,
     * after an explanation dialog when the platform asks for one, and onRequestPermissionsResult
     * finishes the job using requestCode 1, 2 or 3 as the sound type. With it, the sound is set
     * now and the pending fields cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(Audio219407.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }
        // Maps the menu group to RingtoneManager's type: 1 ringtone, 2 notification, 3 alarm;
        // other codes do nothing.
        switch (requestCode) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Requires mounted external storage and a valid playlist item, and rejects live streams and,
     * on devices without a phone, ringtones. It then starts SetRingtoneService with the item, the
     * playlist folder and the sound type. Each failure shows a toast instead.
     */
    private void setRingtoneOrSound(int index, int soundType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone is useless on a device without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    i.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Display name for a sound type; any type other than alarm, ringtone or notification throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int messageId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    messageId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    messageId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            messageId = R.string.alarm_sound;
        }
        return getString(messageId);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and playback state when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list, newPlaylist is simply handed over. If the service list equals the
        // activity's playlist field, only the playback state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // A service list for a different playlist is left untouched, and nothing is handed
                // over.
                if (!serviceList.equals((Object) playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index. If that is -1 or no longer points at the
                    // service's current item, the item is looked up in newPlaylist, first as an
                    // item, then by uri. Example: service index 3 whose item is the current one
                    // gives pos 3, which becomes newPlaylist's current index if valid.
                    int pos = serviceList.getCurrentIndex();
                    if (pos == -1 || !serviceList.getItem(pos).isSameAs(
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED swap in the manager's playlist with
     * the stored modes, reconcile the service and redraw. LOADED also saves and restarts blinking,
     * and EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR from expanding
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: false without a service, true when the
                // service has no list or one matching the current playlist. For example, a service
                // with a null playlist gives true, so the new list is handed over below even after
                // syncServicePlaylist did so.
                boolean sameService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode srflMode = getShuffleMode();

                // The manager passes the list through its static getter; a null result leaves the
                // current playlist in place.
                Playlist newPlaylist = Audio219407_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = srflMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back through savePlaylist.
                    savePlaylist();

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Make sure the blink animator runs if we are paused.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is built again by expansion.
                expandPlaylist();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same capture as for PLAYLIST_LOADED, taken before playlist is replaced.
                boolean sameService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode srflMode = getShuffleMode();

                Playlist newPlaylist = Audio219407_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = srflMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // This does not affect our UI
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusText);
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    // Only ERROR_EXPANDING ends the spinner; save and load errors leave the UI as
                    // it is.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Called by AndromoActivity to set the layout of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the shared static checker about the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this, "material");
    }

    /**
     * Returns true if the activity should display a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Called by AndromoActivity to get a list of parent class names.
     *
     * @return String[] containing parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Track info dialog contents, written by showTrackInfo, read by onPrepareDialog and saved
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running metadata task, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * View inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description, restored after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched. It is saved across recreation, and onCreate treats a
     * restored value as track info being shown.
     */
    AudioItem pendingTrackItem;

    /*
     * Called prior to showing the dialog. This method is called every time
     * a dialog is shown.
     * @param id - The dialog ID
     * @param dialog - The dialog instance
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The five sections share one rule: heading, divider and value are shown when the
                // value is non-empty and hidden otherwise. The title stays visible and falls back
                // to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle == null ||
                                trackInfoTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) :
                                trackInfoTitle);
                    }
                    View labelView, borderView;
                    TextView valueView;

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    borderView = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    borderView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    borderView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    borderView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    borderView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has been laid out
                                // with the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Obtain metadata.
                final AudioItem item = pendingTrackItem;
                // Live streams use MetadataTask unless their uri equals lastBadHtml, in which case
                // empty metadata is shown at once. Assets are read with AssetInfoTask, and other
                // items use StreamInfoTask.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask.DownloadListener action = new Audio219407_TrackInfoResultListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(action);
                            trackInfoTask = metadataTask;
                            // The task reports through Audio219407_TrackInfoResultListener on completion, and
                            // showTrackInfo() then swaps the progress dialog for the info dialog.
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback action = new Audio219407_TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(action);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when it is set:
                                // folder "a" and uri "b.mp3" open "a/b.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog is removed on a later pass of the main looper.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(action);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // A null pending item has nothing to fetch, so the progress dialog is removed,
                    // posted to run after the current showDialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;

        }
    }

    /**
     * Dialog id for the track info dialog, matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Uri that makes a live stream skip the metadata fetch when it matches; saved across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes whenever the menu is
     * prepared. A repeat mode other than ALL_TRACKS or ONE_TRACK checks the OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null gives false. Example: with
     * lastBadHtml "x", "y" is new and "x" is not.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Dialog id for the progress dialog shown while metadata is fetched.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /*
     * Create and return a dialog instance
     * @param id - The dialog ID
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                final Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return trackInfoDialog;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog. Cancelling it cancels the task, clears the
                // pending item and removes the dialog, so the next showDialog builds a fresh one;
                // without a task, a cancel only dismisses it.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(
                        R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called with the fetched metadata. It clears the pending fetch at once and posts the dialog
     * swap to the main thread.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        pendingTrackItem = null;
        trackInfoTask = null;

        if (Audio219407.this.handler != null) {
            Audio219407.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;
                    String title;
                    // Null or StreamMetadata.empty() gives the plain item title with no stream
                    // details. Otherwise the song title follows the item title after a blank line;
                    // "Radio" and "Song" give "Radio", two line separators, then "Song". The
                    // stream section lists online status, listeners, peak, maximum and bitrate on
                    // separate lines.
                    if (metadata == null ||
                            metadata == StreamMetadata.empty()) {
                        title = item.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // Add the ICY metadata, if any, separated
                        // by a blank line.
                        title = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            title += newline + newline + metadata.getSongTitle();
                        }
                        shoutcastInfo = getString(
                                metadata.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += newline + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastInfo += newline + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        shoutcastInfo += newline + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        shoutcastInfo += newline + getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is enabled
     * only when the service plays this playlist; otherwise everything resets to zero and no_track.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only set the song's title if no title is shown yet.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        // The service's title is applied only when none is showing yet, so a blank
                        // title set after stopping, or an error message, stays until the view is
                        // looked up again.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos, dur;
                    pos = audioService.getPosition();
                    String currentTimeText;
                    // A position or duration of -1 is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTimeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setTimeCurrent(currentTimeText);

                    String totalTimeText;
                    dur = audioService.getDuration();
                    if (dur != -1) {
                        totalTimeText = TimeFormatter.format(dur);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTimeTotal(totalTimeText);

                    // Polling starts only while playing; progressRunnable keeps itself going from
                    // there.
                    if (audioService.isPlaying()) {
                        // Start the progress updates
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every redraw. User drags seek the service only while it
                // plays this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without this playlist in the service, the controls are disabled and reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                String newTrackTitle = getString(R.string.no_track);
                setTrackTitle(newTrackTitle);

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so the title survives into saved state.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks the view up on first use and caches it.
     */
    private void setTimeCurrent(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    private void setTimeTotal(String totalTimeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeText);
        }
    }

    /**
     * Held so onStop can cancel a running sync.
     */
    private CacheSyncTask cacheSyncTask;
}
