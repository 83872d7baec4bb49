/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, skip, shuffle and repeat actions to a bound AudioService, either
 * through start intents or through direct calls. Playback changes come back as local broadcasts,
 * which AudioServiceReceiver turns into updates of the buttons, seek bar and track title; while a
 * track plays, a runnable also re-reads the position every second. Playlists are either built
 * directly from resource arrays or loaded, expanded and saved by a separate playlist manager
 * service, which reports back through PlaylistManagerReceiver. The service binding and the three
 * local receivers exist only between onStart and onStop, so code that reads audioService or the
 * receivers must tolerate null. Per-track context menu actions set ringtones and other sounds
 * after permission checks, share text, control caching, or fetch track details into a dialog whose
 * contents survive recreation through the saved instance state.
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
 * The same instance acts as the click listener for the player buttons and as both callbacks of
 * AudioListAdapter, which is why refreshList passes this three times to the adapter constructor.
 */
public class Audio219379 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Created once in the static initializer and shared by every instance; isParentReachable asks
     * it whether the parent screen can be reached, using the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean enabled = true;
    /**
     * Toolbar swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * A value of -1 means no accent color has been picked yet; onCreate replaces it with the
     * default from AccentColors. Share actions use its name as fallback text when nothing else is
     * available.
     */
    int defaultColor;
    /**
     * The text last written to the track title view. It is saved in the instance state, and
     * refreshPlaybackUi and the broadcast handlers compare it with the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Becomes true whenever bindService is called and is reset only in onStop. Together with
     * serviceBound it keeps onStart from issuing a second bind while one is outstanding or active.
     */
    private boolean bindPending;
    /**
     * Live service instance taken from the binder. It stays non-null after onStop unbinds and is
     * cleared only in onDestroy, so callers check isPlayingThisPlaylist rather than null alone.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means no specific
     * track. It is consumed once, either by refreshList or by onServiceConnected, whichever finds
     * both the playlist and the service present.
     */
    private int autoPlayTrack;
    /**
     * True only on a fresh creation that did not come from a notification. It asks for track 0 to
     * be played once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Volatile because it may be read and written from more than one thread. isNewHtml compares a
     * stream URI against it, and a match makes onPrepareDialog skip the metadata download. It is
     * saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a background reconciliation does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Together with the next four flags, this controls which context and options menu entries
     * appear. The constructor sets all five to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the track resources need the playlist manager to expand them. It then decides
     * between loading through the manager and building the list directly, and whether onStop and
     * onRestart save or reload. It is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu starts the animation once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private int displayRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own copy of the playlist. It may be the same object the service holds or a
     * separate one that "matches" it; many actions check the service's playlist against it before
     * controlling playback.
     */
    private Playlist playlist;
    /**
     * Sound request waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It
     * also serves as the runtime permission request code, so onRequestPermissionsResult can tell
     * the three kinds apart.
     */
    private int pendingType;
    /**
     * Playlist index of the track waiting for the permission flow; -1 means none. It is reset
     * together with pendingType on every exit path of that flow.
     */
    private int pendingPosition;
    private PlayerType playerType;
    private SeekBar seekBar;
    private Toast toast;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for enabled controls. It keeps the constructor's initial value until applyColors
     * replaces it from the theme or from a toolbar swatch.
     */
    private int activeColor;
    /**
     * Tint for shuffle and repeat indicators when their mode is off. applyColors derives it from
     * activeColor.
     */
    private int inactiveColor;
    /**
     * Next visibility the blinker applies to the current-time view; it is flipped on each blinker
     * step.
     */
    private boolean blinkOn;
    private Blinker blinker;
    /**
     * Self-reposting seek bar updater; refreshPlaybackUi starts it whenever the service is playing
     * a track.
     */
    private Runnable progressUpdater;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Track-info
     * callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved with the instance state and restored after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open. It is cleared by that dialog's OK and cancel
     * handlers, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is parcelled into the instance state so a fetch that
     * was cut off by recreation can restart.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It can be cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask infoTask;
    private PendingCacheRequest pendingCacheRequest;
    /**
     * Gives the cache service its file names as soon as it connects.
     */
    private ServiceConnection cacheConnection;
    /**
     * Callbacks for the AudioService binding. They reconcile playlists and handle auto-play on
     * connect.
     */
    private ServiceConnection audioConnection;
    
    /**
     * Sets defaults and builds the runnables and service connections. Views do not exist yet, so
     * every callback here looks views up or null-checks them when it runs.
     */
    public Audio219379() {
        this.defaultColor = -1;
        this.bindPending = false;
        this.serviceBound = false;
        this.autoPlayTrack = -1;
        this.autoPlayPending = false;
        this.needRefreshAction = false;
        this.displayRotation = -1;
        this.pendingType = -1;
        this.pendingPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        // Each step shows the current-time view if blinkOn was true and hides it otherwise, then
        // flips the flag. Successive steps therefore alternate the view, which is used to signal a
        // paused track.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio219379.this.currentTimeView != null) {
                    final TextView timeView = Audio219379.this.currentTimeView;
                    int visibility;
                    if (Audio219379.this.blinkOn) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    timeView.setVisibility(visibility);
                    Audio219379.this.blinkOn = !Audio219379.this.blinkOn;
                }
            }
        });
        // Reads the service position into the seek bar and the time label; a position of -1 shows
        // "0:00". It re-posts itself one second later only while the service is playing, so the
        // loop ends on pause or stop. The seekBar check also ends it after onStop clears that
        // field.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio219379.this.audioService != null && Audio219379.this.seekBar != null) {
                    final int position = Audio219379.this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        Audio219379.this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    }
                    else {
                        Audio219379.this.seekBar.setProgress(position);
                        format = "0:00";
                    }
                    Audio219379.this.setCurrentTime(format);
                    if (Audio219379.this.audioService.isPlaying()) {
                        Audio219379.this.seekBar.postDelayed(Audio219379.this.progressUpdater, 1000L);
                    }
                }
            }
        };
        this.handler = new Handler();
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder that holds a reference to the
                // service instance, which is taken directly instead of going through IPC calls.
                Audio219379.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio219379.this.cacheBound = true;
                // switchTo is called before ensureLoaded, so the second file is loaded after the
                // service has switched to the first one.
                Audio219379.this.audioCacheService.switchTo("audio_cache.dat");
                Audio219379.this.audioCacheService.ensureLoaded("Audio219379_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio219379.this.cacheBound = false;
                // A request waiting for the cache connection is dropped when the service goes
                // away.
                Audio219379.this.pendingCacheRequest = null;
            }
        };
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The UI refresh and the blink restart below need this reference, so it is stored
                // first.
                Audio219379.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio219379.this.serviceBound = true;
                Audio219379.this.refreshPlaybackUi();
                // Restarts the blinking time display when the screen comes back to a track that
                // was left paused on this playlist.
                if (Audio219379.this.audioService != null && Audio219379.this.isPlayingThisPlaylist() && Audio219379.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio219379.this.blinker != null) {
                    Audio219379.this.blinker.start();
                }
                // Reconciles the two playlists. If the service has a non-empty playlist that
                // matches ours, the service's object is adopted so its current index and state
                // carry over to the list rows. If the service has none or an empty one, ours is
                // handed to it. A non-empty, unrelated service playlist is left as it is.
                if (Audio219379.this.playlist != null && Audio219379.this.audioService != null) {
                    final Playlist playlist = Audio219379.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio219379.this.playlist.matches(playlist)) {
                            Audio219379.this.playlist = playlist;
                            Audio219379.this.audioService.startIndex = 0;
                            Audio219379.this.audioService.setAutoResume(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter)Audio219379.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Audio219379.this.audioService.setPlaylist(Audio219379.this.playlist);
                        Audio219379.this.audioService.startIndex = 0;
                        Audio219379.this.audioService.setAutoResume(false);
                    }
                    // An explicit AutoPlayTrack index wins over the generic pending auto-play.
                    // Both flags are cleared once used, so the play happens once per launch.
                    // As in refreshList, a service already playing or paused on this list is not
                    // interrupted.
                    final boolean canAutoPlay = Audio219379.this.audioService.isStopped() || (Audio219379.this.audioService.isPaused() && !Audio219379.this.playlist.matches(Audio219379.this.audioService.getPlaylist()));
                    if (Audio219379.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Audio219379.this.playTrack(Audio219379.this.autoPlayTrack);
                        }
                        Audio219379.this.autoPlayTrack = -1;
                        Audio219379.this.autoPlayPending = false;
                    }
                    else if (Audio219379.this.autoPlayPending) {
                        if (canAutoPlay) {
                            Audio219379.this.playTrack(0);
                        }
                        Audio219379.this.autoPlayPending = false;
                    }
                }
                // The indicators are refreshed after every connect because getShuffleMode and
                // getRepeatMode can fall back to the service when preferences are unavailable.
                Audio219379.this.updateShuffleIndicator(Audio219379.this.getShuffleMode());
                Audio219379.this.updateRepeatIndicator(Audio219379.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio219379.this.serviceBound = false;
            }
        };
    }
    
    /**
     * Builds share text for one item: title plus the non-empty parts of artist, album and year in
     * parentheses, plus " " and the URI when the item is shareable. With no title, the URI alone
     * is used. For example, title "Song", empty artist, album "Best" and year "1999" give "Song
     * (Best, 1999)". The result is wrapped in the listening_to string resource.
     */
    private String formatNowPlaying(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    title = s + ")";
                }
                // A shareable item also gets its URI; the space is added only when there is text
                // before it.
                if (audioItem.isShareable()) {
                    String s2;
                    if (title.length() > 0) {
                        s2 = title + " ";
                    }
                    else {
                        s2 = title;
                    }
                    string = s2 + audioItem.uri;
                }
                else {
                    string = title;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    string = audioItem.uri;
                }
            }
        }
        // The wrapper is applied even when the inner text is empty, so callers receive the
        // resource's fixed wording around an empty argument.
        return this.getString(R.string.listening_to, new Object[] { string });
    }
    
    /**
     * Second step of setting a sound, after system-settings access is confirmed. It records the
     * request, then asks for storage permission (with a rationale dialog when the platform
     * recommends one) or, if permission is already granted, applies the sound at once. When
     * permission is requested, the type doubles as the request code and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestSetSound(final int pendingType, final int pendingPosition) {
        this.pendingType = pendingType;
        this.pendingPosition = pendingPosition;
        // Any result other than 0 (PERMISSION_GRANTED) means storage access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 is the positive button and -2 the negative one. Only the positive
                        // path keeps the pending values, because onRequestPermissionsResult still
                        // needs pendingPosition.
                        switch (n) {
                            default: {
                                Audio219379.this.pendingType = -1;
                                Audio219379.this.pendingPosition = -1;
                                return;
                            }
                            case -1: {
                                // pendingType is read again here rather than captured, because the
                                // dialog can outlive the call that showed it.
                                ActivityCompat.requestPermissions(Audio219379.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio219379.this.pendingType);
                                return;
                            }
                            case -2: {
                                Audio219379.this.pendingType = -1;
                                Audio219379.this.pendingPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio219379.this.pendingType = -1;
                        Audio219379.this.pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
            }
        }
        else {
            // Menu type 3 (alarm) becomes ringtone type 4 here, matching the types getTypeLabel
            // accepts: 1, 2 and 4.
            switch (pendingType) {
                case 1: {
                    this.setSound(pendingPosition, 1);
                    break;
                }
                case 2: {
                    this.setSound(pendingPosition, 2);
                    break;
                }
                case 3: {
                    this.setSound(pendingPosition, 4);
                    break;
                }
            }
            // Cleared after the synchronous path so a later permission result cannot apply the
            // same request again.
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist, passing n as the maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes 0 when track info was on screen or being fetched, and 86,400,000 (24 hours)
     * otherwise.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.action.LOAD", null, this, Audio219379_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219379_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * Callback target of the info fetches. It may run off the UI thread, so it clears the task
     * state at once and posts the dialog work through handler. The runnable reads the item
     * parameter, not the field, because the field was just cleared.
     */
    void showTrackInfo(final AudioItem pendingItem, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the "getting info" progress dialog before the result dialog opens.
                    Audio219379.this.removeDialog(3);
                    String s3;
                    // The comparison with StreamMetadata.empty() is by reference, so only that
                    // exact object counts as "no metadata". With metadata present, the stream's
                    // song title follows the item title after a blank line, and a status block
                    // lists listener counts and bitrate.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        String s;
                        if (metadata.getSongTitle().length() > 0) {
                            s = pendingItem.title + property + property + metadata.getSongTitle();
                        }
                        else {
                            s = pendingItem.title;
                        }
                        Audio219379.this.trackInfoTitle = s;
                        String s2;
                        if (metadata.online != 0) {
                            s2 = Audio219379.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            s2 = Audio219379.this.getString(R.string.metadata_status_offline);
                        }
                        s3 = s2 + property + Audio219379.this.getString(R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.uniqueListeners }) + property + Audio219379.this.getString(R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners }) + property + Audio219379.this.getString(R.string.metadata_max_listeners, new Object[] { metadata.maxListeners }) + property + Audio219379.this.getString(R.string.metadata_bitrate, new Object[] { metadata.bitrate });
                    }
                    else {
                        Audio219379.this.trackInfoTitle = pendingItem.title;
                        s3 = "";
                    }
                    Audio219379.this.trackInfoShoutcast = s3;
                    // This path fills only the title, the metadata block and the description, so
                    // the other fields are blanked to keep values from a previous track out of the
                    // dialog.
                    Audio219379.this.trackInfoArtist = "";
                    Audio219379.this.trackInfoAlbum = "";
                    Audio219379.this.trackInfoYear = "";
                    Audio219379.this.trackInfoDescription = pendingItem.description;
                    Audio219379.this.trackInfoScrollY = 0;
                    Audio219379.this.showingTrackInfo = true;
                    // Showing dialog 2 makes onPrepareDialog copy these fields into the views,
                    // since showingTrackInfo is now true.
                    Audio219379.this.showDialog(2);
                    Audio219379.this.isNewHtml(pendingItem.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE changes only the tint and keeps whatever icon is set. Every other mode resets the
     * shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, then saves it under
     * PLAYLIST_MODE. The service playlist is reshuffled only when its order differs from the local
     * one or no local one exists. When both references point to the same object, it was already
     * shuffled above and is not shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        boolean b = false;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    b = true;
                }
                if (b) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode, which reads preferences, sees
                // the new mode right away.
                edit.commit();
            }
        }
        // Options-menu callers pass null, so only the indicator-button path shows a toast.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Uses the repeat-one icon with the active tint for ONE_TRACK, the plain repeat icon with the
     * active tint for ALL_TRACKS, and the plain icon with the inactive tint for OFF and any other
     * value.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Pushes the mode to the service and to the local playlist, refreshes the indicator and saves
     * the mode name under REPEAT_MODE. getRepeatMode reads it back from there.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Both buttons report to the same listener, which tells them apart by the which argument (-1
     * positive, -2 negative). Dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(final String title, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * The pause button shows only when the caller says playback is active and the service is
     * playing this screen's playlist; otherwise the play button shows. The buttons are looked up
     * lazily because views may not exist yet.
     */
    private void updatePlayButtons(final boolean b) {
        final boolean playing = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new. A null URI returns false.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * Without a bound cache service or with an empty name this returns false without touching the
     * file system.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * First step of setting a sound when the app cannot yet modify system settings. It records the
     * request and, on confirmation, opens the system screen for this package with request code 50.
     * onActivityResult checks access again and continues with requestSetSound.
     */
    private void requestWriteSettings(final int pendingType, final int pendingPosition) {
        this.pendingType = pendingType;
        this.pendingPosition = pendingPosition;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio219379.this.pendingType = -1;
                        Audio219379.this.pendingPosition = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        Audio219379.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Audio219379.this.pendingType = -1;
                        Audio219379.this.pendingPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio219379.this.pendingType = -1;
                Audio219379.this.pendingPosition = -1;
            }
        });
    }
    
    // Mirrors the service's playlist state into a freshly loaded playlist and hands it to the service.
    private void attachPlaylistToService(final Playlist playlist) {
        // When the service already holds a playlist, its state is copied onto the new one first; a
        // service playlist unrelated to both the old and the new one is left untouched. To find
        // the current track, the service's own index is trusted only if it still points at the
        // service's current item; otherwise the item is searched for in the new list, first as an
        // object and then by URI. For example, if the current item sits at index 3 in the service
        // list and index 5 in the new list, the new list's index becomes 5.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !servicePlaylist.getItem(currentIndex).isSameAs(this.audioService.getCurrentItem())) {
                        final AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the playback state lets the list rows show the right play or pause marks
                // for the adopted list.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            // Runs whenever the service is bound and a list is given: whether or not the service
            // had a playlist, the new list replaces it and startIndex is reset to 0.
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * One Toast object is reused, so a quick series of messages replaces the text on screen
     * instead of queueing separate toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * n == -1 means "take the color from the theme": the primary text color of the toolbar theme,
     * if that attribute resolves. The inactive tint is then derived from the active one through
     * the same theme, and stays equal to it when the theme cannot be resolved. Afterwards every
     * player control that exists in the layout is tinted.
     */
    private void applyColors(final int n) {
        if (n == -1) {
            final int resolveAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, resolveAttr));
            }
        }
        else {
            this.activeColor = n;
        }
        this.inactiveColor = this.activeColor;
        final int resolveAttr2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolveAttr2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resolveAttr2), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device has a phone. Each failure shows its
     * own toast. On success SetRingtoneService does the work, and its result comes back to
     * SetRingtoneReceiver. n2 must be 1, 2 or 4, because the error messages call getTypeLabel,
     * which throws for any other value.
     */
    private void setSound(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!this.hasPhone() && n2 == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        }
                        else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", n2);
                            this.startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeLabel(n2) }), 1).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeLabel(n2) }), 1).show();
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Selects the track in the local list and, if the adapter has an item there and the service is
     * known, hands the list to the service and starts it with the index. If the adapter or service
     * is missing, only the local selection changes.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (audioListAdapter != null) {
            audioItem = (AudioItem)audioListAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // write the new now-playing text.
            this.trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the UI later.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.audioConnection, 1);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the ringtone type codes to labels: 1 ringtone, 2 notification, 4 alarm. Any other
     * value, including the menu type 3, throws IllegalArgumentException.
     */
    private String getTypeLabel(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }
    
    /**
     * Records the text even when no title view exists, so later comparisons against no_track and
     * the saved state still see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file afterwards. An empty playlist with this screen's name, modes and id is set as
     * the manager's current playlist before the service starts, for the manager to fill. The
     * result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio219379_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio219379/" + "playlist_696541_495624_219379";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio219379_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219379_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219379_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219379_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219379_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219379_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll index saved by savePosition. Auto-play runs only once both the playlist and the
     * service are present; otherwise the request stays pending for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219379));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // An explicit track wins over the generic request. In both cases autoPlayPending is
        // cleared at the end, so a launch that named a track does not also start track 0 later.
        if (this.autoPlayTrack >= 0) {
            final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
            // A requested track is played only while the service is stopped, or when it is
            // paused on a different playlist. A service already playing or paused on this list is
            // not interrupted.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlayPending) {
                return;
            }
            final boolean sameAs2 = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }
    
    /**
     * Shared preferences file for shuffle and repeat modes. The list position uses the activity's
     * private preferences from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", 0);
    }
    
    /**
     * Returns the saved mode name, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name. The fallback to the
     * playlist, the service and then OFF runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode2;
        if (prefs != null) {
            repeatMode2 = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode2 = null;
        }
        if (repeatMode2 == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
            repeatMode2 = repeatMode;
        }
        return repeatMode2;
    }
    
    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and
     * PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode2;
        if (prefs != null) {
            shuffleMode2 = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode2 = null;
        }
        if (shuffleMode2 == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            shuffleMode2 = shuffleMode;
        }
        return shuffleMode2;
    }
    
    /**
     * Stores the first fully visible row, or 0 when the layout reports -1 (for example while the
     * list is empty). The playback state and current index of the playlist are stored with it.
     * refreshList reads listIndex back to scroll.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * The main check used across the screen: the service's playlist must match this screen's.
     * Controls, seek events and service broadcasts act on playback only when this is true.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 no runtime grant is needed to change system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * A missing TelephonyManager counts as having a phone. Only phone type 0 (PHONE_TYPE_NONE)
     * reports no phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Shows a spinner in the refresh item. If the menu has not been created yet, the request is
     * remembered, and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new ProgressBar(this));
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    /**
     * Also cancels a deferred start, so a spinner cannot appear after the work it stood for has
     * finished.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Rebuilds the controls from the service's current state. The seek bar is looked up on every
     * call because onStop clears the field. When this playlist is not the one playing, everything
     * resets to "no track" and the list is redrawn so row highlights clear.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when it has not been set or still shows the
                    // no_track text, so an error message or custom text stays on screen.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTime(format);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user (b true) move playback, and only when the service
                // is playing this playlist. The time label follows the thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && Audio219379.this.audioService != null) {
                            if (Audio219379.this.isPlayingThisPlaylist()) {
                                Audio219379.this.audioService.seekTo(n);
                            }
                            Audio219379.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The manager saves whatever is its current playlist, so this screen's list is installed there
     * first.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.action.SAVE", null, this, Audio219379_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219379_playlist.json");
        Audio219379_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * The view is made visible again because the blinker may have stopped on a hidden step.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onItemClick(final int n) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry encodes its action in the group id and the row position in the item id;
     * onContextItemSelected decodes both. Groups used here: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhone()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219379_activity_title);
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
        return Audio219379.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 comes from requestWriteSettings. If settings access was granted in the
     * meantime, the saved request moves on to the storage permission step; otherwise it is
     * discarded. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingPosition != -1) {
                    this.requestSetSound(this.pendingType, this.pendingPosition);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play hands the local playlist to the service and starts the current index (0 without a
     * playlist); pause and stop forward the matching service actions. Prev and next control the
     * service only when it is playing this playlist; otherwise they move the local selection and
     * redraw the list without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between the two shuffle modes based on the saved mode, not on
            // the playlist field.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast for the new mode.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Group ids choose the action and item ids carry the row position. Item id -1 and unknown
     * groups go to the superclass. Any other known group returns true, even when it falls out of
     * the switch without doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Sound groups check settings access first and ask for it if missing; the storage
            // permission follows in requestSetSound. Both steps keep the group number (1, 2 or 3)
            // as the pending type.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String string = this.formatNowPlaying(item);
                            // If the built text turns out empty, the accent color name fills the
                            // listening_to template instead.
                            if (string.length() == 0) {
                                string = this.getString(R.string.listening_to, new Object[] { AccentColors.getName(this, this.defaultColor) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Group 13 cancels an active download; it needs the bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Group 12 queues a download without auto-play. It calls the bound cache service
            // directly when available and otherwise starts the service with a DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item3.uri);
                            return true;
                        }
                        final Intent intent2 = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item3.uri);
                        intent2.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                        this.startService(intent2);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Group 11 downloads a track and then plays it. The play request is wrapped in a
            // PendingIntent that the cache service fires when the download is done. A fresh
            // request code from IdGenerator keeps separate requests from sharing one
            // PendingIntent. The intent carries the playlist id, the manager prefix and a
            // PendingIntent for loading this screen's saved playlist.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item4.title;
                        final Intent intent3 = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
                        intent3.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", itemId);
                        intent3.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent3.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent3.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219379_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent3.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio219379_PlaylistManager.createLoadIntent(this, "Audio219379_playlist.json");
                        intent3.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, intent3, 0);
                        // Without the PendingIntent the download would finish with nothing to
                        // start, so the action stops here with an error toast.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item4.uri, false, true, service);
                        }
                        else {
                            final Intent intent4 = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item4.uri);
                            intent4.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                            intent4.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", service);
                            this.startService(intent4);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    break;
                }
                break;
            }
            // Group 6 only records the item and opens the progress dialog; the fetch starts in
            // onPrepareDialog, which runs each time that dialog is shown.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        item5.type.isLiveStream();
                        this.pendingItem = item5;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Group 19 deletes a cached file, directly through the bound cache service or through
            // a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item6.uri);
                            return true;
                        }
                        final Intent intent5 = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent5.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", item6.uri);
                        this.startService(intent5);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Group 17 stops playback only when the chosen row is the current track of the
            // playlist the service is playing; any other row does nothing.
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                boolean b = false;
                if (sameAs) {
                    final boolean currentIndex = this.playlist.isCurrentIndex(itemId);
                    b = false;
                    if (currentIndex) {
                        b = true;
                    }
                }
                if (b) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Group 18 restarts a track. If it is the one playing, the player seeks to 0. Either
            // way the stored cache progress for its URI is reset to 0 when the cache service is
            // bound, and the list is redrawn.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                final boolean sameAs2 = this.playlist.matches(this.audioService.getPlaylist());
                boolean b2 = false;
                if (sameAs2 && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    }
                    b2 = true;
                }
                else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    b2 = true;
                }
                if (b2) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                    break;
                }
                break;
            }
            // Group 16 pauses, under the same current-track condition as stop.
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                final boolean sameAs3 = this.playlist.matches(this.audioService.getPlaylist());
                boolean b3 = false;
                if (sameAs3) {
                    final boolean currentIndex3 = this.playlist.isCurrentIndex(itemId);
                    b3 = false;
                    if (currentIndex3) {
                        b3 = true;
                    }
                }
                if (b3) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }
    
    /**
     * Order matters here: views must exist before the listeners are attached and the colors
     * applied, and the saved state is restored before the playlist source is chosen, because it
     * changes the max age passed to loadPlaylist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio219379_activity_title);
        // The controls bar is inflated from a stub; if inflation yields nothing, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AccentColors.getDefault(this);
        }
        boolean b = false;
        // b records whether the track info dialog was open or a fetch was in progress. Either case
        // makes loadPlaylist get a max age of 0 instead of 86,400,000.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            b = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                b = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlayPending2 = false;
        // Auto-play of track 0 is requested only on a fresh creation not opened from a
        // notification, so rotation or a return from the notification does not restart playback.
        if (bundle == null) {
            autoPlayPending2 = !fromNotification;
        }
        this.autoPlayPending = autoPlayPending2;
        // While the manager is not already loading, expandable resources are loaded through the
        // manager and plain ones become a playlist right here. While a load is in progress, only
        // the flags and the spinner are set up, and the list arrives through
        // PlaylistManagerReceiver.
        if (!Audio219379_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219379_track_types, R.array.Audio219379_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n = 0L;
                if (!this.showingTrackInfo && !b) {
                    n = 86400000L;
                }
                this.loadPlaylist(n);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio219379/" + "playlist_696541_495624_219379";
                final Playlist.PlaylistExpander fromResources = playlistExpander.fromResources(this, R.array.Audio219379_track_files, R.array.Audio219379_track_titles, R.array.Audio219379_track_descriptions, R.array.Audio219379_track_types);
                fromResources.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                fromResources.shuffleMode = this.getShuffleMode();
                fromResources.repeatMode = this.getRepeatMode();
                fromResources.id = this.getClass().getName();
                this.playlist = fromResources.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219379_track_types, R.array.Audio219379_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio219379_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors for the theme colors; onToolbarSwatchReady can apply a swatch color
        // later.
        this.applyColors(-1);
    }
    
    /**
     * Managed dialogs: 2 shows track info in a custom view kept in trackInfoView, and 3 is an
     * indeterminate "getting info" dialog. Both dismissal paths of dialog 2 clear showingTrackInfo
     * so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio219379.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio219379.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, and removeDialog discards the
                // dialog so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio219379.this.infoTask != null) {
                            Audio219379.this.infoTask.cancel(true);
                            Audio219379.this.infoTask = null;
                            Audio219379.this.pendingItem = null;
                            Audio219379.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * The share item is forced into the action bar (mode 2, always). The refresh item stays only
     * when needRefreshAction is set, and a spinner requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * A running fetch is cancelled so its callback does not build dialogs for a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Options that return false (shuffle and unknown items, plus repeat without a playlist) are
     * also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before refreshing, so refreshList can return to it
                // when the expanded list arrives.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode2;
                    if (menuItem.getItemId() == R.id.repeat_mode_off) {
                        repeatMode2 = Playlist.RepeatMode.OFF;
                    }
                    else if (menuItem.getItemId() == R.id.repeat_mode_single) {
                        repeatMode2 = Playlist.RepeatMode.ONE_TRACK;
                    }
                    else {
                        repeatMode2 = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    this.setRepeatMode(repeatMode2, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text plus the current item's URI
                // when it is shareable. Without a track in the service it comes from the local
                // current item. If nothing is found, the accent color name fills the listening_to
                // template.
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        String s;
                        if (string.length() > 0) {
                            s = string + " ";
                        }
                        else {
                            s = string;
                        }
                        string = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                String string2 = string;
                if (string.length() == 0) {
                    string2 = this.getString(R.string.listening_to, new Object[] { AccentColors.getName(this, this.defaultColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string2);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Saving here means the list position and player state are stored whenever the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }
    
    /**
     * For dialog 3 it starts the fetch for pendingItem. For a live stream, a URI that differs from
     * lastBadHtml is downloaded with MetadataTask, and a matching one shows the dialog at once
     * with empty metadata. Other tracks are read with AssetInfoTask from the app's assets, or with
     * StreamInfoTask from the URI. For dialog 2 it copies the stored fields into the views and
     * hides each section whose text is empty.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n != 2) {
            if (n == 3) {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (this.isNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            final MetadataTask.DownloadListener trackInfoCallback = new Audio219379_TrackInfoResultListener(this, pendingItem);
                            final MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
                            this.infoTask = metadataTask;
                            metadataTask.execute(new String[] { pendingItem.uri });
                            return;
                        }
                        this.showTrackInfo(pendingItem, StreamMetadata.empty());
                        return;
                    }
                    this.pendingItem = pendingItem;
                    final TrackInfoCallback trackInfoCallback2 = new Audio219379_TrackInfoReceiver(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback2);
                        this.infoTask = assetInfoTask;
                        try {
                            final String url = pendingItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder: folder "tracks"
                            // with URI "a.mp3" opens "tracks/a.mp3", while an empty or null folder
                            // opens "a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException obj) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // fallback handler is posted, so a result still arrives without a
                            // task.
                            obj.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio219379_TrackInfoFallback(this, pendingItem));
                            }
                        }
                        return;
                    }
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback2);
                    this.infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { pendingItem.uri });
                    return;
                }
                // Showing dialog 3 with no item to fetch posts an error toast.
                if (this.handler != null) {
                    this.handler.post(new Audio219379_TrackInfoErrorToast(this));
                }
            }
            return;
        }
        // The view is filled only while the dialog is logically open; this guards against stale
        // prepares.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            String text;
            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                text = this.trackInfoTitle;
            }
            else {
                text = this.getString(R.string.track_has_no_title);
            }
            textView.setText(text);
        }
        final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
        final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (viewById != null) {
                viewById.setVisibility(View.VISIBLE);
            }
            if (viewById2 != null) {
                viewById2.setVisibility(View.VISIBLE);
            }
            if (textView2 != null) {
                textView2.setText(this.trackInfoArtist);
                textView2.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (viewById != null) {
                viewById.setVisibility(View.GONE);
            }
            if (viewById2 != null) {
                viewById2.setVisibility(View.GONE);
            }
            if (textView2 != null) {
                textView2.setVisibility(View.GONE);
            }
        }
        final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
        final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
        final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (viewById3 != null) {
                viewById3.setVisibility(View.VISIBLE);
            }
            if (viewById4 != null) {
                viewById4.setVisibility(View.VISIBLE);
            }
            if (textView3 != null) {
                textView3.setText(this.trackInfoAlbum);
                textView3.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (viewById3 != null) {
                viewById3.setVisibility(View.GONE);
            }
            if (viewById4 != null) {
                viewById4.setVisibility(View.GONE);
            }
            if (textView3 != null) {
                textView3.setVisibility(View.GONE);
            }
        }
        final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
        final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
        final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (viewById5 != null) {
                viewById5.setVisibility(View.VISIBLE);
            }
            if (viewById6 != null) {
                viewById6.setVisibility(View.VISIBLE);
            }
            if (textView4 != null) {
                textView4.setText(this.trackInfoYear);
                textView4.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (viewById5 != null) {
                viewById5.setVisibility(View.GONE);
            }
            if (viewById6 != null) {
                viewById6.setVisibility(View.GONE);
            }
            if (textView4 != null) {
                textView4.setVisibility(View.GONE);
            }
        }
        final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (viewById7 != null) {
                viewById7.setVisibility(View.VISIBLE);
            }
            if (viewById8 != null) {
                viewById8.setVisibility(View.VISIBLE);
            }
            if (textView5 != null) {
                textView5.setText(this.trackInfoShoutcast);
                textView5.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (viewById7 != null) {
                viewById7.setVisibility(View.GONE);
            }
            if (viewById8 != null) {
                viewById8.setVisibility(View.GONE);
            }
            if (textView5 != null) {
                textView5.setVisibility(View.GONE);
            }
        }
        final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
        final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
        final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (viewById9 != null) {
                viewById9.setVisibility(View.VISIBLE);
            }
            if (viewById10 != null) {
                viewById10.setVisibility(View.VISIBLE);
            }
            if (textView6 != null) {
                textView6.setText(this.trackInfoDescription);
                textView6.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The saved scroll offset is applied in a post, after the new text has been
                    // laid out; scrolling earlier would be limited by the old content height.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio219379.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
            if (viewById9 != null) {
                viewById9.setVisibility(View.GONE);
            }
            if (viewById10 != null) {
                viewById10.setVisibility(View.GONE);
            }
            if (textView6 != null) {
                textView6.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int n;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    n = R.id.shuffle_mode_off;
                }
                else {
                    n = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(n);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n2 = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        n2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n2 = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 are the pending types from requestSetSound; a first grant result of 0
     * means granted, and type 3 maps to ringtone type 4. The pending request is cleared afterwards
     * in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setSound(this.pendingPosition, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setSound(this.pendingPosition, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setSound(this.pendingPosition, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }
    
    /**
     * For expandable playlists, returning to the screen continues the manager's last step: an
     * EXPANDED status triggers another expansion, and a SAVED status reloads the file with a
     * 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio219379_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Sets the flag before delegating, so the state reads as retaining from this call until the
     * next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The keys must match those read in onCreate, including the spelling "LastBad7Html". The
     * scroll offset is read from the live view only while the info dialog is showing; otherwise
     * the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds with the START action and flag 1 (BIND_AUTO_CREATE) unless a bind is active or
     * outstanding. It then registers the three local receivers if they are absent and redraws the
     * controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending stays set until onStop, so repeated onStart calls before a connection
        // arrives do not bind twice.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }
    
    /**
     * Expandable playlists are saved unless the manager is already saving. The service is unbound
     * and the receivers are removed to match onStart. Cached views are dropped so the next start
     * looks them up again, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio219379_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * n is -1 when no toolbar color is available; n2 goes to applyColors, where -1 means "use the
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(n2);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    static {
        Audio219379.parentChecker = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Its onReceive is empty; this file does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Handles broadcasts from the audio service. Every broadcast is ignored unless the service is
     * playing this screen's playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio219379.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                // Preparing resets the position and shows the pause button; Playing rebuilds the
                // controls, which also restarts the position loop; Paused starts the blinking
                // time; Stopped resets the time and blanks a custom title. The list is redrawn
                // after every state change so rows show the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio219379.this.audioService != null) {
                            Audio219379.this.setTrackTitle(Audio219379.this.audioService.getNowPlayingText());
                        }
                        Audio219379.this.updatePlayButtons(true);
                        Audio219379.this.stopBlinking();
                        if (Audio219379.this.seekBar != null) {
                            Audio219379.this.seekBar.setProgress(0);
                        }
                        Audio219379.this.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        Audio219379.this.refreshPlaybackUi();
                        Audio219379.this.updatePlayButtons(true);
                        Audio219379.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio219379.this.updatePlayButtons(false);
                        if (Audio219379.this.blinker != null) {
                            Audio219379.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (Audio219379.this.seekBar == null) {
                            Audio219379.this.seekBar = (SeekBar)Audio219379.this.findViewById(R.id.seekbar);
                        }
                        if (Audio219379.this.seekBar != null) {
                            Audio219379.this.seekBar.setProgress(0);
                        }
                        Audio219379.this.setCurrentTime("0:00");
                        Audio219379.this.updatePlayButtons(false);
                        Audio219379.this.stopBlinking();
                        // A stopped track leaves an empty title, except when the title already
                        // reads no_track.
                        if (Audio219379.this.statusText != null && !Audio219379.this.statusText.equals(Audio219379.this.getString(R.string.no_track))) {
                            Audio219379.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio219379.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (Audio219379.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    Audio219379.this.seekBar.setProgress(position);
                    Audio219379.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text shows no_track. New text is blanked while the service is
                // stopped and the title holds custom text, so a stopped screen does not show a
                // stale track name.
                String text = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio219379.this.audioService != null && Audio219379.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio219379.this.statusText != null && !Audio219379.this.statusText.equals(Audio219379.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio219379.this.getString(R.string.no_track);
                }
                Audio219379.this.setTrackTitle(text);
            }
            else if (!"com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action) && "com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio219379.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch does anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
    
    /**
     * Background pass that matches the cache service's records against the files on disk and the
     * service's playback state, returning whether any record changed. owner gives it the
     * activity's playlist and services, which it reads directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio219379 owner;
        
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            // Nothing is done when either the playlist or the cache service is missing; the result
            // is then false.
            if (playlist != null && this.owner.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isAvailable();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean same = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as
                    // "current", so no row here counts as the playing track.
                    final AudioItem current = same ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameAs(current);
                            if (this.owner.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                // A record flagged as downloaded loses the flag when caching is
                                // unavailable or the file is gone. A record in DOWNLOADED state
                                // without the flag gains it if the file exists, or is reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.owner.cachedFileExists(url))) {
                                        this.owner.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.cachedFileExists(url)) {
                                        this.owner.audioCacheService.setDownloadedFlag(url, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // queued again with the service. Rows marked PLAYING or STREAMING
                                // that are no longer the current track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!same || !sameTrack)) {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; in any other state the row is skipped
                            // and keeps its record.
                            if (same && sameTrack) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        audioCacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded-file checks run; playback
                    // states are left as they are.
                    final int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.owner.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.owner.cachedFileExists(url)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setDownloadedFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.owner.cachedFileExists(url)) {
                                        this.owner.audioCacheService.setDownloadedFlag(url, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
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
        
        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (this.isCancelled() || !b || this.owner.recyclerView == null) {
                return;
            }
            final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Receives the playlist manager's results. Loaded or expanded lists replace the local playlist
     * with the saved shuffle and repeat modes and are handed to the service. A missing saved
     * playlist triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b2;
                // Checked before the local playlist is replaced: the service takes the new list
                // afterwards if it had none or held the one this screen showed.
                if (Audio219379.this.audioService != null && (Audio219379.this.audioService.getPlaylist() == null || Audio219379.this.audioService.getPlaylist().matches(Audio219379.this.playlist))) {
                    b2 = true;
                }
                else {
                    b2 = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio219379.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio219379.this.getShuffleMode();
                final Playlist currentPlaylist = Audio219379_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio219379.this.playlist = currentPlaylist;
                    Audio219379.this.playlist.repeatMode = repeatMode2;
                    Audio219379.this.playlist.shuffleMode = shuffleMode2;
                    Audio219379.this.attachPlaylistToService(Audio219379.this.playlist);
                    Audio219379.this.refreshList();
                    Audio219379.this.updateShuffleIndicator(Audio219379.this.getShuffleMode());
                    Audio219379.this.updateRepeatIndicator(Audio219379.this.getRepeatMode());
                    // A freshly loaded list is saved back at once, so the file reflects the modes
                    // just applied.
                    Audio219379.this.savePlaylist();
                    if (b2) {
                        Audio219379.this.audioService.setPlaylist(Audio219379.this.playlist);
                        Audio219379.this.audioService.startIndex = 0;
                    }
                    Audio219379.this.refreshPlaybackUi();
                    // Restarts the blinking time if the service is paused on this list when it
                    // loads.
                    if (Audio219379.this.audioService != null && Audio219379.this.isPlayingThisPlaylist() && Audio219379.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio219379.this.blinker != null) {
                        Audio219379.this.blinker.start();
                    }
                }
            }
            else if ("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                Audio219379.this.expandPlaylist();
            }
            else if ("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean b3;
                if (Audio219379.this.audioService != null && (Audio219379.this.audioService.getPlaylist() == null || Audio219379.this.audioService.getPlaylist().matches(Audio219379.this.playlist))) {
                    b3 = true;
                }
                else {
                    b3 = false;
                }
                final Playlist.RepeatMode repeatMode3 = Audio219379.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode3 = Audio219379.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio219379_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio219379.this.playlist = currentPlaylist2;
                    Audio219379.this.playlist.repeatMode = repeatMode3;
                    Audio219379.this.playlist.shuffleMode = shuffleMode3;
                    Audio219379.this.attachPlaylistToService(Audio219379.this.playlist);
                    Audio219379.this.refreshList();
                    Audio219379.this.updateShuffleIndicator(Audio219379.this.getShuffleMode());
                    Audio219379.this.updateRepeatIndicator(Audio219379.this.getRepeatMode());
                    // No save follows here, because expandPlaylist already asked the manager to
                    // save after expanding.
                    if (b3) {
                        Audio219379.this.audioService.setPlaylist(Audio219379.this.playlist);
                        Audio219379.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager delivered no playlist.
                Audio219379.this.stopRefreshAnimation();
            }
            else if (!"com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only ERROR_EXPANDING needs action, stopping the refresh spinner; saving and
                    // loading errors are ignored.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio219379.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
