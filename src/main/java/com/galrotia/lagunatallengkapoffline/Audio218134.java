/*
 * Runs an audio playlist screen that builds or loads a playlist, shows it in a RecyclerView, and
 * binds to AudioService to play it, mirroring playback in a seek bar, time labels, play/pause
 * buttons and shuffle/repeat indicators. Playlist loading, expansion and saving run in
 * Audio218134_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while player state arrives through AudioServiceReceiver. Binding and
 * receiver registration happen in onStart and are undone in onStop, so UI updates can see a null
 * audioService until playerConnection reports the binding. Per-track context menus set ringtones,
 * share text, manage cached downloads and open a track info dialog filled by background tasks.
 * Shuffle and repeat choices persist in shared preferences and are reapplied to every playlist the
 * screen adopts.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio218134 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean ready = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * activity can be reached using the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady when a real bar colour arrives and painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when the label view was missing; compared against
     * the no_track string to decide whether a title may be replaced, and carried through instance
     * state as "StatusText".
     */
    private String statusText;
    /**
     * Filled from the binder in playerConnection and cleared in onDestroy; nearly every playback
     * path checks it for null because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Assigned only by cacheConnection; while it is null the context menu cache actions fall back
     * to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate; the three receivers register on it in onStart and unregister in onStop,
     * so broadcasts sent while the screen is stopped are not seen.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; reset to 0 whenever new info is shown, restored
     * after rotation and applied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Sections of the track info dialog, written by fillTrackInfo or the TrackInfoCallback and
     * read by onPrepareDialog; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as a parcelable, and its presence after recreation
     * makes onCreate load the cached playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Written inside the MetadataTask error callback and read by hasNewErrorHtml; when a stream
     * URI equals it, the metadata fetch is skipped and the dialog opens with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion; it selects loading from the JSON cache over
     * building directly in onCreate, and triggers saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; consumed once the service is
     * bound and a playlist exists, so playback starts at most once per launch.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and kept null when the refresh item is removed, so
     * spinner requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
     * hideRefreshItem clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; survives rotation through
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; cleared by its OK button or cancel, and used to save its scroll
     * offset.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist, which may be a different object from the service's;
     * isPlayingCurrentPlaylist compares the two with matches rather than by identity.
     */
    private Playlist playlist;
    private PendingCacheRequest cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AccentColors; AccentColors.getName on it supplies the
     * fallback text for shares.
     */
    int themeColor = -1;
    /**
     * -1 means no permission flow is pending; otherwise holds the menu group (1 ringtone, 2
     * notification, 3 alarm) across the settings and storage permission steps.
     */
    private int requestCode = -1;
    /**
     * Track index carried with requestCode through the permission dialogs; -1 when nothing is
     * pending.
     */
    private int pendingOption = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls and text, replaced by applyThemeColors.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat when off; applyThemeColors derives it from the toolbar theme and
     * accentColor.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound records an established binding; serviceBinding marks a bindService call in
     * flight so onStart does not bind twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that gate both the context menu entries and the handlers behind them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking time label; flipped on each blinker tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so posted runnables run on the main thread after the current
     * callback returns.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1 for none; it takes priority over
     * autoPlayOnStart and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService, reconciles its playlist with this screen's, and performs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; the later null
            // checks cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before reconciliation so they reflect the service's current
            // state at once.
            updatePlayerUi();
            isProgressLogEnabled();
            // A service already paused on this playlist gets the blinking time label straight
            // away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist subPlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist that matches ours lends its instance to
                // the screen, so both share the current index and modes; a service with no or an
                // empty playlist is given ours instead.
                if (subPlaylist != null && subPlaylist.size() != 0) {
                    if (playlist.matches(subPlaylist)) {
                        playlist = subPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(autoStartEnabled());
                        autoStartEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the shared instance so list highlights
                            // follow the service's index.
                            adapter.setPlaylist(subPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(autoStartEnabled());
                }
                autoStartEnabled();
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist; a service paused on this same playlist is left alone.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // Both auto-play requests are cleared whether or not playback started, so
                // reconnecting later does not restart a track.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Reapplies the persisted shuffle and repeat icons once the service is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Supplies audioCacheService for the cache context actions and CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Switches the service to "audio_cache.dat" before asking it to make sure this
            // screen's own cache file is loaded.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio218134_cache.dat");
            autoStartEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also drops cacheObserver, since any pending cache request belongs to the lost
            // connection.
            cacheBound = false;
            cacheObserver = null;
            autoStartEnabled();
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Visibility 4 is INVISIBLE, which keeps the label's space so the row does not shift
            // while blinking; 0 restores VISIBLE.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reschedules itself through
     * seekBar.postDelayed only while isPlaying is true, so pausing or stopping ends the loop, and
     * updatePlayerUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isProgressLogEnabled();
            }
        }
    };

    // Fixed flag; always false.
    private static boolean isProgressLogEnabled() {
        return false;
    }

    // Fixed flag; always false.
    private static boolean autoStartEnabled() {
        return false;
    }

    // Fixed flag; always true.
    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    // Fixed flag; always true.
    private static boolean isNowPlayingLogEnabled() {
        return true;
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml; the dialog path then shows empty
     * metadata instead of starting another fetch.
     */
    private boolean hasNewErrorHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores code and option in fields first because the dialog and permission callbacks read them
     * later. A granted permission (0 is PERMISSION_GRANTED) sets the ringtone at once; otherwise
     * the system request runs, after a rationale dialog when Android asks for one, and
     * onRequestPermissionsResult finishes the work.
     */
    private void requestStoragePermission(final int code, final int option) {
        this.requestCode = code;
        this.pendingOption = option;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; the negative button and
                        // any other value abandon the pending request.
                        switch(which) {
                            case -1:
                                // Uses the field, which holds the same value as code, so the
                                // result arrives under the menu group number.
                                ActivityCompat.requestPermissions(Audio218134.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                break;
                            case -2:
                                requestCode = -1;
                                pendingOption = -1;
                                break;
                            default:
                                requestCode = -1;
                                pendingOption = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        pendingOption = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }

        } else {
            int type;
            // Menu group codes map to ringtone types: 1 to 1, 2 to 2, and 3 to 4; for example the
            // alarm entry (group 3) calls setRingtoneFromTrack with type 4. Unknown codes do
            // nothing but still clear the pending state.
            switch(code) {
                case 1:
                    type = 1;
                    setRingtoneFromTrack(this.pendingOption, type);
                    break;
                case 2:
                    type = 2;
                    setRingtoneFromTrack(this.pendingOption, type);
                    break;
                case 3:
                    type = 4;
                    setRingtoneFromTrack(this.pendingOption, type);
                    break;
                default:
                    break;
            }

            this.requestCode = -1;
            this.pendingOption = -1;
        }

    }

    /**
     * Shows a confirmation; OK opens the system's write-settings screen for this package with
     * request code 50, and onActivityResult resumes with requestStoragePermission once writing is
     * allowed. Cancelling clears the pending request.
     */
    private void requestSettingsPermission(final int code, final int option) {
        this.requestCode = code;
        this.pendingOption = option;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch(buttonId) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                        requestCode = -1;
                        pendingOption = -1;
                        break;
                    default:
                        requestCode = -1;
                        pendingOption = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCode = -1;
                pendingOption = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.action.LOAD", null, this, Audio218134_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio218134_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so writing counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; phone type 0 is PHONE_TYPE_NONE, so
        // devices without telephony return false and lose the ringtone entry.
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * One listener serves both buttons and tells them apart by button id; the cancel listener
     * covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With real metadata the title gets the stream's song title after a blank line, for example
     * "Radio" and "Song" give "Radio", two separators, "Song", and the Shoutcast section becomes
     * five lines: status, current and unique listeners, peak, maximum and bitrate. Without it the
     * plain item title and an empty section are used; artist, album and year are cleared either
     * way.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // Compares by reference against the empty instance, so only that exact object counts as no
        // metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch and posts the work to the handler so it runs after the current
     * callback; the runnable swaps the progress dialog (3) for the info dialog (2) with scrolling
     * reset to the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service. When the service holds a different playlist that matches
     * it, the current track position is carried over first; when the service's playlist does not
     * match, the method returns and the service keeps its own. Any existing service playlist also
     * passes its playback state on.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            int index;
            Playlist subPlaylist = this.audioService.getPlaylist();
            if (subPlaylist != null) {
                if (!subPlaylist.equals((Object) this.playlist)) {
                    if (!subPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted only when its item isSameAs the
                    // service's current item; otherwise the current item is searched in
                    // newPlaylist by item, then by URI. Example: service at index 3 on the same
                    // item gives newPlaylist index 3.
                    index = subPlaylist.getCurrentIndex();
                    if (index == -1 || !subPlaylist.getItem(index).isSameAs(this.audioService.getCurrentItem())) {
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

                    // A lookup that found nothing (-1) leaves newPlaylist's index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }

    }

    /**
     * Reuses one Toast so a new message replaces the shown text instead of queueing another toast;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * An accentColor of -1 means derive it from the toolbar theme's primary text colour; without
     * that theme attribute the previous accentColor stays. inactiveColor starts as the accent and
     * is softened through the theme when available. Controls get SRC_IN tints, and shuffle and
     * repeat start inactive until the indicator updates recolour them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeRes));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        this.inactiveColor = this.accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRes), this.accentColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for ringtones; each failure shows a long toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int position, int type) {
        String ringtoneTypeName;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        ringtoneTypeName = this.getRingtoneTypeName(type);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName}), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            ringtoneTypeName = this.getRingtoneTypeName(type);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts the converted types 1, 2 and 4; 3 and any other value throw
     * IllegalArgumentException, so callers must pass the mapped type, not the alarm menu group 3.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            // SEQUENTIAL restores the shuffle icon with the inactive tint, SHUFFLE keeps the icon
            // and tints it with the accent, and any other value is treated like off.
            switch(mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon, and ALL_TRACKS ends up with the accent tint from the SRC_IN filter applied
            // after the switch.
            switch(mode) {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the screen's and the service's playlist, refreshes the icon,
     * persists it under "PLAYLIST_MODE" with a synchronous commit so getShuffleMode reads it back
     * at once, and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist subPlaylist = null;
        if (this.audioService != null) {
            subPlaylist = this.audioService.getPlaylist();
        }

        if (subPlaylist != null) {
            subPlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled unless hasSameOrder reports it already ordered like
            // the screen's list, which avoids reshuffling one shared instance a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !subPlaylist.hasSameOrder(this.playlist) : true)) {
                subPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * The service is updated first so the running player follows the new mode; the choice persists
     * under "REPEAT_MODE", which getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * Pause shows and play hides only when active is true and the service plays this playlist;
     * visibility 8 is GONE, so exactly one of the two buttons takes space. The buttons are looked
     * up lazily and cached.
     */
    private void updateTransportButtons(boolean active) {
        boolean playing = active && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Looks the seek bar up again on each call because onStop clears the cached reference. When
     * the service plays this playlist, it syncs maximum, progress, times and title and starts
     * progress polling; otherwise it disables the bar, shows zeros and the no_track title, stops
     * blinking and redraws the list.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no label is cached, no status text exists,
                    // or it still reads no_track, so a title set from a broadcast is not
                    // overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    this.setCurrentTime(timeString);
                    // The position variable is reused for the duration; -1 again shows "0:00".
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        timeString = TimeFormatter.format(position);
                    } else {
                        timeString = "0:00";
                    }

                    this.setTotalTime(timeString);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seeking reaches the service only while it plays this playlist, but the
                        // time label follows the drag regardless.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }
                });
                this.updateTransportButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updateTransportButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // Relies on recyclerView having been set in onCreate, which runs before onStart
                // calls this method.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Caches the label on first successful lookup; a missing view leaves the text unset without
     * failing.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Records the text in statusText before touching the view, so the value survives rotation even
     * if the label is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Clears the progress and time label when playback stops.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Forces the label visible after stopping so it is not left hidden mid-blink.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }

    }

    private void updateModeIndicators() {
        // Reads the persisted modes, not the playlist fields, so the icons match what the menus
        // show.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to position, hands it to the service with auto-resume off, and starts the
     * play action with TRACK_INDEX. The cached title view is dropped so the next title write looks
     * it up again; an unbound service is bound with the same intent. With no service or no adapter
     * item, only the index moves.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", position);
            this.startService(audioIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(audioIntent, this.playerConnection, 1);
            } else {
                this.updatePlayerUi();
            }
        }

    }

    /**
     * A shared preferences file named after the audio activity and opened in private mode (0); it
     * holds shuffle and repeat, separate from getPreferences(0) which stores list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.AudioActivity", 0);
        return prefs;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf rejects a stored name that is not a RepeatMode constant by throwing; the
            // fallbacks below apply only when no preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Same lookup as getRepeatMode, keyed "PLAYLIST_MODE" with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index, in this activity's private preferences; refreshAdapter
     * scrolls back to "listIndex".
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True when the service and playlist exist and ours matches the service's playlist; it does
     * not check whether audio is actually playing, so paused and stopped states also count.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingPlaylist = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
        return isPlayingPlaylist;
    }

    /**
     * Replaces the refresh icon with a spinner; when the menu is not built yet the request is
     * remembered for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        boolean waiting;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this));
            waiting = false;
        } else {
            waiting = true;
        }

        this.startProgressWhenReady = waiting;
    }

    /**
     * Removes the spinner and cancels any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener, and
     * afterwards just swaps in the playlist. It then restores the saved scroll row and performs a
     * pending auto-play under the same rule as playerConnection.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio218134);
                this.recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                boolean prepared;
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    prepared = this.audioService.isStopped();
                    // Plays when the service is stopped or paused on a different playlist; for
                    // example a service paused on this same list is left paused.
                    if (prepared || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.autoPlayOnStart) {
                    samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    prepared = this.audioService.isStopped();
                    if (prepared || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                }

                // Cleared after either branch, but only when playlist and service both exist, so a
                // later call can still auto-play.
                this.autoPlayOnStart = false;
            }

        }
    }

    /**
     * Registers a freshly built, empty-named playlist with the manager, then asks the manager
     * service to expand it from the track resource arrays and save the result to the JSON file;
     * PLAYLIST_EXPANDED or ERROR broadcasts follow. The refresh spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio218134_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio218134/playlist_696541_495624_218134";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio218134_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218134_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218134_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218134_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218134_track_types);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio218134_playlist.json");
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * The playlist is handed to the manager through its static setter before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.action.SAVE", null, this, Audio218134_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", "Audio218134_playlist.json");
        Audio218134_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        boolean canAccess = activityHelper.isReachable(this, "material");
        return canAccess;
    }

    /**
     * Request code 50 is the write-settings screen; if writing is now allowed and a request is
     * pending, the flow continues to the storage permission step, otherwise the pending request is
     * dropped. super still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.requestCode != -1 && this.pendingOption != -1) {
                    this.requestStoragePermission(this.requestCode, this.pendingOption);
                }
            } else {
                this.requestCode = -1;
                this.pendingOption = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio218134_activity_title);
        // Inflates the music controls into the stub; an inflated id of -1 (View.NO_ID) keeps the
        // id from the inflated layout, which onToolbarSwatchReady looks up as music_controls.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick, which dispatches on the view id.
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

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that data changes do not alter its own size, letting
        // it skip relayout of the whole view.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoredShowingTrackInfo = false;
        if (this.themeColor == -1) {
            this.themeColor = AccentColors.getDefault(this);
        }

        // Restores the dialog, title and refresh state; a saved pendingItem marks an interrupted
        // info fetch.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoredShowingTrackInfo = true;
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

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedByUri = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedByUri = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch that did not come from a notification.
        this.autoPlayOnStart = savedInstanceState == null && !startedByUri;
        // When the manager is idle: an expandable playlist loads from cache with a maximum age of
        // one day (86,400,000 ms = 24 x 60 x 60 x 1000), or 0 when the info dialog is involved; a
        // plain one is built synchronously from the resource arrays. When the manager is busy, the
        // screen waits for its broadcast and shows the spinner if it is expanding.
        if (!Audio218134_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218134_track_types, R.array.Audio218134_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = !this.showingTrackInfo && !restoredShowingTrackInfo?86400000L:0L;
                this.loadPlaylistFromCache(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio218134/playlist_696541_495624_218134";
                expander = expander.fromResources(this, R.array.Audio218134_track_files, R.array.Audio218134_track_titles, R.array.Audio218134_track_descriptions, R.array.Audio218134_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218134_track_types, R.array.Audio218134_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio218134_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // Stream 3 is STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Colours come from the theme until onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Reads the player type, binds to AudioService with the START action (flag 1 is
     * BIND_AUTO_CREATE), and registers the three receivers once each. The closing updatePlayerUi
     * usually runs before the binding completes and so shows the idle state until playerConnection
     * refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, 1);
        }

        IntentFilter stateFilter;
        if (this.audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            stateFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Ringtone service results; SetRingtoneReceiver reads the action without changing any
            // state.
            stateFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, stateFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            stateFilter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, stateFilter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * Play hands the playlist to the service and starts at its current index (0 without a
     * playlist); pause and stop send actions. Previous and next go to the service when it plays
     * this playlist, otherwise they move the local index and redraw the list. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        int viewId;
        if (view != null) {
            viewId = view.getId();
            Intent audioIntent;
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    audioIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex():0);
                    audioIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                    this.startService(audioIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    audioIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    audioIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.RepeatMode repeatMode;
                if (viewId == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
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
        }

    }

    /**
     * Sets the flag during a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and playback state on every pause, so refreshAdapter can restore
        // them.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the persisted modes; shuffle defaults to on unless
     * SEQUENTIAL, repeat defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu menuitem = shuffleItem.getSubMenu();
            if (menuitem != null) {
                int selected = R.id.shuffle_mode_on;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selected = R.id.shuffle_mode_off;
                }

                MenuItem item = menuitem.findItem(selected);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int selected = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(selected);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 when the first result is 0
     * (PERMISSION_GRANTED); an empty result array does nothing. The pending state is cleared for
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingOption, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingOption, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingOption, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.pendingOption = -1;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving, so a stale save does
        // not queue behind a running one.
        if (this.playlistExpandable && !Audio218134_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding resets both flags so onStart binds again; audioService keeps its reference
        // until onDestroy.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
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

        // Cached views are dropped so the next start looks them up afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // The key "LastBad7Html" must match the one onCreate reads.
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share;
        // Show-as-action 2 is SHOW_AS_ACTION_ALWAYS, pinning share to the toolbar; otherwise the
        // entry is removed.
        if (this.shareMenuVisible) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh entry only when needed and replays a spinner request made before the
        // menu existed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Context items encode the track index in the item id and the action in the group id; an id of
     * -1 goes straight to super. Every recognised group returns true even when its action could
     * not run, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts the
        // info fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selItem = this.playlist.getItem(index);
                if (selItem != null) {
                    selItem.type.isLiveStream();
                    this.pendingItem = selItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Ringtone, notification and alarm entries ask for write-settings access first when it is
        // missing, and storage permission otherwise.
        switch(groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, index);
                    } else {
                        this.requestSettingsPermission(1, index);
                    }

                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, index);
                    } else {
                        this.requestSettingsPermission(2, index);
                    }

                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, index);
                    } else {
                        this.requestSettingsPermission(3, index);
                    }

                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selItem = this.playlist.getItem(index);
                        if (selItem != null) {
                            String title = this.describeTrack(selItem);
                            // describeTrack wraps even an empty title in the listening_to string,
                            // so this fallback runs only if that string resource formats to empty.
                            if (title.length() == 0) {
                                title = this.getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.themeColor)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and plays it when done: it builds a
            // PendingIntent that starts AudioService with the track index, playlist id, manager
            // prefix, title and a second PendingIntent that reloads the saved playlist.
            case 11:
                if (this.playlist != null) {
                    AudioItem selItem = this.playlist.getItem(index);
                    if (selItem != null && selItem.isCacheable() && !selItem.type.isLiveStream()) {
                        // IdGenerator supplies distinct request codes, since PendingIntents that
                        // differ only in extras would otherwise be treated as the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = selItem.title;
                        Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio218134_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio218134_PlaylistManager.createLoadIntent(this, "Audio218134_playlist.json");
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service downloads directly; otherwise AudioCacheService is
                        // started with the URI and the autoplay PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(selItem.uri, false, true, service);
                        } else {
                            Intent cacheIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", selItem.uri);
                            cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", service);
                            this.startService(cacheIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Group 12 queues the download without autoplay, through the bound service or a
            // DOWNLOAD intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem selItem = this.playlist.getItem(index);
                    if (selItem != null && selItem.isCacheable() && !selItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(selItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", selItem.uri);
                        cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download and needs the bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selItem = this.playlist.getItem(index);
                    if (selItem != null) {
                        this.audioCacheService.cancelDownload(selItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                this.playTrackAt(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause, stop and reset act only on the track the service is playing from this
                    // playlist.
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (samePlaylist) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (samePlaylist) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Group 18 rewinds the current track and clears the cached resume position by setting
            // it to 0; for another track only the cached position is cleared, and that needs the
            // cache service.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    boolean resetOK = false;
                    if (samePlaylist) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        }

                        resetOK = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                        resetOK = true;
                    }

                    if (resetOK) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selItem = this.playlist.getItem(index);
                    if (selItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(selItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", selItem.uri);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the menu only for a valid index; each entry uses its group as the action and the
     * index as the item id. The ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * For an expandable playlist, re-expands when the manager last reported EXPANDED and reloads
     * the cache (one day maximum age) when it reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio218134_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromCache(86400000L);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a running fetch from showing its dialog on a destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Options that need a playlist report unhandled without one; shuffle choices report unhandled
     * on purpose so super also sees them. Share builds text from the now-playing title plus the
     * URI of a shareable item, falls back to describing the playlist's current track, and finally
     * to the AccentColors name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Intent shareIntent;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, (String)null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, (String)null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, (String)null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.share:
                String sharedString = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        sharedString = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (sharedString.length() > 0) {
                            sharedString = sharedString + " ";
                        }

                        sharedString = sharedString + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    sharedString = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (sharedString.length() == 0) {
                    sharedString = this.getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.themeColor)});
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", sharedString);
                this.startActivity(shareIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, (String)null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, (String)null);
                processed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(shareIntent);
                }

                processed = true;
                break;
            default:
                processed = false;
        }

        boolean handled;
        if (processed) {
            handled = true;
        } else if (super.onOptionsItemSelected(item)) {
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        return this.getString(R.string.Audio218134_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A bar colour of -1 leaves the controls' background alone; the body text colour, -1 included,
     * then drives applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyTextColor) {
        if (barColor != -1) {
            this.toolbarColor = barColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(bodyTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 fills each section and hides its heading, divider and text when the value is empty;
     * the title falls back to track_has_no_title. Dialog 3 starts the info fetch for pendingItem:
     * MetadataTask for live streams, AssetInfoTask for assets, StreamInfoTask otherwise, and with
     * no item it dismisses itself and shows an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView nameText;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                nameText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (nameText != null) {
                    nameText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View line;
                View artistlabel;
                nameText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    artistlabel = this.trackInfoView.findViewById(R.id.artist_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.VISIBLE);
                    }

                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (nameText != null) {
                        nameText.setText(this.trackInfoArtist);
                        nameText.setVisibility(View.VISIBLE);
                    }
                } else {
                    artistlabel = this.trackInfoView.findViewById(R.id.artist_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.GONE);
                    }

                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (nameText != null) {
                        nameText.setVisibility(View.GONE);
                    }
                }

                nameText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    artistlabel = this.trackInfoView.findViewById(R.id.album_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.VISIBLE);
                    }

                    line = this.trackInfoView.findViewById(R.id.album_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (nameText != null) {
                        nameText.setText(this.trackInfoAlbum);
                        nameText.setVisibility(View.VISIBLE);
                    }
                } else {
                    artistlabel = this.trackInfoView.findViewById(R.id.album_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.GONE);
                    }

                    line = this.trackInfoView.findViewById(R.id.album_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (nameText != null) {
                        nameText.setVisibility(View.GONE);
                    }
                }

                nameText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    artistlabel = this.trackInfoView.findViewById(R.id.year_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.VISIBLE);
                    }

                    line = this.trackInfoView.findViewById(R.id.year_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (nameText != null) {
                        nameText.setText(this.trackInfoYear);
                        nameText.setVisibility(View.VISIBLE);
                    }
                } else {
                    artistlabel = this.trackInfoView.findViewById(R.id.year_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.GONE);
                    }

                    line = this.trackInfoView.findViewById(R.id.year_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (nameText != null) {
                        nameText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText;
                nameText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    artistlabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.VISIBLE);
                    }

                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (nameText != null) {
                        nameText.setText(this.trackInfoShoutcast);
                        nameText.setVisibility(View.VISIBLE);
                    }
                } else {
                    artistlabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.GONE);
                    }

                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (nameText != null) {
                        nameText.setVisibility(View.GONE);
                    }
                }

                descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    artistlabel = this.trackInfoView.findViewById(R.id.description_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.VISIBLE);
                    }

                    line = this.trackInfoView.findViewById(R.id.description_line);
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog lays out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    artistlabel = this.trackInfoView.findViewById(R.id.description_heading);
                    if (artistlabel != null) {
                        artistlabel.setVisibility(View.GONE);
                    }

                    line = this.trackInfoView.findViewById(R.id.description_line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI matching lastBadHtml skips the fetch and shows the dialog with
                    // empty metadata.
                    if (this.hasNewErrorHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.DownloadListener callback = new MetadataTask.DownloadListener() {
                            @Override
                            public void onMetadata(StreamMetadata result) {
                                showTrackInfoDialog(item, result);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // A page that is no status page (-1) or whose numbers do not read (-3) is kept.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfoDialog(item, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                // Shared by the asset and stream tasks; it clears the pending fetch, closes the
                // progress dialog and fills the sections, using the item's own title when the info
                // has none.
                TrackInfoCallback callback1 = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback1);
                    this.pendingTask = task;

                    try {
                        String assetFile = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Joins folder and asset name, for example folder "tracks" and "a.mp3"
                        // give "tracks/a.mp3"; a null or empty folder leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(callback1);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio218134.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Dialog 2 inflates a new trackInfoView each time it is created; both its OK button and cancel
     * clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * fetch and removes it, so the next showDialog(3) rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(this.getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return pdlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Formats "Title (Artist, Album, Year)" with only the parts present, then appends the URI for
     * shareable items; for example "Song", artist "A" and year "1999" give "Song (A, 1999)". With
     * no title the URI alone is used, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            String titlex = item.title;
            if (titlex != null && titlex.length() > 0) {
                String artistx = item.artist;
                String albumx = item.album;
                String yearx = item.year;
                boolean hasArtist = artistx != null && artistx.length() > 0;
                boolean hasAlbum = albumx != null && albumx.length() > 0;
                boolean hasYear = yearx != null && yearx.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    titlex = titlex + " (";
                    if (hasArtist) {
                        titlex = titlex + artistx;
                        if (hasAlbum) {
                            titlex = titlex + ", " + albumx;
                        }

                        if (hasYear) {
                            titlex = titlex + ", " + yearx;
                        }
                    } else if (hasAlbum) {
                        titlex = titlex + albumx;
                        if (hasYear) {
                            titlex = titlex + ", " + yearx;
                        }
                    } else if (hasYear) {
                        titlex = titlex + yearx;
                    }

                    titlex = titlex + ")";
                }

                if (item.isShareable()) {
                    if (titlex.length() > 0) {
                        titlex = titlex + " ";
                    }

                    titlex = titlex + item.uri;
                }

                title = titlex;
            } else {
                String urlx = item.uri;
                if (urlx != null && urlx.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{title});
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
     * LOADED and EXPANDED adopt the manager's current playlist with the persisted modes, hand it
     * to the service and refresh the list; LOADED also saves it and refreshes the player controls.
     * NOT_LOADED starts an expansion, so a missing or too old cache falls back to rebuilding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;
            if ("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the screen's playlist is replaced, so it compares the service
                // against the previous list; a service without a playlist counts as the same.
                isSamePlaylist = Audio218134.this.audioService != null && (Audio218134.this.audioService.getPlaylist() == null || Audio218134.this.audioService.getPlaylist().matches(Audio218134.this.playlist));
                repeatMode = Audio218134.this.getRepeatMode();
                shuffleMode = Audio218134.this.getShuffleMode();
                playlist = Audio218134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio218134.this.playlist = playlist;
                    Audio218134.this.playlist.repeatMode = repeatMode;
                    Audio218134.this.playlist.shuffleMode = shuffleMode;
                    Audio218134.this.adoptPlaylist(Audio218134.this.playlist);
                    Audio218134.this.refreshAdapter();
                    Audio218134.this.updateModeIndicators();
                    Audio218134.this.savePlaylist();
                    if (isSamePlaylist) {
                        Audio218134.this.audioService.setPlaylist(Audio218134.this.playlist);
                        Audio218134.this.audioService.startIndex = 0;
                    }

                    shouldRefreshOnPlay();
                    Audio218134.this.updatePlayerUi();
                    isProgressLogEnabled();
                    if (Audio218134.this.audioService != null && Audio218134.this.isPlayingCurrentPlaylist() && Audio218134.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio218134.this.startBlinking();
                    }

                    autoStartEnabled();
                }
            } else if ("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio218134.this.expandPlaylist();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSamePlaylist = Audio218134.this.audioService != null && (Audio218134.this.audioService.getPlaylist() == null || Audio218134.this.audioService.getPlaylist().matches(Audio218134.this.playlist));
                repeatMode = Audio218134.this.getRepeatMode();
                shuffleMode = Audio218134.this.getShuffleMode();
                playlist = Audio218134_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio218134.this.playlist = playlist;
                    Audio218134.this.playlist.repeatMode = repeatMode;
                    Audio218134.this.playlist.shuffleMode = shuffleMode;
                    Audio218134.this.adoptPlaylist(Audio218134.this.playlist);
                    Audio218134.this.refreshAdapter();
                    Audio218134.this.updateModeIndicators();
                    if (isSamePlaylist) {
                        Audio218134.this.audioService.setPlaylist(Audio218134.this.playlist);
                        Audio218134.this.audioService.startIndex = 0;
                    }

                    autoStartEnabled();
                }

                // Clears the spinner whether or not the expansion produced a playlist.
                Audio218134.this.hideRefreshItem();
            } else if (!"com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status extra is not a PlaylistStatus name;
                    // ERROR_EXPANDING clears the spinner, while the other errors change nothing.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio218134.this.hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            autoStartEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes update
     * buttons, title, progress and blinking and then redraw the list; position changes move the
     * seek bar; now-playing text updates the title; error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio218134.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (Audio218134.this.audioService != null) {
                            Audio218134.this.setTrackTitle(Audio218134.this.audioService.getNowPlayingText());
                        }

                        Audio218134.this.updateTransportButtons(true);
                        Audio218134.this.stopBlinking();
                        if (Audio218134.this.seekBar != null) {
                            Audio218134.this.seekBar.setProgress(0);
                        }

                        Audio218134.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // On stop, a real title is blanked, while the no_track text stays.
                        Audio218134.this.resetSeekBar();
                        Audio218134.this.updateTransportButtons(false);
                        Audio218134.this.stopBlinking();
                        if (Audio218134.this.statusText != null && !Audio218134.this.statusText.equals(Audio218134.this.getString(R.string.no_track))) {
                            Audio218134.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldRefreshOnPlay();
                        Audio218134.this.updatePlayerUi();
                        Audio218134.this.updateTransportButtons(true);
                        Audio218134.this.stopBlinking();
                        break;
                    case Paused:
                        Audio218134.this.updateTransportButtons(false);
                        Audio218134.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio218134.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio218134.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    Audio218134.this.seekBar.setProgress(seekPosition);
                    Audio218134.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    return;
                }
                isProgressLogEnabled();
                return;
            }
            if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLogEnabled();
                String title = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a new title arriving while the service is stopped
                // and a real title is showing is blanked instead.
                if (title != null && title.length() != 0) {
                    if (Audio218134.this.audioService != null && Audio218134.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio218134.this.statusText != null
                            && !Audio218134.this.statusText.equals(Audio218134.this.getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = Audio218134.this.getString(R.string.no_track);
                }

                Audio218134.this.setTrackTitle(title);
                return;
            }
            // TRACK_CHANGED is not acted on; the test reduces to matching ERROR.
            if (!"com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio218134.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the playing track in the background,
     * returning whether anything changed. owner must be assigned before execute, since every step
     * reads the activity through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio218134 owner;

        @Override
        protected Boolean doInBackground(Void... none) {
            boolean dirty = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean keepCached = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isSamePlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();

                    // Checks for cancellation on each item so a cancelled sync stops early.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                boolean isDownloaded;
                                CacheItem.CacheState itemState;
                                // A record flagged downloaded keeps the flag only when caching is
                                // available and its file exists; a record in state DOWNLOADED but
                                // not flagged gets the flag when the file exists and is reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    isDownloaded = false;
                                    if (keepCached) {
                                        isDownloaded = this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.audioCacheService.getFilePath(url))).exists();
                                    }

                                    if (!isDownloaded) {
                                        this.owner.audioCacheService.setDownloadedFlag(url, false);
                                        dirty = true;
                                    }
                                } else {
                                    itemState = cacheItem.state;
                                    if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                        isDownloaded = false;
                                        if (keepCached) {
                                            isDownloaded = this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.audioCacheService.getFilePath(url))).exists();
                                        }

                                        if (isDownloaded) {
                                            this.owner.audioCacheService.setDownloadedFlag(url, true);
                                        } else {
                                            this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        dirty = true;
                                    }
                                }

                                itemState = cacheItem.state;
                                // With auto-download on, queued records of cacheable non-live
                                // tracks are queued again.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isSameItem) {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isSamePlaylist && isSameItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    dirty = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run.
                    int count = this.owner.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                boolean isDownloaded;
                                if (cacheItem.downloaded) {
                                    isDownloaded = false;
                                    if (keepCached) {
                                        isDownloaded = this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.audioCacheService.getFilePath(url))).exists();
                                    }

                                    if (!isDownloaded) {
                                        this.owner.audioCacheService.setDownloadedFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isDownloaded = false;
                                    if (keepCached) {
                                        isDownloaded = this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.audioCacheService.getFilePath(url))).exists();
                                    }

                                    if (isDownloaded) {
                                        this.owner.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            Boolean ret = dirty;
            return ret;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the sync was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Boolean dirty) {
            if (!this.isCancelled() && dirty && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
