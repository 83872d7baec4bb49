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
 * Acts as the click listener for the control-bar buttons and as the item-click and context-menu
 * listener for AudioListAdapter, so list rows and buttons all call back into this one instance and
 * share its fields.
 */
public class Audio220820 extends AndromoActivity implements AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener, View.OnClickListener {

    // Activity type for analytics
    private static final String ACTIVITY_TYPE = "Audio";

    // Intent extra with the index of a track to play on start
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    // Keys for saved instance state
    private static final String PENDING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for lastBadHtml; the restored value is what hasNewBadHtml compares a live stream's URL
     * against when deciding whether to fetch metadata again.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Restored into showingTrackInfo, which onCreate also uses to choose the playlist load age and
     * onPrepareDialog uses to decide whether to fill the info view.
     */
    private static final String PLAYER_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Restored into progressRunning, so a refresh whose progress bar was showing before a
     * configuration change shows it again once onCreateOptionsMenu has the refresh item.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Restored into needRefreshAction, which onCreateOptionsMenu uses to keep the refresh item or
     * remove it from the menu.
     */
    private static final String THE_REFRESH_ACTION_INDICATES_THAT_THE_PLAYLIST_CAN_BE_EXPANDED =
            "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * The three request types are also used as the request codes for the storage permission
     * prompt, so onRequestPermissionsResult can map each code back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_TYPE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_TYPE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; its value
     * differs from the three permission codes, so the two result paths do not collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE_CHOICE = 1;
    private static final int GROUP_SET_NOTIFICATION_CHOICE = 2;
    private static final int GROUP_SET_ALARM_CHOICE = 3;
    private static final int GROUP_SHARE_CHOICE = 4;
    private static final int GROUP_TRACK_INFO_CHOICE = 6;
    /**
     * The download through delete groups are handled in onContextItemSelected like the others; in
     * every group the menu item id carries the row position of the track.
     */
    private static final int GROUP_DOWNLOAD_CHOICE = 11;
    private static final int GROUP_DOWNLOAD_LATER_CHOICE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD_CHOICE = 13;
    private static final int GROUP_PLAY_CHOICE = 14;
    private static final int GROUP_RESUME_CHOICE = 15;
    private static final int GROUP_PAUSE_CHOICE = 16;
    private static final int GROUP_STOP_CHOICE = 17;
    private static final int GROUP_RESET_PROGRESS_CHOICE = 18;
    private static final int GROUP_DELETE_CHOICE = 19;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: the first shows
     * the filled track-info view, the second is the progress dialog shown while that info is
     * fetched.
     */
    static final int PLAYER_TRACK_INFO_DIALOG = 2;
    static final int PLAYER_GET_TRACK_INFO_DIALOG = 3;

    private static boolean useDefaults = true;

