/*
 * Drives a playlist screen for audio tracks: it builds or loads the playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService that it drives with
 * start-service intents and watches through local broadcasts. Loading, expanding and saving the
 * playlist is handed to a playlist manager service, whose result broadcasts replace the activity's
 * playlist and carry the playback position over to the service. A second bound connection reaches
 * a cache service for downloading, deleting and reconciling cached copies of tracks. Context-menu
 * actions set a track as a ringtone, notification or alarm sound after a chain of settings and
 * storage permission checks, share it, or fetch its details into a track-info dialog. Shuffle and
 * repeat modes are kept in shared preferences and pushed to both the local playlist and the
 * service's playlist.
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
 * Listens for its own button clicks, list-row taps and list-row context menus; refreshList hands
 * this same instance to the adapter for both listener interfaces.
 */
public class Audio219364 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Request codes 1 to 3 serve twice: as the runtime-permission request code and as the pending
     * action kept in mPendingRequestCode, which checkPermissionAndSet and
     * onRequestPermissionsResult map to a ringtone type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending
     * ringtone action only for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
     * DIALOG_GETTING_TRACK_INFO is what starts a track-info fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private TextView mTotalTime;
    private TextView mTitle;
    private ImageButton mPlay;
    private ImageButton mPause;
    private SeekBar mSeekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means no accent color chosen yet; onCreate replaces it with the default from
     * AccentColors, and both share actions use its name as fallback text.
     */
    int accentColor = -1;
    /**
     * Action and track waiting for a permission or settings grant; both are -1 when nothing is
     * pending and are reset to -1 when the flow finishes or the user declines.
     */
    private int mPendingRequestCode = -1;
    private int mPendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Service taken from the binder in mPlayerConnection; null until the first connection and
     * again after onDestroy, so most uses check it first.
     */
    private AudioService mAudioService;
    private ServiceConnection mPlayerConnection;
    private Toast mToast = null;
    /**
     * primaryColor colors the transport buttons and time texts, tintColor the inactive shuffle and
     * repeat indicators; applyToolbarTheme recomputes both from the toolbar theme or the swatch
     * color.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Last text given to setTitleText; compared with the "no track" string to decide whether
     * service text may overwrite it, and saved across recreation.
     */
    private String statusText;
    /**
     * serviceBound is set once the player connection delivers the service; serviceBinding marks a
     * bind already requested so onStart and playTrackAt don't bind twice; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu entries; each is checked both when the menu is built
     * and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareVisible = true;
    // Track info
    AudioItem pendingTrackItem;
    /**
     * Background task fetching track info, kept so the progress dialog's cancel and onDestroy can
     * stop it; pendingTrackItem is the track being fetched and is saved in the instance state so a
     * recreated activity can start the fetch again.
     */
    TrackInfoTask currentTask;
    /**
     * Uri for which no new metadata fetch is made: isNewBadHtml returns false for it and
     * onPrepareDialog then opens the dialog with empty metadata. Being volatile, a write from one
     * thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track-info dialog, kept in fields instead of only in the dialog view so
     * onSaveInstanceState can store them and a restored dialog can be refilled.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView, read in onSaveInstanceState and restored
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner once refreshMenuItem has been found.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean mNeedRefreshAction;
    /**
     * Refresh item whose action view is swapped for a ProgressBar while an expansion runs; null
     * when the item was removed or before the menu is built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the track resource arrays must be expanded by the playlist manager instead of built
     * directly; it picks the loading path in onCreate and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean mPlaylistIsExpandable;
    private int mRotation = -1;
    /**
     * Cache service from cacheConnection; the cache context-menu actions call it directly when set
     * and mostly fall back to start-service intents otherwise.
     */
    private AudioCacheService audioCacheService;
    private PendingCacheRequest pendingCacheRequest;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation of cache records with files and playback; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheConnection;
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Playlist shown in the list; onServiceConnected may replace it with the service's own
     * matching instance, and the playlist manager receiver replaces it with each loaded or
     * expanded playlist.
     */
    private Playlist playlist;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, or -1; autoPlayPending instead asks
     * for the first track. Whichever of onServiceConnected or refreshList first sees both a
     * playlist and a service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Toggles the current-time view while paused; startBlink and stopBlink drive it.
     */
    private Blinker blinker;
    /**
     * A Handler made while the activity is constructed is tied to the main thread's looper, so
     * work posted through it, such as showing the track-info dialog, runs there.
     */
    private final Handler handler = new Handler();

    // For track duration indicator
    private TextView currentTimeView;
    // For track duration indicator
    private boolean titleVisible = false;

    /**
     * Creates the two service connections and the blinker up front so onStart, playTrackAt and the
     * pause handling can use them; nothing is bound here.
     */
    public Audio219364() {
        super();
        // On connect, adopts the service and reconciles playlists: if the service already holds a
        // non-empty playlist matching ours, the activity switches to the service's instance;
        // otherwise our playlist is handed to the service. Pending autoplay runs last.
        mPlayerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is read from the binder's serviceRef; the null checks that follow
                // cover a null result.
                mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // The player bar is refreshed before the playlist swap, so this pass compares the
                // service's playlist with the activity's current one.
                updatePlayerUi();
                // A paused service playing this playlist restarts the blinking time that signals
                // pause.
                if (mAudioService != null && Audio219364.this.isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }

                if (playlist != null && mAudioService != null) {
                    // See if the service has a playlist that is the same as ours
                    Playlist servicePlaylist = mAudioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            // After this assignment the activity and the service share one
                            // playlist object, so index changes the service makes show up directly
                            // in the adapter.
                            playlist = servicePlaylist;
                            // startIndex is reset to 0 and auto-resume is turned off whenever this
                            // activity hands the service a playlist or starts playback.
                            mAudioService.startIndex = 0;
                            mAudioService.setAutoResume(false);
                            // Populate the list
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }

                        }
                    } else {
                        // No. The service doesn't have a playlist or it's empty.
                        // Send our playlist to it.
                        mAudioService.setPlaylist(playlist);
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoResume(false);
                    }
                    // If autoplay is requested, start playing
                    // Autoplay never interrupts this playlist or another playlist that is playing.
                    boolean canAutoPlay = mAudioService.isStopped() || mAudioService.isPaused() && !playlist.matches(servicePlaylist);
                    // An explicit row index wins over the plain autoplay request; both are cleared
                    // even when playback was not allowed, so a declined autoplay is not tried
                    // again later.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
                // The icons read the stored modes, so they are right even when no playlist exists
                // yet.
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; mAudioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // Right after connecting, the cache service is switched to the shared cache file and made
        // to load this screen's own file; a disconnect drops any pending cache request.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.ensureLoaded("Audio219364_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingCacheRequest = null;
            }
        };
        // Blinks the current time while paused
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips visibility; titleVisible starts false, so the first tick hides
                // the time and the next shows it again.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for one track by wrapping a description in the listening_to format
     * string; a null item, or one with neither title nor uri, still yields that string around an
     * empty text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in parentheses only when artist, album or year is present, in that
                // order and comma-separated: title "Song", artist "Band", year "1999" gives "Song
                // (Band, 1999)", and a year alone gives "Song (1999)"; with none the title stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    StringBuilder builder;
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(details);
                            builder.append(", ");
                            details = builder.append(year).toString();
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(details);
                            builder.append(", ");
                            details = builder.append(year).toString();
                        }
                    } else if (hasYear) {
                        builder = new StringBuilder();
                        details = builder.append(details).append(year).toString();
                    }

                    title = details + ")";
                }

                // Shareable tracks get their uri appended after one space, so "Song (Band)"
                // becomes "Song (Band) " followed by the uri.
                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title, the uri alone describes the track when there is one.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the ringtone flow: remembers the action and track, then runs setAsRingtone
     * at once if write-storage is granted, or requests it, first showing an explanation when the
     * platform says a rationale is due. A later grant comes back through
     * onRequestPermissionsResult, which reads the remembered track.
     */
    private void checkPermissionAndSet(int requestCode, int trackIndex) {
        this.mPendingRequestCode = requestCode;
        this.mPendingTrackIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is the pressed button: -1 is the positive OK button and requests
                        // the permission with the remembered code; -2, the negative Cancel button,
                        // and any other value drop the pending action.
                        switch (which) {
                            case -2:
                                mPendingRequestCode = -1;
                                mPendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio219364.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mPendingRequestCode);
                                break;
                            default:
                                mPendingRequestCode = -1;
                                mPendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        mPendingRequestCode = -1;
                        mPendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale due: the system request is made at once with the caller's code,
                // which onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

        } else {
            // Permission already held: codes 1, 2 and 3 map to ringtone, notification and alarm;
            // any other code does nothing.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Consumed here because no asynchronous result follows this path.
            this.mPendingRequestCode = -1;
            this.mPendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved playlist file with maxAgeMillis as the
     * maximum age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
     * turns the latter into an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.action.LOAD", null, this, Audio219364_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219364_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Last step of a track-info fetch: clears the fetch state, then on the main thread removes the
     * progress dialog and shows the info dialog. With stream metadata, the song title follows the
     * track title after a blank line and station figures fill the trackInfoShoutcast section;
     * without it only the title and description appear.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // Dismiss the progress bar and cleanup the task object
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // Posting moves the dialog work onto the handler's main thread, whatever thread called
            // in, and after the current callback has returned.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio219364.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;
                    // Both null and the StreamMetadata.empty() value count as no metadata.
                    if (result != null && result != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: track title "Radio One" and song "Artist - Song" give "Radio
                        // One", two line separators, then "Artist - Song", leaving a blank line
                        // between them.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each a format string filled
                        // with the metadata's integers.
                        shoutcastText = new StringBuilder()
                                .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so the dialog hides those sections for
                    // this result, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above to fill the dialog, so they must
                    // be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    Audio219364.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Colors the shuffle indicator by mode: SEQUENTIAL shows the shuffle drawable in the inactive
     * tintColor, SHUFFLE keeps the current drawable in primaryColor, and any other mode resets to
     * the inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * indicator and the stored preference, then toasts a non-empty message. The local playlist is
     * handled first because the service playlist is compared against its new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // This playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders at once; switching back only changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Service's playlist
        Playlist servicePlaylist = null;
        if (this.mAudioService != null) {
            servicePlaylist = this.mAudioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service playlist is shuffled only when its order differs from the local
                    // one; if it is the same object as the activity's playlist, it was already
                    // shuffled just above.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the icon
        this.updateShuffleIcon(mode);
        // Remember the shuffle mode
        SharedPreferences preferences = this.getPrefs();
        // Stored under PLAYLIST_MODE in the named file that getShuffleMode reads; commit writes
        // synchronously.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show the toast
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in tintColor; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS to the plain one, both ending in primaryColor through the filter
     * applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Same pattern as setShuffleMode, except the service sets the mode through its own
     * setRepeatMode and no reordering happens; stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Service's playlist
        if (this.mAudioService != null) {
            this.mAudioService.setRepeatMode(mode);
        }
        // This playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // Update the icon
        this.updateRepeatIcon(mode);
        // Remember the repeat mode
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show the toast
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play or pause: pause only when playing is true and the service holds this
     * screen's playlist, so playback of another playlist still shows play here. Views are looked
     * up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.mPlay == null) {
            this.mPlay = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.mPlay != null) {
            if (showPause) {
                this.mPlay.setVisibility(View.GONE);
            } else {
                this.mPlay.setVisibility(View.VISIBLE);
            }
        }

        if (this.mPause == null) {
            this.mPause = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.mPause != null) {
            if (showPause) {
                this.mPause.setVisibility(View.VISIBLE);
            } else {
                this.mPause.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * service's path for that uri; CacheSyncTask checks records against real files with it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; a null uri counts as not new.
     * onPrepareDialog uses it to decide whether to fetch stream metadata.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNew;
        if (uri != null && !uri.equals(lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Settings step of the ringtone flow, used where the app may not yet modify system settings:
     * remembers the action, explains, and on OK opens the system write-settings screen for this
     * package. onActivityResult with REQUEST_WRITE_SETTINGS rechecks and continues into
     * checkPermissionAndSet.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.mPendingRequestCode = requestCode;
        this.mPendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // -1 is the positive button and -2 the negative one; only the positive choice
                // keeps the pending action alive for onActivityResult.
                switch (which) {
                    case -2:
                        mPendingRequestCode = -1;
                        mPendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri narrows the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        Audio219364.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        mPendingRequestCode = -1;
                        mPendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                mPendingRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        });
    }

    // Moves the service's playlist position over to the freshly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; with a service that holds no
        // playlist, the new one is handed over without copying any position.
        if (this.mAudioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service holds the activity's current playlist object, only the playback
                // state is copied; a different but matching playlist also has its position carried
                // over; a non-matching one ends the method without touching the service.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item is the one playing;
                    // otherwise the playing item is searched in the new list, first as an item,
                    // then by uri. Example: index 4 was playing but tracks were reordered, so the
                    // item is found again at, say, index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !servicePlaylist.getItem(index).isSameAs(this.mAudioService.getCurrentItem())) {
                        AudioItem current = this.mAudioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an index outside the new list leaves the new playlist's current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the new playlist reports the same playing or
                // paused state.
                newPlaylist.playbackState = this.mAudioService.getState();
            }
            this.mAudioService.setPlaylist(newPlaylist);
            this.mAudioService.startIndex = 0;
        }
    }

    /**
     * Reuses a single Toast so quick mode changes replace the shown message instead of queuing
     * several; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.mToast == null) {
                this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.mToast != null) {
                this.mToast.setText(message);
                this.mToast.show();
            }
        }

    }

    /**
     * color -1 means no swatch color: primaryColor then comes from the toolbar theme's primary
     * text color and keeps its previous value if that theme attribute is missing. tintColor starts
     * equal to primaryColor and becomes the theme's inactive variant of it when a toolbar theme
     * exists.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.tintColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRes), this.primaryColor);
        }

        // Transport buttons, title and both time texts take primaryColor; the shuffle and repeat
        // indicators take tintColor until updateShuffleIcon and updateRepeatIcon recolor them by
        // mode.
        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        image = (ImageView) this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, a non-live track, and telephony
     * for the ringtone type; the first failure shows a long toast and returns. On success the
     * item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning external storage is
        // readable and writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // Try to get the selected track item
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs a telephony device; notification and alarm
                    // sounds are allowed without one.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total-time view up on first use and caches it.
     */
    private void setTotalTimeText(String text) {
        if (this.mTotalTime == null) {
            this.mTotalTime = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.mTotalTime != null) {
            this.mTotalTime.setText(text);
        }

    }

    /**
     * Starts playback of a row: moves the local cursor, hands the whole playlist to the service
     * and sends the play action with the index. Nothing plays when the adapter returns no item for
     * the index or no service is known.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (this.mAudioService != null) {

                this.mAudioService.setPlaylist(this.playlist);
                this.mAudioService.startIndex = 0;
                this.mAudioService.setAutoResume(false);
                Intent intent = new Intent(this.mAudioService.getPlayAction(), null, this, this.mAudioService.getClass());
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Clearing mTitle makes updatePlayerUi look the title view up again and rewrite
                // the now-playing text while the service is not stopped.
                this.mTitle = null;
                // If not bound yet, the same play intent is used to bind, and the UI update then
                // comes from onServiceConnected instead.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.mPlayerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlayerUi();
                }
            }
        }
    }


    /**
     * Looks the current-time view up on first use; the blinker toggles the same view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Lower-casing "Audio" and adding the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm) to display names for
     * toasts; any other value throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case 1:
                nameRes = R.string.ringtone;
                return this.getString(nameRes);
            case 2:
                nameRes = R.string.notification_sound;
                return this.getString(nameRes);
            case 4:
                nameRes = R.string.alarm_sound;
                return this.getString(nameRes);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state follow the requested text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (this.mTitle == null) {
            this.mTitle = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.mTitle != null) {
            this.mTitle.setText(text);
        }

    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager: a
     * descriptor with name, current modes and this class name as id becomes the manager's current
     * playlist, then an EXPAND request lists the resource arrays and asks for a save afterwards.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio219364_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio219364/playlist_696541_495624_219364";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio219364_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219364_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219364_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219364_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219364_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219364_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Binds the playlist to the list: the first call creates the adapter with this activity as tap
     * and context-menu listener, later calls swap the playlist into it. It then scrolls to the row
     * saved by savePlaybackState and runs any pending autoplay under the same rule as
     * onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219364));
        } else {
            // Otherwise just populate the list
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the saved list position
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }

        }

        // Perform autoplay, if requested
        if (playlist == null) {
            return;
        }
        if (mAudioService == null) {
            return;
        }
        // Example: autoPlayTrack 3 with a stopped service plays row 3, while a service playing
        // anything is left alone; the request is dropped either way.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(mAudioService.getPlaylist());
            if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
                this.playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.matches(mAudioService.getPlaylist());
            if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
                this.playTrackAt(0);
            }
        } else {
            // Nothing requested: returns before the flag reset below.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; reads and writes go through
     * this single name.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; valueOf throws IllegalArgumentException for
     * a stored name that is not a RepeatMode constant. Because valueOf never returns null, the
     * playlist and service fallbacks run only when the preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.mAudioService != null) {
                mode = this.mAudioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default; an unknown stored name throws, and
     * the fallbacks run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.mAudioService != null) {
                mode = this.mAudioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to, plus the playlist's state and current index; called from onPause and before
     * a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when a service and a playlist are both known and the service's playlist matches
     * ours; it gates seeking, the transport buttons and every broadcast AudioServiceReceiver
     * handles.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (this.mAudioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.mAudioService.getPlaylist();
            playingThis = playlist.matches(servicePlaylist);
        }

        return playingThis;
    }

    /**
     * Before API 23 modifying system settings needs no runtime grant, so the answer there is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * getPhoneType() returns 0 (PHONE_TYPE_NONE) on devices without a phone radio; a missing
     * TelephonyManager is treated as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        boolean hasPhone;
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            hasPhone = true;
        } else {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Replaces the refresh icon with a spinning ProgressBar; when the menu is not built yet, the
     * wish is recorded for onCreateOptionsMenu instead.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this));
            this.startRefreshWhenReady = false;
        } else {
            this.startRefreshWhenReady = true;
        }
    }

    /**
     * Zeroes the seek bar and the current-time text, looking the bar up if onStop dropped it.
     */
    private void resetProgress() {
        if (this.mSeekBar == null) {
            this.mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.mSeekBar != null) {
            this.mSeekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Restores the refresh icon and drops any deferred start, so a later menu build shows no stale
     * spinner.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Resyncs the player bar with the service. When it plays this playlist, seeking is enabled,
     * the maximum set to the duration, position and total shown as formatted times, and
     * progressUpdater scheduled while playing; otherwise everything resets to 0:00 and the
     * no-track title. Nothing happens without a seek bar view.
     */
    private void updatePlayerUi() {

        // Looked up on every call because onStop clears the cached field.
        mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService != null) {
                if (this.isPlayingThisPlaylist()) {
                    mSeekBar.setEnabled(true);
                    if (!mAudioService.isStopped()) {
                        mSeekBar.setMax(mAudioService.getDuration());
                        // If the status text hasn't been updated yet, update it
                        if (this.mTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            this.setTitleText(mAudioService.getNowPlayingText());
                        }
                        String currentText = "0:00";
                        int position = mAudioService.getPosition();
                        // -1 from the service means no position; for example 83000 moves the bar
                        // to 83000 out of getDuration() and shows its formatted time.
                        if (position != -1) {
                            mSeekBar.setProgress(position);
                            currentText = TimeFormatter.format(position);
                        } else {
                            mSeekBar.setProgress(0);
                        }

                        this.setCurrentTimeText(currentText);
                        String totalText = "0:00";
                        position = mAudioService.getDuration();
                        if (position != -1) {
                            totalText = TimeFormatter.format(position);
                        }

                        this.setTotalTimeText(totalText);
                        if (mAudioService.isPlaying()) {
                            // progressUpdater reschedules itself while playing, so this single
                            // post keeps the display moving.
                            mSeekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        mSeekBar.setProgress(0);
                    }

                    // Only user drags seek, and only while the service plays this playlist;
                    // setProgress calls from code arrive with fromUser false and are ignored.
                    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                            if (fromUser && mAudioService != null) {
                                if (Audio219364.this.isPlayingThisPlaylist()) {
                                    mAudioService.seekTo(progress);
                                }

                                Audio219364.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }

                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {
                        }
                    });
                    updatePlayPauseButtons(this.mAudioService.isPlaying());
                    return;
                }
            }

            // Reached when the service is missing or plays another playlist: the bar is disabled
            // and cleared, blinking stops, and the rows are redrawn against the new state.
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }


    }

    /**
     * Puts the current playlist into the manager's static slot and asks it to write this screen's
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.action.SAVE", null, this, Audio219364_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219364_playlist.json");
        Audio219364_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The time view is forced visible after stopping, since the last tick may have left it hidden.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Both icons are set from the stored modes rather than from the playlist fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrackAt(index);
            Audio219364.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the row menu: every entry's item id is the row index and its group id names the
     * action that onContextItemSelected switches on. Track info needs an item, the ringtone entry
     * also needs telephony, and the rest follow their switches; an invalid index gets no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219364_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen: if the grant now exists and an action is pending, the
     * flow moves on to the storage-permission step; if not, the pending action is dropped. Every
     * result is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (mPendingRequestCode != -1 && mPendingTrackIndex != -1) {
                    this.checkPermissionAndSet(mPendingRequestCode, mPendingTrackIndex);
                }
            } else {
                mPendingRequestCode = -1;
                mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Dispatches the player bar's buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and starts at the playlist's current index, or 0
        // when there is no playlist.
        if (id == R.id.play) {

            if (mAudioService == null) {
                return;
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.startIndex = 0;
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio219364.getEventName();
            this.getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (mAudioService == null) {
                return;
            }
            Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (mAudioService == null) {
                return;
            }
            Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service plays another playlist or none, prev and next only move this
            // screen's cursor and redraw, so the next play press starts from there.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL goes to SHUFFLE, any other mode back to SEQUENTIAL, each with a
            // toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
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
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Item id -1 and unknown groups go to the base class; every handled group returns true, even
     * when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent intent;
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm share one chain: settings grant, then storage
                // permission, then setAsRingtone; requestWriteSettings covers the first step when
                // the grant is missing.
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        // The item id of these context menu entries is the track index, as added
                        // in onCreateContextMenu.
                        this.checkPermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    } else {
                        this.requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    } else {
                        this.requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    } else {
                        this.requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String description = this.describeTrack(track);
                            // Falls back to the listening_to text built around the accent color's
                            // name when the description is empty.
                            String shareText = description.length() == 0
                                    ? this.getString(R.string.listening_to, AccentColors.getName(this, this.accentColor))
                                    : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            // Track info: the track is parked in pendingTrackItem and the progress dialog is
            // shown; onPrepareDialog starts the actual fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.pendingTrackItem = track;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Download and play: a play intent for the row, carrying the playlist id, the
            // manager's action prefix, the title and a PendingIntent that loads this screen's
            // playlist file, is wrapped in a PendingIntent that the cache service receives with
            // the download.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219364_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio219364_PlaylistManager.createLoadIntent(this, "Audio219364_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents that differ only in extras are treated as the same by the
                        // platform, so a shared code would let one overwrite the other.
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise the same request goes out as a DOWNLOAD intent with autoplay
                        // set and the PendingIntent attached.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        Audio219364.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Queue a download without autoplay; live streams and tracks that cannot be cached are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(track.uri);
                            return true;
                        }
                        intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", track.uri);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; there is no intent path here.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            // Both groups simply play the row.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                Audio219364.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row the service is currently playing from this
            // playlist; for any other row the choice is accepted and ignored.
            case 16:
                if (this.mAudioService != null && this.playlist != null
                        && this.playlist.matches(this.mAudioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.mAudioService.startIndex = 0;
                    this.mAudioService.setAutoResume(false);
                    intent = new Intent(this.mAudioService.getPauseAction(), null, this, this.mAudioService.getClass());
                    this.startService(intent);
                    return true;
                }
                return true;
            case 17:
                if (this.mAudioService != null && this.playlist != null
                        && this.playlist.matches(this.mAudioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.mAudioService.startIndex = 0;
                    this.mAudioService.setAutoResume(false);
                    intent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
                    this.startService(intent);
                    return true;
                }
                return true;
            // Rewind: for the row playing here, seek to 0 and clear its stored cache progress; for
            // any other row only the stored progress is cleared, which needs the cache service.
            // The list redraws only when something changed.
            case 18:
                if (this.mAudioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.mAudioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.mAudioService.startIndex = 0;
                        this.mAudioService.setAutoResume(false);
                        this.mAudioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete the cached copy, directly or through a DELETE intent when the cache service
            // isn't bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(track.uri);
                            return true;
                        }
                        intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", track.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Wires the player bar, prepares the list, restores dialog and title state, then obtains the
     * playlist: with the manager busy it only restores the spinner; otherwise an expandable
     * playlist is loaded through the manager, and a plain one is built from the resource arrays
     * and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio219364_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id their own layout gives them.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.mPlay == null) {
            this.mPlay = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.mPlay != null) {
            this.mPlay.setOnClickListener(this);
        }

        if (this.mPause == null) {
            this.mPause = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.mPause != null) {
            this.mPause.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Setup the RecyclerView
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Declares that content changes do not resize the RecyclerView, so item updates need no
        // relayout of the list itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getDefault(this);
        }

        boolean trackInfoPending;
        // A restored pending track item counts like a showing dialog, which later chooses the 0
        // load age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // These keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                this.setTitleText(statusText);
            }

            this.startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is set only for a fresh launch that did not come from the notification;
        // an AutoPlayTrack extra is still honored either way.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, no second request is sent; its result
        // broadcast delivers the playlist.
        if (!Audio219364_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist can be expanded
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio219364_track_types, R.array.Audio219364_track_files);

            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // Loads the saved file with a maximum age of 86,400,000 ms (24 hours), or 0 when
                // the track-info dialog is showing or pending.
                this.loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio219364/playlist_696541_495624_219364";
                // Fills the builder from the four track resource arrays, then gives it the same
                // name, modes and class-name id as expandPlaylist uses.
                Playlist.PlaylistExpander filled = builder.fromResources(this, R.array.Audio219364_track_files, R.array.Audio219364_track_titles, R.array.Audio219364_track_descriptions, R.array.Audio219364_track_types);
                filled.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                filled.shuffleMode = this.getShuffleMode();
                filled.repeatMode = this.getRepeatMode();
                filled.id = this.getClass().getName();
                this.playlist = filled.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy the flags are computed here; on
                // recreation they came from the saved state.
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio219364_track_types, R.array.Audio219364_track_files);
            }

            if (Audio219364_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.mRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the theme; onToolbarSwatchReady may
        // recolor later.
        this.applyToolbarTheme(-1);
    }

    /**
     * The info dialog inflates a new view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; the progress dialog stops the running fetch when cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling removes the dialog too, so the next showDialog builds and prepares a
                // new one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            Audio219364.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
        if (optionsShareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now that the item is known.
        if (mNeedRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startRefreshWhenReady) {
                this.startRefreshProgress();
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
     * A running fetch is cancelled and the service reference dropped; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        this.mAudioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first because the expansion result calls refreshList,
                // which scrolls back to the saved row.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio219364.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus the playing item's uri
                // when shareable; with a stopped or missing service the playlist's current row is
                // described; if nothing results, the accent color's name fills the listening_to
                // string.
                String text = "";
                if (this.mAudioService != null && !this.mAudioService.isStopped()) {
                    String nowPlaying = this.mAudioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.mAudioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AccentColors.getName(this, this.accentColor))
                        : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but leave handled false, so the base class
                // still receives them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.mAudioService != null) {
                    Intent stopIntent = new Intent(this.mAudioService.getStopAction(), null, this, this.mAudioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the list position and playback state current even if the activity
        // is not resumed again.
        this.savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, station figures, description) shows
                // its heading, divider line and text only for a non-empty field and hides all
                // three otherwise; the title always shows, falling back to the no-title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            String title;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = this.getString(R.string.track_has_no_title);
                            }

                            text.setText(title);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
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

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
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

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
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

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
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

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                // Restore the scroll position of the dialog
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog has laid out its
                                    // content, when the scroll range is known.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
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
                    }
                }
                break;
            // Picks the fetch: live streams fetch remote metadata unless their uri equals
            // lastBadHtml, in which case the dialog opens at once with empty metadata; non-live
            // assets are read from the app's assets; other tracks are probed by uri.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        if (isNewBadHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            MetadataTask remoteTask = new MetadataTask(new TrackInfoResultListener(this, item));
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path example: folder "songs" and uri "a.mp3" open
                                // "songs/a.mp3"; a null or empty folder opens the uri as is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    // An asset that cannot be opened ends the fetch: task and
                                    // pending item are cleared, and on the next loop pass the
                                    // dialog shows the item's own title and description.
                                    this.handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }

                    }
                } else if (this.handler != null) {
                    // With no pending item (for example when the dialog is restored after the
                    // fetch already finished), the progress dialog is removed and the failure is
                    // told. The removal is posted rather than done inline because this runs while
                    // that same dialog is being prepared.
                    this.handler.post(new TrackInfoErrorToast(this));
                }
                break;
            default:
        }

    }

    /**
     * Each time the menu opens, the radio items in the shuffle and repeat submenus are checked to
     * match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                shuffleItem = subMenu.findItem(checkedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                repeatItem = subMenu.findItem(checkedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults[0] equal to 0 means PERMISSION_GRANTED; the granted type is applied to the
     * remembered row, and the pending state is cleared for every request code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.mPendingRequestCode = -1;
        this.mPendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable screen refreshes ads and resyncs with the manager: an EXPANDED
     * status triggers a new expansion, a SAVED one a load with a 24-hour maximum age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219364_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state so a recreated activity can reopen the dialog or restart the
     * fetch, plus the refresh-menu flags and the title text; the scroll offset is captured only
     * while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", this.mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with the START action unless already bound or binding, registers
     * the three local receivers, and resyncs the player bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // PLAYER_TYPE 0 matches the value sent by onClick's play and the download-and-play
            // intent.
            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.mPlayerConnection, Context.BIND_AUTO_CREATE);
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

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on leaving only for expandable playlists and only when the manager
        // is not already saving or expanding.
        if (mPlaylistIsExpandable && !Audio219364_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Pairs with the bind in onStart; serviceBinding is cleared too so the next onStart binds
        // again.
        if (this.serviceBound) {
            this.unbindService(this.mPlayerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so updatePlayerUi and the setters look them up afresh.
        this.mTitle = null;
        this.mSeekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 for the background leaves the controls' color alone; the foreground goes to
        // applyToolbarTheme, where -1 means use the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

        }

        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each row's cache record with the file on disk and with the service's playback,
     * off the main thread; the activity field must be set before execute. The loops stop early
     * once cancelled, and onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219364 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service known, the current row's state is updated as well; the other
                // branch only reconciles files.
                if (activity.mAudioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.mAudioService.getPlaylist());
                    AudioItem current = samePlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the flag when caching is
                                // unavailable or its file is missing; for example a downloaded
                                // record whose file is gone gets setDownloadedFlag(uri, false).
                                if (cached.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued records are queued again when auto-download is on,
                                // skipping live streams and tracks that cannot be cached.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its record unchanged.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.mAudioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                if (cached.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, even when it had already changed records.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    // Receivers

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results to the activity and, where allowed, to the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sendToService = true;
            if ("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the new one goes to the service only
                // when a service exists and holds either no playlist or one matching the old
                // playlist, so playback of another playlist is not disturbed.
                if (mAudioService == null || mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(playlist)) {
                    sendToService = false;
                }

                // The stored modes are read first and override whatever modes the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = Audio219364.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219364.this.getShuffleMode();
                Playlist loaded = Audio219364_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio219364.this.syncServicePlaylist(playlist);
                    Audio219364.this.refreshList();
                    Audio219364.this.updateModeIcons();
                    Audio219364.this.savePlaylist();
                    if (sendToService) {
                        mAudioService.setPlaylist(playlist);
                        mAudioService.startIndex = 0;
                    }
                    Audio219364.this.updatePlayerUi();
                    if (mAudioService != null && Audio219364.this.isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio219364.this.startBlink();
                    }
                }
                return;
            }

            if ("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: the tracks are expanded from the resource arrays
                // instead.
                Audio219364.this.expandPlaylist();
                return;
            }

            if ("com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (mAudioService == null || mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(playlist)) {
                    sendToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio219364.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219364.this.getShuffleMode();
                Playlist expanded = Audio219364_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio219364.this.syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (sendToService) {
                        mAudioService.setPlaylist(playlist);
                        mAudioService.startIndex = 0;
                    }
                }
                Audio219364.this.stopRefreshProgress();
                return;
            }

            // Only ERROR broadcasts carry a status to act on; ERROR_EXPANDING stops the spinner,
            // while saving and loading errors and PLAYLIST_SAVED change nothing on screen.
            if (!"com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrotia.lagunatallengkapoffline.Audio219364.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio219364.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the player bar, ignoring all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the time
                    // before any position arrives.
                    case Preparing:
                        if (mAudioService != null) {
                            setTitleText(mAudioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped blanks the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    Audio219364.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Even non-empty text blanks the title while the service is stopped, unless
                    // "no track" is showing; empty or missing text shows "no track".
                    if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // TRACK_CHANGED needs nothing here; only ERROR replaces the title, with its message
            // when present.
            if (!"com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays, first posted from updatePlayerUi; it stops
     * rescheduling once the service is not playing, the service is gone or the seek bar was
     * dropped, and a later updatePlayerUi restarts it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getPosition();
                    // -1 means an unknown position: the bar receives -1, which it clamps to its
                    // minimum, and the text shows 0:00.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        Audio219364.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(position);
                        Audio219364.this.setCurrentTimeText("0:00");
                    }

                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(this, 1000L);
                    }
                }

            }
        }
    };

}
