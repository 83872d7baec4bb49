/*
 * Shows a track list and player controls for one playlist, and drives playback through a bound
 * AudioService and download state through AudioCacheService. onCreate either builds the playlist
 * from resource arrays or asks Audio219372_PlaylistManager to load it; the manager answers with
 * local broadcasts that swap in the new list while keeping the repeat and shuffle modes kept in
 * shared preferences. onStart binds the player service and registers three receivers, and onStop
 * saves the list, cancels the sync task, unbinds and unregisters, so each start is paired with one
 * stop. Buttons, the options menu and a per-row context menu turn user actions into service
 * intents. Setting a ringtone chains a write-settings check and a storage-permission request,
 * carrying the pending choice in the requestCode and ringtoneType fields across callbacks.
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
 * The three listener interfaces let the activity pass itself to AudioListAdapter as row-click and
 * context-menu handler, as refreshList does, and act as click handler for every player button.
 */
public class Audio219372 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean ENABLED = true;

    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means not yet chosen; onCreate replaces it with AccentColors.getDefault, and the share
     * actions use its name as fallback text when a track description comes out empty.
     */
    int accentColor = -1;
    /**
     * Builds share text for one track: the title, then album, artist and year in parentheses, then
     * the location for remote items, all passed through the listening_to format string. Example:
     * title "Song", album "A", empty artist, year "1999" gives "Song (A, 1999)" before formatting.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty; the nested branches put ", " only between parts that are present,
                // e.g. artist "B" and year "2001" give "Song (B, 2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    s = title + " (";
                    if (haveAlbum) {
                        s = s + album;
                        if (haveArtist) {
                            s = s + ", " + artist;
                        }
                        if (haveYear) {
                            s = s + ", " + year;
                        }
                    } else if (haveArtist) {
                        s = s + artist;
                        if (haveYear) {
                            s = s + ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            s = s + year;
                        }
                    }
                    s = s + ")";
                } else {
                    s = title;
                }
                // Remote items get a space and their uri appended, so the shared text also carries
                // where the stream can be found.
                boolean haveLocation = item.isRemote();
                if (haveLocation) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.uri;
                }
            } else {
                // Without a title the uri alone is used; a null or empty uri leaves the text empty
                // before formatting.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    s = item.uri;
                }
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * The empty body means the superclass version never runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saved and restored under the "LastBad7Html" key and compared against a track uri in
     * isDifferentFromLast; volatile makes a write from a background thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Every broadcast it gets is handed to traceCache, which returns a constant, so receiving one
     * changes no state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            traceCache();
        }
    }

    /**
     * Handles the playlist manager's answers to LOAD, EXPAND and SAVE requests; the action string
     * picks the branch, and only LOADED and EXPANDED replace the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            // A freshly loaded list replaces the current one, is pushed to the service, drawn, and
            // saved again with the player modes applied.
            if ("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(receivedAction)) {

                // Save player state.

                boolean rebuild = true;
                // rebuild stays true only when the service is bound and holds either no list or
                // one matching the current list; a bound service playing some other playlist is
                // left alone, and a null service makes rebuild false so the later audioService
                // calls in the rebuild branch never see null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    rebuild = false;
                }
                // The modes are read from preferences before the swap, because the loaded playlist
                // carries whatever modes it was saved with, and the user's current choice must
                // win.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use loaded playlist, but restore player state.

                Playlist loadedPlaylist = Audio219372_PlaylistManager.getCurrentPlaylist();
                // When the manager has no current playlist the broadcast changes nothing, and the
                // old list stays on screen.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service list is synced before the adapter is refreshed, so a list
                    // adopted from the service keeps the current index the service is playing when
                    // rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Saving right after a load writes the restored repeat and shuffle modes back
                    // to the playlist file; the EXPANDED branch needs no such call because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    // On rebuild the service is handed the new list object and restarted at offset
                    // 0 even if syncServicePlaylist already did so, so the service and activity
                    // share one instance.
                    if (rebuild) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    tracePlaying();
                    refreshPlayerUi();
                    traceNoSeekBar();

                    // If the service is paused on this list, the time label starts blinking again,
                    // since the list swap redrew the player UI.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    traceCache();
                }
            } else
            if ("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(receivedAction)) {

                // Try to expand.

                expandPlaylist();
            } else
            if ("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(receivedAction)) {

                // Save player state.

                boolean rebuild = true;
                // Same rule as for a loaded list: a bound service with no list or a matching one
                // gets the expanded list, a service playing another list keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    rebuild = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Use expanded playlist, but restore player state.

                Playlist expandedPlaylist = Audio219372_PlaylistManager.getCurrentPlaylist();
                // Expansion that produced no playlist leaves the old list in place, but the
                // refresh spinner is still stopped below.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (rebuild) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    traceCache();
                }
                // Runs whether or not a playlist came back, because expandPlaylist always started
                // the spinner.
                stopRefreshProgress();
            } else
            if ("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(receivedAction)) {

            } else
            if ("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.ERROR".equals(receivedAction)) {
                // The status extra carries a PlaylistStatus name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other non-null string.
                String status = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner, as only expandPlaylist
                            // starts it; load and save errors leave the screen as it is.
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            if (!"com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(receivedAction)) {
                "com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(receivedAction);
            }
        }
    }

    /**
     * Reacts to broadcasts from AudioService about playback state, position, now-playing text and
     * errors; at most one of the three flags is set per broadcast, and each flag has its own UI
     * update below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            boolean isPlayingCurrent = isPlayingCurrent();

            // Broadcasts are dropped unless the service holds a playlist matching this one, so
            // playback of another playlist never changes this screen.
            if (!isPlayingCurrent) {
                return;
            }

            boolean isStateChanged = false;
            boolean isPositionChanged = false;
            boolean isTextChanged = false;

            // TRACK_CHANGED sets no flag, so it falls through to nothing; ERROR only puts the
            // message into the title line.
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(receivedAction)) {
                isStateChanged = true;
            } else
            if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(receivedAction)) {
                isPositionChanged = true;
            } else
            if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receivedAction)) {
                isTextChanged = true;
            } else
            if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(receivedAction)) {

            } else
            if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(receivedAction)) {
                String error = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitle(error);
                }
            }

            if (isStateChanged) {
                String stateName = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                // The state extra must hold an AudioService.PlaybackState name; Enum.valueOf
                // throws NullPointerException for a missing extra and IllegalArgumentException for
                // an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the service's now-playing text, shows the pause button
                    // (isPlayingCurrent already holds here), stops blinking and rewinds the
                    // position display to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is cleared unless it already shows the no_track text, so
                    // that placeholder is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    // Playing re-reads duration and position through refreshPlayerUi, which also
                    // restarts the once-a-second progress updater.
                    case Playing:
                        tracePlaying();
                        refreshPlayerUi();
                        updatePlayControls(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and blinks the current time to mark the pause.
                    case Paused:
                        updatePlayControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list can mark the current
                // track's state; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if (isPositionChanged) {
                // The seek extra is taken as the new progress and formatted for the label; a
                // missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                } else {
                    traceNoSeekBar();
                }
            } else
            if (isTextChanged) {
                // An empty or missing text becomes no_track; a non-empty text is replaced by ""
                // when the service is stopped and the title is not the placeholder, so a stopped
                // player shows no stale track name.
                traceNowPlaying();
                String text = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTitle(text);
            }
        }
    }

    /**
     * The toolbar refresh item; null until onCreateOptionsMenu runs or when the item was removed
     * because the list is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved across
     * recreation with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * This named preference file holds the shuffle and repeat modes and is separate from the
     * activity-private getPreferences file that keeps scroll position and track index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences.getString returns the SEQUENTIAL default when nothing is stored, so the
     * fallbacks below are reached only if getSharedPreferences returns null; a stored name that is
     * not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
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
     * Same lookup as getShuffleMode for the REPEAT_MODE key, with OFF as the stored default and
     * the same fallback order of playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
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
     * Background task that brings the cache service's per-track records in line with files on disk
     * and with what the service is playing; the activity field must be set before execute,
     * doInBackground returns whether anything changed, and onPostExecute redraws the list on the
     * UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be assigned before execute; doInBackground reads the playlist, cache service and
         * audio service through it.
         */
        Audio219372 activity;
        @Override
        protected final void onPostExecute(Object arg) {
            // arg is the Boolean built at the end of doInBackground.
            boolean changed = (Boolean)arg;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... args) {
            // Set by every branch that changes a cache record, so the list is redrawn only when
            // something changed.
            boolean notify = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is unavailable checkFiles is false, so every "downloaded" record is
                // treated as having no file and is reset.
                final boolean checkFiles = CacheSettings.isAvailable();
                final boolean retryFailedDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // loadedItem is the service's current track only when the service holds this
                    // very playlist; otherwise AudioItem.empty() is compared, so no item here
                    // counts as loaded.
                    boolean playlistIsLoaded = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem loadedItem = playlistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked once per track so that cancel(true) from onStop ends the loop
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean itemIsLoaded = item.isSameAs(loadedItem);

                            // Reset CacheItem("downloaded") flag, if needed.

                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                // Example: a record flagged downloaded whose file is gone loses
                                // the flag; a record in state DOWNLOADED without the flag gains it
                                // when the file exists, or drops to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean ok = checkFiles && activity.cachedFileExists(uriString);
                                    if (!ok) {
                                        activity.cacheService.setDownloadedFlag(uriString, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = checkFiles && activity.cachedFileExists(uriString);
                                    if (ok) {
                                        activity.cacheService.setDownloadedFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    notify = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued records of cacheable, non-live
                                // items are queued again with the cache service.
                                if (retryFailedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the service's current one in this list is set to
                                    // STOPPED.
                                    if (!playlistIsLoaded || !itemIsLoaded) {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        notify = true;
                                    }
                                }
                            }

                            // Reset CacheItem("audioService") state, if needed.

                            if (playlistIsLoaded && itemIsLoaded) {
                                CacheItem.CacheState cacheState;
                                // For the loaded track the record follows the service: playing
                                // gives STREAMING or PLAYING, paused gives PAUSED, and any other
                                // state leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // continue skips the setStatus call and the notify flag for a
                                    // loaded track that is neither playing nor paused.
                                    continue;
                                }
                                activity.cacheService.setStatus(uriString, cacheState);
                                notify = true;
                            }
                        }
                    }
                } else {

                    // Check downloaded state only.

                    int count = activity.playlist.size();
                    // Without a bound player only the downloaded flag is reconciled against the
                    // files, using the same rules as above; the continue statements skip notify
                    // for records that already agree.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    if (checkFiles && activity.cachedFileExists(uriString)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadedFlag(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && activity.cachedFileExists(uriString)) {
                                        activity.cacheService.setDownloadedFlag(uriString, true);
                                    } else {
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                notify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed so that onPostExecute can unbox it as a Boolean.
            return new Boolean(notify);
        }
    }

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Both references come from ServiceBinder in the connection callbacks; audioService is set to
     * null only in onDestroy.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called, so onStart does not bind a second time while a connection is pending, and onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Each flag decides whether its context-menu entry is added and whether selecting it does
     * anything.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOnToolbar = true;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * May be the very object held by the service once onServiceConnected adopts the service's
     * matching list, in which case both sides share one current index.
     */
    private Playlist playlist;
    private PendingCacheRequest pendingCacheRequest;
    /**
     * -1 means no ringtone request is pending; otherwise 1, 2 or 3 chooses ringtone, notification
     * or alarm and doubles as the permission request code.
     */
    private int requestCode = -1;
    /**
     * Despite its name this holds the playlist position of the track to use, as
     * setRingtoneWithPermission(requestCode, index) stores the index here; -1 means nothing
     * pending.
     */
    private int ringtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private View trackInfoView;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These track-info fields are written to and read from the instance state, so the info dialog
     * can be rebuilt with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingItem;
    TrackInfoTask infoTask;
    private Toast toast = null;
    /**
     * Both colors start as the same value and are recomputed in applyTheme; inactiveColor tints
     * shuffle and repeat icons when those modes are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Clears the pending ringtone request so a later permission or settings result cannot replay
     * it.
     */
    private void callAfterAnyRequestPermissionsResult() {
        requestCode = -1;
        ringtoneType = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1, 2 and 3 are the requestCode values passed to requestPermissions in
        // setRingtoneWithPermission; an empty grantResults array means the request was interrupted
        // and nothing is done.
        switch (requestCode) {
            case 1:
                // If request is granted, do work.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // ringtoneType holds the chosen track position here, and the case decides the
                    // RingtoneManager type.
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                // Finally, any outstanding request is no longer valid.
                callAfterAnyRequestPermissionsResult();
                break;
            case 2:
                // If request is granted, do work.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                // Finally, any outstanding request is no longer valid.
                callAfterAnyRequestPermissionsResult();
                break;
            case 3:
                // If request is granted, do work.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                // Finally, any outstanding request is no longer valid.
                callAfterAnyRequestPermissionsResult();
                break;
            default:
                // Other codes are passed to the superclass, and the pending ringtone request is
                // still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // Finally, any outstanding request is no longer valid.
                callAfterAnyRequestPermissionsResult();
                break;
        }
    }

    @Override
    protected void onActivityResult(int request, int resultCode, Intent data) {
        // 50 is the request code used to open the write-settings screen in
        // requestWriteSettingsPermission.
        if (request == 50) {
            // canWriteSettings is asked again because the result code of that settings screen does
            // not tell whether the user granted the right; when granted, the pending choice goes
            // on to the storage-permission step.
            if (canWriteSettings()) {
                if (requestCode != -1 && ringtoneType != -1) {
                    setRingtoneWithPermission(requestCode, ringtoneType);
                }
            } else {
                // Without the right, the pending request is dropped.
                callAfterAnyRequestPermissionsResult();
            }
        }
        super.onActivityResult(request, resultCode, data);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1; // initialized in onCreate();

    /**
     * Track index from the AutoPlayTrack extra; played once by refreshList or onServiceConnected
     * and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * True only for a fresh launch that did not come from a notification; cleared after the first
     * start attempt while the service is bound.
     */
    private boolean startupPlay;
    /**
     * Whether the playlist comes from expandable resource entries and so needs the manager to load
     * or expand it.
     */
    private boolean playlistExpandable;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Trace hooks; they have no effect.

    private static boolean tracePlaying() {
        return true;
    }

    private static boolean traceNoSeekBar() {
        return false;
    }

    private static boolean traceNowPlaying() {
        return true;
    }

    private static boolean traceCache() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass presumably sets the layout via setContentView(), since the lookups below
        // expect audio_main's views to exist.
        super.onCreate(savedInstanceState);

        // Local broadcasts from AudioService, SetRingtoneService and the playlist manager arrive
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219372_activity_title);

        // The player controls are inflated into the stub; View.NO_ID keeps the inflated layout's
        // own id, which applyTheme and onToolbarSwatchReady look up as R.id.music_controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayControls can switch their visibility
        // without searching again.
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

        // recyclerView must exist in the layout; later methods call getAdapter on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 marker is replaced, so a color set before onCreate is kept.
        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean gettingInfo = false;
        // A recreated activity gets back its track-info dialog state, title text and refresh-menu
        // state; gettingInfo tells below whether a track-info fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = (gettingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when no offset was saved, i.e. the dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra of -1 or a missing one means no track is auto-played.
        Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Recreation and notification launches must not start playback again.
        startupPlay = (savedInstanceState == null && !fromNotification);

        // A load or expansion still running from before is not repeated; its broadcast will bring
        // the list.
        if (!Audio219372_PlaylistManager.isLoadingOrExpanding(this)) { // check if not loading and not expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219372_track_types, R.array.Audio219372_track_files);
            if (playlistExpandable) { // playlist is expandable, request a load (which expands on failure)
                needRefreshAction = true;
                // 86,400,000 ms, one day, passed to the manager as the largest accepted playlist
                // age.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 1 day
                // While the track-info dialog was open or being fetched the age limit becomes 0
                // instead of one day.
                if (showingTrackInfo || gettingInfo) {
                    maxAgeMillis = 0;
                }
                requestLoad(maxAgeMillis);
            } else { // playlist is static
                // A static playlist is built synchronously from the four resource arrays and shown
                // at once, with the saved modes applied.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio219372/playlist_696541_495624_219372";
                Playlist.PlaylistExpander expander = pe.fromResources(this,
                        R.array.Audio219372_track_files,
                        R.array.Audio219372_track_titles,
                        R.array.Audio219372_track_descriptions,
                        R.array.Audio219372_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name is the playlist id that other code uses to tell this list apart.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else { // is (or was) loading or expanding
            // After recreation playlistExpandable and needRefreshAction come from the saved state;
            // on a fresh start they are recomputed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219372_track_types, R.array.Audio219372_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner now or once the menu exists.
            if (Audio219372_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case rotation stays -1.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take its text color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * True only between a configuration-change retain and the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Once the player service connects, the activity attaches its playlist to it, refreshes the
     * player UI and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The later null checks allow for serviceRef.get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();
            traceNoSeekBar();
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Without a playlist yet, nothing is attached here; refreshList handles auto-play when
            // the list arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty list that matches this one, its
                // instance is adopted, so activity and service share one object and one current
                // index. If the service holds no list or an empty one, this list is handed over. A
                // different non-empty list in the service keeps playing.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        // traceCache returns false, so auto-resume is switched off for the adopted
                        // list.
                        audioService.setAutoResume(traceCache());
                        traceCache();

                        // Update UI from service list.

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(traceCache());
                }
                traceCache();
                // An explicit AutoPlayTrack index takes precedence over startup play. Both are
                // cleared so the start happens only once. As in refreshList, playback starts only
                // when the service is stopped or paused on another list.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // canAutoPlay is false while the service plays or is paused on this same list, so
                // reopening the screen does not restart the current track.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    startupPlay = false;
                } else if (startupPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startupPlay = false;
                }
            }

            // Runs whether or not a playlist exists, so the indicators reflect the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is switched and loaded on each connect, before any other cache call
            // is made.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Audio219372_cache.dat");
            traceCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A pending cache request cannot outlive the connection.
            cacheBound = false;
            pendingCacheRequest = null;
            traceCache();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        Intent i = null;

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            i = new Intent(
                    "com.galrotia.lagunatallengkapoffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The player type extra is always 0 here, not the playerType value read above.
            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the player with whatever service state is known at this moment;
        // onServiceConnected repeats this once bound.
        refreshPlayerUi();
    }

    /**
     * Saves the first fully visible row and the playlist's playback state and current index to the
     * activity-private preferences; refreshList reads listIndex back to restore the scroll
     * position.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // NO_POSITION (no fully visible row) is stored as 0, the top of the list.
            int scrollInt = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollInt == RecyclerView.NO_POSITION) {
                scrollInt = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollInt);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react on restart: status EXPANDED starts a new expansion, and
        // status SAVED requests a load with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio219372_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestLoad(1000 * 60 * 60 * 24); // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // savePreferences runs on every pause, so the scroll position survives even when onStop is
        // skipped.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Together with onCreate this keeps the track-info dialog state, the title text and the
        // refresh-menu flags across recreation.
        super.onSaveInstanceState(outState);
        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog shows;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219372_activity_title);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would write it anyway.
        if (playlistExpandable) {
            if (!Audio219372_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Break out of the cache sync loop, if necessary.

        if (syncTask != null) {
            // cancel(true) interrupts the task, and its loop checks isCancelled between tracks.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from AudioService.

        if (serviceBound) {
            // Unbinding here pairs with the bind in onStart; both flags are reset so the next
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers.

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Break references to Views.

        titleView = null;
        // The setters look these views up again on next use.
        seekBar = null;

        // Removes the spinner from the toolbar; onCreate starts it again if an expansion is still
        // running.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled so its result cannot post a dialog for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color; the music controls then keep their background while the text
        // color is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    private void applyTheme(int color) {
        // color -1 takes the primary text color of the toolbar theme; when that theme attribute
        // does not resolve, activeColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor falls back to activeColor and is derived from the toolbar theme when that
        // resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void startRefreshProgress() {
        if (refreshItem != null) {
            // With the menu built, a ProgressBar replaces the refresh icon at once; otherwise the
            // request is remembered for onCreateOptionsMenu.
            refreshItem.setActionView(new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles the local list right away, not only at the next track
        // change.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) { // force-shuffle playlist after change
                playlist.shuffle();
            }
        }

        // Tell service to change playlist.

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list is updated separately because it may be a different object from the
        // local one.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) { // force-shuffle playlist after change
                // The service list is shuffled only when there is no local list or its order
                // differs from the local one, so a shared or identically ordered list is not
                // shuffled a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) { // if playlists do not match then reshuffle
                    serviceList.shuffle();
                }
            }
        }

        // Updated UI when mode changes.

        updateShuffleIndicator(mode);

        // Save mode in shared preferences, also when there is no playlist yet.

        SharedPreferences prefs = getPrefs();
        // Saved even without a playlist, so getShuffleMode returns the new mode when a list is
        // built later.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle on keeps the current icon and only switches the tint to activeColor.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // Tell service to change playlist.

        if (audioService != null) {
            // The service is told first so playback follows the new mode; the local list is
            // updated to match.
            audioService.setRepeatMode(mode);
        }

        // Update UI to match service playlist.

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Updated UI when mode changes.

        updateRepeatIndicator(mode);

        // Save mode in shared preferences, also when there is no playlist yet.

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint per repeat mode: OFF and unknown modes get the plain repeat icon in
     * inactiveColor, ONE_TRACK the repeat-one icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Only the last setColorFilter call stays in effect, so ALL_TRACKS ends up
                    // tinted with activeColor.
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both values come from preferences, not from the playlist, so indicators show the saved
     * choice even before a list exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Visibility phase of the current-time label; flipped on each Blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the label when blinkOn is true and hides it otherwise, then
                // flips the flag.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service and posts itself again after 1000 ms
     * while the service is playing; it ends when playback stops, the seek bar is gone or the
     * service is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is written to the seek bar as is, while the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    // Returns before traceNoSeekBar, which is reached only when the seek bar is
                    // missing.
                    return;
                }
                traceNoSeekBar();
            }
        }
    };

    /**
     * Starts the Blinker; resetBlink stops it and makes the label visible again.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Shows either the play or the pause button.

    private void updatePlayControls(boolean state) {
        // state true shows the pause button only if this playlist is the one loaded in the
        // service; in every other case the play button is shown.
        boolean playPress = false;
        if (state) {
            if (isPlayingCurrent()) {
                playPress = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPress) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPress) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrent() {
        // True only when the service is bound and holds a playlist that matches this one.
        boolean result = false;
        // matches receives the service's playlist, which may be null.
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for this
     * uri; a null or empty uri gives false without asking the service.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the service playlist in line with a newly loaded playlist.

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service holds a separate list object that is not the same playlist,
                // the method returns before setPlaylist and the service keeps its own list
                // untouched.
                if (serviceList != newPlaylist) {
                    // A different object that still matches gets its current index carried over to
                    // the new list before the hand-over below.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // If the service list's index is -1 or no longer points at the track the
                    // service is playing, the playing item is looked up in the new list, first as
                    // an item and then by its uri.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !serviceList.getItem(index).isSameAs(audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When no valid index was found, such as -1 for a track missing from the new
                    // list, the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so savePreferences and the UI
                // see the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service holds no list at all, so the new list is handed over
            // in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as one a recycled row may report, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids select the action and item ids carry the row position, so
        // onContextItemSelected can find the track from the id alone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) is added only for a non-null item, whose title
                // also heads the menu.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone service; notification and
            // alarm entries do not depend on it.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 means no position and
        // goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            boolean eventPerformed = false;
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need the write-settings right. Example: long-press row 4 and
                // pick notification sound: group 2 calls setRingtoneWithPermission(2, 4), which
                // ends in setRingtoneFromItem(4, TYPE_NOTIFICATION).
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String s = describeItem(selectedItem);
                                // An empty description falls back to the accent color's name in
                                // the listening_to format.
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Track info: the item is kept in gettingItem and the progress dialog 3 is shown;
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            gettingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download then play: the play intent is wrapped in a PendingIntent for the cache
                // service to fire once the file is there; groups 11 to 19 are handled here though
                // onCreateContextMenu only adds groups 1 to 4 and 6.
                case 11:

                    // Play immediately after downloading.

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            // Separate IdGenerator codes keep the play and load PendingIntents
                            // from matching older ones, since Android treats PendingIntents with
                            // equal intents and request codes as the same.
                            int playRequestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent(
                                    "com.galrotia.lagunatallengkapoffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio219372_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                            }
                            // The load intent lets the service reload this playlist from its file
                            // by itself when the autoplay intent fires.
                            Intent loadIntent = Audio219372_PlaylistManager.createLoadIntent(this,
                                    "Audio219372_playlist.json");
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise the same request goes out as a DOWNLOAD intent to
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                eventPerformed = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queue download (12) and delete cached file (19) also work unbound through
                // service intents, while cancel download (13) needs the bound cache service.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            AudioCacheService service = cacheService;
                            if (service != null) {
                                service.queueDownload(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        AudioCacheService service = cacheService;
                        if (service != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                service.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the chosen row.
                case 14:
                case 15:
                    playTrack(index);
                    eventPerformed = true;
                    break;
                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // this playlist in the service.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean matchingPlaylistAndPositionHaveBeenPlayed =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (matchingPlaylistAndPositionHaveBeenPlayed) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean matchingPlaylistAndPositionHaveBeenPlayed =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (matchingPlaylistAndPositionHaveBeenPlayed) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewind (18): for the playing row the service seeks to 0; for any row the stored
                // progress is reset to 0 when the cache service is bound, and rows are redrawn if
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cacheStateChanged = false;
                        boolean matchingPlaylistAndPositionHaveBeenPlayed =
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (matchingPlaylistAndPositionHaveBeenPlayed) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            cacheStateChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                                cacheStateChanged = true;
                            }
                        }
                        if (cacheStateChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            AudioCacheService service = cacheService;
                            if (service != null) {
                                service.deleteCached(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, so its own context items keep working.
                    return super.onContextItemSelected(item);
            }

            if (eventPerformed) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String typeName(int type) {
        int resId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and phone
     * service for the ringtone type only; each failure shows a toast and returns.
     */
    private void setRingtoneFromItem(int index, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    // Check for live stream.

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check for phone service capability.

                    if (!hasPhoneService()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // SetRingtoneService gets the item, the playlist folder and the type; its
                    // result comes back as a RINGTONE_SET or ERROR broadcast.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = typeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors the title line text, so it can be saved in the instance state and compared with the
     * no_track text.
     */
    private String statusText;

    /**
     * Sets both the saved text and the view; the view is looked up again after onStop or playTrack
     * cleared titleView.
     */
    private void setTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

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
     * Fills the track-info fields for a stream. Example: item "Radio" with song "Tune" gives title
     * "Radio", two line breaks, then "Tune"; the listener counts, peak, maximum and bitrate are
     * joined by line breaks into the stream section.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcast;
        // StreamMetadata.empty() is compared by reference and treated like null, so only the item
        // title is shown.
        if (info != null && info != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator +
                        separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the UI-thread handler;
     * the task and pending item are cleared first.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        gettingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // it fresh next time.
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean isDifferentFromLast(String html) {
        boolean ok = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty text shows nothing.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info; closing it either way clears showingTrackInfo so it is
            // not reopened after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Dialog 3 is an indeterminate spinner shown while track info is fetched; cancelling
            // it cancels the task.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task exists; removeDialog makes the next showDialog(3)
                        // rebuild the spinner and run onPrepareDialog again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the track-info fields each time it is shown; each section,
        // with heading and divider, is visible only when its text is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog's layout pass.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch for gettingItem; a null item posts an error
            // toast instead.
            final AudioItem item = gettingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri differs from lastBadHtml gets a MetadataTask;
                    // otherwise the info dialog opens at once with empty metadata, which shows
                    // only the item title.
                    if (isDifferentFromLast(item.uri)) {
                        gettingItem = item;
                        MetadataTask streamTask = new MetadataTask(new Audio219372_TrackInfoResultListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                gettingItem = item;
                TrackInfoCallback listener = new Audio219372_TrackInfoReceiver(this, item);
                // Asset tracks are read through an AssetFileDescriptor; every other non-live track
                // is handed to StreamInfoTask by uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        gettingItem = null;
                        if (handler != null) {
                            handler.post(new Audio219372_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio219372_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local list to the service and asks it to play the list's current
                // index, or 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they move the local cursor and redraw rows without starting playback.
                if (isPlayingCurrent()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with
                // a toast for the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (mode) {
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
            }
        }
    }

    /**
     * Rewinds the seek bar and label to 0:00; the seek bar is looked up again when onStop cleared
     * it.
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

    private void refreshPlayerUi() {
        // Looked up each time because onStop clears the field; nothing is updated when the layout
        // has no seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The seek bar is enabled only while the service holds this playlist; otherwise the
            // else branch shows an idle player with no_track.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (!audioService.isStopped()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title is missing or
                    // shows no_track, so an error message set earlier is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int total = audioService.getDuration();
                    time = "0:00";
                    // A duration of -1 is shown as 0:00.
                    if (total != -1) {
                        time = TimeFormatter.format(total);
                    }
                    setTotalTime(time);
                    // The updater is posted only while playing; it keeps reposting itself each
                    // second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is loaded; the label
                        // follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the pending choice first, so the dialog and permission callbacks can finish it; with
     * storage permission already granted, the ringtone is set at once and the request cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        this.requestCode = requestCode;
        this.ringtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier refusal a rationale dialog is shown; accepting asks for the
            // permission with the stored requestCode, and refusing or cancelling drops the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // User accepted; the result arrives in onRequestPermissionsResult().

                                        ActivityCompat.requestPermissions(Audio219372.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio219372.this.requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // User canceled the permission request.

                                        callAfterAnyRequestPermissionsResult();
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callAfterAnyRequestPermissionsResult();
                            }
                        });
                return;
            }

            // The result arrives in onRequestPermissionsResult().

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // Returns with the request still pending; onRequestPermissionsResult clears it.
            return;
        }

        // Permissions Already Granted.

        switch (requestCode) {
            case 1:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        callAfterAnyRequestPermissionsResult();
    }

    /**
     * Stores the pending choice and offers to open the system write-settings screen for this
     * package; onActivityResult picks it up under code 50, and refusing or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        this.requestCode = requestCode;
        this.ringtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() { // Manage Write Settings

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // User accepted the permission request.

                                // Create an intent to launch the system settings screen.

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));

                                // The result arrives in onActivityResult().

                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // User canceled the permission request.

                                callAfterAnyRequestPermissionsResult();
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callAfterAnyRequestPermissionsResult();
                    }
                });
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Treated as having phone service when no TelephonyManager is available; only PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Ticks the sub-menu item that matches the stored shuffle mode each time the menu
                // is prepared.
                int resourceId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(resourceId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int resourceId = R.id.repeat_mode_off;
                // Repeat modes other than ONE_TRACK and ALL_TRACKS tick the "off" item.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(resourceId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareOnToolbar set, the share item always shows on the toolbar with its icon;
        // otherwise it is removed.
        if (shareOnToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for lists that need one; a spinner requested earlier is
        // started now that refreshItem exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar and overflow actions; the shuffle cases leave itemHandled false, so the
     * superclass also sees them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items change the mode only when a playlist exists; without one they
                // go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                itemHandled = true;
                break;
            // While the service is not stopped the share text is built from its now-playing text
            // plus the uri of a remote track; otherwise from the playlist's current item, and the
            // accent color's name when both give nothing.
            case R.id.share:
                String s = "";
                if (audioService != null && !audioService.isStopped()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem loadedItem = audioService.getCurrentItem();
                    if (loadedItem != null && loadedItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + loadedItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            s = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                startActivity(intent);
                itemHandled = true;
                break;
            // Refresh saves the scroll position before expanding, so refreshList can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                itemHandled = true;
                break;
            default:
                itemHandled = false;
                break;
        }
        // Unhandled items go to the superclass, and its answer is returned.
        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Asks the manager to load the playlist file no older than maxAgeMillis; the answer arrives as
     * a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void requestLoad(long maxAgeMillis) {
        Intent i = new Intent("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.action.LOAD",
                null, this,
                Audio219372_PlaylistManager.class);
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219372_playlist.json");
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the
     * intent goes out, since the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.action.SAVE",
                null, this,
                Audio219372_PlaylistManager.class);
        saveIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219372_playlist.json");
        Audio219372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio219372_PlaylistManager.class);
        // The expander carries only name, id and the stored modes here; the manager fills in the
        // tracks from the resource ids in the intent.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio219372/playlist_696541_495624_219372";
        pe.repeatMode = getRepeatMode();
        pe.shuffleMode = getShuffleMode();
        pe.id = getClass().getName();
        pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        Audio219372_PlaylistManager.setCurrentPlaylist(pe.build());
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219372_track_files);
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219372_track_titles);
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219372_track_descriptions);
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219372_track_types);
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219372_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the expanded list, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        expandIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is stopped again by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast
        // with ERROR_EXPANDING.
        startRefreshProgress();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Binds the current playlist to the list view, restores the saved scroll row and, when the
     * service is bound, performs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return; // not a valid UI state
        }
        // The adapter is created once; later calls only swap its playlist, which keeps the
        // adapter's listeners in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio219372));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollInt = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollInt);
            }
        }
        // Auto-play waits for both a playlist and a bound service; if the service is not bound
        // yet, onServiceConnected does it.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSameTracks = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSameTracks == false)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (startupPlay) {
                boolean isSameTracks = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSameTracks == false)) {
                    playTrack(0);
                }
            } else {
                // Without a pending auto-play the method ends here, leaving startupPlay as it is.
                return;
            }
            startupPlay = false;
        }
    }

    /**
     * Marks the track as current, hands the playlist to the service and sends a play intent for
     * the index; an index that the adapter does not resolve to an item, or an unbound service,
     * plays nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter's getItem must accept this index; refreshList sets up the adapter with
            // the same playlist.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Cleared so the next setTitle looks up the title view again.
                titleView = null;
                // The play intent also serves for binding when the service is not yet bound;
                // otherwise the player UI is refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

}
