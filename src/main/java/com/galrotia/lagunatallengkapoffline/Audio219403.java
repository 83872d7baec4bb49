/*
 * Drives a track-list screen with transport controls for a bound audio service, plus per-track
 * ringtone, share, cache and info actions. onStart binds AudioService and registers local
 * receivers, onStop saves, unbinds and unregisters, and the connection callback reconciles the
 * activity's playlist with the service's before any pending auto-play. The list is built at once
 * from resource arrays or requested from Audio219403_PlaylistManager, whose broadcasts swap in a
 * new list, merge the service's current track and redraw the rows. Service broadcasts move the
 * seek bar, title, buttons and paused-time blink only while the service plays this list. Ringtone
 * actions pass a write-settings screen and a storage permission, carried by pendingType and
 * pendingArg.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Implements the click listener for the transport and mode buttons, and the adapter's row-click
 * and context-menu callbacks, which is why refreshList passes the activity three times to the
 * adapter's constructor.
 */
public class Audio219403 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1, and then painted
     * onto the music controls background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText, kept even when no title view exists; it is saved in the
     * instance state and compared with the no_track string to decide whether a newer now-playing
     * text may replace it.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so a disconnect
     * leaves the old reference in place; most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * The three receivers are registered in onStart only while their field is null, and
     * unregistered and nulled in onStop, so that null check is what keeps a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service. While it is null, the download, play-cached and delete menu actions
     * fall back to starting AudioCacheService with an intent, while unpinning and the
     * stored-progress reset are skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers register through it, so they only see broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private PlaylistCacheTask infoCacheTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View infoDialogView;

    // Track info shown in the track info dialog.
    int infoScrollY;
    /**
     * Fields shown by dialog 2, written by setTrackInfo and copied to and from the saved instance
     * state so the dialog can be redrawn after the activity is recreated; a null or empty value
     * hides that field's heading, line and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), saved as a parcelable, and
     * cleared when the result is shown, when opening an asset fails, when the progress dialog is
     * cancelled, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started for dialog 3; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Restored from the saved state and compared in isNewHtml; a live-stream URI equal to it skips
     * the metadata fetch and shows empty metadata instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expanding through the playlist manager; it decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of refreshList or
     * onServiceConnected first has both a playlist and the service plays track 0 if allowed, and
     * clears the flag either way.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only when needRefresh is set; showRefreshIcon swaps a ProgressBar in
     * as its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request that arrived before the menu existed; onCreateOptionsMenu
     * applies it, and it is also saved in the instance state so a recreated activity resumes the
     * spinner.
     */
    private boolean refreshRunning;
    /**
     * Whether the refresh action stays in the menu; set in onCreate when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is up; cleared by its OK button or by cancelling it, and used in
     * onCreate to force a reload of the stored playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Activity's own playlist. It is replaced by playlist manager broadcasts, or by the service's
     * instance when the two match on connect, in which case both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheRequest pendingCacheRequest;
    /**
     * These views are looked up lazily; seekBar is nulled in onStop and titleView both in onStop
     * and in playTrack, so a stale view isn't written to.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate substitutes AccentColors.getDefault; its name fills the fallback share
     * text when a track yields none.
     */
    int siteId = -1;
    /**
     * Pending ringtone request that must survive a trip to the settings screen or a permission
     * prompt: the type is the context-menu group (1 ringtone, 2 notification, 3 alarm) and the
     * argument is the playlist index; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingArg = -1;
    /**
     * Read again from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Single reused toast, so a quick second mode toggle replaces the visible text instead of
     * queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF; the XOR clears bit 29, which lies in the alpha byte, giving
     * 0xDFFFFFFF, white at 223 of 255 opacity. applyThemeColors, run from onCreate, overwrites
     * secondaryColor and, unless no toolbar theme resolves, primaryColor.
     */
    private int primaryColor = Color.WHITE ^ 0x20000000;
    private int secondaryColor = Color.WHITE ^ 0x20000000;
    /**
     * bindRequested stops a second bindService call while a bind is still pending; onStop clears
     * both flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the ringtone, notification, alarm and share context entries and for
     * pinning share to the action bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Phase of the blink: the Blinker callback applies it to the current time view and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity; track info results and errors are posted
     * through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none; it takes precedence over
     * autoPlayPending and is consumed the same way.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, then makes the activity
     * and service agree on one playlist and runs any pending auto-play; the order matters because
     * the auto-play check compares the two lists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // We've bound to AudioService, cast the IBinder and get the service instance.
            Audio219403.this.audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();

            // We've bound to AudioService.
            Audio219403.this.serviceBound = true;

            // Done before the playlist reconciliation, so the controls reflect the service's state
            // even when no playlist has loaded yet.
            Audio219403.this.refreshPlaybackUi();

            // A service left paused on this list resumes the blinking time display.
            if(Audio219403.this.audioService != null && Audio219403.this.isPlayingCurrentPlaylist() &&
               Audio219403.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio219403.this.startBlinking();
            }

            if(Audio219403.this.playlist != null && Audio219403.this.audioService != null) {
                Playlist servicePlaylist = Audio219403.this.audioService.getPlaylist();
                // Three outcomes: a non-empty service list that matches is adopted so index and
                // play state are shared; a missing or empty one is replaced by the activity's
                // list; a non-empty list that does not match is left alone.
                if(servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // Adopting the service's instance means later index changes made by the
                    // activity are seen by the service, and the adapter is pointed at the same
                    // object.
                    if(Audio219403.this.playlist.matches(servicePlaylist)) {
                        Audio219403.this.playlist = servicePlaylist;
                        Audio219403.this.audioService.startIndex = 0;
                        Audio219403.this.audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter)Audio219403.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it this one.
                    Audio219403.this.audioService.setPlaylist(Audio219403.this.playlist);
                    Audio219403.this.audioService.startIndex = 0;
                    Audio219403.this.audioService.setAutoResume(false);
                }

                // As in refreshList, the pending track plays only when the service is stopped or
                // paused on another list. autoPlayTrack takes precedence over autoPlayPending, and
                // both are cleared so a later reconnect does not start playback again.
                boolean canAutoPlay = Audio219403.this.audioService.isStopped() || Audio219403.this.audioService.isPaused() && !Audio219403.this.playlist.matches(Audio219403.this.audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays; if the service is already playing anything, nothing starts, yet both
                // requests are still cleared so a reconnect can't fire them.
                if(Audio219403.this.autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        Audio219403.this.playTrack(Audio219403.this.autoPlayTrack);
                    }
                    Audio219403.this.autoPlayTrack = -1;
                    Audio219403.this.autoPlayPending = false;
                } else if(Audio219403.this.autoPlayPending) {
                    if(canAutoPlay) {
                        Audio219403.this.playTrack(0);
                    }
                    Audio219403.this.autoPlayPending = false;
                }
            }

            // Icons are taken from the saved preferences rather than the service, so they match
            // what the menus show.
            Audio219403.this.updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            Audio219403.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // On every connect, switchTo with the shared cache file is called before ensureLoaded
            // with this activity's own cache file.
            Audio219403.this.audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            Audio219403.this.cacheBound = true;
            Audio219403.this.audioCacheService.switchTo("audio_cache.dat");
            Audio219403.this.audioCacheService.ensureLoaded("Audio219403_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio219403.this.cacheBound = false;
            // Any queued cache request is dropped along with the connection.
            Audio219403.this.pendingCacheRequest = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The view may not have been looked up yet when a blink tick arrives.
            if(Audio219403.this.currentTimeView != null) {
                if(Audio219403.this.blinkVisible) {
                    Audio219403.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio219403.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio219403.this.blinkVisible = !Audio219403.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reposts itself only while isPlaying is
     * true, so pausing or stopping ends the loop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(Audio219403.this.audioService != null) {
                if(Audio219403.this.seekBar != null) {
                    int position = Audio219403.this.audioService.getPosition();
                    // -1 means the service has no position; the ProgressBar clamps that to its
                    // minimum and the label reads 0:00.
                    if (position != -1) {
                        Audio219403.this.seekBar.setProgress(position);
                        Audio219403.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio219403.this.seekBar.setProgress(position);
                        Audio219403.this.setCurrentTimeText("0:00");
                    }

                    if(Audio219403.this.audioService.isPlaying()) {
                        // One-second interval, so the label can lag the player by up to a second
                        // between POSITION_CHANGED broadcasts.
                        Audio219403.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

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
        // Whether the parent screen can be navigated to is decided by the shared checker, keyed
        // with "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        // Names of the activities treated as parents, read from a string array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Yields "audio_event"; every caller here invokes it with the result discarded.
     */
    private static String getEventName() {
        String s = "Audio";
        return s.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219403_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Applies the mode to the service and the local list, repaints the icon, saves it under
     * REPEAT_MODE by enum name, and shows a toast only for non-empty text; menu selections pass
     * null and get no toast. getRepeatMode parses the name back with valueOf, so stored names must
     * match enum constants.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        AudioService audioService = this.audioService;
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        Playlist playlist = this.playlist;
        if(playlist != null) {
            // Written into the local list too, so a list handed to the service later already
            // carries the mode.
            playlist.repeatMode = repeatMode;
        }

        // Update the icon.
        this.updateRepeatIcon(repeatMode);

        // Save the value.
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display the text in a toast.
        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Each mode sets a drawable and the tint applied last decides the color: secondary for OFF,
     * primary for ONE_TRACK and ALL_TRACKS. Any other value gets the plain repeat icon in the
     * secondary color and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color;
            switch(repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the local list first, then the service's list. The service list is shuffled only
     * when hasSameOrder reports a different order from the local one, so it is not reshuffled away
     * from the order on screen; with no local list it is shuffled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist playlist = this.playlist;
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only switching to SHUFFLE reorders; going back to SEQUENTIAL just records the
                // mode.
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        AudioService audioService = this.audioService;
        if(audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
               (this.playlist != null ? !audioPlaylist.hasSameOrder(this.playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        // Update the icon.
        this.updateShuffleIcon(shuffleMode);

        // Save the value.
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Saved under PLAYLIST_MODE and parsed back by getShuffleMode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display the text in a toast.
        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it secondary; SHUFFLE keeps whatever
     * drawable is set and tints it primary; any other value behaves like SEQUENTIAL but returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * True only when bound, a playlist is loaded and it matches the service's list; the service
     * receiver drops every broadcast unless this holds, and prev and next use it to choose between
     * the service and local navigation.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
    }

    private void showRefreshIcon() {
        // Start animating the refresh icon. Until the icon appears, setting refreshRunning to true
        // will start the animation as soon as the icon is initialized.
        if(this.refreshItem != null) {
            this.refreshItem.setActionView(new ProgressBar(this));
            // The spinner is now applied, so nothing is left for onCreateOptionsMenu to start
            // later.
            this.refreshRunning = false;
        } else {
            this.refreshRunning = true;
        }
    }

    private void hideRefreshIcon() {
        // Stop the refresh progress.
        if(this.refreshItem != null) {
            // A null action view restores the plain refresh icon.
            this.refreshItem.setActionView(null);
        }
        this.refreshRunning = false;
    }

    /**
     * Asks the playlist manager service to load the stored JSON list, with maxAgeMillis as the age
     * limit extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.action.LOAD", null,
                this, Audio219403_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219403_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.action.SAVE", null,
                this, Audio219403_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219403_playlist.json");

        // The list is placed in the manager's static slot before the SAVE intent is started.
        Audio219403_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Create an intent to expand the resource files and save them as a new playlist.
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio219403_PlaylistManager.class);

        // The placeholder list carries the same name and id as the one onCreate builds for
        // non-expandable resources, and takes the saved shuffle and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio219403/playlist_696541_495624_219403";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();

        // Set the current playlist in the playlist manager so it doesn't need to load it from
        // storage.
        Audio219403_PlaylistManager.setCurrentPlaylist(expander.build());

        // Have the service expand the linked resource files and create a new playlist.
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219403_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219403_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219403_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219403_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio219403_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        // The spinner runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        this.showRefreshIcon();

        // The refresh completes in the BroadcastReceiver after the PLAYLIST_EXPANDED broadcast
        // message is received.
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * scroll position saved by savePlaylistState, then runs any auto-play request that was waiting
     * for the playlist. Returns early when the recycler view is missing.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219403));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // This must be set after the adapter is assigned, otherwise scrolling doesn't work.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Stored by savePlaylistState in the activity's own preferences file, which differs
            // from the getPrefs file holding the modes.
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // If a track was requested before the playlist was loaded, play it now.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean isSameList = this.playlist.matches(this.audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different list; a pause on
                // this same list is left for the user to resume.
                if(this.audioService.isStopped() ||
                   (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if(this.autoPlayPending) {
                boolean isSameList = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() ||
                   (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Runs in onPause and before a refresh; skipped entirely when the layout manager is missing.
     */
    private void savePlaylistState() {
        // Save information so that it can be restored if the app is revived.
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example when one row
            // is taller than the list; 0 is stored instead.
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        // The play state and current index are stored alongside the scroll index.
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the service holds a list that is neither the activity's list nor a match for the new one,
     * nothing changes. For a matching but different list, the service's current item is located in
     * the new list before the service's play state is copied and the service is switched over;
     * with no service list, the new list is simply handed over.
     */
    private void mergePlaylist(Playlist audioPlaylist) {
        // Carries the service's current track and state over to the given playlist.
        if(this.audioService != null && audioPlaylist != null) {
            Playlist playlistFromService = this.audioService.getPlaylist();
            if(playlistFromService != null) {
                if(!playlistFromService.equals((Object)this.playlist)) {
                    if(!playlistFromService.matches(audioPlaylist)) {
                        return;
                    }

                    int currentTrack = playlistFromService.getCurrentIndex();
                    // The service list's stored index is trusted only when it points at the item
                    // the service reports as current. Example: that index is 4 but its item
                    // differs; the new list is searched by item, then by URI, and if the item sits
                    // at 2 there, index 2 is used.
                    if(currentTrack == -1 ||
                       !playlistFromService.getItem(currentTrack).isSameAs(this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if(currentAudioItem != null) {
                            currentTrack = audioPlaylist.indexOf(currentAudioItem);
                            if(currentTrack == -1) {
                                currentTrack = audioPlaylist.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if(audioPlaylist.isValidIndex(currentTrack)) {
                        audioPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes the service's play state whether or not a track was found.
                audioPlaylist.playbackState = this.audioService.getState();
            }

            // Also reached when the service had no list, so the new list is handed over in that
            // case too.
            this.audioService.setPlaylist(audioPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Marks the track current, gives the service this list and starts it at the index. The item is
     * read from the adapter, so recyclerView must be set and nothing happens before refreshList
     * has created an adapter; when not yet bound, the same intent also binds and the controls
     * refresh on connect instead.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // titleView might be bound to a view that isn't displayed anymore.
            this.titleView = null;

            if(!this.serviceBound) {
                this.bindRequested = true;
                // The service connection's callback refreshes the controls once binding completes.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);

        // Analytics
        Audio219403.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the playlist position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid position, and ringtone appears only on a device with
     * telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            // Show a heading on the menu.
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry needs a real item; without one the heading falls back to a
                // generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id; an item id of -1 or an unknown group goes to the superclass.
     * Handled groups return true even when their feature flag stops them early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        if(playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1: {
                if(!this.ringtoneEnabled) {
                    break;
                }

                // From API 23, writing system settings needs the user to allow it on a settings
                // screen first; both paths end in requestWriteForType, which then asks for storage
                // permission.
                if(this.canWriteSettings()) {
                    this.requestWriteForType(1, playlistIndex);
                } else {
                    this.requestWriteSettingsPermission(1, playlistIndex);
                }

                break;
            }
            case 2: {
                if(!this.notificationEnabled) {
                    break;
                }

                if(this.canWriteSettings()) {
                    this.requestWriteForType(2, playlistIndex);
                } else {
                    this.requestWriteSettingsPermission(2, playlistIndex);
                }
                break;
            }
            case 3: {
                if(!this.alarmEnabled) {
                    break;
                }

                if(this.canWriteSettings()) {
                    this.requestWriteForType(3, playlistIndex);
                } else {
                    this.requestWriteSettingsPermission(3, playlistIndex);
                }
                break;
            }
            case 4: {
                // Share
                if(!this.shareEnabled) {
                    break;
                }

                Intent intent = null;
                int toastMessage = 0;
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null) {
                        String shareText = buildTrackText(audioItem);
                        // Falls back to the site name when the track text comes out empty.
                        if(shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, AccentColors.getName(this, this.siteId));
                        }

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        toastMessage = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    toastMessage = R.string.error_no_playlist;
                }

                if(intent != null) {
                    this.startActivity(intent);
                } else if(toastMessage != 0) {
                    // A missing playlist or item gets a long toast and nothing is shared.
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 11: {
                // Play cached
                AudioItem audioItem;
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play intent and the nested playlist load intent each get their own
                        // request code from IdGenerator, so neither PendingIntent is matched to
                        // the other or to an earlier one with the same code.
                        int requestCode = IdGenerator.next();
                        final Playlist localPlaylist = this.playlist;
                        String title = audioItem.title;

                        // Builds the intent AudioService receives once the download is ready:
                        // track index, playlist id, manager prefix, title when present, and a
                        // pending intent that reloads the stored playlist.
                        Intent autoPlayIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", playlistIndex);
                        autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);

                        if(localPlaylist != null) {
                            autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", localPlaylist.id);
                        }

                        autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio219403_PlaylistManager.getActionPrefix());

                        if(title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audio219403_PlaylistManager.createLoadIntent(this, "Audio219403_playlist.json");
                        autoPlayIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        if(autoPlayPendingIntent != null) {
                            if(this.audioCacheService != null) {
                                // Bound: call the cache service directly. Unbound: start it with a
                                // DOWNLOAD intent marked AUTOPLAY that carries the same pending
                                // play intent.
                                this.audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                this.startService(downloadIntent);
                            }

                            // Analytics
                            Audio219403.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent from getService shows the start error instead.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                AudioItem audioItem;
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(playlistIndex);
                    // Live streams and non-cacheable items are skipped silently.
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The cache service may not be bound yet, so start it with an intent instead.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Unpin
                AudioItem audioItem;
                // Needs the bound cache service; with none, the action does nothing.
                if(this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15: {
                this.playTrack(playlistIndex);

                // Analytics
                Audio219403.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                Intent intent;

                // Pause acts only when the chosen row is the current track of the list the service
                // is playing; otherwise the choice is ignored. Stop below uses the same test.
                boolean isTrackCurrent = false;
                if(this.audioService != null &&
                   this.playlist != null) {
                    isTrackCurrent = this.playlist.matches(this.audioService.getPlaylist()) &&
                             this.playlist.isCurrentIndex(playlistIndex);
                }

                if(this.audioService != null && isTrackCurrent) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);

                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                Intent intent;

                boolean isTrackCurrent = false;
                if(this.audioService != null &&
                   this.playlist != null) {
                    isTrackCurrent = this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(playlistIndex);
                }

                if(this.audioService != null && isTrackCurrent) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);

                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            // For the current track the service seeks to 0 and the cache's stored progress for
            // that URI is reset; for any other track only the stored progress is reset, and only
            // when the cache service is bound. Rows are redrawn when something changed.
            case 18: {
                // Restart
                boolean needNotify = false;
                if(this.audioService != null &&
                   this.playlist != null) {
                    boolean isTrackCurrent = this.playlist.matches(this.audioService.getPlaylist()) &&
                                     this.playlist.isCurrentIndex(playlistIndex);

                    if(isTrackCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(playlistIndex), 0);
                        }
                        needNotify = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(playlistIndex), 0);
                        needNotify = true;
                    }

                    if(needNotify) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cache file
                AudioItem audioItem;
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null) {
                        // The cache service may not be bound yet, so start it with an intent instead.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // pendingItem must be set before showDialog(3), because onPrepareDialog for that id
            // reads it to start the fetch.
            case 6: {
                // Track info
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Try to get the metadata.
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Checks in order: external storage mounted, playlist present, item at a valid index, not a
     * live stream, and telephony for ringtones; each failure shows its own toast. ringtoneType
     * uses the getTypeLabel values 1, 2 and 4, so the alarm's menu group 3 arrives here as 4.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if(this.playlist != null) {
            if(this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if(audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        boolean hasTelephony = this.hasTelephony();
        if(!hasTelephony && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
        // playlist is non-null here, as the null case returned above.
        intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        this.startService(intent);
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, a device with
     * no phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager teleMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts 1, 2 and 4 only; any other value, including the menu group 3, throws
     * IllegalArgumentException, so callers convert group 3 to 4 first.
     */
    private String getTypeLabel(int ringtoneType) {
        int id = 0;
        switch(ringtoneType) {
            case 1: {
                id = R.string.ringtone;
                break;
            }
            case 2: {
                id = R.string.notification_sound;
                break;
            }
            case 4: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(id);
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install time, and Settings.System.canWrite exists
     * only from API 23, so the version check also guards the call.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * with request code 50, picked up in onActivityResult; Cancel, any other button and cancelling
     * the dialog clear the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int playlistIndex) {
        this.pendingType = type;
        this.pendingArg = playlistIndex;

        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // This will send the user to the Settings screen, leaving the app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than a list
                        // of apps.
                        intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingType = -1;
                pendingArg = -1;
            }
        });
    }

    /**
     * Three outcomes: permission missing with a rationale due shows a confirm dialog first;
     * missing without one requests it directly; already granted calls setRingtoneOrSound at once.
     * The request code is the type (1 to 3), which onRequestPermissionsResult maps back to a sound
     * type.
     */
    private void requestWriteForType(int permissionType, int audioIndex) {
        this.pendingType = permissionType;
        this.pendingArg = audioIndex;
        String writeMessage;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested after the user
                // confirms.
                writeMessage = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(writeMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType still holds permissionType here unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio219403.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingArg = -1;
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingType = -1;
                        pendingArg = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission has already been granted.
            switch(permissionType) {
                case 1: {
                    // Reads pendingArg, which was set to audioIndex at the top of this method.
                    this.setRingtoneOrSound(this.pendingArg, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneOrSound(this.pendingArg, 2);
                    break;
                }
                case 3: {
                    // Menu group 3 becomes type 4, the alarm value getTypeLabel expects.
                    this.setRingtoneOrSound(this.pendingArg, 4);
                    break;
                }
            }
            // Only the granted path clears the request here; the others clear it in their dialog
            // or permission callbacks.
            this.pendingType = -1;
            this.pendingArg = -1;
        }
    }

    /**
     * Creates the toast once with empty text and only changes its text afterwards; null or empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * cancelling the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener buttonHandler,
                                   final DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this).setMessage(message)
                                            .setPositiveButton(android.R.string.ok, buttonHandler)
                                            .setNegativeButton(android.R.string.cancel, buttonHandler)
                                            .setOnCancelListener(cancelHandler)
                                            .create().show();
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item is kept only when needRefresh
     * is set, and a spinner requested before the menu existed starts now that the item can be
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(this.shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshRunning) {
                this.showRefreshIcon();
            }
        } else {
            // Clearing the reference keeps showRefreshIcon from touching an item that isn't in the
            // menu.
            this.refreshItem = null;

            // Otherwise "Refresh" shows up in the options menu as an item.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu radio item matching the saved modes; any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                int itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = submenu.findItem(itemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave result false, so the superclass still receives them after the mode
     * changes; repeat choices count as handled only with a playlist loaded. Whenever result stays
     * false, the return value is the superclass's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch(id) {
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.share: {
                String shareText = "";

                // If the service is running, share what's playing. Otherwise, share
                // what's displayed.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isShareable()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AccentColors.getName(this, this.siteId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                // A bare ACTION_SEND intent lets the system offer the apps that accept plain text.
                this.startActivity(shareIntent);

                result = true;
                break;
            }
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();

                // Analytics
                Audio219403.getEventName();
                this.getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.stop: {
                Intent intent;
                result = true;
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
        }

        if(!result) {
            if(!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf never returns null and throws IllegalArgumentException on an unknown stored name, so
     * the fallback chain runs only if getSharedPreferences returned null; it then prefers the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go through the bound service; previous and next go to the service when
     * it plays this list and otherwise only move the local list's cursor and redraw the rows. The
     * mode buttons toggle shuffle or cycle repeat, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        Intent intent;

        int id = view.getId();
        if(id == R.id.play) {
            if(this.audioService != null) {
                // The service is given this list before the play intent, so the track index refers
                // to it; with no playlist, index 0 is sent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                // Analytics
                Audio219403.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(this.audioService != null) {
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if(id == R.id.stop) {
            if(this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if(id == R.id.prev) {
            if(this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else {
                if(this.playlist != null) {
                    // Moves only the local cursor; nothing starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else {
                if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Looks the view up on first use and does nothing if the layout lacks it; setTotalTimeText
     * below works the same way.
     */
    private void setCurrentTimeText(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Zeroes the seek bar and the current time label, looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Blinking starts on a pause and ends on play, prepare, stop, or when the list stops being
     * current.
     */
    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is forced back on so a stop between blink ticks doesn't leave the time
        // hidden.
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false for a null string, so a live stream without a URI shows empty metadata rather
     * than starting a fetch.
     */
    private boolean isNewHtml(String html) {
        // The first time it will return true since there is nothing to compare.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Formats a track for sharing and wraps it in the listening_to string. Example: title "Song",
     * no album, artist "Band", year "1999" gives "Song (Band, 1999)"; a shareable item adds a
     * space and its URI. Without a title only the URI is used, and a null item leaves an empty
     * argument.
     */
    private String buildTrackText(AudioItem item) {
        String result = "";

        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear) {
                    result = title + " (";

                    if(hasAlbum) {
                        result += album;

                        if(hasArtist) {
                            result += ", " + artist;
                        }

                        if(hasYear) {
                            result += new StringBuilder().append(", ").append(year).toString();
                        }
                    }
                    else if(hasArtist) {
                        result += artist;

                        if(hasYear) {
                            result += new StringBuilder().append(", ").append(year).toString();
                        }
                    }
                    else if(hasYear) {
                        result += year;
                    }

                    result += ")";
                } else {
                    result = title;
                }

                if(item.isShareable()) {
                    if(result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, result);
    }

    /**
     * -1 means take the primary color from the toolbar theme's primary text color; the secondary
     * color is the theme's inactive variant of it, or the primary itself without a toolbar theme.
     * The primary tints play, pause, prev, next and the labels; the secondary tints the shuffle
     * and repeat indicators.
     */
    private void applyThemeColors(int primaryColor) {
        // Store the selected color to use for changing the color in the onToolbarSwatchReady().
        if(primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                // A themeId of 0 means no toolbar theme resolved, leaving primaryColor at its
                // previous value.
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), this.primaryColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up controls and the list, restores track info and refresh state, reads auto-play
     * requests, then either builds the playlist, asks the manager for it, or waits for a load
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio219403_activity_title);

        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            // setInflatedId(View.NO_ID) leaves the inflated layout's own root id in place instead
            // of giving it a stub-assigned id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; this line and several later calls dereference
        // recyclerView without a null check.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if(this.siteId == -1) {
            this.siteId = AccentColors.getDefault(this);
        }

        boolean gettingTrackInfo;
        if(savedInstanceState != null) {
            // Each key read here is written in onSaveInstanceState, "LastBad7Html" included.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                // A saved pendingItem means a fetch was interrupted, which counts as getting track
                // info and so forces a reload with no age limit below.
                gettingTrackInfo = true;
            }

            // Track info
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // A restored status text goes back on the title before the service reconnects.
                this.setTitleText(this.statusText);
            }

            this.refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean launchedFromNotification = false;
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation restores saved state, so auto-play stays off; a launch flagged
        // fromNotification also leaves it off.
        this.autoPlayPending = savedInstanceState == null && !launchedFromNotification;

        // If it's not loading or expanding, then continue with it.
        if(!Audio219403_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219403_track_types, R.array.Audio219403_track_files);

            if(this.playlistExpandable) {
                this.needRefresh = true;

                // Reload the stored playlist if it's older than a day, or always while track info
                // is being shown.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable resources are built into a playlist right here and displayed
                // without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio219403/playlist_696541_495624_219403";

                expander = expander.fromResources(this,
                        R.array.Audio219403_track_files,
                        R.array.Audio219403_track_titles,
                        R.array.Audio219403_track_descriptions,
                        R.array.Audio219403_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();

                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                // With no saved state both flags are computed now; otherwise the restored values
                // stand.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219403_track_types, R.array.Audio219403_track_files);
            }

            // Refresh is still in progress.
            if(Audio219403_PlaylistManager.isExpanding(this)) {
                this.showRefreshIcon();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads.
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // The banner loads into the content layout; onDelayedAdLoad repeats this later.
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // Apply the theme colors to the music controls.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * On return to the screen, an expandable list is re-expanded if the manager's last status is
     * EXPANDED, or reloaded with the one-day limit if SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219403_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is captured only while the info
     * dialog is shown; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track info.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.infoDialogView != null) {
            View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Two paths: when the service plays this list, the bar is enabled, sized and positioned from
     * the service, the progress poll starts if playing, and a touch listener seeks; otherwise
     * everything resets to 0:00 with the no_track title, blinking stops and rows redraw to drop
     * the playing marker.
     */
    private void refreshPlaybackUi() {
        // Initialize the music display.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call, since onStop clears it; with none in the
        // layout nothing is updated.
        if(this.seekBar == null) {
            return;
        }

        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);

            if(this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());

                // The title is overwritten only when no title view is cached, no status text
                // exists, or it still says no_track, so an error message set by the receiver stays
                // visible while the view is cached.
                if(this.titleView == null || this.statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }

                String timeText;
                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                this.setCurrentTimeText(timeText);

                // The max duration won't be set until it is prepared.
                int duration = this.audioService.getDuration();
                // Example: a duration of -1 before the player is prepared shows 0:00.
                this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if(this.audioService.isPlaying()) {
                    // Starts the one-second poll; it stops by itself once playback ends.
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                // Nothing is playing.
                this.seekBar.setProgress(0);
            }

            // Replaced on every refresh. Only user drags are acted on, so programmatic progress
            // updates never loop back into a seek.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if(!fromTouch) {
                        return;
                    }

                    // Update the UI.
                    if(Audio219403.this.audioService != null) {
                        if(Audio219403.this.isPlayingCurrentPlaylist()) {
                            // Seeks only while the service still plays this list; otherwise only
                            // the label follows the thumb.
                            Audio219403.this.audioService.seekTo(progress);
                        }
                        Audio219403.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }

        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);

        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");

        // Playing something else.
        this.setTitleText(this.getString(R.string.no_track));

        this.stopBlinking();

        // Clear the list of which track is playing.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Forces the not-playing look when the service isn't on this list; afterwards exactly one of
     * the two buttons is visible, provided both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(!playing || !this.isPlayingCurrentPlaylist()) {
            playing = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(!playing) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even without a view, so saved state and later comparisons see the
     * text.
     */
    private void setTitleText(String text) {
        this.statusText = text;

        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Binds to the service, registers the three local receivers, then refreshes the controls from
     * whatever state is known; binding completes asynchronously in serviceConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.streamMode = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // bindService hands this intent to the service's onBind, not onStartCommand.
            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);

            // bindService() also starts the service if it isn't already running.
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // ringtones
        if(this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // playlist manager
        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves the scroll position and current track each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaylistState();

        this.retainedInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and unregisters everything onStart set up, and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(this.playlistExpandable && !Audio219403_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.infoCacheTask != null) {
            // Interrupts the cache task so it stops between items at its isCancelled checks.
            this.infoCacheTask.cancel(true);
            this.infoCacheTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            // Both flags reset so the next onStart binds again.
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        // Also clears refreshRunning, so the next menu creation doesn't restart a spinner for a
        // refresh no longer being shown.
        this.hideRefreshIcon();
    }

    /**
     * Cancels any running info fetch and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * A background color of -1 leaves the controls' background untouched; the title text color is
     * always passed on to applyThemeColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // Color the music controls underneath the Toolbar.
        if(primaryColor != -1) {
            this.toolbarColor = primaryColor;

            View view = (LinearLayout)this.findViewById(R.id.music_controls);
            if(view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleTextColor);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed, the saved request resumes at the storage permission step; if not, it
     * is dropped. Every result, code 50 included, is then passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            // Returning from the write settings screen.
            if(this.canWriteSettings()) {
                if(this.pendingType != -1 && this.pendingArg != -1) {
                    this.requestWriteForType(this.pendingType, this.pendingArg);
                }
            } else {
                this.pendingType = -1;
                this.pendingArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the types used by requestWriteForType, and 3 becomes sound type 4. The
     * pending request is cleared afterwards whatever the result, and for other codes too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingType = -1;
        this.pendingArg = -1;
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when dismissed with OK or cancelled;
     * dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
     * dialog, so the next showDialog(3) builds it again and reruns onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach it later.
                this.infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                                                   .setTitle(R.string.track_info_dialog_title)
                                                   .setView(this.infoDialogView)
                                                   .setPositiveButton(android.R.string.ok,
                                                           new DialogInterface.OnClickListener() {
                                                               @Override
                                                               public void onClick(DialogInterface dialog, int whichButton) {
                                                                   Audio219403.this.showingTrackInfo = false;
                                                               }
                                                           })
                                                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                       @Override
                                                       public void onCancel(DialogInterface dialog) {
                                                           Audio219403.this.showingTrackInfo = false;
                                                       }
                                                   })
                                                   .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running; a cancel after the task finished
                        // leaves things as they are.
                        if(Audio219403.this.infoTask != null) {
                            Audio219403.this.infoTask.cancel(true);
                            Audio219403.this.infoTask = null;
                            Audio219403.this.pendingItem = null;
                            Audio219403.this.removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * For dialog 2, copies the info fields into the view and hides each row whose value is empty.
     * For dialog 3, starts the fetch for pendingItem: live streams use MetadataTask, assets
     * AssetInfoTask, everything else StreamInfoTask, each reporting to a listener that holds this
     * activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            // Nothing to fill while info isn't shown or before the view has been inflated.
            if(!this.showingTrackInfo || this.infoDialogView == null) {
                return;
            }

            // The fallback title is shown when the track has no title.
            TextView textView = (TextView)this.infoDialogView.findViewById(R.id.title_text);
            if(textView != null) {
                String text = (this.infoTitle != null && this.infoTitle.length() > 0) ? this.infoTitle
                                                                                      : this.getString(R.string.track_has_no_title);
                textView.setText(text);
            }

            View view = this.infoDialogView.findViewById(R.id.artist_heading);
            View lineView = this.infoDialogView.findViewById(R.id.artist_line);
            textView = (TextView)this.infoDialogView.findViewById(R.id.artist_text);
            if(infoArtist != null && infoArtist.length() > 0) {
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = this.infoDialogView.findViewById(R.id.album_heading);
            lineView = this.infoDialogView.findViewById(R.id.album_line);
            textView = (TextView)this.infoDialogView.findViewById(R.id.album_text);
            if(infoAlbum != null && infoAlbum.length() > 0) {
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = this.infoDialogView.findViewById(R.id.year_heading);
            lineView = this.infoDialogView.findViewById(R.id.year_line);
            textView = (TextView)this.infoDialogView.findViewById(R.id.year_text);
            if(infoYear != null && infoYear.length() > 0) {
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = this.infoDialogView.findViewById(R.id.shoutcast_heading);
            lineView = this.infoDialogView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.infoDialogView.findViewById(R.id.shoutcast_text);
            if(infoShoutcast != null && infoShoutcast.length() > 0) {
                if(view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = this.infoDialogView.findViewById(R.id.description_heading);
            lineView = this.infoDialogView.findViewById(R.id.description_line);
            textView = (TextView)this.infoDialogView.findViewById(R.id.description_text);
            if(infoDescription != null && infoDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if(textView != null) {
                    textView.setText(this.infoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView)this.infoDialogView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Posted so the scroll runs after layout, when the description's height is
                        // known.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio219403.this.infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }

                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            return;
        } else if(id != 3) {
            return;
        }

        final AudioItem audioItem = this.pendingItem;

        // The removal and toast are posted rather than run here, so they happen after the current
        // showDialog call has finished.
        if(audioItem == null) {
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio219403.this.removeDialog(3);
                        Toast.makeText(Audio219403.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }

        if(audioItem.type.isLiveStream()) {
            // Example: a stream URI equal to lastBadHtml skips the fetch and shows empty metadata
            // at once; any other URI starts MetadataTask.
            if(this.isNewHtml(audioItem.uri)) {
                this.pendingItem = audioItem;
                MetadataTask.DownloadListener listener = new Audio219403_TrackInfoResultListener(this, audioItem);
                MetadataTask metadataTask = new MetadataTask(listener);
                // Kept in infoTask so cancelling the progress dialog or destroying the activity
                // can stop it.
                this.infoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }

            // showTrackInfo posts the dialog swap, so the progress dialog being prepared is
            // removed afterwards.
            this.showTrackInfo(audioItem, StreamMetadata.empty());
            return;
        }

        this.pendingItem = audioItem;
        TrackInfoCallback listener = new Audio219403_TrackInfoReceiver(this, audioItem);

        if(audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            this.infoTask = assetTask;

            try {
                String fileName = audioItem.uri;
                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3" in the assets; a null
                // or empty folder opens the URI as it is.
                String folder = this.playlist != null ? this.playlist.folder : null;
                if(folder != null && !"".equals(folder)) {
                    fileName = folder + "/" + fileName;
                }
                // openFd throws for an asset stored compressed, which ends in the IOException
                // branch below.
                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                return;
            } catch (IOException e) {
                e.printStackTrace();
                this.infoTask = null;
                this.pendingItem = null;
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio219403.this.removeDialog(3);
                            Toast.makeText(Audio219403.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
        }

        // Anything neither live nor an asset is probed from its URI.
        StreamInfoTask remoteTask = new StreamInfoTask(listener);
        this.infoTask = remoteTask;
        remoteTask.execute(new String[]{audioItem.uri});
    }

    /**
     * Fills the dialog fields. Metadata that is non-null and not the StreamMetadata.empty()
     * instance, compared by identity, adds the song title below the track title and a block of
     * station lines: status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are always emptied, which hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String text;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String crLf = System.getProperty("line.separator");

            boolean hasName = metadata.getSongTitle().length() > 0;
            // Example: track title "Radio" and song "News" give "Radio", two line separators, then
            // "News"; an empty song title leaves just "Radio".
            this.infoTitle = hasName ? audioItem.title + crLf + crLf + metadata.getSongTitle() : audioItem.title;

            // A non-zero online value picks the online status text.
            text = this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crLf;
            text = text + this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + crLf;
            text = text + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + crLf;
            text = text + this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + crLf;
            text = text + this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            this.infoTitle = audioItem.title;
            text = "";
        }

        this.infoShoutcast = text;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once, then on the handler swaps the progress dialog for the info
     * dialog with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio219403.this.removeDialog(3);
                    Audio219403.this.setTrackInfo(audioItem, metadata);
                    Audio219403.this.infoScrollY = 0;
                    Audio219403.this.showingTrackInfo = true;
                    Audio219403.this.showDialog(2);
                    Audio219403.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, dropping every one while the service
     * plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!Audio219403.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch(state) {
                    // Preparing counts as playing for the buttons, so pause is offered while the
                    // track loads; progress resets and the now-playing text becomes the title.
                    case Preparing: {
                        if(Audio219403.this.audioService != null) {
                            Audio219403.this.setTitleText(Audio219403.this.audioService.getNowPlayingText());
                        }

                        Audio219403.this.updatePlayPauseButtons(true);
                        Audio219403.this.stopBlinking();

                        if(Audio219403.this.seekBar != null) {
                            Audio219403.this.seekBar.setProgress(0);
                        }

                        Audio219403.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and clears the title, unless it already reads
                    // no_track.
                    case Stopped: {
                        Audio219403.this.resetProgress();

                        Audio219403.this.updatePlayPauseButtons(false);

                        Audio219403.this.stopBlinking();

                        if(Audio219403.this.statusText != null && !Audio219403.this.statusText.equals(Audio219403.this.getString(R.string.no_track))) {
                            Audio219403.this.setTitleText("");
                        }
                        break;
                    }
                    // Playing re-reads everything from the service, which also restarts the
                    // progress poll.
                    case Playing: {
                        Audio219403.this.refreshPlaybackUi();
                        Audio219403.this.updatePlayPauseButtons(true);
                        Audio219403.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the current time.
                    case Paused: {
                        Audio219403.this.updatePlayPauseButtons(false);
                        Audio219403.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after any state change so the playing marker follows.
                RecyclerView.Adapter adapter = Audio219403.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio219403.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    Audio219403.this.seekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);
                    Audio219403.this.setCurrentTimeText(timeText);
                }
            } else if("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and a title other than no_track is showing, so a stale title doesn't
                // flash back.
                if(text == null || text.length() == 0) {
                    text = Audio219403.this.getString(R.string.no_track);
                } else {
                    if(Audio219403.this.audioService != null &&
                            Audio219403.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio219403.this.statusText != null &&
                            !Audio219403.this.statusText.equals(Audio219403.this.getString(R.string.no_track))) {
                        // Don't show the text temporarily while stopping.
                        text = "";
                    }
                }

                Audio219403.this.setTitleText(text);
            } else if("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                // Error text replaces the title until a later broadcast overwrites it.
                String message = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audio219403.this.setTitleText(message);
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
     * Reacts to playlist manager results: a loaded or expanded list replaces the activity's, keeps
     * the saved modes, is merged with the service's current track and shown; a missing stored list
     * leads to expansion; an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old activity list; a service with no list at all also counts.
                boolean isCurrentList = Audio219403.this.audioService != null && (Audio219403.this.audioService.getPlaylist() == null || Audio219403.this.audioService.getPlaylist().matches(Audio219403.this.playlist));

                Playlist.RepeatMode repeatMode = Audio219403.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219403.this.getShuffleMode();

                Playlist playlist = Audio219403_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    // Preserve the repeat and shuffle modes.
                    Audio219403.this.playlist = playlist;
                    Audio219403.this.playlist.repeatMode = repeatMode;
                    Audio219403.this.playlist.shuffleMode = shuffleMode;

                    Audio219403.this.mergePlaylist(Audio219403.this.playlist);

                    Audio219403.this.refreshList();
                    Audio219403.this.updateModeIcons();
                    // Written back so the merged track and modes are stored.
                    Audio219403.this.savePlaylist();

                    if(isCurrentList) {
                        // Hands over the new list only if the service was on the old one or had
                        // none.
                        Audio219403.this.audioService.setPlaylist(Audio219403.this.playlist);
                        Audio219403.this.audioService.startIndex = 0;
                    }

                    Audio219403.this.refreshPlaybackUi();

                    if(Audio219403.this.audioService != null && Audio219403.this.isPlayingCurrentPlaylist() &&
                       Audio219403.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio219403.this.startBlinking();
                    }
                }
            } else if("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored, so the list is built from the resource arrays.
                Audio219403.this.expandPlaylist();
            } else if("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentList = Audio219403.this.audioService != null && (Audio219403.this.audioService.getPlaylist() == null || Audio219403.this.audioService.getPlaylist().matches(Audio219403.this.playlist));

                Playlist.RepeatMode repeatMode = Audio219403.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219403.this.getShuffleMode();

                Playlist playlist = Audio219403_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    // Preserve the repeat and shuffle modes.
                    Audio219403.this.playlist = playlist;
                    Audio219403.this.playlist.repeatMode = repeatMode;
                    Audio219403.this.playlist.shuffleMode = shuffleMode;

                    Audio219403.this.mergePlaylist(Audio219403.this.playlist);

                    Audio219403.this.refreshList();
                    Audio219403.this.updateModeIcons();

                    if(isCurrentList) {
                        Audio219403.this.audioService.setPlaylist(Audio219403.this.playlist);
                        Audio219403.this.audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no list came back.
                Audio219403.this.hideRefreshIcon();
            } else if("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws on an unknown status; only ERROR_EXPANDING needs action,
                    // which is ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio219403.this.hideRefreshIcon();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache states of the playlist items up to date.
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it.
         */
        Audio219403 activity;

        /**
         * Reconciles cache entries with the files on disk for every playlist item. With the
         * service available it also resets stale PLAYING or STREAMING states, queues QUEUED items
         * when auto-download is on, and marks the current track PLAYING, STREAMING or PAUSED.
         * Returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                // With delEnabled false every fileExists check below is false, so downloaded
                // entries lose their flag and DOWNLOADED states fall back to NONE.
                boolean delEnabled = CacheSettings.isAvailable();
                boolean dlEnabled = CacheSettings.isAutoDownloadEnabled();

                if(this.activity.audioService != null) {
                    boolean isCurrentList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem current = isCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int arraySize = this.activity.playlist.size();
                    for(int playlistIndex = 0; playlistIndex < arraySize; ++playlistIndex) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = this.activity.playlist.getItem(playlistIndex);
                        if(audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(current);

                        // Items the cache has no entry for skip the file checks.
                        if(this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = this.activity.audioCacheService.getItem(uri);

                            // Downloaded flag set but the file is gone: the flag is cleared.
                            if(item.downloaded) {
                                boolean fileExists = delEnabled &&
                                        this.activity.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(this.activity.audioCacheService.getFilePath(uri)).exists();

                                if(!fileExists) {
                                    this.activity.audioCacheService.setDownloadedFlag(uri, false);
                                    changed = true;
                                }
                            } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = delEnabled &&
                                                     this.activity.audioCacheService != null &&
                                                     item.fileName != null &&
                                                     item.fileName.length() > 0 &&
                                                     new File(this.activity.audioCacheService.getFilePath(uri)).exists();

                                if(fileExists) {
                                    this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Example: state QUEUED with auto-download on and a cacheable,
                            // non-live item queues the download; with auto-download off, or any
                            // other state, only a PLAYING or STREAMING item that isn't the current
                            // track is set to STOPPED.
                            if(!dlEnabled ||
                               state != CacheItem.CacheState.QUEUED) {
                                if(state == CacheItem.CacheState.PLAYING ||
                                   state == CacheItem.CacheState.STREAMING) {
                                    // It's not playing after all. Stop it.
                                    if(!(isCurrentList && isCurrentTrack)) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                this.activity.audioCacheService.queueDownload(audioItem.uri);
                            }
                        }

                        // Runs even for items without a cache entry. A service neither playing nor
                        // paused skips the item without marking a change.
                        if(isCurrentTrack && isCurrentList) {
                            if(this.activity.audioService.isPlaying()) {
                                if(this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else
                            if(this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                } else {
                    // Without the service only the file checks run.
                    int arraySize = this.activity.playlist.size();
                    for(int playlistIndex = 0; playlistIndex < arraySize; ++playlistIndex) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = this.activity.playlist.getItem(playlistIndex);
                        if(audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if(this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = this.activity.audioCacheService.getItem(uri);

                            if(item.downloaded) {
                                boolean fileExists = delEnabled &&
                                                     this.activity.audioCacheService != null &&
                                                     item.fileName != null &&
                                                     item.fileName.length() > 0 &&
                                                     new File(this.activity.audioCacheService.getFilePath(uri)).exists();

                                if(!fileExists) {
                                    this.activity.audioCacheService.setDownloadedFlag(uri, false);
                                    changed = true;
                                }
                            } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = delEnabled &&
                                                     this.activity.audioCacheService != null &&
                                                     item.fileName != null &&
                                                     item.fileName.length() > 0 &&
                                                     new File(this.activity.audioCacheService.getFilePath(uri)).exists();

                                if(fileExists) {
                                    this.activity.audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only for a finished, uncancelled run that changed something, and only if the
            // list view exists.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
