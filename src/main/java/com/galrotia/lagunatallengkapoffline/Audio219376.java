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
 * Shows one playlist and drives AudioService for playback and AudioCacheService for downloads.
 * Audio219376_PlaylistManager loads, expands and saves the playlist, and its results arrive here
 * as local broadcasts. Most controls act only when the service holds this activity's playlist (see
 * isPlayingPlaylist).
 */
public class Audio219376 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /** The context menu group id for the "Set as ringtone" item. */
    private static final int RINGTONE_MENU_GROUP_ID = 1;

    /** The context menu group id for the "Set as notification sound" item. */
    private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;

    /** The context menu group id for the "Set as alarm sound" item. */
    private static final int ALARM_SOUND_MENU_GROUP_ID = 3;

    /** The context menu group id for the "Share" item. */
    private static final int SHARE_MENU_GROUP_ID = 4;

    /** The context menu group id for the "Track info" item. */
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;

    /** The context menu group id for the "Download and play" item. */
    private static final int DOWNLOAD_AND_PLAY_ITEM_MENU_GROUP_ID = 11;

    /** The context menu group id for the "Download" item. */
    private static final int DOWNLOAD_ITEM_MENU_GROUP_ID = 12;

    /** The context menu group id for the "Cancel download" item. */
    private static final int CANCEL_DOWNLOAD_ITEM_MENU_GROUP_ID = 13;

    /** The context menu group id for the "Play" item. */
    private static final int PLAY_ITEM_MENU_GROUP_ID = 14;

    /** The context menu group id for the "Start Track After Downloading" item. */
    private static final int PLAY_AFTER_DOWNLOADING_ITEM_MENU_GROUP_ID = 15;

    /** The context menu group id for the "Pause" item. */
    private static final int PAUSE_ITEM_MENU_GROUP_ID = 16;

    /** The context menu group id for the "Stop" item. */
    private static final int STOP_ITEM_MENU_GROUP_ID = 17;

    /** The context menu group id for the "Restart" item. */
    private static final int RESTART_ITEM_MENU_GROUP_ID = 18;

    /** The context menu group id for the "Delete Cached File" item. */
    private static final int DELETE_ITEM_MENU_GROUP_ID = 19;

    /** The saved instance state bundle key name for the currently playing text. */
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    /**
     * The saved instance state bundle key name to indicate whether there is a "Refresh" item
     * showing.
     */
    private static final String SAVED_STATE_NEED_REFRESH_ACTION =
            "NeedRefreshAction";

    /**
     * The saved instance state bundle key name to indicate the "Refresh" item is animating.
     */
    private static final String
            SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";

    /** The saved instance state bundle key name for whether the playlist can be expanded. */
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";

    /** The saved instance state bundle key name for whether track info is showing. */
    private static final String
            SAVED_STATE_SHOWING_TRACK_INFO =
            "ShowingTrackInfo";

    /** The saved instance state bundle key name for the last URL without metadata. */
    private static final String SAVED_STATE_LAST_BAD_7_HTML =
            "LastBad7Html";

    /**
     * The saved instance state bundle key name for the item that's being gathered metadata from.
     */
    private static final String SAVED_STATE_GETTING_TRACK_INFO =
            "GettingTrackInfo";

    /**
     * The saved instance state bundle key name for the "track info" dialog's "track name" text.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    /** The saved instance state bundle key name for the "track info" dialog's "album" text. */
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    /** The saved instance state bundle key name for the "track info" dialog's "artist" text. */
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    /** The saved instance state bundle key name for the "track info" dialog's "year" text. */
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    /** The saved instance state bundle key name for the "track info" dialog's Shoutcast text. */
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    /** The saved instance state bundle key name for the "track info" dialog's description. */
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /** The saved instance state bundle key name for the "track info" dialog's scroll Y value. */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /** The dialog ID used for showing track info. */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /** The dialog ID used for getting track info. */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * The auto-play Intent extra that tells this activity what track to auto-play when created.
     * If there is no extra then the first track will be auto-played.
     */
    private static final String
        AUDIO_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /** The activity restart Intent to check whether we are coming from a notification. */
    private static final String
            AUDIO_EXTRA_FROM_NOTIFICATION =  "fromNotification";

    /** The code for requesting the external storage permission to set a ringtone. */
    private static final int
            RINGTONE_PERMISSION_REQUEST_CODE = 1;

    /** The code for requesting the external storage permission to set a notification sound. */
    private static final int
            NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;

    /** The code for requesting the external storage permission to set an alarm sound. */
    private static final int
            ALARM_SOUND_PERMISSION_REQUEST_CODE =  3;

    /** The saved preferences name for the shuffle mode. */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /** The saved preferences name for the repeat mode. */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean controlsEnabled = true;

    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The currently selected playlist. */
    private Playlist playlist;

    /** The audio player service. */
    private AudioService audioService;

    /** Indicates whether the player service is bound or not. */
    private boolean serviceBound = false;

    /** The audio cache service. */
    private AudioCacheService audioCacheService;

    /** Indicates whether the cache service is bound of not. */
    private boolean cacheBound;

    /** The pending request of the cache service. */
    private PendingCacheRequest pendingRequest;

    /** Controls whether the ringtone menu is enabled or disabled. */
    private boolean ringtoneMenuEnabled = true;

    /** Controls whether the notification menu is enabled or disabled. */
    private boolean notificationMenuEnabled = true;

    /** Controls whether the alarm menu is enabled or disabled. */
    private boolean alarmMenuEnabled = true;

    /** Controls whether the share menu is enabled or disabled. */
    private boolean shareMenuEnabled = true;

    /** Controls whether the share action is shown or present in the overflow. */
    private boolean shareActionShown = true;

    /** The code for requesting a permission to set a sound. */
    private int pendingRequestCode = -1;

    /** The index of the selected item for requesting a permission to set a sound. */
    private int pendingTrackIndex = -1;

    /** The player type read from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The created toast instance for showing messages. */
    private Toast toast = null;

    /** The primary color used for icons. */
    private int primaryColor = -536870913;

    /** The secondary color used for for icons. */
    private int secondaryColor = -536870913;

    /** The background color of the music controls. */
    private int toolbarColor;

    /** Indicates that we are waiting for a pending bind. */
    private boolean bindPending = false;

    /** The default play button. */
    private ImageButton playButton;

    /** The default pause button. */
    private ImageButton pauseButton;

    /** The current playing time view. */
    private TextView currentTimeView;

    /** The total playing time view. */
    private TextView totalTimeView;

    /** The track title view. */
    private TextView titleView;

    /** The blinker for blinking the current playing time. */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility, which makes the paused time blink.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** The seek bar. */
    private SeekBar seekBar;

    /** The flag indicating whether the blinking text is visible or not. */
    private boolean blinkVisible = false;

    /** The handler for posting the track info results to the UI thread. */
    private final Handler handler = new Handler();

    /** The progress ticker task, which updates the progress every second. */
    private Runnable progressTicker = new Runnable() {

        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the current playing time and use it to update
                    // the progress bar.
                    int currentMilliseconds = audioService.getPosition();
                    // -1 means there is no position yet, and the label shows 0:00.
                    if (currentMilliseconds != -1) {
                        seekBar.setProgress(currentMilliseconds);
                        setCurrentTime(TimeFormatter.format(currentMilliseconds));
                    } else {
                        seekBar.setProgress(currentMilliseconds);
                        setCurrentTime("0:00");
                    }

                    // Run this task again in 1 second if the audio service
                    // is playing.
                    if (audioService.isPlaying()) {
                        // Stops rescheduling as soon as the service is no longer playing;
                        // updatePlaybackUi starts the ticker again.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /** The stored orientation of the display the last time we checked. */
    private int displayRotation = -1;

    /**
     * The accent color, chosen from the {@link AccentColors} class. If its value is
     * <code>-1</code> then the default is used.
     */
    int accentColor = -1;

    /** The recycler view for showing the list of audio items. */
    protected RecyclerView recyclerView;

    /** The layout manager for the recycler view. */
    protected LinearLayoutManager layoutManager;

    /**
     * The current play track. A value of <code>-1</code> means to do nothing, and any positive
     * value is the index of the track to play.
     */
    private int autoPlayTrack = -1;

    /**
     * <code>true</code> if auto-playing is enabled for this activity, but hasn't been started
     * yet.
     */
    private boolean autoPlayPending;

    /** Will be <code>true</code> if this activity is retaining another instance. */
    private boolean retainingInstance;

    /** The "Refresh" action item. */
    private MenuItem refreshItem;

    /** Indicates whether the refresh animation is running or not. */
    private boolean refreshing;

    /** Indicates whether a refresh item is needed or not. */
    private boolean needsRefresh;

    /** Indicates whether this activity can expand the playlist or not. */
    private boolean playlistExpandable;

    /** The audio item that is being gathered info from. */
    AudioItem pendingItem;

    /** The dialog view for the track info. */
    private View trackInfoView;

    /** The asynchronous task used for gathering track info. */
    TrackInfoTask infoTask;

    /** The flag indicating whether the track info dialog is showing or not. */
    boolean showingTrackInfo;

    /** The Y scroll position of the track info view. */
    int trackInfoScrollY;

    /** The texts shown in the track info dialog. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;

    /** Metadata is not requested for a stream URL equal to this one. */
    volatile String lastBadUrl;

    /** The status text that is shown when a string is currently playing. */
    private String statusText;

    /** The broadcast receiver to use for listening to events from the Audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** The broadcast receiver for the ringtone setter. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The broadcast receiver for the playlist manager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** The local broadcast manager for this activity. */
    private LocalBroadcastManager broadcastManager;

    /** The asynchronous task for syncing the audio item list with the cache. */
    private CacheSyncTask cacheTask;

    /**
     * A BroadcastReceiver subclass to handle events from the Audio player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart and removed in onStop, so these events arrive only between those
         * two calls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The rest of the code only needs to be ran if the service is
            // playing this activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state =
                        intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");

                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; valueOf throws on null
                // or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already counts as playing, so the pause button shows while
                        // buffering.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping blanks the title unless it already shows the no-track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Since the play state has changed, need to notify the
                // adapter to redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                final String newText;

                // An empty text shows the no-track placeholder. A non-empty text is blanked while
                // the player is stopped, unless the title shows that placeholder or was never set.
                if ((text != null) && (text.length() != 0)) {
                    // Clear the text while the player is stopped.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        } else {
                            newText = text;
                        }
                    } else {
                        newText = text;
                    }
                } else {
                    newText = getString(R.string.no_track);
                }

                setTrackTitle(newText);
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A BroadcastReceiver subclass to handle events from the Audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A BroadcastReceiver subclass to handle "ringtone set" events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A BroadcastReceiver subclass to handle events from the Playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // newPlaylist is true only with a connected service that has no playlist or has
                // this activity's previous playlist. A service playing another playlist is not
                // taken over.
                boolean newPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    newPlaylist = false;
                }

                // Copy the repeat and shuffle status to the restored playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes come from the preferences and override those the restored playlist
                // carries.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist restoredPlaylist =
                        Audio219376_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the view is refreshed, so the list shows the
                    // current track carried over from the service.
                    syncServicePlaylist(playlist);

                    // Update the UI state.
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is saved back right away with the current modes.
                    savePlaylistFile();

                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built by expanding it.
                expandPlaylist();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    newPlaylist = false;
                }

                // Copy the repeat and shuffle status to the restored playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist restoredPlaylist =
                        Audio219376_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the UI state.
                    refreshPlaylistView();
                    updateModeIcons();

                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no playlist was restored.
                stopRefreshAnimation();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus =
                        intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The same valueOf rule applies to the STATUS extra: it must be an exact
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            // fallthrough
                        case ERROR_SAVING:
                            break;
                        // Only a failed expansion has UI to undo: the refresh animation.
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
     * The asynchronous background task to sync the cache service with the current item info,
     * so the cached items are reflected correctly in the audio list.
     */
    final class CacheSyncTask extends AsyncTask {
        /** The activity reference, used to access UI elements. */
        Audio219376 activity;

        /**
         * Runs off the UI thread and only reconciles the cache service's per-item states with the
         * files and the player. Returns Boolean true when any state changed, which makes
         * onPostExecute redraw the list. The activity field is dereferenced at once, so it must be
         * set before execute.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a connected cache service there is nothing to reconcile, so
            // the task reports no change.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService acs =
                            activity.audioCacheService;
                }
                return new Boolean(changed);
            }
            // The offline setting works in both directions. With it off, every offline flag is
            // cleared and every downloaded item falls back to NONE.
            boolean autoSetOffline = CacheSettings.isAvailable();
            boolean reCache = CacheSettings.isAutoDownloadEnabled();
            // With a connected player service the loop also repairs playing states. Without one,
            // only offline flags are reconciled, in the second loop below.
            boolean playlistPlaying = false;
            if (activity.audioService != null) {
                playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service is busy with another playlist, the comparison target is an
                // empty item instead of the service's current one.
                AudioItem asi = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int trackCount = activity.playlist.size();
                // Cancellation is checked before each item, so the cancel(true) in onStop ends the
                // sweep at the next track.
                for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String keyUri = item.uri;
                        boolean isCurrent = item.isSameAs(asi);

                        // Get the state of this item current offline / offlining state, and change it if needed.
                        if (activity.audioCacheService.hasItem(keyUri)) {
                            CacheItem ci = activity.audioCacheService.getItem(keyUri);
                            if (ci.downloaded) {
                                // Item is offline.  Clear the flag if its cached file is gone.
                                if (!(autoSetOffline && activity.isCachedFileAvailable(keyUri))) {
                                    activity.audioCacheService.setDownloadedFlag(keyUri, false);
                                    changed = true;
                                }
                            } else {
                                // Item is not offline.  Make it offline if its downloaded file exists.
                                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoSetOffline && activity.isCachedFileAvailable(keyUri)) {
                                        activity.audioCacheService.setDownloadedFlag(keyUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(keyUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // Queued items are queued again only when auto-download is on, the
                            // item is cacheable, and it is not a live stream.
                            CacheItem.CacheState neededState = ci.state;
                            if (reCache && (neededState == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if ((neededState == CacheItem.CacheState.PLAYING)
                                    || (neededState == CacheItem.CacheState.STREAMING)) {
                                // Check if it's the current playing item.
                                if (!playlistPlaying || !isCurrent) {
                                    activity.audioCacheService.setStatus(keyUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Also see if we need to set a playing state.
                        if (playlistPlaying) {
                            if (isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(keyUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(keyUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(keyUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Same offline reconciliation as above, but without touching playback states,
                // since there is no service to ask.
                int trackCount = activity.playlist.size();
                for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String keyUri = item.uri;

                        // Get the state of this item current offline / offlining state, and change it if needed.
                        if (activity.audioCacheService.hasItem(keyUri)) {
                            CacheItem ci = activity.audioCacheService.getItem(keyUri);
                            if (ci.downloaded) {
                                if (!(autoSetOffline && activity.isCachedFileAvailable(keyUri))) {
                                    activity.audioCacheService.setDownloadedFlag(keyUri, false);
                                    changed = true;
                                }
                            } else {
                                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoSetOffline && activity.isCachedFileAvailable(keyUri)) {
                                        activity.audioCacheService.setDownloadedFlag(keyUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(keyUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled in onStop must not redraw the list of an activity that is stopping.
            if (isCancelled()) {
                return;
            }
            // Unboxing is safe here because doInBackground always returns a non-null Boolean.
            Boolean changed = (Boolean) result;
            if (changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The ServiceConnection instance that is called by the system to connect the audio service
     * to the activity when it is first bound to it.
     * <p/>
     * If the service already holds a playlist that matches ours, that one is used.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The order of steps matters. The UI is refreshed from the service first, then the
        // playlists are reconciled, then any pending auto-play runs, and the mode icons come last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bind to the service and use it to populate our state.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // If a track of this playlist was left paused, the blinking time display resumes when
            // the activity reconnects.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Check if there's a playlist in the service.  If so, then use that one,
            // since it may actually still be playing.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist asp = audioService.getPlaylist();

                    // A non-empty service playlist that matches ours replaces ours, since it
                    // carries the service's live current index and state. A non-empty one that
                    // does not match keeps playing, and ours is not pushed.
                    if ((asp != null) && (asp.size() != 0)) {
                        if (playlist.matches(asp)) {
                            playlist = asp;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            // Update the GUI.
                            AudioListAdapter adapter =
                                    (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(asp);
                            }
                        }
                    } else {
                        // The service doesn't have a playlist yet, so just assign ours.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }

                    // See if we need to auto-play.
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        // Play the requested track.
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        // An explicit track from the AutoPlayTrack extra takes priority over
                        // first-track auto-play. Both flags are cleared so a later reconnect does
                        // not start playback again.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Jump to the first track.
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // Update the shuffle and repeat
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /** The ServiceConnection instance that is called by the system to connect the
     *  caching service to the activity when it is first bound to it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bind to the service and use it to populate our state.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio219376_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A pending request belongs to the lost connection and is dropped with it.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * This method is called by the system when the user taps one of the player buttons.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            // Invalid view; do nothing.
            return;
        }

        int id = view.getId();

        // Handle clicks based on the specific button that was pressed.
        if (id == R.id.play) {
            if (audioService == null) {
                // No audio player service as of yet.
                return;
            }

            // Play always hands this activity's playlist to the service, replacing any other, and
            // starts from the playlist's current index (0 when there is no playlist).
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            startService(i);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            // Send the pause command to the audio service
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            // Send the stop command to the audio service
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // Let the audio service know to play the previous track.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(i);
            } else {
                // When the service is not on this playlist, prev and next only move the list's
                // selection; nothing starts playing.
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
        } else if (id == R.id.next) {
            // Let the audio service know to play the next track.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(i);
            } else {
                // Same as prev: only the selection moves, advanced as a manual step.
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggle the shuffle mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between its two modes. setShuffleMode also stores the choice and
            // shows the toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(shuffleMode, getString((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    ? R.string.audio_shuffle_is_on
                    : R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycle order: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     *
     * @param colorOneIn The background color, or <code>-1</code> for none.
     * @param colorTwoIn The color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int colorOneIn, int colorTwoIn) {
        int colorOne = colorOneIn;
        int colorTwo = colorTwoIn;

        // -1 means there is no background swatch, so the controls row keeps its layout background.
        if (colorOne != -1) {
            toolbarColor = colorOne;

            LinearLayout musicControlsRow =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsRow != null) {
                musicControlsRow.setBackgroundColor(toolbarColor);
            }
        }

        // colorTwo may also be -1, which applyThemeColors replaces with the toolbar theme's text
        // color.
        applyThemeColors(colorTwo);
    }

    /**
     * Updates the colors of icons and labels to match the theme colors.
     *
     * @param colorIn The color to use for controls, or <code>-1</code> for the theme's color.
     */
    private void applyThemeColors(int colorIn) {
        int color = colorIn;

        // Change icon colors to match text.
        if (color == -1) {
            // Use the default theme color.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and no explicit color, primaryColor keeps its previous value
            // (the field's initial value on the first call).
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // The secondary color is a faded variant of the primary color. The shuffle and repeat
        // indicators use it here, and their update methods use it for the off state. Without a
        // toolbar theme it equals the primary color.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme),
                    primaryColor);
        }

        // SRC_IN keeps each icon's shape and fills it with the given color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219376_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gets the event name for this kind of activity.
     *
     * @return The event name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the list position and the playback status for restoring later.
     */
    private void savePlaybackPosition() {
        // See which item is at the top of the list view, so we can scroll to it
        // again the next time the activity starts.
        if (layoutManager != null) {
            // Only a fully visible row counts. When no row is fully visible (NO_POSITION), the
            // list reopens at the top.
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // listIndex, playerState and currentTrack go to this activity's own
                    // preferences, separate from getPrefs(). refreshPlaylistView reads listIndex
                    // back.
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows a permission request dialog.
     *
     * @param message  The message to show the user.
     * @param listener The listener to use to respond to the OK and Cancel buttons.
     * @param cancel   The listener to use if the permission dialog is canceled via
     *                 back button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by its which argument. A back
        // press goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Sets the total time of the current track.
     *
     * @param time The formatted time.
     */
    private void setTotalTime(String time) {
        // Cache the time view if needed.
        if (totalTimeView == null) {
            // Looked up lazily and cached. While the controls are not inflated the view stays null
            // and the text is dropped.
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current playing time displayed in the blinking text view.
     *
     * @param time The formatted time.
     */
    private void setCurrentTime(String time) {
        // Cache the time view if needed.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the current now playing text.
     *
     * @param trackTitle The now playing text to show.
     */
    private void setTrackTitle(String trackTitle) {
        // Store the last track title.
        statusText = trackTitle;

        // Cache the title view if needed.
        if (titleView == null) {
            // Cached lazily. onStop and playTrack clear the cache, so the next call looks the view
            // up again.
            titleView = (TextView) findViewById(R.id.track_title);
        }

        // statusText was stored first, so it is kept and saved even while the view is missing. The
        // receivers compare it against the no-track text.
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Starts blinking the current playing time.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Cancels the blinking of the current playing time.
     */
    private void stopBlinking() {
        // If either the blinker or the time view are not set then we can't
        // do anything anyways.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                // Forces the time visible, since the blinker may have stopped during its hidden
                // phase.
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the seek bar and the current playing time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Updates the shuffle and repeat icons from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Checks whether the cached file of the track with the given key exists.
     *
     * @param fileName The key (uri) of the cached track.
     * @return <code>true</code> if the file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Returns false without touching the file system when the cache service is not connected
        // or the name is null or empty.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Passes the given playlist to the audio service, keeping the service's current track.
     *
     * @param newPlaylist The playlist to pass.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is not connected or no playlist is given.
        // onServiceConnected pushes the playlist once the service arrives.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist asp = audioService.getPlaylist();
            if (asp != null) {
                // When the service already holds a playlist that is not equal to the one in the
                // playlist field, the service's current track is carried over into the new
                // playlist before the new one replaces it.
                if (!asp.equals(playlist)) {
                    // If the service holds a different playlist, it is left alone and nothing is
                    // pushed, so that playlist keeps playing.
                    if (!asp.matches(newPlaylist)) {
                        return;
                    }
                    // Start from the service's own current index. Fall back to searching the new
                    // playlist when that index is -1 or no longer points at the item the service
                    // is actually playing.
                    int pos = asp.getCurrentIndex();
                    if (pos == -1 ||
                            !asp.getItem(pos).isSameAs(audioService.getCurrentItem())) {
                        AudioItem asi = audioService.getCurrentItem();
                        if (asi != null) {
                            // Look the playing item up as an item first, then by its URI alone. A
                            // reloaded or re-expanded playlist may hold different AudioItem
                            // objects for the same tracks.
                            pos = newPlaylist.indexOf(asi);
                            if (pos == -1) {
                                pos = newPlaylist.indexOf(asi.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An unresolved position (-1), or one the new playlist cannot hold, is never
                    // applied. The new playlist then keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The service's playback state is copied so the list can mark the playing or
                // paused track.
                newPlaylist.playbackState = audioService.getState();
            }

            // Finally, tell the service that the playlist has changed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the current play list file for restoring later.
     */
    private void savePlaylistFile() {
        // Uses the same file name as loadPlaylistFile and the download-and-play load intent.
        Intent i = new Intent("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.action.SAVE", null,
                this, Audio219376_PlaylistManager.class);
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio219376_playlist.json");

        // Copy the playlist into the manager for the service to read.
        Audio219376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Starts the process of expanding the current play list.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio219376_PlaylistManager.class);

        // Set up the playlist-manager properties for the expand intent.
        Playlist.PlaylistExpander pe =
                new Playlist.PlaylistExpander(this);
        // Same playlist name as the playlist built in onCreate for non-expandable playlists.
        pe.name = "Audio219376/playlist_696541_495624_219376";
        pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = getClass().getName();
        // A playlist carrying only the id, modes and owner is stored for the manager before the
        // service starts. The track resource arrays go along as extras.
        Audio219376_PlaylistManager.setCurrentPlaylist(pe.build());

        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219376_track_files);
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219376_track_titles);
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219376_track_descriptions);
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219376_track_types);
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio219376_playlist.json");
        // The manager saves the expanded playlist, so the PLAYLIST_EXPANDED handler does not save
        // it again.
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Show the refresh animation, as we are now expanding.
        startRefreshAnimation();
    }

    /**
     * Starts the progress animation on the "Refresh" action item.
     */
    private void startRefreshAnimation() {
        // Before the options menu exists there is no refresh item. refreshing is then left true so
        // onCreateOptionsMenu starts the animation once the item exists; once the animation
        // starts, the flag is reset.
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Stops the progress animation on the "Refresh" action item.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Cleared in every case, so a later menu creation does not restart the animation.
        refreshing = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item being fetched is saved so onCreate knows a fetch was in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(SAVED_STATE_LAST_BAD_7_HTML, lastBadUrl);

        // Retain the showing track info state.
        savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise the restore falls
        // back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save the state of the refresh animation.
        savedInstanceState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY,
                refreshing);
        savedInstanceState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needsRefresh);
        savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Notes that a non-configuration instance is being retained.
     *
     * @return The object that we want to retain.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Make note that we are retaining an instance
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist if necessary.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Audio219376_PlaylistManager.getStoredStatus(this);
            // EXPANDED runs the expansion again. SAVED reloads the stored file if it is at most
            // 86400000 ms old (24 × 60 × 60 × 1000, one day). Any other status leaves the current
            // playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stop the track info task.
        if (infoTask != null) {
            // Cancels the info task so its result is not posted to a destroyed activity.
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Clear references
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback position in case the activity is destroyed.
        savePlaybackPosition();

        // Reset on every pause; it is set again only when the system retains an instance.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist as a file we can look up later.
        if (playlistExpandable) {
            // Skips starting a second save while the manager is still writing one.
            if (!Audio219376_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        // Cancel any cache synching.
        if (cacheTask != null) {
            // cancel(true) stops the sweep between items, and onPostExecute then skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release the audio service.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindPending must be cleared too, or onStart would never bind again.
            bindPending = false;
        }

        // Release the audio receiver.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            // Receivers are nulled after unregistering, because onStart registers only the ones
            // that are null.
            audioServiceReceiver = null;
        }

        // Release the ringtone receiver.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Release the playlist manager receiver.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release GUI view resources.
        titleView = null;
        // These views are looked up again after a restart.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the audio player service.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending prevents a second bindService while the first connection is still
        // outstanding.
        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;

            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive events from the playback service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive "ringtone set" events from the ringtone setting service.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive events from the playlist manager service.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the UI.
        updatePlaybackUi();
    }

    /**
     * Loads the current play list from a file.
     *
     * @param age Reject any play lists older than this age.
     */
    private void loadPlaylistFile(long age) {
        Intent i = new Intent("com.galrotia.lagunatallengkapoffline.Audio219376.PlaylistManager.action.LOAD", null,
                this, Audio219376_PlaylistManager.class);
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio219376_playlist.json");
        // The age is in milliseconds. The result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the second one triggers an expansion.
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(i);
    }

    /**
     * Shows the current playlist in the list, and auto-plays a track if one is pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio219376));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the list position saved last time.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Restores the row saved by savePlaybackPosition, or 0 when nothing was saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play never interrupts playback. It starts only when the service is stopped,
                // or paused on a different playlist. For example, a track of this playlist left
                // paused stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed even when it was not started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Checks whether the audio service is playing this activity's playlist.
     *
     * @return <code>true</code> if the service holds this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // Returns false when either side is missing. Receivers and controls use it to ignore a
        // service that is busy with another playlist.
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Updates the GUI to reflect the current "play", "pause", and "stop" state of the
     * audio player.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, since onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without the service on this playlist, the controls show the idle state and the list
            // is redrawn.
            if ((audioService == null) || (!isPlayingPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Force a UI reload for the audio items in the list view.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set the total duration as the maximum of the progress bar.
                    seekBar.setMax(audioService.getDuration());

                    // Also set the title of the currently playing audio item.
                    if (titleView == null ||
                            (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // The service's text replaces the title only when no useful title is
                        // shown. A null titleView, as left by playTrack, also forces the
                        // replacement.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentSeekPosition = audioService.getPosition();
                    String time;
                    // -1 means there is no position yet, shown as 0:00.
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        time = TimeFormatter.format(currentSeekPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    // Calculate the duration to show on the label.
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // If the audio player service is playing then start up the
                    // progress ticker.
                    if (audioService.isPlaying()) {
                        // The ticker posts itself again every second while playing, so it only
                        // needs to be started here.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    // Just set its progress to zero, and let the service update it.
                    seekBar.setProgress(0);
                }

                // Handle seek changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Check if the user has changed the seek
                        if (fromUser && (audioService != null)) {
                            // See if we should seek the playing audio item.
                            if (isPlayingPlaylist()) {
                                // Dragging seeks the service only when it plays this playlist;
                                // otherwise only the label follows the thumb.
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the play and pause button based on the current playing state.
     *
     * @param playing <code>true</code> if the player is playing or preparing to play,
     *                otherwise <code>false</code> if it is paused or stopped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only while the service is playing
        // this activity's playlist.
        boolean activePlayer = (playing && isPlayingPlaylist());

        // Make sure we have the views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(activePlayer ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (activePlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager.
        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio219376_activity_title);

        // Get the media control views
        ViewStub musicControls =
                (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout gives itself instead of replacing it.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is dereferenced without null checks in many places, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check if the accent color has been set.
        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // Restore the saved state, if available
        String textToDisplay = null;
        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true when the track info dialog was showing or an info fetch
        // was pending. Either case makes the playlist load below use age 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;

            // lastBadUrl survives recreation, so a stream already found without metadata is not
            // probed again.
            lastBadUrl = savedInstanceState.getString(SAVED_STATE_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(
                    SAVED_STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            textToDisplay =
                    savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            statusText = textToDisplay;
            if (textToDisplay != null) {
                setTrackTitle(textToDisplay);
            }

            // Store whether we're starting the progress animation on the refresh item
            // as soon as we get it set up.
            refreshing = savedInstanceState.getBoolean(
                    SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                    SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // Check if we're auto-playing a track, and if we're jumping here from the notification,
        // in which case we don't want to auto-play the track.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUDIO_EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(AUDIO_EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play is pending only on a fresh start that did not come from the notification. A
        // recreated activity never auto-plays the first track.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // While the manager is already loading, no second load is started; its broadcast delivers
        // the playlist.
        if (!Audio219376_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio219376_track_types, R.array.Audio219376_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 hours. 0 is passed instead when the activity is recreated with
                // track info showing or being fetched.
                loadPlaylistFile(((!showingTrackInfo) && (!gettingTrackInfo))
                        ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander pe =
                        new Playlist.PlaylistExpander(this);
                pe.name = "Audio219376/playlist_696541_495624_219376";
                Playlist.PlaylistExpander tracks = pe.fromResources(this,
                        R.array.Audio219376_track_files, R.array.Audio219376_track_titles,
                        R.array.Audio219376_track_descriptions, R.array.Audio219376_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                // A non-expandable playlist is built straight from the resources and shown at
                // once, without the playlist manager.
                playlist = tracks.build();

                // Now that we have a playlist, update the UI with it.
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio219376_track_types, R.array.Audio219376_track_files);
                needsRefresh = playlistExpandable;
            }

            // See if we are expanding the playlist.
            if (Audio219376_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up volume button control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady can recolor the controls
        // later.
        applyThemeColors(-1);
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        // Clicking on the item causes the audio service to play the clicked item.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Causes the audio service to play the selected track.
     *
     * @param index The index of the track to play.
     */
    private void playTrack(int index) {
        // If we have a play list then set this index as the current.
        if (playlist != null) {
            // The index becomes current before the service receives the playlist, so the service
            // starts from it as well.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Without an item from the adapter, nothing is played.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            // Without a connected service the click is ignored.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
                startService(i);
                // Clearing the cached title view makes updatePlaybackUi replace the title with the
                // service's now-playing text.
                titleView = null;

                // When not bound yet, binds with the same play intent; onServiceConnected then
                // refreshes the UI.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the title.
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Sets the specified audio item as a sound for the device.
     *
     * @param index The index of the audio item to set as a sound.
     * @param type One of the following sound types:
     *             <ul>
     *             <li><code>RingtoneManager.TYPE_RINGTONE</code></li>
     *             <li><code>RingtoneManager.TYPE_NOTIFICATION</code></li>
     *             <li><code>RingtoneManager.TYPE_ALARM</code></li>
     *             </ul>
     */
    private void setAsSound(int index, int type) {
        // The external storage is needed to set the sound.
        String state = Environment.getExternalStorageState();
        // Checks run in this order: external storage mounted, valid index, not a live stream, and,
        // for ringtones only, a phone-capable device. Each failure shows a toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Try to get the selected item.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // A live stream can't be set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(Audio219376.this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Make sure we are not trying to set a phone ringtone on a device
                    // without a phone.
                    boolean phoneCapable = isPhoneCapable();
                    if ((!phoneCapable) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast
                                .makeText(Audio219376.this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Launch the service to set the sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio219376.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            } else {
                Toast.makeText(Audio219376.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // External storage is not available.
            Toast.makeText(Audio219376.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a generic sound type name string based on the specified sound type.
     *
     * @param type One of the following sound types:
     *             <ul>
     *             <li><code>RingtoneManager.TYPE_RINGTONE</code></li>
     *             <li><code>RingtoneManager.TYPE_NOTIFICATION</code></li>
     *             <li><code>RingtoneManager.TYPE_ALARM</code></li>
     *             </ul>
     *
     * @return A user-displayable, generic sound type name.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default:
                // Any other type throws before any string is looked up.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Checks whether the phone capability is available on this device.
     *
     * @return <code>true</code> if this device has a phone capability, and
     * <code>false</code> if it does not.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only PHONE_TYPE_NONE rules the ringtone
        // out.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // See if there is an item at the given position.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            // Get the selected item.
            AudioItem item = playlist.getItem(position);
            // Every entry uses the track position as its item id and the action as its group id.
            // onContextItemSelected reads them back the same way.
            if (item != null) {
                // Set the context menu header as the track name
                menu.setHeaderTitle(item.title);

                // Add the track info menu item.
                menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // Set a generic context menu header title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Build the context menu based on what items are supposed to be showing.
            if ((ringtoneMenuEnabled) && (isPhoneCapable())) {
                menu.add(RINGTONE_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP_ID, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the "now playing" text based on the given audio item.
     *
     * @param item The audio item to build the text from.
     * @return The "listening to" text for the specified audio item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String currentTrack = "";

        // Make sure we have an item.
        if (item != null) {
            String title = item.title;

            // See which portions of the text we have.
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Put the extra info in parens.
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title "Song" with album "A", artist "B" and year "X" gives "Song
                    // (A, B, X)". With only an artist "B" it gives "Song (B)".
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else /*hasYear*/ {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is appended only in this titled branch; an untitled item already shows
                // its URI.
                currentTrack = title;

                // Append the item's URI if it is to be shared.
                if (item.isShareable()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += item.uri;
                }
            } else {
                String fileItem = item.uri;
                if ((fileItem != null) && (fileItem.length() > 0)) {
                    currentTrack = item.uri;
                }
            }
        }
        // An item with neither a title nor a URI yields the listening_to text with an empty
        // argument.
        return getString(R.string.listening_to, currentTrack);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used to open the write-settings screen in
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Once settings are writable, the saved request moves on to the storage permission
                // step. If they are still not writable, the request is dropped.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Determines whether we can write to system settings or not.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API level 23 (M); below that this always
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Requests permission to write to system settings.
     *
     * @param requestCode The request code to use with the permission.
     * @param trackIndex  The 0-based index of the selected track to set as the sound.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Saved first, because the answer comes back later through onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens this app's own entry in the write-settings screen.
                                intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // fallthrough
                            }
                            // Negative or any other button drops the pending request.
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the sound on the device, requesting the storage permission first if needed.
     *
     * @param requestCode The request code to use with the permission.
     * @param trackIndex  The 0-based index of the selected track to set as the sound.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Save the selected track and request code for respective resumption.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage grant, the chosen request code comes back in
        // onRequestPermissionsResult, which reads the track from pendingTrackIndex.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We need to request the permission.  See if we should show a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the rationale to the user.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses pendingRequestCode, since this dialog is answered
                                        // after setSoundWithPermission has returned.
                                        ActivityCompat.requestPermissions(
                                                Audio219376.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // fallthrough
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            return;
        }

        // Already have the permission.
        switch (requestCode) {
            // The request code doubles as the sound type: 1 is ringtone, 2 notification, 3 alarm.
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        // Clear the pending tracking info.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.  Set the ringtone.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.  Set the notification sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.  Set the alarm sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes this activity did not issue go to the base class, but the pending fields
                // are still cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending tracking info.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An id of -1 carries no track position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_INFO_MENU_GROUP_ID: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        // The fetch itself starts in onPrepareDialog for
                        // GETTING_TRACK_INFO_DIALOG_ID, which reads pendingItem.
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            }
            case RINGTONE_MENU_GROUP_ID: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // When settings are not writable, the write-settings screen comes first,
                        // and the storage step follows from onActivityResult.
                        setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                return true;
            }
            case NOTIFICATION_SOUND_MENU_GROUP_ID: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
                    }
                }
                return true;
            }
            case ALARM_SOUND_MENU_GROUP_ID: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                return true;
            }
            case SHARE_MENU_GROUP_ID: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem asi = playlist.getItem(position);
                        if (asi != null) {
                            // Build the message based on the selected item.
                            String shareText = buildNowPlayingText(asi);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AccentColors.getName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    // start the intent if we have one.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case DOWNLOAD_AND_PLAY_ITEM_MENU_GROUP_ID: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isCacheable()
                            && !trackItem.type.isLiveStream()) {
                        // Distinct request codes keep each PendingIntent separate. With flags 0,
                        // an equal earlier one would otherwise be returned with its old extras.
                        int playId = IdGenerator.next();
                        String title = trackItem.title;

                        // Set up the intent that plays the track once it is downloaded.
                        Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio219376_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio219376_PlaylistManager.buildLoadIntent(this,
                                "Audio219376_playlist.json");
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent result = PendingIntent.getService(this, playId, playIntent, 0);
                        if (result == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Tell the audio cache service to download the requested item.
                        if (audioCacheService != null) {
                            // A bound cache service is called directly. Otherwise the DOWNLOAD
                            // intent below carries the same autoplay PendingIntent.
                            audioCacheService.download(trackItem.uri, false, true,
                                    result);
                        } else {
                            Intent i = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI",
                                    trackItem.uri);
                            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT",
                                    result);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case DOWNLOAD_ITEM_MENU_GROUP_ID: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isCacheable()
                            && !trackItem.type.isLiveStream()) {
                        // Download only: the item is queued without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        } else {
                            Intent i = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", trackItem.uri);
                            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            }
            case CANCEL_DOWNLOAD_ITEM_MENU_GROUP_ID: {
                // Make sure we have a playlist and cache service.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            }
            // Both play entries start the track at once.
            case PLAY_ITEM_MENU_GROUP_ID:
            case PLAY_AFTER_DOWNLOADING_ITEM_MENU_GROUP_ID: {
                // Start playback of the selected item.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case PAUSE_ITEM_MENU_GROUP_ID: {
                // Pause and Stop act only on the track the service is playing from this playlist;
                // on any other row they do nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                return true;
            }
            case STOP_ITEM_MENU_GROUP_ID: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                return true;
            }
            case RESTART_ITEM_MENU_GROUP_ID: {
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    // The playing track is rewound both in the service and in the cache. Any other
                    // track only has its saved cache position reset, which needs the cache
                    // service. The list is redrawn only when something was reset.
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Skip to the start of the playing track.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        restarted = true;
                    }

                    // Update the list view.
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case DELETE_ITEM_MENU_GROUP_ID: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent i = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", trackItem.uri);
                            startService(i);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream, description), with its heading and rule, is
        // shown only for non-empty text. A missing title falls back to a placeholder.
        if (id == TRACK_INFO_DIALOG_ID) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = (View) trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (((trackInfoArtist != null) && (trackInfoArtist.length() > 0))) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = (View) trackInfoView.findViewById(R.id.album_heading);
                ruleView = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = (View) trackInfoView.findViewById(R.id.year_heading);
                ruleView = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (((trackInfoYear != null) && (trackInfoYear.length() > 0))) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = (View) trackInfoView.findViewById(R.id.description_heading);
                ruleView = (View) trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (((trackInfoDescription != null) && (trackInfoDescription.length() > 0))) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog has laid out the
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // showTrackInfo clears pendingItem later; the local keeps the item for the callbacks
            // below.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams, stream metadata is fetched unless the URL equals lastBadUrl.
                // In that case empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    // Read the stream's metadata unless its URL failed before.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        MetadataTask.DownloadListener metadataListener =
                                new TrackInfoDownloadListener(this, item);
                        MetadataTask task = new MetadataTask(metadataListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);

                // Bundled assets are opened as "folder/name", or as the bare name when the folder
                // is null or empty. For example, folder "a" and name "t.mp3" open "a/t.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = ((folder != null) && (!"".equals(folder)))
                                ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The asset could not be opened, so metadata is skipped and only the title
                        // and description are shown.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Posted so the progress dialog is removed after onPrepareDialog has
                            // returned.
                            handler.post(new TrackInfoShowRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other item is probed as a stream through its URI.
                StreamInfoTask streamInfo =
                        new StreamInfoTask(listener);
                infoTask = streamInfo;
                streamInfo.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, the progress dialog is closed instead of being left spinning,
            // and the failure is told.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action?
        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh action only if it is needed.
        if (needsRefresh) {
            // The refresh item is kept so the animation methods can reach it; an animation
            // requested earlier starts now.
            refreshItem = (MenuItem) menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            // A null refreshItem makes startRefreshAnimation defer instead of animating a removed
            // item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle option's selected state.
        MenuItem shuffleModeGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeGroup != null) {
            SubMenu shuffleMenu = shuffleModeGroup.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat option's selected state.
        MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
        if (repeatModeGroup != null) {
            SubMenu repeatMenu = repeatModeGroup.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text; the no-track placeholder is never
                // shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    // Compile the "now playing" string from the audio player service.
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Append the item's URI if it is to be shared.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item2.uri;
                        }
                    }
                } else {
                    // Make sure we have a current audio item.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem current = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(current);
                    }
                }

                // Fall back to a generic text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }

                // Launch the share dialog.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save the playback position.
                savePlaybackPosition();

                // Refresh the playlist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                // Handled here, yet marked unprocessed so the base class also receives the event.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is not applied here and goes to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.stop:
                // Send the stop command to the audio service
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            default:
                processed = false;
                break;
        }

        // Chain to the base method if we did not process the item.
        if (!processed) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            } else {
                return false;
            }
        }

        // Consume the event.
        return true;
    }

    /**
     * Stores the supplied repeat mode.
     *
     * @param mode    The repeat mode to set.
     * @param message The toast message to show.  May be <code>null</code> for no message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        // Mirror the change to the audio player service
        if (audioService != null) {
            // The mode is applied to the service, the local playlist, the icon and the
            // preferences, so each of them reports the same mode.
            audioService.setRepeatMode(mode);
        }

        // Store the updated playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Store the new repeat mode.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Let the user know.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Gets the repeat mode for this activity.
     *
     * @return the repeat mode for this activity.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString(
                    REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws on a stored name that is not a RepeatMode constant. It never returns
            // null, so the fallbacks below run only when no preferences object was returned.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Sets the shuffle mode.
     *
     * @param mode    The shuffle mode to set.
     * @param message The message to show.  May be <code>null</code> for no message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Change the current playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Change the audio player service's playlist if needed.
        Playlist aps = null;
        if (audioService != null) {
            aps = audioService.getPlaylist();
        }
        if (aps != null) {
            aps.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled again only when its order differs from the
                // local one. Without a local playlist it is always shuffled.
                boolean es = playlist != null ? !aps.hasSameOrder(playlist) : true;
                if (es) {
                    aps.shuffle();
                }
            }
        }

        // Update the UI to reflect the new mode.
        updateShuffleIcon(mode);

        // Store the new shuffle mode.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Let the user know.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Gets the shuffle mode for this activity.
     *
     * @return the shuffle mode for this activity.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            // The shuffle mode is stored under the PLAYLIST_MODE key; the same valueOf rule
            // applies as in getRepeatMode.
            String shuffleModeName = sharedPreferences.getString(
                    PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * Updates the repeat icon.
     *
     * @param mode The repeat mode to show.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Set the drawable for the item, as well as its color.
            switch (mode) {
                // ALL_TRACKS and ONE_TRACK use the primary color, OFF the faded secondary color.
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    // Set the default state.
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates the shuffle icon.
     *
     * @param mode The shuffle mode to show.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            // Set the drawable for the item, as well as its color.
            switch (mode) {
                // SHUFFLE only recolors, so the drawable set by the layout or an earlier call
                // stays.
                case SHUFFLE: {
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    // Set the default state.
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows the given toast, creating it if necessary, otherwise reusing the main toast for the
     * activity.
     *
     * @param message The message to put on the toast.
     */
    private void showToast(String message) {
        // Only show the toast if the message is not empty.
        if ((message != null) && (message.length() > 0)) {
            // Create the toast if needed.
            if (toast == null) {
                // One toast is reused, so quick repeated mode changes replace its text instead of
                // queueing several toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Set the message and show it.
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gets the player shared preferences instance.
     *
     * @return The player shared preferences instance.
     */
    private SharedPreferences getPrefs() {
        // A fixed preferences name, separate from the getPreferences() file that holds the list
        // position.
        return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Checks the given URL against the last URL that returned no metadata.
     *
     * @param urlToCheck The URL to check.
     *
     * @return <code>true</code> if the URL is different than the last bad URL, and
     *         <code>false</code> if it matches the last bad URL or is <code>null</code>.
     */
    private boolean isDifferentFromLastBad(String urlToCheck) {
        boolean result = false;
        if (urlToCheck != null) {
            // A null URL counts as bad, so no metadata fetch starts for it. While lastBadUrl is
            // null, every non-null URL counts as different.
            result = (!urlToCheck.equals(lastBadUrl));
        }
        return result;
    }

    /**
     * Shows the track info dialog based on the given audio item and stream metadata.
     *
     * @param item           The audio item to show the metadata for.
     * @param metadataToShow The metadata for the audio item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadataToShow) {
        // Cleared at once, so the progress dialog's cancel listener no longer cancels a finished
        // task.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // All UI work is posted to the handler, which was created with the activity on its
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog now that we got the information we need.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // Set up the showing track info.
                    if ((metadataToShow != null) && (metadataToShow != StreamMetadata.empty())) {
                        String LS = System.getProperty("line.separator");
                        // Example: item title "T" and stream title "S" give "T", two line
                        // separators, then "S". An empty stream title leaves just "T".
                        trackInfoTitle =
                                (metadataToShow.getSongTitle().length() > 0) ?
                                        item.title + LS + LS + metadataToShow.getSongTitle() :
                                        item.title;
                        // A non-zero status reads as online. The current/unique, peak, max listener
                        // and bitrate lines follow, one per line.
                        trackInfoShoutcast =
                                getString(metadataToShow.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + LS +
                                        getString(R.string.metadata_current_listeners,
                                                metadataToShow.currentListeners,
                                                metadataToShow.uniqueListeners) + LS +
                                        getString(R.string.metadata_peak_listeners,
                                                metadataToShow.peakListeners) + LS +
                                        getString(R.string.metadata_max_listeners,
                                                metadataToShow.maxListeners) + LS +
                                        getString(R.string.metadata_bitrate,
                                                metadataToShow.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Don't remember the scrolling state of the dialog.
                    trackInfoScrollY = 0;

                    // Make note that we are showing the track info, in case the activity is
                    // re-created.
                    showingTrackInfo = true;

                    // Show the metadata.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Create the appropriate dialog for the requested id.
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Inflate the dialog view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so the saved state
                                // no longer records the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                // Create an indeterminate progress dialog while the track info is read.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // If the user cancels then cancel any pending
                                // asynchronous task.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }
}
