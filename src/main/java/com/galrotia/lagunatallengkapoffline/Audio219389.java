/*
 * Drives a music-list screen: a RecyclerView of tracks plus a play/pause/seek control bar, with
 * playback delegated to a bound AudioService. The playlist comes from a JSON file loaded by the
 * playlist manager service, from an expansion of four resource arrays, or is built straight from
 * those arrays. Results flow back through local broadcasts that three receivers registered in
 * onStart apply to the shared playlist field. Track context-menu actions reach set-ringtone,
 * share, track-info and cache-download paths, some of them through a chain of permission dialogs.
 * onCreate starts the playlist load, onStart binds the player and registers receivers, and onStop
 * saves the playlist, unbinds and unregisters.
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
import android.content.pm.PackageManager;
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
 * Serves as its own click listener for the control bar, and as the adapter's item-click and
 * context-menu listener, so one class receives every user action on this screen.
 */
public class Audio219389
        extends AndromoActivity
        implements android.view.View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts are received but not acted upon.
        }
    }

    /**
     * Registered in onStart on the local broadcast manager for five player actions and
     * unregistered in onStop. It turns the service's events into control-bar updates.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // Every player event is dropped unless this screen's playlist matches the one the
            // service is playing. Events for another playlist never touch these controls, and
            // nothing is applied before the service is bound.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(s)) {
                String state = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must carry a PlaybackState constant name; Enum.valueOf throws
                // for null or for any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the pause button is shown ahead of sound, the
                    // blinking pause indicator is cleared, and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped event after a restart has to
                        // look the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(com.galrotia.lagunatallengkapoffline.R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingText();
                        // The "no track" message is left in place; any other title (the stopped
                        // track's name) is blanked, so a stopped player shows nothing instead of a
                        // stale title.
                        if (statusText != null && !statusText.equals(getString(com.galrotia.lagunatallengkapoffline.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshSeekBarAndControls re-reads duration and position from the
                        // service and schedules progressUpdater, so the seek bar starts moving
                        // again after a resume.
                        refreshSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinkingText();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the elapsed-time text blinks; every other state calls
                        // stopBlinkingText, which ends the blinking and leaves the text visible.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list can show which track is
                // playing or paused. recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    // The same value is used as the SeekBar progress and passed to
                    // TimeFormatter.format, so it is in the same units as the duration that
                    // refreshSeekBarAndControls sets as the bar's maximum.
                    int k = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(k);
                    setCurrentTimeText(TimeFormatter.format(k));
                }
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String s1 = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" label. Non-empty text is blanked
                // when the service is Stopped and the title is not already "no track", which
                // matches the Stopped handling above.
                if (s1 == null || s1.length() == 0) {
                    s1 = getString(com.galrotia.lagunatallengkapoffline.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.galrotia.lagunatallengkapoffline.R.string.no_track))) {
                    s1 = "";
                }
                setTrackTitle(s1);
                return;
            }
            // TRACK_CHANGED passes the filter but falls through with no effect; only ERROR reaches
            // this block, and it shows the error message in the title view when one is present.
            if (!"com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(s)
                    && "com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(s)) {
                String s2 = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (s2 != null) {
                    setTrackTitle(s2);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored repeat and shuffle prefs; NOT_LOADED starts an expansion; ERROR may
     * stop the refresh spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean flag;
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is on the one this screen showed, so the newly loaded list is handed
                // over without taking the service away from another screen's playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    flag = true;
                } else {
                    flag = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatModePref();
                Playlist.ShuffleMode shufflemode = getShuffleModePref();
                // The manager hands results over through a static slot rather than the intent;
                // enqueuePlaylistExpansion and savePlaylistToFile write to the same slot.
                Playlist playlist1 = Audio219389_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    // The stored user prefs override whatever modes the loaded file carried, so
                    // the toggles on screen and the playlist stay in step.
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // The loaded list is saved back at once, so the file holds the modes just
                    // applied and any index syncWithService set.
                    savePlaylistToFile();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBarAndControls();
                    // If the service was paused on this playlist before the load finished, the
                    // blinking pause indicator is restarted for the new list.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no loadable playlist, a fresh one is built by expansion; its result arrives
                // later as PLAYLIST_EXPANDED.
                enqueuePlaylistExpansion();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED path, except that nothing is saved here (the expansion
                // request already asks the manager to save) and the pause blinker is not
                // restarted.
                boolean flag1;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                Playlist.RepeatMode repeatmode1 = getRepeatModePref();
                Playlist.ShuffleMode shufflemode1 = getShuffleModePref();
                Playlist playlist3 = Audio219389_PlaylistManager.getCurrentPlaylist();
                if (playlist3 != null) {
                    playlist = playlist3;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (flag1) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion does not leave the refresh action spinning.
                stopRefreshIndicator();
            } else if (!"com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(s)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop; its
     * onReceive compares the action but changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (!"com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(s);
            }
        }
    }

    /**
     * Background pass that brings the cache service's records into line with the files on disk and
     * the player's state. The activity field must be set before execute. It returns a Boolean
     * telling whether any record changed, so the list is redrawn only when needed.
     */
    final class PlaylistCacheTask
            extends AsyncTask {
        Audio219389 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Both the playlist and a bound cache service are required; otherwise the result stays
            // false and nothing is touched.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, no item of this list is treated as
                    // current; AudioItem.empty() only fills in the comparison target.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The cancellation flag is checked on every item, so cancel(true) in onStop
                    // ends the loop within one item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String s = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(s)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(s);
                                // Two-way repair of the downloaded flag. If it is set but storage
                                // is unavailable or the file is gone, it is cleared. If it is
                                // unset while the state says DOWNLOADED, it is set when the file
                                // exists; otherwise the state resets to NONE. Example: a
                                // DOWNLOADED entry with downloaded=false and its file present gets
                                // downloaded=true and changed=true.
                                if (cacheitem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(s))) {
                                        activity.audioCacheService.setDownloadedFlag(s, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(s)) {
                                        activity.audioCacheService.setDownloadedFlag(s, true);
                                    } else {
                                        activity.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // With auto-download on, entries left QUEUED are queued again, but
                                // only cacheable, non-live items. This re-queue does not count as
                                // a change.
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioitem.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service's live state. If the service is neither playing nor paused,
                            // continue skips the update and no change is recorded.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(s, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded-flag repair runs; the continue
                    // statements skip entries that already agree with the disk, so changed is set
                    // only for real repairs.
                    int l = activity.playlist.size();
                    changed = false;
                    for (int i1 = 0; i1 < l && !isCancelled(); i1++) {
                        AudioItem audioitem2 = activity.playlist.getItem(i1);
                        if (audioitem2 != null) {
                            String s1 = audioitem2.uri;
                            if (activity.audioCacheService.hasItem(s1)) {
                                CacheItem cacheitem1 = activity.audioCacheService.getItem(s1);
                                if (cacheitem1.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(s1)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(s1, false);
                                } else {
                                    if (cacheitem1.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(s1)) {
                                        activity.audioCacheService.setDownloadedFlag(s1, true);
                                    } else {
                                        activity.audioCacheService.setStatus(s1, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean) obj;
            if (!isCancelled() && boolean1 && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Sets the -1 sentinels that mean "nothing pending", and builds the service connections and
     * runnables before onCreate, so onStart can bind and refreshSeekBarAndControls can schedule
     * progress updates from the first frame.
     */
    public Audio219389() {
        listeningToResId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Starting tint for the controls, used until applyToolbarTheme, called at the end of
        // onCreate, replaces it; activeTint starts equal to it.
        defaultTint = -536870913;
        activeTint = defaultTint;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        // Created when the activity is constructed and used to post dialog work from callbacks
        // that may arrive off the UI thread.
        handler = new Handler();
        displayRotation = -1;
        pendingAutoPlayTrack = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder wraps a reference to the service; audioService can still come back
                // null, which is why each use below checks it.
                audioService = ((AudioService) ((ServiceBinder) ibinder).serviceRef.get());
                serviceBound = true;
                refreshSeekBarAndControls();
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
                // Reconciles the two playlists. A service with no or an empty playlist takes this
                // screen's list. A service already on an equivalent list keeps its instance, and
                // the screen and adapter switch to it, so index and state changes are shared. A
                // service on a different list is left alone.
                if (playlist != null && audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    if (playlist1 == null || playlist1.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.matches(playlist1)) {
                        playlist = playlist1;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audiolistadapter != null) {
                            audiolistadapter.setPlaylist(playlist1);
                        }
                    }
                    // An explicit AutoPlayTrack from the launching intent wins over the default
                    // first track. Both flags are cleared so this runs once.
                    // As in refreshPlaylistAdapter, playback starts only when nothing plays, or
                    // when a different playlist is paused.
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                    if (pendingAutoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(pendingAutoPlayTrack);
                        }
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
                // The icons are redrawn from the stored prefs once the service is known.
                updateShuffleIndicator(getShuffleModePref());
                updateRepeatIndicator(getRepeatModePref());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy sets
                // it to null.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // Once connected, the cache service is pointed at the shared cache file and then
                // made to load this screen's own cache file. The two calls run in this order every
                // time.
                audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.ensureLoaded("Audio219389_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheServiceBound = false;
                // activeCacheItem is tied to the connection and is dropped when the service goes
                // away.
                activeCacheItem = null;
            }
        };
        // Each tick sets the elapsed-time view from blinkVisible and then flips the flag. Starting
        // from false, the first tick hides the text and the second shows it again.
        blinkTimer = new Blinker(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Repaints position and elapsed time once, then reposts itself every 1000 ms only while
        // the service is playing, so the chain ends on pause or stop. A position of -1 shows 0:00,
        // and the SeekBar clamps the -1 progress to its minimum.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int i = audioService.getPosition();
                        if (i != -1) {
                            seekBar.setProgress(i);
                            setCurrentTimeText(TimeFormatter.format(i));
                        } else {
                            seekBar.setProgress(i);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                }
            }
        };
    }

    /**
     * Builds share text for a track. Example: title "Song", artist "A", no album, year "2001"
     * gives "Song (A, 2001)". Album without artist gives "Song (B, 2001)", and year alone gives
     * "Song (2001)". A shareable item adds a space and its uri. With no title, only the uri is
     * used. The text is always wrapped in the listening_to format string, so a null item still
     * returns that string around "".
     */
    private String describeTrack(AudioItem audioitem) {
        String s1 = "";
        if (audioitem != null) {
            String s = audioitem.title;
            if (s != null && s.length() > 0) {
                String s2 = audioitem.artist;
                String s3 = audioitem.album;
                String s4 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if (s2 != null && s2.length() > 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (s3 != null && s3.length() > 0) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                if (s4 != null && s4.length() > 0) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                if (flag || flag1 || flag2) {
                    String s5 = s + " (";
                    if (flag) {
                        s5 = s5 + s2;
                        if (flag1) {
                            s5 = s5 + ", " + s3;
                        }
                        if (flag2) {
                            s5 = s5 + ", " + s4;
                        }
                    } else if (!flag1) {
                        if (flag2) {
                            s5 = s5 + s4;
                        }
                    } else {
                        s5 = s5 + s3;
                        if (flag2) {
                            s5 = s5 + ", " + s4;
                        }
                    }
                    s = s5 + ")";
                }
                if (audioitem.isShareable()) {
                    String s6 = s;
                    if (s6.length() > 0) {
                        s6 = s6 + " ";
                    }
                    s1 = s6 + audioitem.uri;
                } else {
                    s1 = s;
                }
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    s1 = audioitem.uri;
                }
            }
        }
        return getString(com.galrotia.lagunatallengkapoffline.R.string.listening_to, s1);
    }

    /**
     * Stores the request code and track index in fields because the permission result arrives
     * later in a separate callback. Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the
     * same mapping as onRequestPermissionsResult. If the permission is already granted (0 is
     * PERMISSION_GRANTED), the ringtone is set at once and the pending fields are cleared.
     */
    private void ensureStoragePermissionAndSave(int i, int j) {
        pendingRequestCode = i;
        pendingTrackIndex = j;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says an explanation is due, a confirm dialog asks first. -1 and -2
            // are the platform's BUTTON_POSITIVE and BUTTON_NEGATIVE values. Declining or
            // cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.galrotia.lagunatallengkapoffline.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k) {
                        switch (k) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case -1:
                                // The request code is read from the field when the button is
                                // tapped, not when the dialog was built.
                                ActivityCompat.requestPermissions(Audio219389.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
                return;
            }
            // No rationale is needed, so the system prompt is shown directly; the answer comes
            // back through onRequestPermissionsResult with code i.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        switch (i) {
            case 1: // '\001'
                startSetRingtone(j, 1);
                break;

            case 2: // '\002'
                startSetRingtone(j, 2);
                break;

            case 3: // '\003'
                startSetRingtone(j, 4);
                break;
        }
        // The pending fields are cleared on the granted path too, and an unknown code only clears
        // them.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
     * milliseconds. The result reaches PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long l) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.action.LOAD", null, this, Audio219389_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219389_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Clears the fetch bookkeeping and posts the dialog work to the handler, so callers on any
     * thread can use it. The posted code dismisses the progress dialog, fills the trackInfo fields
     * read by onPrepareDialog(2), and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    String s1;
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by reference, so only that exact instance
                    // counts as "no metadata".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String s = System.getProperty("line.separator");
                        String s2;
                        if (metadata.getSongTitle().length() > 0) {
                            // Joins the item title and the stream's song title with a blank line.
                            // Example: "Station", separator, separator, "Song" shows as two lines
                            // with a gap between them.
                            s2 = (new StringBuilder()).append(item.title).append(s).append(s).append(metadata.getSongTitle()).toString();
                        } else {
                            s2 = item.title;
                        }
                        trackInfoTitle = s2;
                        String s3;
                        // Any non-zero online value selects the online label.
                        if (metadata.online != 0) {
                            s3 = getString(com.galrotia.lagunatallengkapoffline.R.string.metadata_status_online);
                        } else {
                            s3 = getString(com.galrotia.lagunatallengkapoffline.R.string.metadata_status_offline);
                        }
                        s1 = s3;
                        // Adds four more lines, one per formatted resource string: current and
                        // unique listeners, peak listeners, max listeners and bitrate, each after
                        // a line separator.
                        s1 = (new StringBuilder()).append(s1).append(s).append(getString(com.galrotia.lagunatallengkapoffline.R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                        })).append(s).append(getString(com.galrotia.lagunatallengkapoffline.R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(metadata.peakListeners)
                        })).append(s).append(getString(com.galrotia.lagunatallengkapoffline.R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(metadata.maxListeners)
                        })).append(s).append(getString(com.galrotia.lagunatallengkapoffline.R.string.metadata_bitrate, new Object[]{
                                Integer.valueOf(metadata.bitrate)
                        })).toString();
                    } else {
                        trackInfoTitle = item.title;
                        s1 = "";
                    }
                    // Artist, album and year are blanked because stream metadata has none, so
                    // onPrepareDialog hides those rows; the scroll position resets for the new
                    // content.
                    trackInfoShoutcast = s1;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog only the first time;
                    // onPrepareDialog refills its views on every show.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with activeTint. SHUFFLE keeps the current drawable with
     * defaultTint, so shuffle-on is drawn in the full control color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(com.galrotia.lagunatallengkapoffline.R.id.indicator_shuffle);
        if (imagebutton != null) {
            int tint;
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(com.galrotia.lagunatallengkapoffline.R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;

                case SHUFFLE:
                    tint = defaultTint;
                    break;

                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(com.galrotia.lagunatallengkapoffline.R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, then persists it
     * under PLAYLIST_MODE and shows the optional toast. Reverting to SEQUENTIAL does not reorder
     * either list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        Playlist playlist1;
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        } else {
            playlist1 = null;
        }
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                boolean flag;
                if (playlist != null) {
                    // The service's list is shuffled separately only when it is not already in the
                    // local list's order; with no local list it is always shuffled.
                    flag = !playlist1.hasSameOrder(playlist);
                } else {
                    flag = true;
                }
                if (flag) {
                    playlist1.shuffle();
                }
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the next getShuffleModePref read sees the new
                // value.
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * OFF sets the repeat icon with activeTint, ONE_TRACK sets the repeat-one icon, and ALL_TRACKS
     * sets the repeat icon. The filter call after the switch runs last, so both repeating modes
     * end up tinted with defaultTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.indicator_repeat);
        if (imageview != null) {
            int tint;
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(com.galrotia.lagunatallengkapoffline.R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(com.galrotia.lagunatallengkapoffline.R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultTint;
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(com.galrotia.lagunatallengkapoffline.R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, com.galrotia.lagunatallengkapoffline.R.attr.colorPrimary));
                    tint = defaultTint;
                    break;

                default:
                    imageview.setImageDrawable(getResources().getDrawable(com.galrotia.lagunatallengkapoffline.R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the icon, persists it under
     * REPEAT_MODE, and shows the optional toast. Each step is skipped on its own when its target
     * is null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value. The
     * cancel listener covers back-press and outside taps, which fire no button click.
     */
    private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(0x104000a, onclicklistener).setNegativeButton(0x1040000, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button is shown only when the caller reports playing and the service is on this
     * playlist; in every other case the play button is shown. Both views are found lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1;
        if (flag && isPlayingPlaylist()) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.galrotia.lagunatallengkapoffline.R.id.play);
        }
        if (playButton != null) {
            if (flag1) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.galrotia.lagunatallengkapoffline.R.id.pause);
        }
        if (pauseButton != null) {
            if (flag1) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty key (the track's uri), or when no cache service is bound.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * First step of the set-sound chain on API 23 and later when writing system settings is not
     * yet allowed. It stores the pending request, then on confirm opens the system screen for this
     * package with request code 50. onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        pendingRequestCode = i;
        pendingTrackIndex = j;
        showConfirmDialog(getString(com.galrotia.lagunatallengkapoffline.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k) {
                switch (k) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI tells the settings screen which app the toggle is for.
                        intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Adopts the loaded playlist into the service, keeping the track the service is on.
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlist2 = audioService.getPlaylist();
            if (playlist2 != null) {
                // If the service already holds this screen's current playlist object, only its
                // playback state is copied. A different playlist that does not match the new one
                // is left untouched, and the method returns without handing anything over.
                if (!playlist2.equals(playlist)) {
                    if (!playlist2.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's track. Its index is trusted while the item at that index
                    // is still the service's current item; otherwise the item is looked up in the
                    // new list, first as an item, then by uri. Example: index -1 and current uri
                    // "b.mp3" found at position 5 makes 5 the new index.
                    int k = playlist2.getCurrentIndex();
                    if (k == -1 || !playlist2.getItem(k).isSameAs(audioService.getCurrentItem())) {
                        AudioItem audioitem1 = audioService.getCurrentItem();
                        if (audioitem1 != null) {
                            k = newPlaylist.indexOf(audioitem1);
                            if (k == -1) {
                                k = newPlaylist.indexOf(audioitem1.uri);
                            }
                        } else {
                            k = -1;
                        }
                    }
                    // An index that cannot be found (-1) or falls out of range leaves the new
                    // list's own index as it was.
                    if (newPlaylist.isValidIndex(k)) {
                        newPlaylist.setCurrentIndex(k);
                    }
                }
                // The state is copied so the adapter can mark the playing or paused row as soon as
                // the new list is shown.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused and its text replaced, so quick taps on the toggles update one
     * message instead of queueing several.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The view is found on first use and cached.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * A value of -1 means no color was given, so defaultTint comes from the primary text color of
     * the toolbar theme, or stays as it was when the theme attribute is missing. activeTint is
     * that theme's inactive variant of defaultTint. Play, pause, prev, next and the text views get
     * defaultTint; the shuffle and repeat icons get activeTint until their update methods re-tint
     * them.
     */
    private void applyToolbarTheme(int i) {
        if (i == -1) {
            int j = ThemeUtils.resolveResourceId(this, com.galrotia.lagunatallengkapoffline.R.attr.toolbar_theme);
            if (j != 0) {
                i = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, j));
                defaultTint = i;
            }
        } else {
            defaultTint = i;
        }
        activeTint = defaultTint;
        int k = ThemeUtils.resolveResourceId(this, com.galrotia.lagunatallengkapoffline.R.attr.toolbar_theme);
        if (k != 0) {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, k), defaultTint);
        }
        ImageView imageview = (ImageView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.track_title);
        if (textview != null) {
            textview.setTextColor(defaultTint);
        }
        textview = (TextView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.time_current);
        if (textview != null) {
            textview.setTextColor(defaultTint);
        }
        imageview = (ImageView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(defaultTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.time_total);
        if (textview != null) {
            textview.setTextColor(defaultTint);
        }
    }

    /**
     * i is the track index and j the sound type: 1 ringtone, 2 notification, 4 alarm. Guards run
     * in order: external storage mounted, a playlist, a valid item, not a live stream, and a phone
     * radio for type 1. The item, the playlist folder and the type then go to SetRingtoneService.
     * Toast duration 1 is LENGTH_LONG.
     */
    private void startSetRingtone(int i, int j) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(i)) {
                    audioitem = playlist.getItem(i);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.galrotia.lagunatallengkapoffline.R.string.unable_to_set_live_stream, new Object[]{
                                getRingtoneTypeLabel(j)
                        }), 1).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // pass on devices without one.
                    if (!hasCellularPhone() && j == 1) {
                        Toast.makeText(this, com.galrotia.lagunatallengkapoffline.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, com.galrotia.lagunatallengkapoffline.R.string.error_could_not_get_selected_item, 1).show();
                    return;
                }
            } else {
                Toast.makeText(this, com.galrotia.lagunatallengkapoffline.R.string.error_no_playlist, 1).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(com.galrotia.lagunatallengkapoffline.R.string.unable_to_set_no_external_storage, new Object[]{
                    getRingtoneTypeLabel(j)
            }), 1).show();
            return;
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Moves the playlist index first, so the choice persists even if the service is not bound. It
     * then hands the playlist to the service and sends a play intent with TRACK_INDEX. The title
     * view cache is dropped so the next setTrackTitle looks the view up again. The item comes from
     * the adapter, so recyclerView must already exist.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (audiolistadapter != null) {
            audioitem = (AudioItem) audiolistadapter.getItem(i);
        } else {
            audioitem = null;
        }
        if (audioitem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", i);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceBindRequested = true;
            // When not yet bound, the same intent is used to bind; 1 is BIND_AUTO_CREATE. The
            // controls then refresh in onServiceConnected instead of here.
            bindService(intent, playerConnection, 1);
            return;
        } else {
            refreshSeekBarAndControls();
            return;
        }
    }

    /**
     * Always returns "audio_event": "Audio" lowercased is "audio", plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their label strings and throws IllegalArgumentException for
     * any other value. The parameter is reused to hold the resource id.
     */
    private String getRingtoneTypeLabel(int i) {
        switch (i) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

            case 1: // '\001'
                i = com.galrotia.lagunatallengkapoffline.R.string.ringtone;
                break;

            case 2: // '\002'
                i = com.galrotia.lagunatallengkapoffline.R.string.notification_sound;
                break;

            case 4: // '\004'
                i = com.galrotia.lagunatallengkapoffline.R.string.alarm_sound;
                break;
        }
        return getString(i);
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, because onSaveInstanceState stores
        // it and several checks compare it with the "no track" label.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Puts a placeholder playlist carrying the current shuffle and repeat prefs into the manager's
     * static slot. It then asks the manager to expand the four resource arrays into it and save
     * the result under the playlist file name. Completion arrives as PLAYLIST_EXPANDED, and the
     * refresh spinner starts meanwhile.
     */
    private void enqueuePlaylistExpansion() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219389_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.name = "Audio219389/playlist_696541_495624_219389";
        playlistexpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleModePref();
        playlistexpander.repeatMode = getRepeatModePref();
        playlistexpander.id = getClass().getName();
        Audio219389_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219389_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, only the progressRunning flag is set, and
        // onCreateOptionsMenu starts the spinner later.
        updateRefreshIndicator();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the list
     * scroll position saved by savePlaylistPosition. Finally it runs the one-time auto-play: an
     * explicit AutoPlayTrack wins over track 0, and playback starts only when the service is
     * stopped or paused on another playlist. Example: AutoPlayTrack 4 with a stopped service plays
     * track 4.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.galrotia.lagunatallengkapoffline.R.layout.audio_list_row_audio219389));
        } else {
            AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audiolistadapter != null) {
                audiolistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (pendingAutoPlayTrack >= 0) {
            boolean flag = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !flag) {
                playTrackAt(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else {
            // With neither an explicit track nor a pending default, the method returns without
            // touching autoPlayPending.
            if (!autoPlayPending) {
                return;
            }
            boolean flag1 = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !flag1) {
                playTrackAt(0);
            }
        }
        // Reached by both auto-play branches, so the flag is cleared whether or not playback
        // actually started.
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE. Shuffle and repeat prefs live in this named file, while the list
        // position uses the activity's own getPreferences store.
        return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", 0);
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw. The playlist and service fallbacks are used only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode = null;
        if (sharedpreferences != null) {
            String s = sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatmode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatmode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        } else {
            return repeatmode;
        }
    }

    /**
     * Same lookup as getRepeatModePref, with SEQUENTIAL as the default and the PLAYLIST_MODE key
     * that setShuffleMode writes.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode = null;
        if (sharedpreferences != null) {
            String s = sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shufflemode = Playlist.ShuffleMode.valueOf(s);
        }
        if (shufflemode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            return shufflemode;
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }
        // Stores the first fully visible row, or 0 when none is fully visible (-1), for
        // refreshPlaylistAdapter to scroll back to; the playback state name and current index are
        // stored alongside.
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == -1) {
            i = 0;
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Uses matches rather than object identity, so an equivalent playlist held by the service also
     * counts as this screen's.
     */
    private boolean isPlayingPlaylist() {
        boolean flag;
        if (audioService != null && playlist != null) {
            flag = playlist.matches(audioService.getPlaylist());
        } else {
            flag = false;
        }
        return flag;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier releases have no such runtime
        // check, so writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        // 0 is PHONE_TYPE_NONE. A missing telephony manager is treated as having a phone, which
        // keeps the ringtone option available.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * progressRunning means "start the spinner once the menu item exists". It is cleared when the
     * spinner could be attached now and set when it has to wait, and it is saved across recreation
     * as StartProgressWhenActionReady.
     */
    private void updateRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            progressRunning = false;
            return;
        } else {
            progressRunning = true;
            return;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressRunning = false;
    }

    /**
     * Re-reads the seek bar on every call. When this playlist is playing, it enables the bar, sets
     * max to the duration, fills in position, times and title, schedules progressUpdater while
     * playing, and installs the seek listener. Otherwise it resets everything to 0:00 with the "no
     * track" title and redraws the list.
     */
    private void refreshSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(com.galrotia.lagunatallengkapoffline.R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (!audioService.isStopped()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view has
                // been cached, no status is known, or "no track" is showing, so an error message
                // set by the receiver is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(com.galrotia.lagunatallengkapoffline.R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                String s;
                int j;
                String s1;
                if (i != -1) {
                    seekBar.setProgress(i);
                    s = TimeFormatter.format(i);
                } else {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTimeText(s);
                j = audioService.getDuration();
                if (j != -1) {
                    s1 = TimeFormatter.format(j);
                } else {
                    s1 = "0:00";
                }
                setTotalTimeText(s1);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekbar, int k, boolean flag) {
                    // Only user drags seek the service; the programmatic setProgress calls from
                    // progressUpdater and the receiver report fromUser false and so cannot feed
                    // back into seekTo.
                    if (flag && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(k);
                        }
                        setCurrentTimeText(TimeFormatter.format(k));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {

                }
            });
            // Called on the stopped path too, where isPlaying gives false, so the play button
            // shows.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(com.galrotia.lagunatallengkapoffline.R.string.no_track));
        stopBlinkingText();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist is published in the manager's static slot before the SAVE request starts, so
     * the manager has this object available when it handles the request.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.action.SAVE", null, this, Audio219389_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219389_playlist.json");
        Audio219389_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the view cached; the blinker may have left the text invisible, so it is made visible
     * again when blinking stops.
     */
    private void stopBlinkingText() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (i < 0) {
            return;
        } else {
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected decodes both. The info entry needs a real item, and the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, com.galrotia.lagunatallengkapoffline.R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(com.galrotia.lagunatallengkapoffline.R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                contextmenu.add(1, i, 0, com.galrotia.lagunatallengkapoffline.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextmenu.add(2, i, 0, com.galrotia.lagunatallengkapoffline.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextmenu.add(3, i, 0, com.galrotia.lagunatallengkapoffline.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextmenu.add(4, i, 0, com.galrotia.lagunatallengkapoffline.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.galrotia.lagunatallengkapoffline.R.string.Audio219389_activity_title);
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
        // The parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(com.galrotia.lagunatallengkapoffline.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this activity shares one checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses. If writing is now allowed
     * and a request is still pending, the chain continues with the storage permission step;
     * otherwise the pending request is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermissionAndSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The control bar dispatches on view id. Play sends the service this playlist and its current
     * index, or 0 with no playlist, and the player type 0. Pause and stop are forwarded as service
     * actions. Prev and next go to the service when it plays this list; otherwise they move the
     * local index and redraw, so only the highlighted row changes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == com.galrotia.lagunatallengkapoffline.R.id.play) {
            if (audioService != null) {
                // Play always gives the service this screen's playlist, taking it over from any
                // other list the service was playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int j;
                if (playlist != null) {
                    j = playlist.getCurrentIndex();
                } else {
                    j = 0;
                }
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", j);
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == com.galrotia.lagunatallengkapoffline.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (view.getId() == com.galrotia.lagunatallengkapoffline.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (view.getId() == com.galrotia.lagunatallengkapoffline.R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.galrotia.lagunatallengkapoffline.R.string.error_no_playlist, 1).show();
            }
        } else if (view.getId() == com.galrotia.lagunatallengkapoffline.R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null) {
                    adapter1.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.galrotia.lagunatallengkapoffline.R.string.error_no_playlist, 1).show();
            }
        } else {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored pref, not on the
            // playlist field.
            if (view.getId() == com.galrotia.lagunatallengkapoffline.R.id.indicator_shuffle) {
                boolean flag;
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (flag) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.galrotia.lagunatallengkapoffline.R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.galrotia.lagunatallengkapoffline.R.string.audio_shuffle_is_off));
                    return;
                }
            }
            if (view.getId() == com.galrotia.lagunatallengkapoffline.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatModePref()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.galrotia.lagunatallengkapoffline.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.galrotia.lagunatallengkapoffline.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.galrotia.lagunatallengkapoffline.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // An item id of -1 carries no track index, so the base class handles it.
        if (menuitem.getItemId() == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int j = menuitem.getItemId();
        boolean flag = false;
        // The group id selects the action and the item id j is the track index set in
        // onCreateContextMenu. Cases that break out still reach the final return true, so the
        // event is reported as handled even when nothing was done.
        switch (menuitem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // The set-sound chain is: system-settings write permission (API 23 and later),
                    // then storage permission, then startSetRingtone. Each step stores the pending
                    // code and index for the next callback.
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSave(1, j);
                    } else {
                        requestWriteSettingsPermission(1, j);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSave(2, j);
                    } else {
                        requestWriteSettingsPermission(2, j);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSave(3, j);
                    } else {
                        requestWriteSettingsPermission(3, j);
                    }
                    return true;
                }

                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(j);
                        if (audioitem != null) {
                            String s = describeTrack(audioitem);
                            // If describeTrack returns empty text, a listening_to message built
                            // from listeningToResId is shared instead.
                            String s1 = s.length() == 0
                                    ? getString(com.galrotia.lagunatallengkapoffline.R.string.listening_to, AccentColors.getName(this, listeningToResId))
                                    : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s1);
                        } else {
                            int k = com.galrotia.lagunatallengkapoffline.R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, k, 1).show();
                        }
                    } else {
                        int i = com.galrotia.lagunatallengkapoffline.R.string.error_no_playlist;
                        Toast.makeText(this, i, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Groups 5 and 7 to 10, and any unknown group, belong to the base class.
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(menuitem);
            case 6:
                if (playlist != null) {
                    AudioItem audioitem1 = playlist.getItem(j);
                    if (audioitem1 != null) {
                        audioitem1.type.isLiveStream();
                        // The item is stored for onPrepareDialog(3), which starts the info fetch
                        // when the progress dialog appears.
                        pendingItem = audioitem1;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play, for cacheable non-live items only. A PendingIntent for
            // AudioService's PLAY action carries the track index, playlist id, manager action
            // prefix, title, and a nested PendingIntent that reloads the playlist file. The cache
            // service receives it as the autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem2 = playlist.getItem(j);
                    if (audioitem2 != null && audioitem2.isCacheable() && !audioitem2.type.isLiveStream()) {
                        int l = IdGenerator.next();
                        Playlist playlist1 = playlist;
                        String s4 = audioitem2.title;
                        Intent intent1 = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
                        intent1.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", j);
                        intent1.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) {
                            intent1.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", playlist1.id);
                        }
                        intent1.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219389_PlaylistManager.getActionPrefix());
                        if (s4 != null && !s4.isEmpty()) {
                            intent1.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", s4);
                        }
                        Intent intent2 = Audio219389_PlaylistManager.createLoadIntent(this, "Audio219389_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator because
                        // the platform treats intents that differ only in extras as the same
                        // PendingIntent, which would merge these requests.
                        intent1.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
                        PendingIntent pendingintent1 = PendingIntent.getService(this, l, intent1, 0);
                        if (pendingintent1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem2.uri, false, true, pendingintent1);
                            } else {
                                Intent intent3 = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioitem2.uri);
                                intent3.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                                intent3.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", pendingintent1);
                                startService(intent3);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, com.galrotia.lagunatallengkapoffline.R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                    }
                }
                break;
            // Queues a download without playing; the unbound path sends AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem3 = playlist.getItem(j);
                    if (audioitem3 != null && audioitem3.isCacheable() && !audioitem3.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioitem3.uri);
                        } else {
                            Intent intent4 = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioitem3.uri);
                            intent4.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                            startService(intent4);
                        }
                        return true;
                    }
                }

                break;
            // Cancelling needs a bound cache service; with none, nothing is sent.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem4 = playlist.getItem(j);
                    if (audioitem4 != null) {
                        audioCacheService.cancelDownload(audioitem4.uri);
                        return true;
                    }
                }

                break;
            case 14:
            case 15:
                playTrackAt(j);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the service's current track of this
            // playlist, so a menu opened on another row cannot pause the playing track.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent5 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent5);
                    return true;
                }

                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent6 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent6);
                    return true;
                }

                break;
            // For the service's current track, playback seeks to 0 and the stored progress resets.
            // For any other track, only the stored progress resets, and only with a bound cache
            // service. The return inside is reached only when an adapter exists to redraw.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(j), 0);
                        }
                        flag = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(j), 0);
                        flag = true;
                    }
                    if (flag) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            // Deletes the cached file directly, or through a DELETE intent to AudioCacheService
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioitem5 = playlist.getItem(j);
                    if (audioitem5 != null) {
                        if (audioCacheService != null) {
                            String s9 = audioitem5.uri;
                            audioCacheService.deleteCached(s9);
                        } else {
                            String s10 = audioitem5.uri;
                            Intent intent7 = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", s10);
                            startService(intent7);
                        }
                        return true;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Builds the controls and list, restores dialog and status state from the bundle, and decides
     * on auto-play. It then gets a playlist in one of three ways: wait for a manager already at
     * work, ask the manager to load the saved file, or build the list straight from resources when
     * it is not expandable.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean flag1;
        boolean flag;
        flag = false;
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.galrotia.lagunatallengkapoffline.R.string.Audio219389_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(com.galrotia.lagunatallengkapoffline.R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(com.galrotia.lagunatallengkapoffline.R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own
            // music_controls id, which onToolbarSwatchReady looks up later.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.galrotia.lagunatallengkapoffline.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.galrotia.lagunatallengkapoffline.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imagebutton = (ImageButton) findViewById(com.galrotia.lagunatallengkapoffline.R.id.prev);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(com.galrotia.lagunatallengkapoffline.R.id.next);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(com.galrotia.lagunatallengkapoffline.R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(com.galrotia.lagunatallengkapoffline.R.id.indicator_repeat);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.galrotia.lagunatallengkapoffline.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means unset, so the default is fetched from AccentColors.
        if (listeningToResId == -1) {
            listeningToResId = AccentColors.getDefault(this);
        }
        if (bundle != null) {
            flag1 = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag1;
            // The key strings must match those written in onSaveInstanceState exactly.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was cut off by recreation, which
            // counts the same as a showing dialog when choosing the load age below.
            if (pendingItem != null) {
                flag1 = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            flag1 = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            flag = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only for a fresh launch that did not come from the notification.
        // Example: started from the launcher (bundle null, extra false) gives true; a rotation
        // (bundle present) gives false.
        if (bundle == null && !flag) {
            flag = true;
        } else {
            flag = false;
        }
        autoPlayPending = flag;
        // If the manager is already loading or expanding, for example after a rotation, no second
        // request is sent; the broadcast from the running one delivers the playlist.
        if (!Audio219389_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_types, com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long l;
                if (!showingTrackInfo && !flag1) {
                    // 0x5265c00 is 86,400,000 ms, i.e. 24 hours. When track-info state is being
                    // restored, 0 is passed as the age limit instead.
                    l = 0x5265c00L;
                } else {
                    l = 0L;
                }
                startLoadPlaylist(l);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with no manager round trip, and shown at once.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.name = "Audio219389/playlist_696541_495624_219389";
                Playlist.PlaylistExpander playlistexpander1 = playlistexpander.fromResources(this, com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_files, com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_titles, com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_descriptions, com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_types);
                playlistexpander1.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistexpander1.shuffleMode = getShuffleModePref();
                playlistexpander1.repeatMode = getRepeatModePref();
                playlistexpander1.id = getClass().getName();
                playlist = playlistexpander1.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they were restored from
            // the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_types, com.galrotia.lagunatallengkapoffline.R.array.Audio219389_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio219389_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.galrotia.lagunatallengkapoffline.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies the theme's default tint; onToolbarSwatchReady may later reapply it with a
        // sampled color.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 inflates the track-info view once and keeps it in trackInfoView for onPrepareDialog
     * to fill; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.galrotia.lagunatallengkapoffline.R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(com.galrotia.lagunatallengkapoffline.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(0x104000a, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int j) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(com.galrotia.lagunatallengkapoffline.R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling does nothing unless a fetch task is recorded; with one, the
                        // task is interrupted, the bookkeeping cleared and the dialog removed so
                        // it is rebuilt fresh next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressdialog;

            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.galrotia.lagunatallengkapoffline.R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuitem = menu.findItem(com.galrotia.lagunatallengkapoffline.R.id.share);
            if (menuitem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share as a toolbar icon rather than in
                // the overflow.
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(com.galrotia.lagunatallengkapoffline.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.galrotia.lagunatallengkapoffline.R.id.share);
        }
        // The refresh item exists only for expandable playlists; if a spinner was requested before
        // the menu existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.galrotia.lagunatallengkapoffline.R.id.refresh);
            if (progressRunning) {
                updateRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.galrotia.lagunatallengkapoffline.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.galrotia.lagunatallengkapoffline.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any track-info fetch is cancelled and references are dropped, so later callbacks find
        // nothing to update.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag;
        Playlist.ShuffleMode shufflemode;
        Playlist.RepeatMode repeatmode;
        switch (menuitem.getItemId()) {
            case com.galrotia.lagunatallengkapoffline.R.id.goto_current_track:
                Toast.makeText(this, com.galrotia.lagunatallengkapoffline.R.string.no_current_track, 1).show();
                flag = true;
                break;

            // The scroll position is saved first, so refreshPlaylistAdapter can restore it once
            // the expanded list arrives.
            case com.galrotia.lagunatallengkapoffline.R.id.refresh:
                savePlaylistPosition();
                enqueuePlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;

            case com.galrotia.lagunatallengkapoffline.R.id.repeat_mode_all:
                // Repeat entries report unhandled when there is no playlist, which passes the item
                // on to the base class.
                if (playlist != null) {
                    repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatmode, null);
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            case com.galrotia.lagunatallengkapoffline.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatmode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatmode, null);
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            case com.galrotia.lagunatallengkapoffline.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatmode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatmode, null);
                    flag = true;
                } else {
                    flag = false;
                }
                break;

            case com.galrotia.lagunatallengkapoffline.R.id.share: {
                String s = "";
                // A running service supplies the text: listening_to around its now-playing text
                // (unless that is "no track"), plus a space and the uri when the item is
                // shareable. Otherwise describeTrack of the playlist's current item is used, and
                // empty text falls back to the listening_to message.
                if (audioService != null && !audioService.isStopped()) {
                    String s1 = audioService.getNowPlayingText();
                    if (s1 != null && s1.length() > 0 && !s1.equals(getString(com.galrotia.lagunatallengkapoffline.R.string.no_track))) {
                        s = getString(com.galrotia.lagunatallengkapoffline.R.string.listening_to, new Object[] {
                                s1
                        });
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isShareable()) {
                        if (s.length() > 0) {
                            s = (new StringBuilder()).append(s).append(" ").toString();
                        }
                        s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeTrack(playlist.getCurrentItem());
                }
                String s2 = s.length() == 0
                        ? getString(com.galrotia.lagunatallengkapoffline.R.string.listening_to, new Object[] {
                                AccentColors.getName(this, listeningToResId)
                        })
                        : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                startActivity(intent);
                flag = true;
                break;
            }

            case com.galrotia.lagunatallengkapoffline.R.id.shuffle_mode_off:
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shufflemode, null);
                // The shuffle entries leave flag false, so the base class also gets the item after
                // the mode is set.
                flag = false;
                break;

            case com.galrotia.lagunatallengkapoffline.R.id.shuffle_mode_on:
                shufflemode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shufflemode, null);
                flag = false;
                break;

            case com.galrotia.lagunatallengkapoffline.R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
                flag = true;
                break;

            default:
                flag = false;
                break;
        }
        // Returns true when the item was handled here or by the base class.
        if (!flag && !super.onOptionsItemSelected(menuitem)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the list position survives even if the process is killed
        // later.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the right fetch for the pending item. A live stream with a new uri gets a
     * MetadataTask; a live stream whose uri equals lastBadHtml shows empty metadata at once. An
     * asset gets an AssetInfoTask on its opened file descriptor, and anything else a
     * StreamInfoTask on its uri. Dialog 2 copies the trackInfo fields into the views.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i != 2) {
            if (i != 3) {
                return;
            }
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        final MetadataTask.DownloadListener metadataCallback = new Audio219389_TrackInfoResultListener(this, item);

                        MetadataTask metadatatask = new MetadataTask(metadataCallback);
                        pendingTask = metadatatask;
                        metadatatask.execute(new String[] {
                                item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback infoCallback = new Audio219389_TrackInfoReceiver(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetinfotask = new AssetInfoTask(infoCallback);
                    pendingTask = assetinfotask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined to the uri. Example: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
                        // leaves "a.mp3".
                        String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetinfotask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(s)
                        });
                        return;
                    } catch (IOException ioexception) {
                        // When the asset cannot be opened, the fetch bookkeeping is cleared and a
                        // fallback is posted in place of the info task.
                        ioexception.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio219389_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streaminfotask = new StreamInfoTask(infoCallback);
                pendingTask = streaminfotask;
                streaminfotask.execute(new String[] {
                        item.uri
                });
                return;
            }
            // Without an item there is nothing to fetch. Dismissal, with a toast, is posted rather
            // than done inline because this runs while the dialog is prepared.
            if (handler != null) {
                handler.post(new Audio219389_TrackInfoErrorToast(this));
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            TextView textview = (TextView) trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.title_text);
            if (textview != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textview.setText(trackInfoTitle);
                } else {
                    textview.setText(getString(com.galrotia.lagunatallengkapoffline.R.string.track_has_no_title));
                }
            }
            View view = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.artist_heading);
            View view1 = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.artist_line);
            textview = (TextView) trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoArtist);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.album_heading);
            view1 = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.album_line);
            textview = (TextView) trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoAlbum);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.year_heading);
            view1 = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.year_line);
            textview = (TextView) trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoYear);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.shoutcast_heading);
            view1 = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.shoutcast_line);
            textview = (TextView) trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoShoutcast);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.description_heading);
            view1 = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.description_line);
            textview = (TextView) trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoDescription);
                    textview.setVisibility(View.VISIBLE);
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.scrollview);
                    if (scrollview != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // restoring it earlier would have no height to scroll into.
                        scrollview.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                    return;
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat prefs; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatmode;
        int k;

        MenuItem menuitem = menu.findItem(com.galrotia.lagunatallengkapoffline.R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    k = com.galrotia.lagunatallengkapoffline.R.id.shuffle_mode_off;
                } else {
                    k = com.galrotia.lagunatallengkapoffline.R.id.shuffle_mode_on;
                }
                menuitem = submenu.findItem(k);
                if (menuitem != null) {
                    menuitem.setChecked(true);
                }
            }
        }
        menuitem = menu.findItem(com.galrotia.lagunatallengkapoffline.R.id.repeat_mode);
        if (menuitem != null) {
            SubMenu submenu1 = menuitem.getSubMenu();
            if (submenu1 != null) {
                repeatmode = getRepeatModePref();
                k = com.galrotia.lagunatallengkapoffline.R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        k = com.galrotia.lagunatallengkapoffline.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        k = com.galrotia.lagunatallengkapoffline.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuitem = submenu1.findItem(k);
                if (menuitem != null) {
                    menuitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[]) {
        // Codes 1 to 3 match the ringtone, notification and alarm requests and map to sound types
        // 1, 2 and 4. Only a granted first result starts the set.
        switch (i) {
            case 1:
                if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
        }

        // The pending request is cleared whatever the outcome, including denial and codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager's last status chooses the refresh: EXPANDED starts a
     * new expansion, and SAVED reloads the file with the same 24-hour age limit as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio219389_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                enqueuePlaylistExpansion();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                startLoadPlaylist(0x5265c00L);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back: the pending fetch item, dialog contents and scroll,
     * spinner and refresh flags, and the status text. The scroll is read from the live view only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View view;
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null && (view = trackInfoView.findViewById(com.galrotia.lagunatallengkapoffline.R.id.scrollview)) != null) {
            trackInfoScrollY = view.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        Intent intent;
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags stop a second bind while one is still pending; onStop resets both after
        // unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
            // The player type extra is fixed at 0, as in the play paths, rather than taken from
            // the playerType read above.
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }

        // Each receiver is created and registered only when absent, and onStop sets it back to
        // null, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentfilter2);
            }
        }
        // The controls are refreshed at once; when the service is not bound yet, this shows the
        // idle state until onServiceConnected refreshes again.
        refreshSeekBarAndControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so an
        // in-flight operation is not overlapped.
        if (playlistExpandable && !Audio219389_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * i is the sampled toolbar color (-1 when none), used for the control bar background; j is the
     * text tint passed on to applyToolbarTheme, where -1 means use the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(com.galrotia.lagunatallengkapoffline.R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.galrotia.lagunatallengkapoffline.R.layout.audio_main);
    }

    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, set by showTrackInfo and the fetch callbacks, read by
     * onPrepareDialog(2), and saved in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while dialog 3 is up, and saved so a recreated
     * activity can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile so a value written on another thread is seen by hasNewHtml on the UI thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh non-notification launch and cleared after the first auto-play
     * attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list; it may become the same instance the service holds after
     * onServiceConnected or syncWithService.
     */
    private Playlist playlist;
    private PendingCacheRequest activeCacheItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int listeningToResId;
    /**
     * Code 1, 2 or 3 of the set-sound request in flight, or -1; it pairs with pendingTrackIndex
     * through the permission dialogs.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    private int defaultTint;
    private int activeTint;
    /**
     * True while playerConnection is bound; serviceBindRequested also covers the time between
     * bindService and the connection callback.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private boolean blinkVisible;
    private final Handler handler;
    private int displayRotation;
    /**
     * AutoPlayTrack from the launching intent, or -1; consumed by whichever of onServiceConnected
     * and refreshPlaylistAdapter runs first with both a playlist and a service.
     */
    private int pendingAutoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinkTimer;
    private Runnable progressUpdater;
}
