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
import android.os.Looper;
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
 * Adapter callbacks onItemClick and onCreateContextMenu arrive here from AudioListAdapter, which
 * refreshPlaylistAdapter creates with this activity passed as its listeners; onClick serves the
 * control bar buttons wired in onCreate.
 */
public class Audio219399 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sReady = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AccentColors.getDefault; both share paths pass it to
     * AccentColors.getName to build the fallback "listening to" text when no track text is
     * available.
     */
    int defaultAccentId;
    /**
     * Set by onToolbarSwatchReady only when the swatch gives a colour other than -1, and used
     * there as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and sets it back to
     * null, so repeated starts never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop. The task reads the playlist and both service fields of the
     * activity from its background thread.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll offset of its description.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track info scroll view; onSaveInstanceState stores the live value,
     * onCreate restores it, onPrepareDialog applies it after layout, and showTrackInfo resets it
     * to 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog contents; for each one that is null or empty
     * onPrepareDialog hides its heading, divider and text, and all of them are saved and restored
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set from the context menu before showDialog(3),
     * read by onPrepareDialog to pick the task, saved under "GettingTrackInfo" so a recreated
     * activity fetches again, and cleared by showTrackInfo, by cancelling the progress dialog, by
     * a failed asset open and by onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, whichever of MetadataTask, AssetInfoTask or StreamInfoTask was
     * started; cancelling the progress dialog or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Html of the last status page that did not read (Audio219399_TrackInfoResultListener keeps it for error codes -1
     * and -3). It is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager; then the playlist is loaded, expanded
     * and saved by Audio219399_PlaylistManager instead of being built in onCreate, and onRestart
     * and onStop act on it. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Only a fresh launch that did not come from a notification sets this; the first of
     * onServiceConnected and refreshPlaylistAdapter that finds both playlist and service clears
     * it, starting track 0 if the service is stopped or paused on another playlist.
     */
    private boolean autoPlay;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu; progressActive records that a
     * spinner was wanted before the item existed, so onCreateOptionsMenu can start it then. It is
     * saved as "StartProgressWhenActionReady".
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    /**
     * Whether the refresh menu item stays in the menu; onCreateOptionsMenu removes it when false.
     * It is set for expandable playlists and saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be open; OK or cancel clears it. After
     * recreation onCreate reads it to load the playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the very object held
     * by the audio service, so index and state changes made through either side are then shared.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects, since it belongs to that connection.
     */
    private PendingCacheRequest trackInfoTask;
    /**
     * These views are looked up lazily by their setters and cached; onStop clears trackTitleView
     * and seekBar so the next start finds them again, and playTrackAt clears trackTitleView so
     * refreshPlayerUi rewrites the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Comparing it with
     * the no_track string decides whether service text may overwrite it; it is saved as
     * "StatusText".
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Pending ringtone request: the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * the track position. Both hold -1 when nothing is pending and are reset after a grant, a
     * denial, a cancelled dialog or a completed request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the accent colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested
     * stops a second bindService while one is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Feature switches: the first four decide which context menu entries appear and also gate
     * their actions in onContextItemSelected; shareMenuEnabled decides whether the share menu item
     * is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick, deciding whether the next tick shows or hides the time view.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that builds activities; used to
     * defer dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It wins over
     * autoPlay and is consumed once, whether or not it ends up playing.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Connection for the audio service. A connect reconciles this screen's playlist with the
     * service's and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service is taken from its
            // serviceRef.
            Audio219399.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio219399.this.serviceBound = true;
            // Refreshed before the playlist reconciliation so the controls show the service state
            // at once.
            Audio219399.this.refreshPlayerUi();
            // When the service is paused on our playlist the time view stops blinking, matching
            // what AudioServiceReceiver does for a Paused broadcast.
            if (Audio219399.this.audioService != null && Audio219399.this.isPlayingPlaylist()
                    && Audio219399.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio219399.this.titleBlinker != null) {
                    Audio219399.this.titleBlinker.stop();
                }
            }
            // A non-empty service playlist that matches ours replaces ours, so both share one
            // instance, including its index and state. An empty or missing one receives ours. A
            // different non-empty one is left untouched and keeps playing.
            if (Audio219399.this.playlist != null && Audio219399.this.audioService != null) {
                Playlist servicePlaylist = Audio219399.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio219399.this.playlist.matches(servicePlaylist)) {
                        Audio219399.this.playlist = servicePlaylist;
                        // Each hand-over of a playlist in this class is followed by startIndex = 0
                        // on the service; here auto-resume is also turned off.
                        Audio219399.this.audioService.startIndex = 0;
                        Audio219399.this.audioService.setAutoResume(false);
                        // Rebinds the list to the service's instance so highlighted rows follow
                        // the service's current index.
                        AudioListAdapter adapter = (AudioListAdapter) Audio219399.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio219399.this.audioService.setPlaylist(Audio219399.this.playlist);
                    Audio219399.this.audioService.startIndex = 0;
                    Audio219399.this.audioService.setAutoResume(false);
                }
                // && binds before ||: true when the service is stopped, or paused on a playlist
                // that does not match ours. After the hand-over above the service usually holds a
                // matching playlist, so a paused service leads to auto-play only in the branch
                // that left a different playlist in place.
                boolean canAutoPlay = Audio219399.this.audioService.isStopped() || Audio219399.this.audioService.isPaused() && !Audio219399.this.playlist.matches(Audio219399.this.audioService.getPlaylist());
                // A pending track from the intent takes precedence over plain auto-play. Both
                // flags are cleared even when nothing plays, so the request is acted on only once.
                if (Audio219399.this.pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio219399.this.playTrackAt(Audio219399.this.pendingAutoPlayTrack);
                    }
                    Audio219399.this.pendingAutoPlayTrack = -1;
                    Audio219399.this.autoPlay = false;
                } else if (Audio219399.this.autoPlay) {
                    if (canAutoPlay) {
                        Audio219399.this.playTrackAt(0);
                    }
                    Audio219399.this.autoPlay = false;
                }
            }
            // The indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            Audio219399.this.updateShuffleIndicator(Audio219399.this.getShuffleMode());
            Audio219399.this.updateRepeatIndicator(Audio219399.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is left as it was.
            Audio219399.this.serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; a disconnect also drops trackInfoTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio219399.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio219399.this.cacheBound = true;
            // switchTo is given the shared cache file name first and ensureLoaded this screen's
            // own cache file second; both rely on the service reference set just above.
            Audio219399.this.audioCacheService.switchTo("audio_cache.dat");
            Audio219399.this.audioCacheService.ensureLoaded("Audio219399_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio219399.this.cacheBound = false;
            Audio219399.this.trackInfoTask = null;
        }
    };
    // Toggles the visibility of the current time view
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if titleVisible is set, hides it otherwise, then flips the
            // flag, so the view alternates. Hiding uses INVISIBLE (4) rather than GONE, which
            // keeps its space so neighbouring controls do not shift.
            if (Audio219399.this.currentTimeView != null) {
                if (Audio219399.this.titleVisible) {
                    Audio219399.this.currentTimeView.setVisibility(0);
                } else {
                    Audio219399.this.currentTimeView.setVisibility(4);
                }
                Audio219399.this.titleVisible = !Audio219399.this.titleVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once and reschedules itself after 1000 ms only while
     * the service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio219399.this.audioService != null) {
                if (Audio219399.this.seekBar != null) {
                    int position = Audio219399.this.audioService.getPosition();
                    if (position != -1) {
                        Audio219399.this.seekBar.setProgress(position);
                        Audio219399.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio219399.this.seekBar.setProgress(position);
                        Audio219399.this.setCurrentTime("0:00");
                    }
                    if (Audio219399.this.audioService.isPlaying()) {
                        Audio219399.this.seekBar.postDelayed(Audio219399.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * -1 marks the accent as unresolved; onCreate replaces it with the default.
     */
    public Audio219399() {
        defaultAccentId = -1;
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "Ann", album "Live" and an
     * empty year give "Song (Ann, Live)", and for a shareable item its uri follows after a space.
     * An item with no title gives its uri alone, a null item an empty text; the result is the
     * listening_to string formatted with that text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String title;
        String author;
        String narrator;
        String dateTime;
        boolean hasAuthor;
        boolean hasNarrator;
        boolean hasDateTime;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                author = item.artist;
                narrator = item.album;
                dateTime = item.year;
                hasAuthor = author != null && author.length() > 0;
                hasNarrator = narrator != null && narrator.length() > 0;
                hasDateTime = dateTime != null && dateTime.length() > 0;
                // The bracket holds only the non-empty fields, in the order artist, album, year,
                // joined by ", "; with all three empty no bracket is added.
                if (hasAuthor || hasNarrator || hasDateTime) {
                    title = title + " (";
                    if (hasAuthor) {
                        title = title + author;
                        if (hasNarrator) {
                            title = title + ", " + narrator;
                        }
                        if (hasDateTime) {
                            title = title + ", " + dateTime;
                        }
                    } else if (hasNarrator) {
                        title = title + narrator;
                        if (hasDateTime) {
                            title = title + ", " + dateTime;
                        }
                    } else if (hasDateTime) {
                        title = title + dateTime;
                    }
                    title = title + ")";
                }

                // For a shareable item the uri is appended after a space.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                // Without a title the uri is used, or the empty string when the uri is null or
                // empty.
                String uri = item.uri;
                title = uri != null && uri.length() > 0 ? item.uri : "";
            }

            nowPlayingText = title;
        }

        return this.getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * Continues a ringtone request once writing system settings is allowed. The type is the
     * context menu group: 1 ringtone, 2 notification, 3 alarm. The request is stored first so the
     * asynchronous answer in onRequestPermissionsResult can find the track. Without storage
     * permission it shows a rationale dialog or asks directly using the group as request code;
     * with it, the track is set at once.
     */
    private void handleSetAudioPermission(final int type, final int index) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while writing to storage is
        // not yet allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener: -2 is the negative button and -1 the
                        // positive one. Only the positive button requests the permission; any
                        // other answer drops the pending request.
                        switch (which) {
                            case -2:
                                Audio219399.this.pendingRequestCode = -1;
                                Audio219399.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                // The stored group serves as request code, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio219399.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio219399.this.pendingRequestCode);
                                return;
                            default:
                                Audio219399.this.pendingRequestCode = -1;
                                Audio219399.this.pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio219399.this.pendingRequestCode = -1;
                        Audio219399.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale is needed here, so the permission is requested directly, again with
                // the group as request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            int ringtoneType;
            // Menu group to RingtoneManager type: 1 to 1 ringtone, 2 to 2 notification, 3 to 4
            // alarm. Any other group sets nothing, but the pending request is still cleared below.
            switch (type) {
                case 1:
                    this.setAsRingtoneOrSound(index, 1);
                    break;
                case 2:
                    ringtoneType = 2;
                    this.setAsRingtoneOrSound(index, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    this.setAsRingtoneOrSound(index, ringtoneType);
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Asks Audio219399_PlaylistManager to load the saved JSON playlist; maxAge is in milliseconds,
     * so 86400000 is 24 hours. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.action.LOAD", null, this, Audio219399_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219399_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info dialog from an item and optional stream metadata. Loader and pending item are
     * cleared at once so a later cancel or saved state does not restart the fetch; the dialog work
     * goes through the handler's queue on the thread that created the activity.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        this.trackInfoLoader = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            final StreamMetadata streamMetadata = metadata;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String extraInfo = "";
                    // Drops the progress dialog entirely so the next showDialog(3) builds a fresh
                    // one through onCreateDialog.
                    Audio219399.this.removeDialog(3);
                    // empty() is compared by reference; the empty instance means no metadata,
                    // leaving only the item title and description.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // The song title goes under the item title after a blank line, e.g.
                            // "Station", two line breaks, then "Current song".
                            Audio219399.this.trackInfoTitle = audioItem.title + newline + newline + streamMetadata.getSongTitle();
                        } else {
                            Audio219399.this.trackInfoTitle = audioItem.title;
                        }

                        // online is treated as a flag: any non-zero value shows the online status
                        // string.
                        String statusString = Audio219399.this.getString(streamMetadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListenersString = Audio219399.this
                                .getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners),
                                        Integer.valueOf(streamMetadata.uniqueListeners));
                        String peakListenersString = Audio219399.this
                                .getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners));
                        String maxListenersString = Audio219399.this
                                .getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners));
                        String bitrateString = Audio219399.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, separated by the platform line separator.
                        extraInfo =
                                statusString + newline + currentListenersString + newline + peakListenersString + newline + maxListenersString + newline
                                        + bitrateString;
                    } else {
                        Audio219399.this.trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows;
                    // scrolling starts from the top for a new track.
                    Audio219399.this.trackInfoShoutcast = extraInfo;
                    Audio219399.this.trackInfoArtist = "";
                    Audio219399.this.trackInfoAlbum = "";
                    Audio219399.this.trackInfoYear = "";
                    Audio219399.this.trackInfoDescription = audioItem.description;
                    Audio219399.this.trackInfoScrollY = 0;
                    Audio219399.this.showingTrackInfo = true;
                    // showDialog(2) makes the framework call onPrepareDialog, which copies these
                    // fields into the dialog views.
                    Audio219399.this.showDialog(2);
                    Audio219399.this.hasNewHtml(audioItem.uri);
                }
            });
        }

    }

    // Hands the given playlist to the audio service, carrying over its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign this.playlist = newPlaylist before calling, so equals() compares
        // the service playlist with the new playlist itself. With no service playlist, the new one
        // is handed over as it is. The early return below leaves the service on its own playlist
        // when that playlist matches neither.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by uri. Example: the service plays the
                    // track now at position 5 in the new list while its old index says 3, so 5 is
                    // used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !servicePlaylist.getItem(index).isSameAs(this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new playlist reports as invalid, such as -1, leaves the new
                    // playlist's own current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state whenever the service
                // already had a playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * SEQUENTIAL draws the plain icon in the inactive colour, SHUFFLE keeps the current icon in
     * the active colour, and any other mode resets to the plain icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes shuffle for both the local and the service playlist, redraws the indicator, stores
     * the mode name under "PLAYLIST_MODE" and shows the message when there is one. Menu items pass
     * null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist playlist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service playlist is shuffled only when hasSameOrder says it differs from
            // this.playlist, which was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so the stored mode is in place when this method
                // returns.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * OFF shows the repeat icon in the inactive colour; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending tinted with the active colour; any other mode resets
     * to the inactive repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets repeat on the service and the local playlist, redraws the indicator and stores the mode
     * name under "REPEAT_MODE", which getRepeatMode reads first. A toast is shown only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * OK and Cancel both report to positiveListener, which tells them apart by its which argument;
     * cancelListener handles the back key and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only while playing and while the service plays our playlist;
     * otherwise the play button is shown. 8 is GONE and 0 VISIBLE, so only one of the two takes
     * space.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean inPlaylist = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (inPlaylist) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (inPlaylist) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True only with the cache service present, a non-empty path, and an existing file at the path
     * the cache service maps it to.
     */
    private boolean hasCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Compares a uri with lastBadHtml; onPrepareDialog fetches stream metadata only when this is
     * true and otherwise shows the info without metadata. A null argument yields false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Shown when the app may not yet write system settings. The positive button opens the system
     * screen for this package with request code 50, and onActivityResult resumes from there using
     * the stored request; other answers drop it.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio219399.this.pendingRequestCode = -1;
                        Audio219399.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        Audio219399.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio219399.this.pendingRequestCode = -1;
                        Audio219399.this.pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio219399.this.pendingRequestCode = -1;
                Audio219399.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with duration 0, the short
     * length, and its text replaced each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A colour of -1 means none was given, so the active colour comes from the toolbar theme's
     * primary text colour when that theme attribute resolves. Play, pause, previous, next, title
     * and both time texts get the active colour; shuffle and repeat start with the inactive colour
     * until their indicators are redrawn.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                int primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, res));
                this.activeColor = primaryColor;
            }
        } else {
            this.activeColor = color;
        }

        // The inactive colour starts equal to the active one and is derived from the toolbar theme
        // only when that theme resolves.
        this.inactiveColor = this.activeColor;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, res), this.activeColor);
        }

        ImageView playButtonImage = (ImageView) this.findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView prevButtonImage = (ImageView) this.findViewById(R.id.prev);
        if (prevButtonImage != null) {
            prevButtonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonImage = (ImageView) this.findViewById(R.id.next);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null) {
            shuffleIndicatorImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            repeatIndicatorImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and for ringtones (type 1) a phone radio. Each failure shows a long toast (duration 1);
     * passing them all starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams are refused with a message naming the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), 1).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), 1).show();
        }

    }

    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }

    }

    /**
     * Makes position the current index, takes the item from the adapter and, when the service is
     * known, hands it the playlist and starts its play action with TRACK_INDEX. Clearing
     * trackTitleView makes refreshPlayerUi rewrite the title. recyclerView must already be set,
     * which onCreate does.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Flag 1 is BIND_AUTO_CREATE; the intent that started the service is reused to
                // bind, and onServiceConnected then refreshes the controls.
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.refreshPlayerUi();
            }
        }

    }

    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a RingtoneManager type for messages: 1 ringtone, 2 notification, 4 alarm. 3 and any
     * other value throw IllegalArgumentException, so callers must pass a mapped type, not a menu
     * group.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                labelId = R.string.alarm_sound;
        }

        return this.getString(labelId);
    }

    /**
     * statusText is updated first, so the text is remembered even when the title view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Puts an empty playlist carrying the current modes and this class name as id into the
     * playlist manager, then asks it to expand the track resource arrays and save the result to
     * the JSON file. The spinner started here is stopped by PLAYLIST_EXPANDED, by an
     * ERROR_EXPANDING status or by onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio219399_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio219399/playlist_696541_495624_219399";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio219399_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219399_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219399_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219399_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219399_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219399_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and afterwards
     * only swaps its playlist. The scroll position saved by savePlaybackState is restored, and any
     * pending auto-play is performed once the service is also known.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219399));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) is this activity's own private file, separate from the shared file
            // getPrefs uses for the modes.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.pendingAutoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // Same rule as in onServiceConnected: play when the service is stopped, or
                    // paused on a playlist that does not match ours.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.pendingAutoPlayTrack);
                    }

                    this.pendingAutoPlayTrack = -1;
                    this.autoPlay = false;
                } else if (this.autoPlay) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }

                    this.autoPlay = false;
                }
            }

        }
    }

    /**
     * Private preferences file (mode 0) holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", 0);
    }

    /**
     * The stored name wins, with OFF as default, so with preferences available the fallbacks below
     * are not reached. valueOf throws IllegalArgumentException for a stored name that is no
     * RepeatMode. Only without preferences is the mode taken from the playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored "PLAYLIST_MODE" name with SEQUENTIAL as default,
     * then playlist, service and SEQUENTIAL only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
     * state name and current index, to this activity's own preferences; refreshPlaylistAdapter
     * restores the row. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Guard for controls and broadcasts: true only when a service is present and plays a playlist
     * that matches this one.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API level 23 the user must allow writing system settings, checked through
     * Settings.System.canWrite; below that level true is returned without a check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE (0) marks a device without a phone radio; a missing TelephonyManager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * With the refresh item present a ProgressBar replaces its icon and nothing stays pending;
     * without it progressActive is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean fallback = false;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this));
        } else {
            fallback = true;
        }

        this.progressActive = fallback;
    }

    /**
     * Restores the item's icon and drops any pending start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.progressActive = false;
    }

    /**
     * Redraws the controls from the service. While the service plays our playlist the bar is
     * enabled, its maximum is the track duration, position and times are shown (-1 gives "0:00"),
     * the progress loop starts when playing, and user drags seek. Otherwise everything resets to
     * "no track" with a blinking time and the list is redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Service text replaces the title only when the title view is not yet cached,
                    // no status is known, or the status is the no_track text, so other shown text
                    // stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while our playlist is playing; the time text
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && Audio219399.this.audioService != null) {
                            if (Audio219399.this.isPlayingPlaylist()) {
                                Audio219399.this.audioService.seekTo(position);
                            }

                            Audio219399.this.setCurrentTime(TimeFormatter.format(position));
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
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Gives the current playlist to the manager's static slot before asking it to save, since the
     * save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.action.SAVE", null, this, Audio219399_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219399_playlist.json");
        Audio219399_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The view is made visible right after the blinker starts, so blinking begins from a shown
     * state.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.start();
            this.currentTimeView.setVisibility(0);
        }

    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * The group id names the action and the item id carries the list position, which
     * onContextItemSelected uses to find the track: 6 info (only for a real item), 1 ringtone
     * (needs telephony), 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219399_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending it continues to the storage permission step;
     * otherwise the request is dropped. The result code is not read; canWriteSettings decides.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.handleSetAudioPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service our playlist and starts it at the playlist's current index, or 0
     * without a playlist; pause and stop only send actions. Shuffle toggles and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays our playlist; otherwise
                // only the local index moves and the list is redrawn, without starting playback.
                if (this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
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
     * Item ids carry list positions; -1 means an item without an id and goes to the superclass.
     * Group 6 starts track info, groups 1 to 3 start the permission chain, 4 shares, and groups 11
     * to 19 act on the cache or the player. Apart from unknown groups passed to the superclass,
     * each path that reaches the end returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                contextGroups:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // With settings writable the next step is the storage permission;
                            // otherwise the user is first sent to the write-settings screen, whose
                            // result returns through onActivityResult.
                            if (this.canWriteSettings()) {
                                this.handleSetAudioPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.handleSetAudioPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.handleSetAudioPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareContextEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String nowPlayingText = this.buildNowPlayingText(audioItem);
                                    // An empty built text falls back to the accent name text.
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = this.getString(R.string.listening_to,
                                                AccentColors.getName(this, this.defaultAccentId));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Group 11 downloads a cacheable, non-live track and plays it when
                            // done: the cache service receives a PendingIntent for AudioService's
                            // play action with the track index, playlist id, manager prefix,
                            // optional title and a PendingIntent that reloads the JSON playlist.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, because PendingIntents whose intents differ
                                        // only in extras are treated as the same and would replace
                                        // each other.
                                        int requestId = IdGenerator.next();
                                        Playlist playlist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", playlist.id);
                                        }

                                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio219399_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio219399_PlaylistManager.createLoadIntent(this, "Audio219399_playlist.json");
                                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // With the cache service bound the download is
                                            // requested directly; otherwise a DOWNLOAD intent
                                            // starts AudioCacheService with the uri and the
                                            // autoplay intent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                                // This break leaves only the inner switch, so the
                                                // analytics calls below run and true is returned.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                        return true;
                                    }
                                }
                                break contextGroups;
                            // Group 12 queues a download without autoplay, through the bound
                            // service or a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break contextGroups;
                            // Group 13 cancels a download and needs the cache service bound.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break contextGroups;
                            // Groups 14 and 15 both play the track at that position.
                            case 14:
                            case 15:
                                this.playTrackAt(itemId);
                                break;
                            // Groups 16 and 17 pause or stop only when the chosen row is the
                            // current track of the playlist the service is playing.
                            case 16:
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoResume(false);
                                    Intent controlIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                                    this.startService(controlIntent);
                                    return true;
                                }
                                break contextGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoResume(false);
                                    Intent controlIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                                    this.startService(controlIntent);
                                    return true;
                                }
                                break contextGroups;
                            // Group 18 rewinds: for the current track it seeks to 0 and resets its
                            // stored cache progress; for any other track only the stored progress
                            // is reset, which needs the cache service. The list is redrawn when
                            // anything changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean handled = false;
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }
                                        handled = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        handled = true;
                                    }

                                    if (handled) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break contextGroups;
                            // Group 19 deletes the cached copy, directly or through a DELETE
                            // intent to AudioCacheService.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(audioItem.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break contextGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Group 6 remembers the item and shows the progress dialog; onPrepareDialog then
                // starts the matching info task.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: controls are inflated and wired, saved state is restored, intent extras are
     * read, and then the playlist is obtained from the manager or built from the resource arrays.
     * Finally volume keys are tied to music, the banner is loaded and colours are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio219399_activity_title);
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id given in its own layout file.
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();
            // A stub that yields no view is hidden with GONE (8).
            if (inflatedView == null) {
                musicControls.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        if (this.defaultAccentId == -1) {
            this.defaultAccentId = AccentColors.getDefault(this);
        }

        // Restores the dialog, status and menu state written by onSaveInstanceState; a saved
        // pending item means an info fetch must be restarted.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh launch: not after recreation and not when opened from a
        // notification.
        this.autoPlay = savedInstanceState == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from its saved file with a
        // 24-hour max age (86400000 ms), or 0 while track info is shown or pending; a fixed
        // playlist is built at once from the four resource arrays with the stored modes.
        if (!Audio219399_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219399_track_types, R.array.Audio219399_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio219399/playlist_696541_495624_219399";
                expander = expander.fromResources(this, R.array.Audio219399_track_files, R.array.Audio219399_track_titles, R.array.Audio219399_track_descriptions, R.array.Audio219399_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // With the manager busy its broadcast will deliver the playlist; only a fresh start
            // recomputes the flags, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219399_track_types, R.array.Audio219399_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio219399_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Colours come from the theme first; onToolbarSwatchReady may replace them.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when closed by OK or cancel; dialog 3
     * is an indeterminate progress dialog whose cancel stops the running info task and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio219399.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio219399.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio219399.this.trackInfoLoader != null) {
                            Audio219399.this.trackInfoLoader.cancel(true);
                            Audio219399.this.trackInfoLoader = null;
                            Audio219399.this.pendingTrackItem = null;
                            Audio219399.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is always shown in the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon,
     * or removed when sharing is off. The refresh item is kept only when needRefresh is set, and a
     * spinner wanted before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }

            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled so its result is delivered to onCancelled rather than
     * onPostExecute after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true. The shuffle items set handled to false after changing the
     * mode, so the superclass also receives them; the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Share text comes from the service when it has a track: its now-playing text unless
            // empty or no_track, plus the uri of a shareable current item. Otherwise the local
            // current item is formatted by buildNowPlayingText; an empty result falls back to the
            // accent name.
            case R.id.share:
                String shareText = "";
                String nowPlayingText;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, nowPlayingText);
                        shareText = nowPlayingText;
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AccentColors.getName(this, this.defaultAccentId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            default:
                switch (item.getItemId()) {
                    // The list position is saved before re-expanding so the refreshed list can
                    // scroll back to it.
                    case R.id.refresh:
                        this.savePlaybackState();
                        this.expandPlaylist();
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    default:
                        handled = false;
                        break;
                    case R.id.shuffle_mode_off:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.setShuffleMode(shuffleMode, null);
                        handled = false;
                        break;
                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.setShuffleMode(shuffleMode, null);
                        handled = false;
                        break;
                    case R.id.repeat_mode_off:
                        if (this.playlist != null) {
                            mode = Playlist.RepeatMode.OFF;
                            this.setRepeatMode(mode, null);
                        } else {
                            handled = false;
                        }
                        break;
                    case R.id.repeat_mode_single:
                        if (this.playlist != null) {
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            this.setRepeatMode(mode, null);
                        } else {
                            handled = false;
                        }
                        break;
                    case R.id.repeat_mode_all:
                        if (this.playlist != null) {
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(mode, null);
                        } else {
                            handled = false;
                        }
                }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position and playback index each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the views; each of the artist, album, year,
     * trackInfoShoutcast and description groups is shown with VISIBLE (0) or hidden with GONE (8)
     * depending on whether its text is empty. For dialog 3 it starts the info task for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // An empty title shows the track_has_no_title string instead.
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // text, when the saved offset can be applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio219399.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the task by track kind: live streams use MetadataTask unless their uri equals
            // lastBadHtml, in which case info is shown without metadata; assets use AssetInfoTask
            // on a file descriptor; other tracks use StreamInfoTask with the uri. Each result goes
            // to a listener bound to this activity and item.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                boolean isLive = audioItem.type.isLiveStream();
                if (isLive) {
                    if (this.hasNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        MetadataTask.DownloadListener metadataListener = new Audio219399_TrackInfoResultListener(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        this.trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    TrackInfoCallback trackInfoListener = new Audio219399_TrackInfoReceiver(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoLoader = assetInfoTask;

                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder, e.g. folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        } catch (IOException exception) {
                            // When the asset cannot be opened the fetch is abandoned: the progress
                            // dialog is removed and a message shown, posted so it runs after the
                            // dialog preparation finishes.
                            exception.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio219399.this.removeDialog(3);
                                        Toast.makeText(Audio219399.this, R.string.unable_to_get_local_track_info, 1).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                        this.trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item the progress dialog is removed on a later turn of the
                // message loop, after the framework has finished preparing it.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio219399.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem selectedShuffle = shuffleSubMenu
                        .findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffle != null) {
                    selectedShuffle.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                }

                MenuItem selectedRepeat = repeatSubMenu.findItem(menuId);
                if (selectedRepeat != null) {
                    selectedRepeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the context menu groups used when asking for storage
     * permission; they map to RingtoneManager types 1, 2 and 4. grantResults[0] == 0 is
     * PERMISSION_GRANTED; an empty array, as after an interrupted request, sets nothing. The
     * pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int pendingType = -1;
        switch (requestCode) {
            case 1:
                pendingType = 1;
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingItemIndex, pendingType);
                }
                break;
            case 2:
                pendingType = 2;
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingItemIndex, pendingType);
                }
                break;
            case 3:
                pendingType = 4;
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneOrSound(this.pendingItemIndex, pendingType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are handled: ads are refreshed and the manager's status decides
     * the next step, EXPANDED expanding again and SAVED reloading with a 24-hour max age; other
     * states change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219399_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back. The pending item is stored only when set, and the scroll
     * position is read from the live view only while the info dialog is showing; otherwise the
     * stored offset from the field is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once per start with the START action and flag 1 (BIND_AUTO_CREATE),
     * registers the three receivers with the local broadcast manager, which only delivers
     * broadcasts sent within this app's process, and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds, unregisters the receivers, forgets cached views so the next start
     * looks them up again, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio219399_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means the swatch gave no toolbar colour; the accent colour is passed on in every case,
     * and applyThemeColors treats -1 as a request to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which holds the views this class looks up by id.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace this.playlist but
     * keep the stored shuffle and repeat modes, are reconciled with the service and shown, and are
     * handed to the service when it had no playlist or played the old one. A failed load starts an
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingPlaylist = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced. It is true when the service has no
                // playlist or plays one that matches the old local playlist, so the new playlist is
                // pushed to the service below.
                if (Audio219399.this.audioService != null && (Audio219399.this.audioService.getPlaylist() == null || Audio219399.this.audioService.getPlaylist().matches(Audio219399.this.playlist))) {
                    playingPlaylist = true;
                }

                // Modes are read from preferences before the swap, so the user's stored choice
                // overrides the modes in the loaded file.
                Playlist.RepeatMode previousRepeatMode = Audio219399.this.getRepeatMode();
                shuffleMode = Audio219399.this.getShuffleMode();
                Playlist loaded = Audio219399_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio219399.this.playlist = loaded;
                    Audio219399.this.playlist.repeatMode = previousRepeatMode;
                    Audio219399.this.playlist.shuffleMode = shuffleMode;
                    Audio219399.this.syncServicePlaylist(Audio219399.this.playlist);
                    Audio219399.this.refreshPlaylistAdapter();
                    Audio219399.this.updateShuffleIndicator(Audio219399.this.getShuffleMode());
                    Audio219399.this.updateRepeatIndicator(Audio219399.this.getRepeatMode());
                    // The loaded playlist is written back through savePlaylist; the expanded
                    // branch below does not do this, since expandPlaylist already asked the
                    // manager to save after expanding.
                    Audio219399.this.savePlaylist();
                    if (playingPlaylist) {
                        Audio219399.this.audioService.setPlaylist(Audio219399.this.playlist);
                        Audio219399.this.audioService.startIndex = 0;
                    }

                    Audio219399.this.refreshPlayerUi();
                    // As on connect, a paused service on our playlist stops the time blinking.
                    if (Audio219399.this.audioService != null && Audio219399.this.isPlayingPlaylist()) {
                        AudioService.PlaybackState state = Audio219399.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused && Audio219399.this.titleBlinker != null) {
                            Audio219399.this.titleBlinker.stop();
                        }
                    }
                }
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio219399.this.expandPlaylist();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio219399.this.audioService != null && (Audio219399.this.audioService.getPlaylist() == null || Audio219399.this.audioService.getPlaylist().matches(Audio219399.this.playlist))) {
                    playingPlaylist = true;
                }

                repeatMode = Audio219399.this.getRepeatMode();
                shuffleMode = Audio219399.this.getShuffleMode();
                Playlist expanded = Audio219399_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio219399.this.playlist = expanded;
                    Audio219399.this.playlist.repeatMode = repeatMode;
                    Audio219399.this.playlist.shuffleMode = shuffleMode;
                    Audio219399.this.syncServicePlaylist(Audio219399.this.playlist);
                    Audio219399.this.refreshPlaylistAdapter();
                    Audio219399.this.updateShuffleIndicator(Audio219399.this.getShuffleMode());
                    Audio219399.this.updateRepeatIndicator(Audio219399.this.getRepeatMode());
                    if (playingPlaylist) {
                        Audio219399.this.audioService.setPlaylist(Audio219399.this.playlist);
                        Audio219399.this.audioService.startIndex = 0;
                    }
                }

                Audio219399.this.stopRefreshAnimation();
            } else if (!"com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf, which throws for an unknown name; only
                // ERROR_EXPANDING needs a step here, stopping the spinner.
                String statusValue = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio219399.this.stopRefreshAnimation();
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
     * Reacts to the audio service's broadcasts only while the service plays a playlist matching
     * ours; all others are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio219399.this.isPlayingPlaylist()) {
                String extra;
                if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                    extra = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                    intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown name, so a STATE_CHANGED broadcast
                    // must carry a valid PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                    switch (state) {
                        // Preparing: title from the service, pause button shown, time blinking at
                        // "0:00" and the bar at 0.
                        case Preparing:
                            if (Audio219399.this.audioService != null) {
                                Audio219399.this.setTrackTitle(Audio219399.this.audioService.getNowPlayingText());
                            }

                            Audio219399.this.updatePlayPauseButtons(true);
                            Audio219399.this.startTitleBlink();
                            if (Audio219399.this.seekBar != null) {
                                Audio219399.this.seekBar.setProgress(0);
                            }

                            Audio219399.this.setCurrentTime("0:00");
                            break;
                        // Playing: a full refresh, which also starts the once-a-second progress
                        // loop.
                        case Playing:
                            Audio219399.this.refreshPlayerUi();
                            Audio219399.this.updatePlayPauseButtons(true);
                            Audio219399.this.startTitleBlink();
                            break;
                        // Paused: play button shown and blinking stopped, so the paused time stays
                        // visible.
                        case Paused:
                            Audio219399.this.updatePlayPauseButtons(false);
                            if (Audio219399.this.titleBlinker != null) {
                                Audio219399.this.titleBlinker.stop();
                            }
                            break;
                        // Stopped: bar and time reset, play button shown, time blinking, and any
                        // title other than the no_track text cleared to "".
                        case Stopped:
                            if (Audio219399.this.seekBar == null) {
                                Audio219399.this.seekBar = (SeekBar) Audio219399.this.findViewById(R.id.seekbar);
                            }

                            if (Audio219399.this.seekBar != null) {
                                Audio219399.this.seekBar.setProgress(0);
                            }

                            Audio219399.this.setCurrentTime("0:00");
                            Audio219399.this.updatePlayPauseButtons(false);
                            Audio219399.this.startTitleBlink();
                            if (Audio219399.this.statusText != null && !Audio219399.this.statusText.equals(Audio219399.this.getString(R.string.no_track))) {
                                Audio219399.this.setTrackTitle("");
                            }
                    }

                    // Every state change redraws the list so its rows reflect the new state.
                    RecyclerView.Adapter adapter = Audio219399.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and time only when the bar is cached.
                    if (Audio219399.this.seekBar != null) {
                        int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                        Audio219399.this.seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        Audio219399.this.setCurrentTime(timeString);
                    }
                } else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // Empty text shows no_track; while the service is stopped and a real title is
                    // showing, new text is replaced by "" so the title stays blank.
                    extra = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                    if (extra != null && extra.length() != 0) {
                        if (Audio219399.this.audioService != null && Audio219399.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio219399.this.statusText != null && !Audio219399.this.statusText
                                .equals(Audio219399.this.getString(R.string.no_track))) {
                            extra = "";
                        }
                    } else {
                        extra = Audio219399.this.getString(R.string.no_track);
                    }

                    Audio219399.this.setTrackTitle(extra);
                } else if (!"com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                    // An error message, when present, is shown in the title line.
                    extra = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        Audio219399.this.setTrackTitle(extra);
                    }
                }

            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list are read from the background thread; it must
         * be set before the task is executed.
         */
        Audio219399 activity;

        /**
         * Reconciles each track in turn, stopping early when cancelled. For cached entries a
         * downloaded flag without a kept file is cleared, and a DOWNLOADED state without the flag
         * gets the flag when the file is kept, otherwise NONE. With the service known, queued
         * cacheable non-live items are requeued when auto-download is on, a PLAYING or STREAMING
         * mark on a non-current track becomes STOPPED, and the current track gets STREAMING,
         * PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean mutated = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // When CacheSettings.isAvailable() is false, every downloaded flag is cleared and
                // every DOWNLOADED state reset to NONE, whatever is on disk.
                boolean keepFiles = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistSyncedWithService = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and playlistSyncedWithService being false already keeps any
                    // track from being treated as current.
                    AudioItem currentItem = playlistSyncedWithService ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    mutated = false;

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean itemIsCurrent = trackItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                                // Example: a track marked downloaded whose file was deleted has
                                // its flag cleared and mutated set, so the list is redrawn
                                // afterwards.
                                if (cacheItem.downloaded) {
                                    if (!(keepFiles && this.activity.hasCachedFile(trackUri))) {
                                        this.activity.audioCacheService.setDownloadedFlag(trackUri, false);
                                        mutated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && this.activity.hasCachedFile(trackUri)) {
                                        this.activity.audioCacheService.setDownloadedFlag(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    mutated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistSyncedWithService || !itemIsCurrent)) {
                                    this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    mutated = true;
                                }
                            }

                            if (playlistSyncedWithService && itemIsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                }

                                mutated = true;
                            }
                        }
                    }
                } else {
                    int trackCount = this.activity.playlist.size();
                    mutated = false;

                    // Without the audio service only the downloaded flags and DOWNLOADED states
                    // are reconciled; player states are left as they are.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            if (this.activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    if (keepFiles && this.activity.hasCachedFile(trackUri)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setDownloadedFlag(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepFiles && this.activity.hasCachedFile(trackUri)) {
                                        this.activity.audioCacheService.setDownloadedFlag(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                mutated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(mutated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a finished, uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!this.isCancelled() && dirty && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
