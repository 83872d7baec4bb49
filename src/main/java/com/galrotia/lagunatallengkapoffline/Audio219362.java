/*
 * Shows one playlist of audio tracks in a list with a player bar, and drives playback through a
 * bound AudioService. The list is either built straight from resource arrays or loaded and
 * expanded by the playlist manager service, whose broadcasts PlaylistManagerReceiver turns into a
 * new `playlist`. Playback broadcasts reach AudioServiceReceiver, which updates the seek bar,
 * times, title and play/pause buttons only while the service plays this same list. The shared
 * `playlist` field may be swapped for the service's own object when the two match, and
 * `audioService` stays null until the binding connects. Shuffle and repeat modes persist in
 * SharedPreferences. Long-press actions set sounds, share, show track info or manage cached
 * downloads; receivers are registered in onStart and removed in onStop.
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
 * Implements the adapter's row-click and context-menu callbacks and the view click listener, so
 * list taps, long-presses and player-bar buttons all report back to this one activity instance.
 */
public class Audio219362 extends AndromoActivity implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "2000"
     * gives "Song (A, 2000)"; a shareable item then gets " " plus its uri appended. With no usable
     * title the bare uri is used, and with neither the empty string is still passed into the
     * listening_to format.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The parenthesis is only opened when at least one of artist, album or year is
            // non-empty; otherwise the title stands alone.
            if (hasArtist || hasAlbum || hasYear) {
                description = item.title + " (";
                // The first field present is written without a leading comma and each later one is
                // prefixed with ", ", so any subset of the three fields stays well punctuated.
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasAlbum) {
                    description += album;
                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }
                description += ")";
            } else {
                description = item.title;
            }
            // The uri is appended only for items that report themselves shareable, separated by
            // one space from any text already built.
            if (item.isShareable()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            description = item.uri;
        }
        // Every path, including an empty description, goes through the listening_to format string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound once write-settings
     * access is known to be granted. `type` is one of the REQUEST_SET_* codes (1, 2 or 3) and
     * doubles as the permission request code. The type and row are parked in
     * pendingRequestCode/pendingPosition so onRequestPermissionsResult can finish the job after
     * the system prompt; when storage permission is already held the sound is set at once and the
     * pending pair is cleared.
     */
    private void setAsSound(int type, int position) {
        pendingRequestCode = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, a confirmation dialog explains the need first;
            // only the positive button goes on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code, so
                                        // onRequestPermissionsResult's switch maps the answer back
                                        // to the same sound type.
                                        ActivityCompat.requestPermissions(Audio219362.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // pendingRequestCode and position cleared in onRequestPermissionsResult().
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair, so a later
                                        // onActivityResult cannot replay a request the user
                                        // abandoned.
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling by back key or outside touch is treated the same as
                                // the negative button.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // pendingRequestCode and position cleared in onRequestPermissionsResult().
            }
        } else {
            // Maps the request code to the RingtoneManager type; any other code sets nothing, and
            // the pending pair is still cleared below.
            switch (type) {
                case REQUEST_SET_RINGTONE_PERMISSIONS:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND_PERMISSIONS:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through its `which` argument;
     * the cancel listener covers dismissal without a button press.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles broadcasts from the audio service. Every action is ignored unless the service is
     * playing this activity's playlist, so playback of some other list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                // Player state has changed.
                String value = i.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                i.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // A new track is being prepared: show its title, switch to the pause button
                    // and reset progress and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // To reflect the pause/resume state change update
                        // the play buttons.
                        refreshPlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the blinking current-time display
                    // that marks the paused state.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();
                        // The title is cleared on stop unless it already reads no_track, which is
                        // kept as shown.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Row views show per-track playback state, so the adapter is refreshed after every
                // state change; recyclerView is set in onCreate and not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Player position has changed, update the seekBar.
                if (seekBar != null) {
                    // The seek bar's max is set from getDuration() in refreshPlaybackUi, so this
                    // position is taken in the same units and formatted the same way.
                    int position = i.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // New text for the status display.
                String value = i.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track; while the service is stopped the title is
                // blanked instead, unless it already reads no_track.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    value = "";
                }
                setTrackTitle(value);
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Current track changed to another in the playlist.
                // For now, do nothing.
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
                String s = i.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    /**
     * Background pass that reconciles each cached entry of the playlist with the files on disk and
     * with the service's current playback, returning a Boolean that says whether any entry
     * changed; onPostExecute then refreshes the list. The `audio` field must be assigned before
     * execute(), because doInBackground dereferences it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio219362 audio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;

            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // is then false.
            if ((audio.playlist != null) && (audio.audioCacheService != null)) {
                // When CacheSettings.isAvailable() is false, every fileExists test below is false,
                // so downloaded flags are cleared and DOWNLOADED entries are reset to NONE.
                boolean cleanupEnabled = CacheSettings.isAvailable();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // The service's current item is only compared when the service plays this same
                    // list; otherwise a placeholder item from AudioItem.empty() is compared
                    // instead.
                    boolean sameList = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem currentItem = (sameList) ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked once per item, so cancel() from onStop stops the
                        // loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            boolean changed = false;

                            // Only uris that already have a cache entry are checked against the
                            // disk; items without one can still get a playback status below.
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem ci = audio.audioCacheService.getItem(uri);
                                boolean fileExists;
                                // A downloaded flag whose file is gone, or whose entry has no file
                                // name, is cleared.
                                if (ci.downloaded) {
                                    fileExists = (cleanupEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                            (new File(audio.audioCacheService.getFilePath(uri)).exists()));
                                    if (!fileExists) {
                                        audio.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (cleanupEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                            (new File(audio.audioCacheService.getFilePath(uri)).exists()));
                                    if (fileExists) {
                                        audio.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, an entry left QUEUED is queued again, but
                                // only for cacheable items that are not live streams.
                                if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    // Ensure download is queued.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item of this list is stale and is turned
                                    // into STOPPED.
                                    if (!sameList || !sameItem) {
                                        // No longer playing, so mark it stopped.
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item of this list gets STREAMING, PLAYING or
                            // PAUSED from the live service state, whether or not it had a cache
                            // entry; a stopped service leaves its status alone.
                            if (sameList && sameItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no playback status
                    // is touched.
                    int count = audio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.audioCacheService.hasItem(uri)) {
                                CacheItem ci = audio.audioCacheService.getItem(uri);
                                boolean fileExists;
                                if (ci.downloaded) {
                                    fileExists = (cleanupEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                            (new File(audio.audioCacheService.getFilePath(uri)).exists()));
                                    if (!fileExists) {
                                        audio.audioCacheService.setDownloadedFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (cleanupEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (ci.fileName != null) && (ci.fileName.length() > 0) &&
                                            (new File(audio.audioCacheService.getFilePath(uri)).exists()));
                                    if (fileExists) {
                                        audio.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService acs = audio.audioCacheService;
            }

            // AsyncTask here is raw-typed, so the flag is boxed and cast back in onPostExecute.
            Boolean result = new Boolean(updated);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // The list is redrawn only when the task finished uncancelled and changed at least one
            // entry.
            if (!isCancelled() && b.booleanValue()) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs the loaded or expanded playlist in the
     * activity and, when appropriate, in the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            // Starts true and is cleared below when the service must not receive this list.
            boolean syncNeeded = true;
            if ("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is left alone when there is none or when it already holds a
                // different list; a service with no playlist still counts as in sync.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().matches(playlist))) {
                    syncNeeded = false;
                }

                // Keep the current repeat and shuffle mode settings since
                // they may have been changed while the playlist was loading.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                // Show the loaded playlist.
                Playlist p = Audio219362_PlaylistManager.getLoadedPlaylist();
                // A null staged playlist leaves the current list as it is.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // Runs before refreshList so the service's current index is carried into the
                    // new list before rows are bound.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the current merged playlist.
                    savePlaylist();

                    // syncNeeded can only still be true when audioService is non-null, so it is
                    // safe to dereference here.
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the playback UI.
                    refreshPlaybackUi();
                    // A paused service for this list restarts the blinking time display that
                    // refreshPlaybackUi does not start.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist is not staged and none have been saved.
                // Expand the playlist.
                expandPlaylist();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rules as the loaded case, except the expanded list is not saved here and
                // the refresh spinner stops whether or not a list arrived.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().matches(playlist))) {
                    syncNeeded = false;
                }

                // Keep the current repeat and shuffle mode settings since
                // they may have been changed while the playlist was loading.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                // Show the expanded playlist.
                Playlist p = Audio219362_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.  No UI needed.
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
                // has a visible effect, stopping the refresh spinner.
                String status = i.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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

    // Hands the new playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a new playlist exist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                final int INVALID_INDEX = -1;

                // If possible, update the playlist cursor to match.
                if (!audioPlaylist.equals(playlist)) {
                    // matches() must hold between the service's list and the new one, otherwise
                    // the new playlist is not touched and the service is not updated at all.
                    if (!audioPlaylist.matches(newPlaylist)) {
                        // Severe inconsistency.  Don't try to sync.
                        return;
                    }
                    int playlistIndex = audioPlaylist.getCurrentIndex();
                    // The service's own cursor is used when it still points at the item being
                    // played. Example: cursor 3 but the service plays another item, so that item
                    // is searched in the new list, by item and then by uri, and found at index 5,
                    // which becomes the new cursor.
                    if ((playlistIndex == INVALID_INDEX) ||
                            !audioPlaylist.getItem(playlistIndex).isSameAs(audioService.getCurrentItem())) {
                        // Try to find the audio service item in the new playlist.
                        // Try the item first then do a find by uri as a backup.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = newPlaylist.indexOf(audioItem);
                            if (playlistIndex == INVALID_INDEX) {
                                playlistIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            playlistIndex = INVALID_INDEX;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // Copies the service's current state into the new playlist so its rows show the
                // right status.
                newPlaylist.playbackState = audioService.getState();
            }

            // Update the audio service playlist to have the new playlist settings.
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a playlist in this activity is followed by resetting startIndex
            // to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Lower-cases a fixed literal, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The main guard of this class: true only when the service is bound and its playlist matches
     * this activity's playlist. Receivers, buttons and the seek bar all check it before acting on
     * playback.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) &&
                ((playlist != null) &&
                        (playlist.matches(audioService.getPlaylist()))));
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, which is restored from instance
     * state; the track-info dialog uses it to decide whether to fetch stream metadata.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Mode 0 is MODE_PRIVATE. This file holds the repeat and shuffle modes and is separate from
     * the getPreferences() file used for scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", 0);
    }

    /**
     * The stored name wins and defaults to OFF when unset; valueOf throws for an unknown stored
     * name. The playlist, the service and OFF are only consulted when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final String PROPERTY_REPEAT_MODE = "REPEAT_MODE";
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString(PROPERTY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * OFF shows the plain repeat icon in the inactive tint, ALL_TRACKS the same icon in the
     * primary tint, ONE_TRACK the repeat-one icon in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        ImageView ii = (ImageView) findViewById(R.id.indicator_repeat);
        if (ii != null) {
            switch (rm) {
                case OFF:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ii.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ii.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ii.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ii.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ii.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The shuffle setting is stored under "PLAYLIST_MODE"; setShuffleMode writes the same key, and
     * both must stay equal. An unset value means SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final String PROPERTY_SHUFFLE_MODE = "PLAYLIST_MODE";
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(PROPERTY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * SHUFFLE only re-tints the button and keeps whatever drawable it already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sm) {
        ImageButton ii = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ii != null) {
            switch (sm) {
                case SEQUENTIAL:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ii.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ii.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ii.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the
     * playlist's playback state and current index. Nothing is written before the layout manager
     * exists; refreshList reads listIndex back.
     */
    private void savePosition() {
        int index = 0;

        // Save the scroll position in the list.
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save the player state and current track.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, persists it for later
     * runs, then shows the prompt if one is given; a null or empty prompt shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Maintain the playlist setting between app runs.
        final String PROPERTY_REPEAT_MODE = "REPEAT_MODE";
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PROPERTY_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Shuffles the local playlist and the service's playlist. The service's list is shuffled only
     * when its order differs from the local list (or there is no local list), so when both fields
     * hold the same list it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !p.hasSameOrder(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Maintain the playlist setting between app runs.
        final String PROPERTY_SHUFFLE_MODE = "PLAYLIST_MODE";
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PROPERTY_SHUFFLE_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Asks the playlist manager to load the saved merged playlist; maxAge is passed as
     * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void scheduleLoad(long maxAge) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.action.LOAD", null,
                this, Audio219362_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio219362_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stages an empty playlist carrying the current shuffle and repeat modes in the manager, then
     * asks it to fill the list from the resource arrays and save the result; PLAYLIST_EXPANDED or
     * an ERROR broadcast later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio219362_PlaylistManager.class);
        // Stage the playlist for the playlist manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio219362/playlist_696541_495624_219362";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Both build paths give the playlist the activity's class name as its id.
        String playlistId = getClass().getName();
        builder.id = playlistId;
        Playlist pl = builder.build();
        Audio219362_PlaylistManager.setLoadedPlaylist(pl);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219362_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219362_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219362_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219362_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio219362_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist must be staged with setLoadedPlaylist before the SAVE intent starts, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.action.SAVE", null, this,
                Audio219362_PlaylistManager.class);
        i.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219362_playlist.json");
        Audio219362_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Creates the list adapter or hands the current playlist to the existing one, restores the
     * saved scroll row, then consumes any pending auto-play once the service is bound. Auto-play
     * starts only when the service is stopped, or paused on some other list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio219362));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position in the list.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play only starts when the service is stopped or is paused on some other
                // list, so a paused track of this list is not restarted. autoPlayTrack is consumed
                // after one attempt, whether it played or not.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(
                            audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.matches(
                            audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending to auto-play there is no flag to clear.
                    return;
                }
                // Only reached while the service is bound; if it is not, autoPlayPending stays set
                // for onServiceConnected.
                autoPlayPending = false;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated prompts replace the text instead of queueing several
     * toasts.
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
     * If the refresh menu item does not exist yet, refreshPending records the request;
     * onCreateOptionsMenu starts the spinner once the item exists, and the flag is kept in
     * instance state.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears refreshPending, so a spinner requested before the menu existed is not started
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219362_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The pause button is shown and play hidden only when `playing` is true and the service plays
     * this list; in every other case play is shown.
     */
    private void setPlayButtonsVisible(boolean playing) {
        boolean visible = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the player bar. Play, pause and stop go to the service as intents; prev and next go
     * through the service only when it plays this list, otherwise they just move the local cursor
     * and redraw rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play the current track.
                if (audioService != null) {
                    // The local playlist is handed to the service first, so play always starts
                    // this list at its current index.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Without a playlist track 0 is requested.
                    int n = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", n);
                    i.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause the current song.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                // Stop the current song.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Queue the previous song.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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
            } else if (id == R.id.next) {
                // Queue the next song.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is treated as on, so the toggle always leads to
                // SEQUENTIAL from there.
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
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
     * Receives the bound audio service, syncs the UI and playlist with it, and runs any auto-play
     * that was waiting for the binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance; the cast assumes it is an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Update the UI.
            refreshPlaybackUi();
            // Start the time display blinking to indicate paused state.
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Check if the service has a playlist and whether it is the same as the
            // playlist in this activity.  If so, use the service playlist.  If the
            // service has no playlist, give it the playlist of this activity.
            if ((playlist != null) && (audioService != null)) {
                // Three cases: a service with no or an empty playlist gets the local one; a
                // matching service list replaces the local object so its saved cursor and state
                // are kept; any other list leaves both sides untouched.
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // The service doesn't have the playlist.  Use the local playlist and
                    // set it into the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(p)) {
                    // Use the service playlist since it has any previous playlist state
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Auto-play requested before the service was bound is handled here, once. It only
                // starts when the service is stopped or paused on another list. An explicit
                // AutoPlayTrack index wins over the plain auto-play of track 0.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                // An AutoPlayTrack index from the launch intent wins over plain auto-play of track
                // 0; both flags are cleared after one try, played or not.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; switchTo must run before ensureLoaded so this activity's cache
     * file is loaded into the store just selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio219362_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A dropped connection also forgets any cache request still waiting on it.
            pendingCacheRequest = null;
        }
    };

    /**
     * Updates the seek bar and current time, then reschedules itself every 1000 ms through the
     * seek bar while the service is playing. It stops once playback stops or the seek bar is gone.
     * A position of -1 shows "0:00", and ProgressBar.setProgress clamps -1 to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            String s = "0:00";
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    s = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                }
                setCurrentTime(s);

                if (audioService.isPlaying()) {
                    // Queue up another progress update.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Rebuilds the whole player bar from the service. When the service plays a different list or
     * is not bound, everything resets to zero and no_track. Otherwise the seek bar gets the
     * track's duration as its max, title, position and total time are filled, polling starts if
     * playing, and a seek listener is attached.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text is only written when the title view has not been looked up
                // yet or still shows no_track, so text set by broadcasts is not overwritten.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if ((statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String s = "0:00";
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    s = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(s);
                int duration = audioService.getDuration();
                // An unknown duration of -1 is shown as "0:00".
                if (duration != -1) {
                    s = TimeFormatter.format(duration);
                } else {
                    s = "0:00";
                }
                setTotalTime(s);

                if (audioService.isPlaying()) {
                    // Queue up a progress update.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; the service seeks only while it plays this list, but
                    // the time label follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        boolean sameList = isPlayingPlaylist();
                        int position = progress;
                        if (sameList) {
                            audioService.seekTo(position);
                        }
                        String s = TimeFormatter.format(position);
                        setCurrentTime(s);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, which marks paused
     * playback.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Forces the time view visible after stopping, so blinking never leaves it hidden mid-cycle.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistCacheTask cacheTask;
    /**
     * Last text given to setTrackTitle; other code compares it with the no_track string, and it is
     * saved and restored with instance state.
     */
    private String statusText;
    /**
     * -1 in pendingRequestCode and pendingPosition means no set-sound request is waiting for a
     * permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * statusText is updated even when the view is missing, so the value can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error messages; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device has a phone; each failure
     * shows a toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int index, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist == null) {
                // May have been destroyed.
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                // Shouldn't happen in normal operation.
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Moves the playlist cursor to n, then starts playback only when the adapter returns an item
     * for n and the service is bound. When it is not bound, only the cursor moves.
     */
    private void playTrack(int n) {
        if (playlist != null) {
            playlist.setCurrentIndex(n);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(n) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            i.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", n);
            startService(i);
            // Set the title view to null here so refreshPlaybackUi reloads it.
            titleView = null;
            // Binding with the play intent is skipped while already bound; serviceBinding also
            // stops onStart from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            } else {
                // Update the play-button/seek-bar/title state.
                refreshPlaybackUi();
            }
        }
    }

    private int toolbarColor;

    private Toast toast = null;
    /**
     * The track-info fields hold what dialog 2 displays; they are written by showTrackInfo and
     * survive recreation through instance state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched for dialog 3; non-null at save time means the fetch
     * restarts after recreation.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Read and written from the dialog code and saved in instance state; volatile makes writes
     * visible across threads.
     */
    volatile String lastBadHtml;
    private static boolean retainInstance = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; cleared after the single
     * auto-play attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none requested.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private PendingCacheRequest pendingCacheRequest;
    /**
     * Starting tint, replaced by applyToolbarColors when a toolbar theme or swatch colour is
     * available.
     */
    private int primaryColor = -536870913;
    int accentColor = -1;
    /**
     * serviceBound is true while connected; serviceBinding is true from the bind request until
     * onStop, which keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posts from background result listeners
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Sets up the player bar and list, restores saved state, reads auto-play requests from the
     * launch intent, then either asks the playlist manager for the merged list or builds the list
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219362_activity_title);

        // NO_ID keeps whatever id the inflated layout's root declares instead of overriding it
        // with the stub's inflated id.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Handle the music player controls.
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

        // Later code uses recyclerView without null checks, so the layout must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // True when a track-info dialog was open or its fetch was still running at save time; a
        // load then does not accept a stale age limit.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a spinner that was requested before the menu existed, so
            // onCreateOptionsMenu can start it.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra() returns -1 if there's no such key in the map.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation savedInstanceState is non-null, so auto-play is not repeated;
        // a launch from a notification also skips it.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // If the manager is already busy its broadcast will deliver the list, so no second request
        // is sent.
        if (!Audio219362_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219362_track_types,
                    R.array.Audio219362_track_files);
            if (playlistExpandable) {
                // Load the merged playlist.
                needRefreshAction = true;
                // 0 is passed while track info is shown or pending; otherwise 1000 * 60 * 60 * 24
                // = 86,400,000 ms, one day, which fits in an int.
                long maxExpansionAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    // One day.
                    maxExpansionAge = 1000 * 60 * 60 * 24;
                }
                scheduleLoad(maxExpansionAge);
            } else {
                // No automatically expandable data sources for the merged
                // playlist.  Just load the built-in data sources.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.name = "Audio219362/playlist_696541_495624_219362";
                pb = pb.fromResources(this,
                        R.array.Audio219362_track_files,
                        R.array.Audio219362_track_titles,
                        R.array.Audio219362_track_descriptions,
                        R.array.Audio219362_track_types);
                pb.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                String playlistId = getClass().getName();
                pb.id = playlistId;
                Playlist p = pb.build();
                playlist = p;
                refreshList();
            }
        } else {
            // On recreation playlistExpandable and needRefreshAction were already restored from
            // the bundle, so they are only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio219362_track_types,
                        R.array.Audio219362_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio219362_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the hardware volume controls to control music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    private int rotation = -1;
    /**
     * These request codes equal the context-menu group ids 1, 2 and 3, which onContextItemSelected
     * passes straight to setAsSound as its type.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS = 2;
    private static final int REQUEST_SET_ALARM_SOUND_PERMISSIONS = 3;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * With primary -1 the primary tint comes from the toolbar theme's text colour, when that theme
     * resolves; any other value is used as given. The inactive tint is derived from the primary
     * one and equals it when no toolbar theme exists. Transport controls, title and times get the
     * primary tint; shuffle and repeat start inactive and are re-tinted later by their update
     * methods.
     */
    private void applyToolbarColors(int primary) {
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        inactiveColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    private int inactiveColor = -536870913;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * A swatch colour of -1 keeps the current background; the secondary colour becomes the primary
     * tint, and -1 there again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondary);
    }

    /**
     * The share action is forced into the toolbar. The refresh item is kept only when the playlist
     * can be expanded; otherwise refreshMenuItem is nulled, which makes start/stopRefreshAnimation
     * only toggle the pending flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem miSub = sm.findItem(id);
                if (miSub != null) {
                    miSub.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem miSub = sm.findItem(id);
                if (miSub != null) {
                    miSub.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playlist state for restoration.
        savePosition();

        retainingInstance = false;
    }

    /**
     * On return to the screen an expandable list is refreshed: EXPANDED status expands again,
     * SAVED status loads with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio219362_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxExpansionAge = 1000 * 60 * 60 * 24;  // 1 day
                scheduleLoad(maxExpansionAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is only written while the
     * info dialog is showing and its view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, registers each of the three receivers once (onStop nulls them,
     * so every start registers again), then redraws the player bar, which at this point shows the
     * unbound state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current default player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register to receive audio service updates.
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

        // Register to receive set ringtone service notifications.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive playlist manager service notifications.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the play-button/seek-bar/title state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters every receiver and forgets the cached views so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio219362_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as a device
     * without one.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. Entries are added only for a valid position, and the
     * ringtone entry only on devices with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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

    /**
     * Dispatches on the group id, with the item id as the row; an item id of -1 is passed straight
     * to the superclass. Every handled group returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked first; storage permission is then checked
                    // inside setAsSound.
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;

            // Sends the item's description as plain text through the system share sheet; a null
            // playlist or item only shows a toast.
            case 4:
                if (shareMenuEnabled) {
                    Intent i = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String s = describeItem(audioItem);
                            if (s.length() == 0) {
                                // This is a fail-safe.  It should never happen.
                                s = getString(R.string.listening_to,
                                        AccentColors.getName(this, accentColor));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                return true;

            // Records the item, then opens dialog 3, whose onPrepareDialog starts fetching the
            // info.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads the item and plays it when done. A PendingIntent for the service's PLAY
            // action carries the row, playlist id, manager prefix, title and a nested load intent
            // so the service can reload this playlist. Each PendingIntent gets a fresh IdGenerator
            // request code, so earlier ones are not replaced. The download goes to the bound cache
            // service, or through a DOWNLOAD intent when unbound.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio219362_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio219362_PlaylistManager.createLoadIntent(this, "Audio219362_playlist.json");
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                boolean queueUp = false;
                                boolean autoPlay = true;
                                audioCacheService.download(audioItem.uri, queueUp, autoPlay, autoPlayIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra(
                                        "com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            }

            // Queues a download without auto-play, for cacheable items that are not live streams,
            // through the bound cache service or a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI",
                                    audioItem.uri);
                            cacheServiceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                            return true;
                        }
                    }
                }
                return true;
            }

            // Cancelling needs a bound cache service; otherwise the item is left alone.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, and stop below, act only when the row is the current item of the list the
            // service is playing.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;  // reset
                    audioService.setAutoResume(false);  // reset
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;  // reset
                    audioService.setAutoResume(false);  // reset
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                return true;

            // Restarts a track from the beginning: the item now playing is sought to 0, and any
            // item's stored progress is reset when the cache service is bound. Rows are redrawn
            // unless neither was possible.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean needRefresh = true;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;  // reset
                        audioService.setAutoResume(false);  // reset
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            // Reset progress the next time the item is played.
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress2(uri, 0);
                        }
                    } else if (audioCacheService != null) {
                        // Reset progress the next time the item is played.
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress2(uri, 0);
                    } else {
                        needRefresh = false;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                return true;

            // Deletes the cached file through the bound cache service, or a DELETE intent when
            // unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheServiceIntent);
                            return true;
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Before Android M apps need no special grant to write system settings, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Parks the request and row, then on confirmation opens the system screen that grants this
     * package write-settings access; the result returns to onActivityResult under request code 50.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                                startActivityForResult(intent, 50);
                                // pendingRequestCode and position cleared in onActivityResult().
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Request code 50 matches requestWriteSettings. If access was granted the parked request is
     * replayed through setAsSound, which may still ask for storage permission; otherwise the pair
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int WRITE_SETTINGS = 50;

        switch (requestCode) {
            case WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        setAsSound(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat menu entries only apply when a playlist exists; otherwise done stays false and the
     * item goes to the superclass. The shuffle entries apply their mode but also leave done false,
     * so they too reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        int id = item.getItemId();
        if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (shuffleMode != null) {
                setShuffleMode(shuffleMode, null);
            }
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (shuffleMode != null) {
                setShuffleMode(shuffleMode, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            }
            if (repeatMode != null) {
                setRepeatMode(repeatMode, null);
                done = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
            }
            if (repeatMode != null) {
                setRepeatMode(repeatMode, null);
                done = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
            }
            if (repeatMode != null) {
                setRepeatMode(repeatMode, null);
                done = true;
            }
        } else if (id == R.id.refresh) {
            // Save the playlist state for restoration.
            savePosition();

            // Merge entries from the original resource files with
            // online lists.
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            done = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            done = true;
        } else if (id == R.id.share) {
            // Get the share message set by the current audio service
            String message = "";
            // Prefers the service's now-playing text, then appends the current item's uri when
            // shareable; without a playing track the current playlist item is described instead.
            if ((audioService != null) && audioService.hasTrack()) {
                String s = audioService.getNowPlayingText();
                if ((s != null) && (s.length() > 0) &&
                        !s.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, s);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                message = describeItem(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                // This is a fail-safe.  It should never happen.
                message = getString(R.string.listening_to,
                        AccentColors.getName(this, accentColor));
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(i);
            done = true;
        } else if (id == R.id.stop) {
            // Stop the audio service
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
            done = true;
        }
        if (done == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        // Play the selected track.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Finishes a set-sound request for the row parked by setAsSound when the first result is
     * granted. The pending pair is cleared after every result, including request codes this
     * activity does not own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                // else permission denied.  No ringtone set.
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                // else permission denied.  No notification sound set.
                break;
            }
            case REQUEST_SET_ALARM_SOUND_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                // else permission denied.  No alarm sound set.
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        // Any permission completes the request, either
        // with or without the permission granted.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Called by the track-info result listeners, possibly off the UI thread, so the work is posted
     * to the handler. The progress dialog is removed, the info fields are filled and dialog 2 is
     * shown. The task references are cleared at once, so a recreation after this point does not
     * start a second fetch.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String s = "";
                    // Non-empty stream metadata adds the current song below the item title after a
                    // blank line, and builds a multi-line status block with online state,
                    // listeners, peaks, maximum and bitrate.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        s = getString((metadata.online != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = s;
                    // Artist, album and year are set empty, so dialog 2 hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 copies the info fields into its view, hiding each heading, divider and text whose
     * value is empty. Dialog 3 starts the matching fetch task for pendingInfoItem and keeps it in
     * infoTask so cancellation can reach it.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:  // Track information.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // An empty or null title shows track_has_no_title.
                            String text = (trackTitle != null && trackTitle.length() > 0) ?
                                    trackTitle : getString(R.string.track_has_no_title);
                            tv.setText(text);
                        }

                        // Show or hide the artist heading, line and text.
                        View v = trackInfoView.findViewById(R.id.artist_heading);
                        View v2 = trackInfoView.findViewById(R.id.artist_line);
                        TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0)) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (tv2 != null) {
                                tv2.setText(trackArtist);
                                tv2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (tv2 != null) {
                                tv2.setVisibility(View.GONE);
                            }
                        }

                        // Show or hide the album heading, line and text.
                        v = trackInfoView.findViewById(R.id.album_heading);
                        v2 = trackInfoView.findViewById(R.id.album_line);
                        tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (tv2 != null) {
                                tv2.setText(trackAlbum);
                                tv2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (tv2 != null) {
                                tv2.setVisibility(View.GONE);
                            }
                        }

                        // Show or hide the year heading, line and text.
                        v = trackInfoView.findViewById(R.id.year_heading);
                        v2 = trackInfoView.findViewById(R.id.year_line);
                        tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (tv2 != null) {
                                tv2.setText(trackYear);
                                tv2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (tv2 != null) {
                                tv2.setVisibility(View.GONE);
                            }
                        }

                        // Show or hide the shoutcast section.
                        v = trackInfoView.findViewById(R.id.shoutcast_heading);
                        v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (tv2 != null) {
                                tv2.setText(trackShoutcast);
                                tv2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (tv2 != null) {
                                tv2.setVisibility(View.GONE);
                            }
                        }

                        // Show or hide the description section.
                        v = trackInfoView.findViewById(R.id.description_heading);
                        v2 = trackInfoView.findViewById(R.id.description_line);
                        tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0)) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (tv2 != null) {
                                tv2.setText(trackDescription);
                                tv2.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be limited by the old content height.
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
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (tv2 != null) {
                                tv2.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:  // Getting track information.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless their uri equals lastBadHtml, in
                    // which case empty metadata is shown at once.
                    if (item.type.isLiveStream()) {
                        // Can only get shoutcast metadata for streams.
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            MetadataTask.DownloadListener l = new Audio219362_TrackInfoResultListener(this, item);
                            MetadataTask task = new MetadataTask(l);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            StreamMetadata emptyMd = StreamMetadata.empty();
                            showTrackInfo(item, emptyMd);
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoCallback l = new Audio219362_TrackInfoReceiver(this, item);
                        // Assets are read through a file descriptor from the app's assets; other
                        // items are read from their uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(l);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the uri as the path.
                                String filePath = (folder != null && !"".equals(folder)) ?
                                        folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio219362_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(l);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item means there is nothing to fetch, so only an error toast is
                    // posted.
                    if (handler != null) {
                        handler.post(new Audio219362_TrackInfoErrorToast(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Dialog 2 inflates trackInfoView, which onPrepareDialog fills; closing it either way clears
     * showingTrackInfo so it is not reopened after recreation. Dialog 3 is an indeterminate
     * progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:  // Track information.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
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

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }
}