    /**
     * Static helper that answers isParentReachable for this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string in several places to decide whether new now-playing text may replace what is
     * shown.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. It stays null until the
     * binding completes, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. When it is null, the download, download-later and delete
     * choices fall back to intents that start AudioCacheService, while cancel and reset progress
     * do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. setTrackInfo writes them, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across a configuration change so the dialog can
     * be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog should fetch. The track-info menu choice sets it,
     * onPrepareDialog consumes it, and it is cleared when a result is shown, the fetch is
     * cancelled or the activity is destroyed. It is parcelled into the saved state while set.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so that cancelling the progress dialog and onDestroy can stop it
     * with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL in hasNewBadHtml; the volatile modifier makes a write from any
     * thread visible to later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist the playlist manager must load or expand.
     * It decides whether onRestart reloads the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed once, in
     * refreshList or on service connection, whichever first finds both the playlist and the
     * service.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu is created or when the refresh action was
     * removed. updateRefreshItem swaps its action view for a progress bar and hideRefreshItem
     * swaps it back.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * then starts the progress bar once the item is found.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. It gates onPrepareDialog, is cleared by the
     * dialog's OK and cancel handlers, and is saved so onCreate can tell that a dialog is being
     * restored.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected adopts a matching service playlist, this
     * field and the service hold the same object, so changes to one are seen by the other.
     */
    private Playlist playlist;
    private PendingCacheRequest cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with the default accent color, whose name fills the
     * share text when no track text is available.
     */
    int accentColor = -1;
    /**
     * A permission request waiting for its result: the type is one of the PERMISSION_REQUEST_TYPE
     * codes and the track is a playlist index. Both are -1 when nothing is pending, and every
     * outcome path resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType audioStreamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors for active icons and for the inactive tint, used until applyThemeColors
     * computes them from the toolbar theme or swatch. The tint marks shuffle and repeat as off.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceBindRequested keeps
     * onStart and playTrack from calling bindService again while a bind is pending. onStop resets
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean currentTimeHidden = false;
    /**
     * A Handler created without a Looper uses the looper of the thread constructing the activity,
     * the main thread, so runnables posted to it run there; the track-info paths use it to swap
     * dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack extra, or -1 for none. It is used once and reset to -1 as soon
     * as autoplay has been evaluated, whether or not a track actually started.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the playback service. On connection it either adopts the service's matching
     * playlist or gives the service this one, then runs any pending autoplay and redraws the mode
     * icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference taken from the binder may still be null, which is why the code below
            // checks audioService again before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing the controls first makes the seek bar, title and buttons reflect the
            // newly bound service before any autoplay starts.
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this playlist is shown by blinking its current time, the same
                // cue AudioServiceReceiver uses for the Paused state.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist replaces ours only when it matches, so both sides
                // share one object and keep the service's position; an empty or missing one is
                // seeded with ours instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time a playlist moves between the activity and the service here,
                        // startIndex is set to 0 and auto-resume is turned off.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay may start only when the service is stopped, or paused on a different
                // playlist. Example: the service paused on this same playlist gives false, so
                // autoplay is skipped and the paused track stays as it was.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // An explicit autoplay index takes precedence over playing the first track. Both
                // requests are cleared here, so autoplay happens at most once even if canAutoPlay
                // was false.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
            // The icons come from the stored preferences, with the playlist and service as
            // fallbacks, so they are redrawn after the playlist has settled.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. Once it is connected, the service is pointed at one data file
     * with switchTo and asked to load a second, screen-specific file; both calls need the live
     * service reference, so they wait for the connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio220820_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The pending cache client is dropped together with the connection.
            cacheClient = null;
        }
    };

    // Toggles the current time view while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the view between visible and invisible. currentTimeHidden tracks the
            // state so the next run can reverse it, and stopBlinking forces the view visible
            // again.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Reads the service position once a second while playing and reposts itself. The loop ends on
     * its own when isPlaying turns false, or when seekBar is null, as it is after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no known position: the bar is given -1 and the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The delay is 1000 ms, so the label advances in whole seconds; reposting
                        // through the seek bar puts the runnable on that view's message queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * ACTIVITY_TYPE "Audio" lowercased gives "audio_event".
     */
    private static String getEventPrefix() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds, for example, "Song (X, Live)" from title "Song", artist "X" and album "Live", or
     * "Song (Live)" without an artist. A URL is appended after a space when isShareable is true. An
     * empty title uses the URL alone, and a null item gives empty text inside the listening_to
     * string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title != null ? item.title : "";
            if (text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isShareable()) {
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
                }
            } else {
                // A title-less item with a blank or missing URL leaves text empty, so only the
                // surrounding listening_to string remains.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * The request is parked in the pending fields first so that the rationale dialog and
     * onRequestPermissionsResult can finish it later; the permission type doubles as the request
     * code. With permission already granted, setAsRingtone runs at once and the pending pair is
     * cleared.
     */
    private void saveTrackWithPermission(int permissionType, int track) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the prompt waits for the dialog's OK
            // button; Cancel or dismissing the dialog clears the pending pair so a stale track is
            // not used later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio220820.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }
            // With no rationale needed the system prompt appears directly, and the pending pair
            // stays set for onRequestPermissionsResult to use.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        switch (permissionType) {
            case PERMISSION_REQUEST_TYPE_RINGTONE:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_TYPE_NOTIFICATION:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_TYPE_ALARM:
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            // Any other type does nothing, but the pending pair is still cleared.
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * an extra. onCreate passes one day (86400000 ms) normally and 0 while the info dialog is
     * shown or pending. The outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.action.LOAD",
                null, this, Audio220820_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio220820_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields. With real stream metadata the title gets the current song
     * appended after a blank line, and the shoutcast text lists status, listeners, peak, maximum
     * and bitrate, one per line. Otherwise only the item title is used and the shoutcast text is
     * empty. Artist, album and year are always reset to empty, so onPrepareDialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // The check against StreamMetadata.empty() compares references, so it only matches that
        // exact instance.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune"; an empty song title keeps just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            // online is treated as a flag: any non-zero value selects the online status string.
            shoutcast = getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives the fetched metadata for an item. Task bookkeeping is cleared at once, and the
     * dialog swap is posted to handler, so it runs on the handler's thread whichever thread calls
     * this: remove the progress dialog, fill the fields, start at the top and show the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PLAYER_GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    // A fresh result always starts scrolled to the top; only a restored dialog
                    // uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(PLAYER_TRACK_INFO_DIALOG);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint, SHUFFLE keeps the current
     * drawable in the active color, and any other value resets to the inactive look and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTintColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity playlist and the service playlist, redraws the
     * icon, stores the mode's name under PLAYLIST_MODE for getShuffleMode to read back, and shows
     * message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the playlist at once; switching to SEQUENTIAL only
                // changes the mode field.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled again unless hasSameOrder says it already has our
            // order, which covers the case where both fields hold the same object shuffled just
            // above; with no activity playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously and returns only after the change is applied, so
                // later reads by getShuffleMode see the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color. The SRC_IN filter applied
     * at the end of the switch is the one left on the view.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity playlist, redraws the icon and stores its
     * name under REPEAT_MODE, which getRepeatMode reads back. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service holds this screen's playlist;
     * otherwise play is shown. The two buttons always get opposite visibility, and their views are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, and a null
     * lastBadHtml makes every non-null URL count as new.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Parks the request and explains why the permission is needed. OK opens the system
     * write-settings screen for this package; onActivityResult then continues through
     * saveTrackWithPermission if the permission was granted there. Cancel or dismissal clears the
     * parked request.
     */
    private void requestWriteSettingsPermission(int permissionType, int track) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = track;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    // Carries the current track and playback state of the service playlist over to the new playlist
    private void syncPlaylistPosition(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When equals reports the service playlist equal to the activity's, only the
                // playback state is copied below. Otherwise the new playlist must match the
                // service's, or the method returns without handing anything over.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if it points at the item the
                    // service is actually playing; otherwise the playing item is looked up in the
                    // new playlist, first as an item and then by its URI. Example: service index
                    // -1 and the playing item at position 4 of the new playlist selects index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only an index accepted by isValidIndex is applied; a failed lookup leaves
                    // the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show the correct
                // play or pause status.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service is bound and the early return did not fire, including
            // when the service had no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one being shown instead of
     * queueing a second toast behind it.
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
     * color -1 means derive the active color from the toolbar theme's primary text color; if no
     * toolbar theme resolves, iconColor keeps its previous value. The inactive tint is derived
     * from the active color through that theme, else it equals the active color. Play, pause,
     * previous, next, title and both times get the active color; shuffle and repeat get the tint,
     * which updateModeIcons later adjusts per mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        iconTintColor = iconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Validates before handing the item to SetRingtoneService, in this order: external storage
     * must be mounted, a playlist must exist, the track index must give an item, the item must not
     * be a live stream, and a ringtone needs a telephony device. Each failure shows a long toast
     * naming the sound type where relevant and stops there.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone type is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type; the result broadcasts it may send are registered for
                    // SetRingtoneReceiver in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike the title
     * and seek bar.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist index first, then, if the adapter has an item at that position and the
     * service is bound, gives the service this playlist and starts a play intent with the index.
     * trackTitleView is cleared so updatePlaybackUi looks it up again and takes the new
     * now-playing text. If the binding has dropped, the same intent is used to bind, and the UI
     * update waits for onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Both an item at that row and a service reference are needed; without either, only the
        // playlist index has moved.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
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

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * statusText is recorded even when the view cannot be found, because the receivers and
     * updatePlaybackUi compare against it later.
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
     * Builds a template playlist without track resources, with the current shuffle and repeat
     * modes, and parks it with the playlist manager through setLastPlaylist. The manager is then
     * asked to fill it from the track resource arrays and save it after expanding. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and updateRefreshItem shows progress
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio220820_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio220820/playlist_696541_495624_220820";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The template is stored before the intent starts, so the manager finds it when it handles
        // the expand action.
        Audio220820_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio220820_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio220820_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio220820_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio220820_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio220820_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Attaches the adapter on first use or gives it the current playlist, scrolls back to the
     * listIndex saved by savePlaybackState, and then runs any pending autoplay once both the
     * playlist and the service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio220820));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Same rule as in onServiceConnected: only a stopped service, or one paused on
                // another playlist, may be started by autoplay.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay request at all, nothing more is done and the flags stay as they
                // are.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either autoplay branch, so the first-track request is dropped once
            // autoplay has been evaluated, even if an explicit index was used.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; unlike getPreferences, whose
     * file is keyed by the activity class, any code using this same name reads the same values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name and converts it with valueOf, defaulting to OFF when the key is
     * absent; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. The playlist and service fallbacks are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the stored PLAYLIST_MODE name defaults to SEQUENTIAL, an
     * unknown name makes valueOf throw, and the playlist and service are consulted only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) as listIndex, which
     * refreshList scrolls back to, plus the playlist's state name and current index, all in this
     * activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service is bound and its playlist matches this screen's. AudioServiceReceiver,
     * the seek bar and the play-pause buttons are gated on it, so playback of another playlist
     * does not drive this screen's controls.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime write-settings permission, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a PHONE_TYPE_NONE device counts
     * as having none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item available the refresh action turns into a progress bar and no deferred
     * start is kept; without it, progressRunning is set so onCreateOptionsMenu does this once the
     * menu exists.
     */
    private void updateRefreshItem() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }

    /**
     * The view is looked up only if it was dropped, as onStop does.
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
     * Dropping the action view brings back the item's normal icon, and any deferred progress start
     * is cancelled.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressRunning = false;
    }

    /**
     * Rebuilds the control bar from the service. When this screen's playlist is playing, the seek
     * bar is enabled, sized to the duration, positioned and given a listener that seeks the
     * service, and a playing track starts the once-a-second progress poll. Otherwise the bar is
     * disabled and zeroed, both times show 0:00, the title becomes no_track, blinking stops and
     * the rows redraw.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the title view was dropped
                    // (by onStop or playTrack) or statusText is null or no_track, so an error
                    // message or blanked title is not overwritten otherwise.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // -1 from getDuration means unknown and shows 0:00 as the total.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags reach seekTo; setProgress calls from progressUpdater and
                        // the receivers report fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setLastPlaylist and asks it to write
     * Audio220820_playlist.json, the same file that loadPlaylist and expandPlaylist name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.action.SAVE",
                null, this, Audio220820_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME",
                "Audio220820_playlist.json");
        Audio220820_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Besides stopping the blinker, the time view is forced visible because the last tick may have
     * left it hidden. Nothing happens when the view was never looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The modes come from getShuffleMode and getRepeatMode, so the icons follow the stored
     * preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, which do not name a row, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; each item's id is the row position, which
     * onContextItemSelected reads back. The track-info entry appears only when the row has an
     * item, the ringtone entry only on a telephony device with its flag set, and the notification,
     * alarm and share entries only when their flags are set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO_CHOICE, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE_CHOICE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_SET_NOTIFICATION_CHOICE, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_SET_ALARM_CHOICE, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE_CHOICE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio220820_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether a parent screen can be reached, passing the "material" style
     * name.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now held and
     * a request is parked, it continues into saveTrackWithPermission, which may still ask for
     * storage permission; otherwise the parked request is dropped. Every request code still goes
     * to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int responseCode,
                                    final Intent resultData) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        saveTrackWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, responseCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts play at the playlist's current index, or 0
     * without a playlist. Pause and stop send their actions. Previous and next go through the
     * service only while it holds this playlist; otherwise they just move this playlist's index
     * and redraw the rows. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, the buttons only move the highlighted row here
                // without touching playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from preferences, so toggling works even before the
                // playlist or service is ready.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                String message;
                switch (getRepeatMode()) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position given when the menu was built; -1 means no position and the
     * item goes to the superclass, as do unknown groups. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_SET_RINGTONE_CHOICE:
                if (ringtoneMenuEnabled) {
                    // On API 23 and later, setting a sound first needs write-settings access;
                    // without it the request is parked and the system settings screen is offered.
                    if (canWriteSettings()) {
                        saveTrackWithPermission(PERMISSION_REQUEST_TYPE_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TYPE_RINGTONE, id);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION_CHOICE:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(PERMISSION_REQUEST_TYPE_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TYPE_NOTIFICATION, id);
                    }
                }
                break;
            case GROUP_SET_ALARM_CHOICE:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(PERMISSION_REQUEST_TYPE_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_TYPE_ALARM, id);
                    }
                }
                break;
            case GROUP_SHARE_CHOICE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    int errorString = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            // An empty result falls back to the accent color's name inside the
                            // listening_to string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AccentColors.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorString = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorString = R.string.error_no_playlist;
                    }
                    if (errorString != 0) {
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_TRACK_INFO_CHOICE:
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(id);
                    if (pendingItem != null) {
                        pendingItem.type.isLiveStream();
                        // Defer the metadata task until the dialog prep phase
                        pendingTrackItem = pendingItem;
                        showDialog(PLAYER_GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Builds a PendingIntent that starts AudioService playing this row, with the playlist
            // id, the manager's action prefix, the title when present, and a second PendingIntent
            // that reloads the saved playlist file. The cache service receives it alongside the
            // download request as the autoplay intent. Live streams and items that are not
            // cacheable are skipped.
            case GROUP_DOWNLOAD_CHOICE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Separate IdGenerator values as request codes keep the two PendingIntents
                        // apart, since PendingIntents with the same request code and an equal
                        // intent resolve to the same token.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", id);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra(
                                "com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio220820_PlaylistManager.getActionPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio220820_PlaylistManager.buildLoadIntent(this,
                                "Audio220820_playlist.json");
                        intent.putExtra(
                                "com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        playlistIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(
                                        this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URI,
                            // autoplay set and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent
                                );
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        // Returns true even when the PendingIntent could not be made, since the
                        // menu choice was handled and the toast reports the failure.
                        return true;
                    }
                }
                break;
            case GROUP_DOWNLOAD_LATER_CHOICE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Queues the download without autoplay; live streams and items that are not
                    // cacheable are skipped.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD_CHOICE:
                // Needs a bound cache service; unlike download and delete, there is no intent
                // fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_PLAY_CHOICE:
            case GROUP_RESUME_CHOICE:
                playTrack(id);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE_CHOICE:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_STOP_CHOICE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_RESET_PROGRESS_CHOICE:
                // For the current track of the playing playlist the player also seeks to 0; for
                // any row, progress 0 is stored in the cache when the cache service is bound. The
                // rows redraw only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean canceled = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        canceled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                        canceled = true;
                    }
                    if (canceled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE_CHOICE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // With a bound cache service the cached copy is deleted directly;
                        // otherwise a DELETE intent carries the URI to the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            // Ask the audio cache service to do it
                            Intent deleteIntent = new Intent(
                                    "com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved dialog, title and refresh state, then
     * obtains the playlist. When the manager is idle, an expandable playlist is loaded from its
     * saved file and a fixed one is built straight from resources; when the manager is busy, its
     * broadcast will deliver the playlist. The service binding itself waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220820_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id of their own layout root.
            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, so it can skip re-measuring itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending =
                    savedInstanceState.getBoolean(PLAYER_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml =
                    savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK_INFO);
            // A parcelled pending item means a fetch was interrupted by the restart, so track info
            // counts as pending even though no dialog was marked as showing.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText =
                    savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction =
                    savedInstanceState.getBoolean(THE_REFRESH_ACTION_INDICATES_THAT_THE_PLAYLIST_CAN_BE_EXPANDED);

            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra(AUTOPLAY_TRACK, -1);
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Only a fresh launch not started from a notification autoplays the first track; a
        // recreated activity never does.
        autoPlayFirstTrack = savedInstanceState == null && !fromNotification;

        // When the manager is not loading or expanding, the playlist is obtained now; otherwise
        // its pending broadcast will deliver it to PlaylistManagerReceiver.
        if (!Audio220820_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio220820_track_types,
                    R.array.Audio220820_track_files
            );
            if (playlistExpandable) {
                // Show the refresh action
                needRefreshAction = true;
                if (!showingTrackInfo && !trackInfoPending) {
                    // Refresh the track list if it's older than one day
                    loadPlaylist(86400000L);
                } else {
                    // With the info dialog shown or pending, an age of 0 is passed instead of one
                    // day.
                    loadPlaylist(0L);
                }
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio220820/playlist_696541_495624_220820";
                builder = builder.fromResources(
                        this,
                        R.array.Audio220820_track_files,
                        R.array.Audio220820_track_titles,
                        R.array.Audio220820_track_descriptions,
                        R.array.Audio220820_track_types
                );
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                // A fixed playlist needs no manager round trip, so the list is filled immediately;
                // autoplay then waits for the service connection.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A fresh start while the manager is busy still works out expandability; a restored
            // one already has both flags from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio220820_track_types,
                        R.array.Audio220820_track_files
                );
            }
            // An expansion already running keeps its refresh progress showing once the menu is
            // created.
            if (Audio220820_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a body color.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once per id; onPrepareDialog runs before every show. The info
     * dialog holds trackInfoView, whose contents are filled at prepare time, and its OK and cancel
     * both clear showingTrackInfo. The progress dialog can be cancelled, which stops the running
     * task and removes the dialog so a fresh one is made next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PLAYER_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            case PLAYER_GET_TRACK_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PLAYER_GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share is shown as an always-visible action when shareActionVisible is set, else removed.
     * Refresh is kept only when needRefreshAction is set, and a deferred progress bar is started
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the info task with interruption means its onPostExecute will not run, so no
     * result reaches this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true. Unmatched items go to the superclass, and so do the shuffle
     * items, which set handled to false after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // While the service has a track, the text is its now-playing text (unless it is
            // no_track) plus the item's URL when it is shareable; otherwise it is built from this
            // playlist's current item. With no text at all, the accent color's name fills the
            // listening_to string.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saving on each pause lets refreshList scroll back to the same row when the playlist is shown
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it fills each section and
     * hides its heading, line and text when the field is empty. For the progress dialog it starts
     * the matching fetch for pendingTrackItem: stream metadata for live streams, an asset task for
     * bundled files, a stream-info task for others; with no item it removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch (id) {
            case PLAYER_TRACK_INFO_DIALOG:
                // A dialog shown while showingTrackInfo is false is left with its previous
                // contents.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section uses the same rule: heading, line and text are shown together for a
                // non-empty field and hidden together for an empty or null one.
                View separatorHeader = trackInfoView.findViewById(R.id.artist_heading);
                View separatorFooter = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.VISIBLE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.GONE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                separatorHeader = trackInfoView.findViewById(R.id.album_heading);
                separatorFooter = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.VISIBLE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.GONE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                separatorHeader = trackInfoView.findViewById(R.id.year_heading);
                separatorFooter = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.VISIBLE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.GONE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                separatorHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorFooter = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.VISIBLE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.GONE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                separatorHeader = trackInfoView.findViewById(R.id.description_heading);
                separatorFooter = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.VISIBLE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; this restores the offset saved in
                            // onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (separatorHeader != null) {
                        separatorHeader.setVisibility(View.GONE);
                    }
                    if (separatorFooter != null) {
                        separatorFooter.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            case PLAYER_GET_TRACK_INFO_DIALOG:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL differs from lastBadHtml gets a metadata task;
                        // otherwise the dialog is shown at once with StreamMetadata.empty(), which
                        // setTrackInfo treats as no metadata.
                        if (hasNewBadHtml(item.uri)) {
                            // Start the metadata task
                            pendingTrackItem = item;
                            MetadataTask metadataTask = new MetadataTask(new Audio220820_TrackInfoResultListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio220820_TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        // Start the local file task
                        try {
                            String internalFileName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder opens the uri as it stands.
                            String path = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + internalFileName : internalFileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PLAYER_GET_TRACK_INFO_DIALOG);
                                        setTrackInfo(item, StreamMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(PLAYER_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Start the stream music info task
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog removes
                // itself on the next message loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PLAYER_GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts at the OFF entry; the switch moves it to the entry for the current mode.
                int subItemId = R.id.repeat_mode_off;
                MenuItem subItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                }
                subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission result. The request code is the parked permission type, so a
     * grant calls setAsRingtone for the parked track with the matching RingtoneManager type, and a
     * denial or empty result does nothing. The pending pair is cleared whatever the outcome,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_TYPE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_TYPE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist, reacts to the manager's last recorded status: EXPANDED starts a
     * new expansion, SAVED loads the file with a one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio220820_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and title state that onCreate reads back. The scroll offset is
     * read from the live view only while the info dialog is showing, otherwise the offset from the
     * bundle stays unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(PENDING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(PLAYER_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(THE_REFRESH_ACTION_INDICATES_THAT_THE_PLAYLIST_CAN_BE_EXPANDED, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds to the playback service unless it is bound or a bind is
     * pending, registers the three local receivers if they are not already registered, then
     * refreshes the control bar from whatever service reference is current.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;
        Intent intent;

        audioStreamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then fills audioService.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Audio service broadcasts
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created only when its field is null, and onStop nulls the field
            // after unregistering, so every register has exactly one unregister.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, drops cached views and hides refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio220820_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // unbindService throws for a connection that is not bound, hence the serviceBound
            // guard.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping these makes updatePlaybackUi look them up again after restart; progressUpdater
        // stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * -1 means no swatch color, so the controls keep their background; the body text color drives
     * icon colors either way, with -1 again meaning derive them from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Turns playlist manager broadcasts into activity state. LOADED and EXPANDED take the
     * manager's last playlist, apply the stored repeat and shuffle modes, sync its position with
     * the service and refresh the list. LOADED also saves the playlist and refreshes the control
     * bar, EXPANDED hides refresh progress, NOT_LOADED falls back to expanding from resources, and
     * an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updatePlayer;
            Playlist pl;
            String action = intent.getAction();
            if ("com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced: true when the service is bound and holds no
                // playlist or one matching the old playlist. Example: the service holding some
                // other playlist gives false, so the new one is not pushed to it here.
                updatePlayer = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                pl = Audio220820_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistPosition(playlist);

                    refreshList();

                    updateModeIcons();

                    // The playlist is written back right after loading, so the saved file carries
                    // the modes just applied.
                    savePlaylistFile();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                updatePlayer = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                pl = Audio220820_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistPosition(playlist);

                    refreshList();

                    updateModeIcons();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.galrotia.lagunatallengkapoffline.Audio220820.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status string that is not a PlaylistStatus name makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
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
     * Applies playback broadcasts only while the service holds this screen's playlist.
     * STATE_CHANGED updates the title, buttons, seek bar and blinking for the new state and
     * redraws the rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                // A null state string makes valueOf throw NullPointerException and an unknown one
                // IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop, a real track title is blanked while no_track is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Once playback has stopped, a new non-empty text blanks the title, unless the
                    // title already shows no_track.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with playback. A downloaded record loses its flag when caching is unavailable or its file is
     * missing; a DOWNLOADED record without the flag gains it if the file exists, else is reset to
     * NONE. With a playback service it also queues QUEUED items when auto-download is on and sets
     * playing states. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio220820 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    boolean isSamePlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist, items are compared with
                        // AudioItem.empty(), and the playing-state updates further down are
                        // skipped because isSamePlaylist is false.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int ordinal = 0; ordinal < count; ordinal++) {
                        // Cancellation is checked before each item, so cancel(true) from onStop
                        // stops the pass between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(ordinal);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (!activity.audioCacheService.hasItem(itemKey)) {
                                // Not in the cache, so there is no downloaded flag or status to check
                            } else {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService
                                            .getFilePath(itemKey)).exists()) {
                                        activity.audioCacheService.setDownloadedFlag(
                                                itemKey, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService
                                                .getFilePath(itemKey)).exists()) {
                                            activity.audioCacheService.setDownloadedFlag(
                                                    itemKey, true);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    itemKey, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Check the status to see if there's anything to do
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items are sent to the download queue only while
                                // auto-download is on, and never for live streams or items that
                                // are not cacheable.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    if (status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING record that is not the service's
                                        // current track of this playlist is changed to STOPPED.
                                        if (!isSamePlaylist || !isSameTrack) {
                                            activity.audioCacheService.setStatus(itemKey,
                                                    CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            if (isSamePlaylist) {
                                // The current track is marked STREAMING or PLAYING while playing,
                                // depending on isStreaming, and PAUSED while paused; a stopped
                                // service leaves its status unchanged.
                                if (isSameTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(
                                                    itemKey, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    itemKey, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.setStatus(
                                                    itemKey, CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no status is queued or
                    // changed for playback.
                    int count = activity.playlist.size();
                    for (int ordinal = 0; ordinal < count; ordinal++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(ordinal);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (!activity.audioCacheService.hasItem(itemKey)) {
                                // Not in the cache, so there is no downloaded flag to check
                            } else {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService
                                            .getFilePath(itemKey)).exists()) {
                                        activity.audioCacheService.setDownloadedFlag(
                                                itemKey, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled
                                                && activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService
                                                .getFilePath(itemKey)).exists()) {
                                            activity.audioCacheService.setDownloadedFlag(
                                                    itemKey, true);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                                    itemKey, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
