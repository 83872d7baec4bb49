/*
 * Shows one audio playlist in a RecyclerView through AudioListAdapter, drives playback by sending
 * action intents to AudioService, and reads playback state back from the bound service. Results
 * flow in through local broadcasts: AudioServiceReceiver updates the title, seek bar, times and
 * play/pause buttons, and PlaylistManagerReceiver adopts playlists that
 * Audio219375_PlaylistManager has loaded or expanded and pushes them to the service. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters them, so most
 * service-dependent code first checks audioService for null. Shuffle and repeat modes persist in a
 * named preferences file and are mirrored into both the activity's playlist and the service's
 * playlist. Context menu actions set a track as ringtone, notification or alarm sound after
 * permission checks, manage the download cache, share track text, and open a track info dialog
 * that background lookup tasks fill in.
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
 * Registers itself as the click listener for the player bar buttons and is passed twice more to
 * AudioListAdapter in refreshList, as item-click listener and as context-menu listener, so a
 * tapped or long-pressed row calls back into onItemClick or onCreateContextMenu with the row
 * position.
 */
public class Audio219375 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    //
    // Static fields/initializers
    //

    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();


    //
    // UI Elements
    //

    protected RecyclerView recycler;
    /**
     * Besides laying out the list, it supplies the first fully visible row that saveListIndex
     * stores under listIndex, and refreshList scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated in onCreateDialog for the track info dialog and read again by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog has been created once.
     */
    private View trackInfoView;


    //
    // Dialog ids
    //

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the activity's managed dialogs, used with showDialog, removeDialog, onCreateDialog
     * and onPrepareDialog; preparing GETTING_TRACK_INFO_DIALOG is what starts a metadata lookup.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;


    //
    // Request codes
    //

    private static final int REQUEST_SET_AS_RINGTONE = 1;
    /**
     * The three set-as codes are also the runtime permission request codes given to
     * ActivityCompat.requestPermissions and the switch keys in setAudioAs and
     * onRequestPermissionsResult, so they must stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen; onActivityResult
     * checks for it and then resumes the saved request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;


    //
    // Member variables
    //

    private String statusText;
    /**
     * Set from the toolbar palette swatch in onToolbarSwatchReady and painted onto the music
     * controls bar; zero until a swatch arrives.
     */
    private int toolbarColor;
    /**
     * A value of -1 means not chosen yet; onCreate replaces it with AccentColors.getDefault, and
     * share actions use its name when no track text is available.
     */
    int accentColor = -1;
    /**
     * Assigned only in audioConnection.onServiceConnected and cleared in onDestroy, so broadcasts,
     * clicks and lifecycle calls can run while it is still null.
     */
    private AudioService audioService;
    /**
     * The playlist shown by this screen; it can be replaced by the service's matching instance
     * when the service connects, or by the instance the playlist manager loaded or expanded, so
     * code must not keep an older reference across those events.
     */
    private Playlist playlist;

    /**
     * serviceBinding keeps onStart from starting a second bind while one is in flight;
     * serviceBound becomes true when the connection arrives, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart uses it for registration; the receivers therefore only
     * get broadcasts sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These views are looked up lazily by the setters and by updateControls; onStop clears the
     * title view and seekBar so they are found again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is reused so a new shuffle or repeat message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Created with the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * True when the track resources must be expanded through the playlist manager; kept in the
     * instance state and read by onRestart and onStop to decide whether to reload or save.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for before the options menu created refreshItem,
     * so onCreateOptionsMenu can start it when the item exists; it is also saved across rotation.
     */
    private boolean startProgress;
    /**
     * Decides whether the refresh menu item is kept; it is set when the playlist is expandable and
     * survives rotation in the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * True only for a fresh launch that did not come from a notification; the first refreshList or
     * service connection that has both a playlist and a service may start track 0, and then the
     * flag is cleared.
     */
    private boolean needsInitialPlay;
    /**
     * Row index from the AutoPlayTrack launch extra, or -1; it takes priority over
     * needsInitialPlay and is reset to -1 after one attempt, whether or not playback was started.
     */
    private int autoPlayTrack = -1;

    /**
     * Both tints start equal and are recomputed in applyTheme; activeColor marks enabled controls
     * and switched-on modes, inactiveColor marks modes that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Carry the chosen action and row across the write-settings screen and the storage permission
     * prompt; -1 means nothing pending, and the code resets both to -1 once the request finishes
     * or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;


    //
    // Inner classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless a bound service is playing a playlist that matches this
         * one, which also drops broadcasts that arrive before binding and keeps another screen's
         * playback from changing these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra holds a PlaybackState constant name; Enum.valueOf throws if the
            // extra is null or names no constant.
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                int playerType = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // While a track prepares, the title comes from the service, the position is
                    // reset to 0:00, and startBlinking leaves the current time steady and visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // refreshPlayerUi reads the new duration and position and schedules
                    // progressUpdater, so the seek bar starts moving once playback begins.
                    case Playing:
                        refreshPlayerUi();
                        updateControls(true);
                        startBlinking();
                        break;

                    // Starting the blinker makes the current time flash while paused; the other
                    // states call startBlinking, which stops it again.
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar may have been cleared by onStop or never looked up, so it is
                    // fetched before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        startBlinking();

                        // Clear the title unless it shows the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The adapter is redrawn after each state change so the rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar, whose maximum
                // refreshPlayerUi sets from getDuration; a missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced by the no_track string, so the title is
                // never blank from this branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, clear the text unless the no-track text is shown
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title; a broadcast without a message
                // leaves the title unchanged.
                String message = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles results from Audio219375_PlaylistManager: LOADED and EXPANDED both adopt the
     * manager's playlist with the stored modes, sync it to the service and redraw; NOT_LOADED
     * falls back to expansion from resources; an expansion error only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // forceSync is true when a service exists and either has no playlist or has one
                // matching the current playlist, and false when there is no service or it plays a
                // different playlist; it is computed before playlist is replaced, so it compares
                // against the old list.
                boolean forceSync = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                // The modes are read from preferences before the new playlist is adopted, so the
                // user's last shuffle and repeat choice overrides whatever the loaded file
                // carried.
                Playlist.RepeatMode rm = loadRepeatMode();
                Playlist.ShuffleMode sm = loadShuffleMode();

                // The manager hands the result over through a static slot rather than the intent;
                // a null result leaves the current playlist and UI untouched.
                Playlist newPlaylist = Audio219375_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // syncPlaylist copies the current index and playback state from the service
                    // when it holds a matching playlist, then gives the service this instance.
                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Writes the adopted playlist back to Audio219375_playlist.json, so the stored
                    // modes and state are saved with it.
                    savePlaylist();

                    // When the service had no playlist or a matching one, it is explicitly given
                    // the new instance and restarted from index 0 of its start position.
                    if (forceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // refreshPlayerUi does not touch the blinker, so a paused playback of this
                    // playlist gets its flashing time restarted here.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist could be loaded, the list is rebuilt
                // from the track resources, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but without an explicit save or a player
                // refresh; the expand request in expandPlaylist already asks the manager to save
                // afterwards, and the spinner stops even when no playlist came back.
                boolean forceSync = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode rm = loadRepeatMode();
                Playlist.ShuffleMode sm = loadShuffleMode();

                Playlist newPlaylist = Audio219375_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncPlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (forceSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only an expansion error needs handling
                // because it is the only case that started the spinner, and a missing extra is
                // ignored.
                String statusString = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cache
     * files and the current playback.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads this activity's playlist and services from a background thread, so it
         * must be set before execute; doInBackground dereferences it without a check.
         */
        Audio219375 activity;

        /**
         * Returns Boolean true when any cache entry changed. With a bound AudioService it also
         * writes the live state of the current item of a matching playlist and sets PLAYING or
         * STREAMING entries of other rows to STOPPED; without one, only the downloaded flags are
         * reconciled with the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is unavailable, no downloaded file is accepted, so the flag of each
                // downloaded entry is cleared below.
                boolean keepDownloads = CacheSettings.isAvailable();
                boolean downloadNewItems = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so the isSameAs
                    // test below decides no row is current.
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // The loop tests isCancelled on each row, so the cancel in onStop ends the
                    // walk early instead of finishing all rows.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem ci = activity.audioCacheService.getItem(location);
                                // A downloaded flag is kept only if caching is on, the entry has a
                                // file name and that file exists at getFilePath. Example: the
                                // cached file was deleted, exists() returns false, and the flag is
                                // cleared and the list marked changed.
                                if (ci.downloaded) {
                                    boolean isOK = false;
                                    if (keepDownloads && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(location));
                                        if (file.exists()) {
                                            isOK = true;
                                        }
                                    }
                                    if (!isOK) {
                                        activity.audioCacheService.setDownloadedFlag(location, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isOK = false;
                                    if (keepDownloads && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(location));
                                        if (file.exists()) {
                                            isOK = true;
                                        }
                                    }
                                    if (isOK) {
                                        activity.audioCacheService.setDownloadedFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // QUEUED entries are queued again when auto-download is on, as
                                // long as the item can be cached and is not a live stream.
                                CacheItem.CacheState status = ci.state;
                                if (downloadNewItems && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isOurPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state is rewritten on every pass while the
                            // service plays or is paused, and that always counts as a change, so
                            // the list is redrawn each time.
                            if (isOurPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no AudioService bound, no row can be current, so only the downloaded
                    // flag and DOWNLOADED state are reconciled with the files.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String location = item.uri;
                            if (activity.audioCacheService.hasItem(location)) {
                                CacheItem ci = activity.audioCacheService.getItem(location);
                                if (ci.downloaded) {
                                    boolean isOK = false;
                                    if (keepDownloads && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(location));
                                        if (file.exists()) {
                                            isOK = true;
                                        }
                                    }
                                    if (!isOK) {
                                        activity.audioCacheService.setDownloadedFlag(location, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isOK = false;
                                    if (keepDownloads && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(location));
                                        if (file.exists()) {
                                            isOK = true;
                                        }
                                    }
                                    if (isOK) {
                                        activity.audioCacheService.setDownloadedFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after doInBackground; it redraws only when something changed, the
         * task was not cancelled, and the recycler exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    //
    // Members and methods that control showing track info
    //

    boolean showingTrackInfo;                               // if the track info dialog is showing
    /**
     * These fields are written to and read from the instance state bundle, so the track info
     * dialog reopens with the same text and scroll position after a configuration change.
     */
    int trackInfoScrollY;                                   // scroll Y position of track info dialog
    String trackInfoTitle;                                  // title string to show in track info dialog
    String trackInfoAlbum;                                  // album string to show in track info dialog
    String trackInfoArtist;                                 // artist string to show in track info dialog
    String trackInfoYear;                                   // year string to show in track info dialog
    String trackInfoShoutcast;                              // Shoutcast track info to show in track info dialog
    String trackInfoDescription;                            // track description to show in track info dialog
    AudioItem pendingTrackInfoItem;                         // AudioItem to get track info (and controls track info dialog)
    TrackInfoTask infoTask;                                  // task to get metadata
    volatile String lastBadHtml;                            // last location the metadata could not be read from

    /**
     * Takes the outcome of a metadata or tag lookup, clears the task fields at once, and posts the
     * dialog work to the handler so it runs on the UI thread whatever thread called it. Artist,
     * album and year are blanked in this method, so onPrepareDialog hides those sections and shows
     * title, stream details and description.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so it is built afresh,
                    // with its cancel listener, the next time a lookup starts.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Shoutcast track info
                    String shoutcastInfo = "";
                    // The test is by identity against StreamMetadata.empty(), so the empty result
                    // passed when a location is skipped goes to the else branch and shows only the
                    // item title.
                    if (result != null && result != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Morning Show" with song title "Song X" gives
                            // "Morning Show", a blank line, then "Song X"; an empty song title
                            // leaves just the item title.
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online field counts as online; listener counts and bitrate
                        // come straight from the result.
                        shoutcastInfo =
                                getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog because onPrepareDialog only fills
                    // the views when it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null location that differs from lastBadHtml. Example: with lastBadHtml null
     * and a stream URI given, it returns true and onPrepareDialog starts a remote query; a null
     * URI returns false and the empty result is shown instead.
     */
    private boolean isNewHtml(String htmlLocation) {
        return htmlLocation != null && !htmlLocation.equals(lastBadHtml);
    }


    //
    // Other methods
    //

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item: the title, then album, artist and year in that order inside
     * parentheses with empty parts skipped, then the URI if the item is shareable; without a title
     * only the URI is used. Example: title "Song", artist "Band", year "1999", no album gives
     * "Song (Band, 1999)". The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (hasAlbum) {
                        sb.append(item.album);
                        if (hasArtist) {
                            sb.append(", ").append(item.artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(item.year);
                        }
                    } else if (hasArtist) {
                        sb.append(item.artist);
                        if (hasYear) {
                            sb.append(", ").append(item.year);
                        }
                    } else if (hasYear) {
                        sb.append(item.year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                text = title;

                if (item.isShareable()) {
                    boolean needsSpace = text.length() > 0;
                    if (needsSpace) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // An item with neither title nor URI yields an empty text, which listening_to
                // still wraps.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Saves the request, then asks the user to open the system screen that lets this package
     * change system settings; OK starts that screen and onActivityResult continues, while Cancel,
     * another button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second gate after write-settings: setting a sound also needs WRITE_EXTERNAL_STORAGE. If it
     * is already granted the ringtone service starts at once; otherwise the user either sees an
     * explanation first, when Android says a rationale should be shown, or is prompted directly,
     * and onRequestPermissionsResult finishes the job using pendingItemIndex.
     */
    private void setAudioAs(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending action code is the permission request code,
                                        // so onRequestPermissionsResult can tell which kind of
                                        // sound to set.
                                        ActivityCompat.requestPermissions(Audio219375.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the prompt appears immediately, again keyed by the action
                // code.
                ActivityCompat.requestPermissions(Audio219375.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps each action code to its RingtoneManager type; unknown codes do nothing, and the
            // pending values are cleared either way.
            switch (requestCode) {
                case REQUEST_SET_AS_RINGTONE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_AS_NOTIFICATION_SOUND:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_AS_ALARM_SOUND:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Turns a RingtoneManager type into the label used inside error toasts; any other type throws
     * IllegalArgumentException, so callers only pass the three types handled here.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and a phone is present unless the type is notification or alarm;
     * the first failed check shows a toast, and success hands the item, the playlist folder and
     * the type to SetRingtoneService.
     */
    private void startSetRingtone(int itemIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the only state that allows writing
        // the file.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", p.folder);
                        svc.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The save intent carries only the file name, so the playlist itself is handed to the manager
     * through setLoadedPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.action.SAVE", null,
                this, Audio219375_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219375_playlist.json");
        Audio219375_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds and goes to the manager with the file name; the outcome comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.action.LOAD", null,
                this, Audio219375_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219375_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist from the expander that carries this screen's name, id and
     * stored modes but not the resource arrays, then passes the four track resource ids so the
     * manager can fill it and save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio219375_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same name as the playlist built in onCreate for the non-expandable case.
        builder.name = "Audio219375/playlist_696541_495624_219375";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        // The class name is the id here and in onCreate, so playlists built by either path carry
        // the same id.
        builder.id = getClass().getName();
        Audio219375_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219375_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219375_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219375_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219375_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219375_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Makes the given playlist the service's playlist. If the service holds a different instance
     * that matches, the playing position is carried over first; if it holds one that does not
     * match, the method returns early and another screen's playback is left alone. A service
     * without a playlist simply receives this one.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only while it still points at
                    // the playing item. Example: after a reload the service is at index 3 but row
                    // 3 now differs, so the playing item is searched for in the new list by object
                    // and then by URI.
                    if (index == -1 || !servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, for example when the playing item is no longer in the new
                    // list, leaves the new playlist's own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it is this same instance.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, restores the saved
     * scroll row, and then performs the one-time autoplay: autoPlayTrack if set, else track 0 on a
     * fresh launch. It returns early without a recycler, and skips autoplay until both playlist
     * and service exist; audioConnection repeats the same autoplay for that case.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219375);
            recycler.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex lives in the activity-private preferences written by saveListIndex, and
        // defaults to the top row.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Playback starts only when the service is stopped or paused on a different playlist, so
        // music the user is already playing here is not restarted.
        if (playlist != null && audioService != null) {
            boolean playbackStopped;
            if (autoPlayTrack >= 0) {
                playbackStopped = audioService.isStopped();
                boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (playbackStopped || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsInitialPlay) {
                playbackStopped = audioService.isStopped();
                boolean isOurPlaylist = playlist.matches(audioService.getPlaylist());
                if (playbackStopped || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared even when autoplay was skipped, so a later refreshList does not try to start
            // track 0 again.
            needsInitialPlay = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file that getPreferences returns for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored constant name, defaulting to SEQUENTIAL when nothing was saved; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        // The fallbacks run only when getPrefs returns null: first the playlist's mode, then the
        // service's, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the activity playlist, shuffling it when turned on, then to the
     * service's playlist, persists the mode name with commit and shows the message when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist p;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold the same instance as the activity or a different one, so its
        // playlist is updated separately.
        p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when its order differs from the activity
                // playlist's; when both are the same instance the order already matches, so the
                // list is not shuffled twice.
                boolean differentPlaylist = playlist != null ? !p.hasSameOrder(playlist) : true;
                if (differentPlaylist) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Tints the shuffle indicator for the given mode; only SHUFFLE uses activeColor, every other
     * value the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // has.
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as loadShuffleMode for the repeat mode, with OFF as the stored default and final
     * fallback.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through its own setter, and the activity
     * playlist keeps a copy; the choice is then persisted and announced.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIcon(value);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * OFF and any unlisted value show the plain repeat icon in the inactive tint; ONE_TRACK and
     * ALL_TRACKS use the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode value) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (value) {
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK is the only mode with its own drawable, the repeat-one icon.
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * True only with a bound service and a local playlist that matches the service's playlist; it
     * does not check whether anything is actually playing or paused.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Marks the row as current, gives the service this playlist and sends its play action with
     * TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the service is
     * not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes refreshPlayerUi's title check pass, so the new
            // track's now-playing text is written.
            trackTitleView = null;

            // Binding with the play intent connects if the activity is not bound yet;
            // audioConnection then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; it is called for every state other
     * than paused.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a matching playlist that is not stopped, it sets the seek range to the duration, shows
     * position and total time, writes the now-playing title and schedules progressUpdater while
     * playing. Without a bound service or matching playlist, it disables the seek bar and shows
     * zeros and the no_track text.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.isStopped()) {
                    seekBar.setMax(audioService.getDuration());

                    // Show the now-playing text unless another status is already shown
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service is shown as 0:00 with the bar at the
                    // start.
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";

                    }
                    setCurrentTime(text);

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00. Formatted times look like 3:05 for 185000
                    // ms, if TimeFormatter takes milliseconds as the seek bar does.
                    text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        // The first progress update runs one second later on the UI thread, and
                        // each run reschedules itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags seek, and only for
                // this playlist; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updateControls gets the service's playing flag and shows pause instead of play
                // only while this playlist is the one playing.
                updateControls(audioService.isPlaying());
            } else {
                // Reached without a bound service or with another playlist playing; the screen
                // then shows the idle state and redraws the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each view setter looks its view up once and caches it, and silently does nothing if the
     * layout lacks that view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the last text even when the view is missing; the receivers compare it with
     * no_track, and it is saved in the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause is shown only when isPlaying is true and the service plays this playlist. Example:
     * another playlist playing still shows play here, so a tap starts this list.
     */
    private void updateControls(boolean isPlaying) {
        boolean isOurPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on the button argument; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Null or empty messages show nothing; otherwise the one Toast is created once and its text
     * replaced.
     */
    private void showMessage(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays and stops rescheduling when it is not
     * playing; the next Playing broadcast restarts it through refreshPlayerUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is passed to the bar unchanged, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");

                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The runnable given to Blinker flips the current-time view between visible and invisible on
     * each call, with blinkVisible recording which to apply next; it does nothing before the view
     * is found.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private boolean blinkVisible = false;


    /**
     * If the options menu is not built yet, it only records startProgress so onCreateOptionsMenu
     * starts the spinner later; otherwise it replaces the refresh action view with a ProgressBar.
     */
    private void startRefreshAnimation() {
        if (refreshItem == null) {
            startProgress = true;
        } else {
            startProgress = false;
            refreshItem.setActionView(new ProgressBar(this));
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon, and clearing startProgress keeps
     * a later menu build from starting the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgress = false;
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything other than
     * PHONE_TYPE_NONE; devices reporting PHONE_TYPE_NONE hide and refuse the ringtone action.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Cancelled and cleared in onStop, which ends its row walk early.
     */
    private CacheSyncTask syncTask;
    private PendingCacheRequest cacheBinding;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; while it is null, download and delete actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;


    /**
     * Receives the cache service; the binder must be a ServiceBinder or the cast throws, and the
     * service instance is read from its serviceRef.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switchTo runs before ensureLoaded, so the store is selected first and this screen's
            // cache data is loaded into it.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio219375_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Runs after bindService from onStart or playTrack. It refreshes the UI, restarts the pause
     * blink, reconciles the two playlists, performs any pending autoplay, and redraws the shuffle
     * and repeat indicators from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            refreshPlayerUi();

            // A paused playback of this playlist needs the blinker started here because
            // refreshPlayerUi leaves it alone.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciliation needs a local playlist; before the first load or build finishes, only
            // the UI refresh and icons above and below run.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        // Adopting the service's instance means both share one object, so the
                        // current index, order and modes changed by either side are seen by the
                        // other.
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Example: service paused on another screen's playlist gives true, so autoplay
                // takes over; paused on this playlist gives false, so the user's pause is kept.
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    if (canStart) {
                        playTrack(0);
                    }
                    needsInitialPlay = false;
                }
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing serviceBound makes the next playTrack bind again.
            serviceBound = false;
        }
    };

    private int displayRotation = -1;

    /**
     * Stores the first fully visible row for refreshList, plus the playlist's playback state name
     * and current index, in the activity-private preferences; called from onPause and before a
     * manual refresh.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
    }

    /**
     * Dispatches the player bar buttons: play, pause and stop go to the service; prev and next go
     * to the service only while it plays this playlist, otherwise they move the local selection
     * and redraw so the next play starts there; the indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play needs a bound service and first hands it this playlist, so a tap here takes
            // over from another screen's playback.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index is the playlist's current one, or 0 when no playlist exists yet.
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Without the service playing this playlist, previous only moves the local selection;
            // with no playlist an error toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist the move came from the user rather than from a track
                // ending.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any stored mode other than SEQUENTIAL turns shuffle off, so the button always
            // toggles between the two modes.
            Playlist.ShuffleMode sm = loadShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, getString(R.string.audio_shuffle_is_on));
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (loadRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Rows report their position; negative positions such as -1 are ignored.
     */
    @Override
    public void onItemClick(int location) {
        // Without this check playTrack would set a negative current index before finding no item.
        if (location < 0) {
            return;
        }

        playTrack(location);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the row index and the group id the action, which onContextItemSelected
     * reads back; an invalid row shows no menu, and a row without an item gets a generic header
     * and no track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int location) {
        if (playlist == null || !playlist.isValidIndex(location)) {
            return;
        }

        AudioItem item = playlist.getItem(location);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, location, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a phone; notification and alarm entries need
        // only their flags.
        if (ringtoneMenu && hasPhone()) {
            menu.add(CONTEXT_MENU_SET_AS_RINGTONE, location, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenu) {
            menu.add(CONTEXT_MENU_SET_AS_SMS_SOUND, location, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenu) {
            menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, location, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenu) {
            menu.add(CONTEXT_MENU_SHARE_TRACK, location, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id set in
     * onCreateContextMenu; an item id of -1 and unknown groups are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each set-as action first needs the write-settings permission, asked for through the
            // settings screen, and then storage permission in setAudioAs.
            case CONTEXT_MENU_SET_AS_RINGTONE: {
                if (ringtoneMenu) {
                    if (canWriteSettings()) {
                        setAudioAs(REQUEST_SET_AS_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_AS_RINGTONE, itemIndex);
                    }
                }
                return true;
            }

            case CONTEXT_MENU_SET_AS_SMS_SOUND: {
                if (notificationMenu) {
                    if (canWriteSettings()) {
                        setAudioAs(REQUEST_SET_AS_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_AS_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                return true;
            }

            case CONTEXT_MENU_SET_AS_ALARM_SOUND: {
                if (alarmMenu) {
                    if (canWriteSettings()) {
                        setAudioAs(REQUEST_SET_AS_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_AS_ALARM_SOUND, itemIndex);
                    }
                }
                return true;
            }

            // Showing the progress dialog triggers onPrepareDialog, which starts the lookup for
            // pendingTrackInfoItem.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(itemIndex);
                    if (ai != null) {
                        boolean isLiveStream = ai.type.isLiveStream();
                        pendingTrackInfoItem = ai;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }

            // Shares the row's track text as plain text; without a playlist or item, the matching
            // error toast is shown instead of a chooser.
            case CONTEXT_MENU_SHARE_TRACK: {
                if (shareMenu) {
                    Intent intent = null;
                    int errorMessage = 0;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            String text = getNowPlayingText(item2);
                            // An empty text falls back to listening_to with the accent color's
                            // name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }

            // Both play entries start the row immediately through playTrack.
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY_TRACK_NOW: {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the row is the service's current track of this
            // playlist; otherwise the item is still consumed and nothing happens.
            case CONTEXT_MENU_PAUSE_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemIndex);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case CONTEXT_MENU_STOP_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemIndex);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // For the current track the service seeks to 0 and the cached progress is reset; for
            // any other row only the cached progress is reset, and only when the cache service is
            // bound.
            case CONTEXT_MENU_RESTART_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemIndex);
                    if (isCurrentPlaylist && isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Live streams and items that cannot be cached are skipped; without a bound cache
            // service a DOWNLOAD intent is sent with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD_TRACK: {
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(itemIndex);
                    if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item3.uri);
                        } else {
                            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item3.uri);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;
            }
            // Stopping a download needs the bound cache service; nothing happens without it.
            case CONTEXT_MENU_STOP_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item4 = playlist.getItem(itemIndex);
                    if (item4 != null) {
                        audioCacheService.cancelDownload(item4.uri);
                    }
                }
                return true;
            }

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when the service is not bound.
            case CONTEXT_MENU_DELETE_CACHED_ITEM: {
                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(itemIndex);
                    if (item5 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item5.uri);
                        } else {
                            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item5.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Prepares a PendingIntent for AudioService's PLAY action on this row and hands it to
            // the cache service as the autoplay intent of the download, either by direct call or
            // by DOWNLOAD intent with AUTOPLAY true.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK: {
                if (playlist != null) {
                    AudioItem item6 = playlist.getItem(itemIndex);
                    if (item6 != null && item6.isCacheable() && !item6.type.isLiveStream()) {
                        // Two separate IdGenerator.next() values keep the play and load
                        // PendingIntents distinct; PendingIntents that differ only in extras would
                        // otherwise be the same one.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = item6.title;

                        // The playlist id, manager action prefix and a PendingIntent that reloads
                        // Audio219375_playlist.json travel with the play request, so the service
                        // can identify and reload this playlist when the intent fires.
                        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219375_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }

                        // createLoadIntent builds the manager's load request for the same file
                        // name used by savePlaylist and loadPlaylist.
                        Intent loadIntent = Audio219375_PlaylistManager.createLoadIntent(this, "Audio219375_playlist.json");
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // The bound service is called directly; its boolean arguments are
                            // passed as given.
                            if (audioCacheService != null) {
                                audioCacheService.download(item6.uri, false, true, pendingIntent);
                            } else {
                                Intent dlintent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlintent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item6.uri);
                                dlintent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                                dlintent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(dlintent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Back from the write-settings screen: resultCode is not used, and the grant is re-checked
     * with canWriteSettings. If granted, the saved request continues into the storage check;
     * otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes pass straight to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAudioAs(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no user-managed write-settings grant to check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Codes 1 to 3 come from setAudioAs; a grant continues with pendingItemIndex, while a denial
     * or an empty result, as Android returns for an interrupted request, drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only shows the no_current_track toast; the list is not scrolled.
     */
    private void goToCurrentTrack() {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219375_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is pinned to the action bar when shareOnActionBar is set and removed otherwise;
     * refresh exists only when needRefreshAction is set, and refreshItem is captured so a spinner
     * requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        if (shareOnActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // startProgress set before the menu existed is turned into a running spinner here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the radio choices reflect the stored modes even if they
     * changed through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {

                Playlist.ShuffleMode sm = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int checkedId = sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode rm = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // OFF and any unlisted mode check the repeat-off entry.
                switch (rm) {
                    case OFF:
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the overflow choices locally; anything left unhandled is offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode rm;
        Playlist.ShuffleMode sm;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                goToCurrentTrack();
                handled = true;
                break;
            // Repeat choices count as handled only when a playlist exists; shuffle choices apply
            // the mode but leave handled false, so the superclass is also offered them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                break;
            }

            case R.id.shuffle_mode_off:
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                break;
            // The scroll position is saved first so refreshList can restore it after the expansion
            // finishes.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // While the service is not stopped, the text is its now-playing text wrapped in
            // listening_to plus the URI when the current item is shareable; otherwise it comes
            // from the playlist's current item, and an empty result falls back to the accent color
            // name.
            case R.id.share:
                String albumOrArtistString = "";
                // A now-playing text equal to no_track is not shared, leaving only the URI if one
                // applies.
                if (audioService != null && !audioService.isStopped()) {
                    String playlistTrackName = audioService.getNowPlayingText();
                    if (playlistTrackName != null && playlistTrackName.length() > 0 &&
                            !playlistTrackName.equals(getString(R.string.no_track))) {
                        albumOrArtistString = getString(R.string.listening_to, playlistTrackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (albumOrArtistString.length() > 0) {
                            albumOrArtistString += " ";
                        }
                        albumOrArtistString += currentItem.uri;
                    }

                } else {
                    // Get the string based on the playlist track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        albumOrArtistString = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // The fallback guarantees the share intent never carries an empty text.
                if (albumOrArtistString.length() == 0) {
                    albumOrArtistString = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, albumOrArtistString);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context menu group ids; each must differ so the switch in onContextItemSelected can tell the
     * actions apart, while the row index travels separately in the item id.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_SMS_SOUND = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESTART_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_ITEM = 19;

    /**
     * Checked both when building the context and options menus and again when an action is chosen.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareOnActionBar = true;



    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Derives the two tints and applies them to the player bar. A color of -1 means derive the
     * active tint from the toolbar theme's primary text color; if no toolbar theme is set, the
     * previous activeColor is kept. The inactive tint is derived from the theme and the active
     * tint when possible.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor so it has a value even when no toolbar theme
        // resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }


        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start inactive; updateShuffleIcon and updateRepeatIcon apply the
        // active tint later for modes that are on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }


    /**
     * The layout, controls and recycler are set up before any playlist work, because refreshList
     * needs the recycler and layoutManager. The playlist then comes from one of three paths: a
     * manager job already running, an expandable playlist loaded from file, or a fixed playlist
     * built from resources at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent intent;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219375_activity_title);

        // The player bar lives in a ViewStub and is inflated here; if inflation returns null the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that item changes do not resize the list view itself.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // A non-null bundle means the activity is being recreated, for example after rotation.
        boolean restore = bundle != null;
        boolean restoreInfoDlg = false;

        // Keys match those written in onSaveInstanceState; a pending track info item means a
        // lookup was in progress and must be reopened.
        if (restore) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreInfoDlg = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // The restored title is shown before the service binds; refreshPlayerUi keeps it
            // unless it is the no_track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras: AutoPlayTrack selects a row to start, and fromNotification marks an open
        // from the playback notification.
        boolean clickedNotification = false;
        if ((intent = getIntent()) != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            clickedNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a cold launch gives true; a rotation or an open from the notification gives
        // false, so existing playback is not disturbed.
        needsInitialPlay = (bundle == null && !clickedNotification);


        // Checked first so a load or expansion started by an earlier instance is not started
        // again.
        final boolean managerActive = Audio219375_PlaylistManager.isLoading(this);

        if (!managerActive) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219375_track_types, R.array.Audio219375_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 while the track info dialog is showing or being restored, and
                // 86400000 milliseconds, one day, otherwise.
                loadPlaylist(showingTrackInfo || restoreInfoDlg ? 0 : 86400000L);
            } else {
                // A playlist that does not need expansion is built synchronously from the four
                // resource arrays and shown at once; autoplay waits for the service if it is not
                // bound yet.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio219375/playlist_696541_495624_219375";
                Playlist.PlaylistExpander itemsBuilder = builder.fromResources(this, R.array.Audio219375_track_files,
                        R.array.Audio219375_track_titles, R.array.Audio219375_track_descriptions,
                        R.array.Audio219375_track_types);
                itemsBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                itemsBuilder.shuffleMode = loadShuffleMode();
                itemsBuilder.repeatMode = loadRepeatMode();
                // The class name is the id, matching the playlist seeded in expandPlaylist.
                itemsBuilder.id = getClass().getName();

                playlist = itemsBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are derived from resources; a
            // restored bundle already supplied them.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219375_track_types, R.array.Audio219375_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If expansion is still running, the spinner resumes; the PLAYLIST_EXPANDED broadcast
            // stops it.
            if (Audio219375_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded now and again in onDelayedAdLoad.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);


        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors are derived from the theme now and replaced when the toolbar palette arrives.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the contrasting
     * color is applied in either case, and -1 there means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int largestPaletteSwatch, int contrastingColor) {
        // R.id.music_controls is the inflated player bar, since the stub kept the layout's own id.
        if (largestPaletteSwatch != -1) {
            toolbarColor = largestPaletteSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(contrastingColor);
    }


    /**
     * Managed dialogs are created once per id until removeDialog; the info dialog's view is
     * inflated here and filled in onPrepareDialog, and the progress dialog's cancel stops the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo keeps a closed dialog from being
                                // restored after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running lookup, clears the pending item and removes the
                // dialog so the next request builds a new one; with no task running, nothing is
                // done.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each optional section shows its heading, divider and text only when its
     * text is non-empty, and the title falls back to track_has_no_title; for the progress dialog,
     * preparing it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView;
                View heading, line;
                TextView textView2;

                // Views are looked up in trackInfoView on every preparation because the dialog is
                // reused with new text.
                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album and year follow the same show-or-hide pattern as the sections
                // below.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // scrolling earlier would use the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The lookup starts each time the progress dialog is prepared. Live streams query the
            // remote server, unless that location failed last time. Local tracks read tags from
            // the asset or from the remote file.
            AudioItem item = pendingTrackInfoItem;
            // MetadataTask, AssetInfoTask and StreamInfoTask are all stored in infoTask, so each
            // is a TrackInfoTask that cancel and onDestroy can stop.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose location matches lastBadHtml skips the query and shows
                    // the dialog with an empty result.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        final AudioItem task_item = item;

                        // The listener receives the query result for this item; showTrackInfo is
                        // the method that displays such results.
                        MetadataTask remoteTask = new MetadataTask(new AudioItemDownloadListener(this, task_item));
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    final AudioItem task_item = item;

                    TrackInfoCallback listener = new AudioItemTrackInfoCallback(this, task_item);

                    // Bundled assets are opened through the AssetManager; other files are read
                    // from their URI by StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String location = item.uri;
                            String AudioPrefix = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            if (AudioPrefix != null && !"".equals(AudioPrefix)) {
                                location = AudioPrefix + "/" + location;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(location);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped before it runs,
                            // the pending item is cleared, and AudioItemRefreshRunnable is posted
                            // for the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioItemRefreshRunnable(this, task_item));
                            }
                        }
                    } else {
                        // Remote and local non-asset files are read from their URI in the
                        // background.
                        StreamInfoTask downloadTask = new StreamInfoTask(listener);
                        infoTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after the task was cancelled, the progress
                // dialog is removed and the failure is told.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Cancels a running lookup and clears the pending item and service reference, so a late result
     * finds no task fields to reuse.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Coming back to an expandable playlist re-reads the manager's last status: EXPANDED runs
     * expansion again, SAVED reloads the file with the one-day limit, and other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The banner is refreshed only on this path, when the playlist is expandable.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219375_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving the list position here means it is stored whenever the screen loses focus, before
     * onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Sets retainingInstance during a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Written before the activity can be destroyed; the keys match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A pending lookup item is saved so the progress dialog and lookup restart after
        // recreation.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // value is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv;
            if ((sv = trackInfoView.findViewById(R.id.scrollview)) != null) {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Binds to AudioService with the START action once per start cycle, registers the three
     * receivers, then redraws with whatever state is known; before binding completes,
     * refreshPlayerUi shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind started by playTrack or an earlier onStart is not
        // repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Filters list exactly the actions AudioServiceReceiver handles, plus CATEGORY_DEFAULT.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called last so the seek bar and controls reflect a service that is already bound, or the
        // idle state if not.
        refreshPlayerUi();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service and unregisters all receivers, then drops cached views and
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since the playlist there is still
        // being written.
        if (playlistExpandable && !Audio219375_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling interrupts the background row walk, and onPostExecute will not redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding only when bound, and clearing both flags, lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are looked up again after the activity restarts.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped so it does not keep running while the activity is not visible.
        stopRefreshAnimation();
    }

}
