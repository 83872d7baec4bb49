/*
 * Runs the audio player screen. A RecyclerView lists the tracks of one Playlist, transport buttons
 * and a seek bar drive a bound AudioService, and context-menu selections set ringtones, share,
 * show track info or manage cached downloads. The playlist is either built straight from resource
 * arrays in onCreate or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio219406_PlaylistManager. That manager hands the list over through its static
 * current-playlist slot and reports back by local broadcast to PlaylistManagerReceiver. The
 * playlist field and the audioService reference are the shared state, so handlers such as onClick
 * and AudioServiceReceiver check isPlayingCurrentPlaylist before acting on the service. onStart
 * binds the service and registers the receivers, onStop unbinds, unregisters and saves, and the
 * service connection callback finishes any auto-play that was waiting for the service.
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
import android.graphics.drawable.Drawable;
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

/**
 * The activity is its own listener for the control buttons, for row taps and for row context
 * menus, so onClick, onItemClick and onCreateContextMenu all come back here. Most work needs both
 * the playlist field and the audioService reference, and either may still be null while the
 * playlist manager or the service binding is in progress.
 */
public class Audio219406 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Starts at -1 and is filled from AccentColors.getDefault in onCreate. The share paths pass it
     * to AccentColors.getName to build fallback text when no track text could be built.
     */
    int sourceId = -1;
    /**
     * serviceBinding is set while a bindService call is outstanding and serviceBound once
     * onServiceConnected has run. onStart binds only when both are false, which stops a second
     * bind on every restart, and onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Action code of a set-sound request that is waiting on a permission: 1 ringtone, 2
     * notification sound, 3 alarm sound, or -1 for none. pendingTrack holds the playlist row for
     * the same request. Both survive the explanation dialog, the system permission prompt and the
     * write-settings screen, and every path that ends the request resets both to -1.
     */
    private int permissionRequest = -1;
    private int pendingTrack = -1;
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification. The first of refreshList
     * or onServiceConnected that has a playlist and a service consumes it, and may start track 0.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * priority over autoPlayPending and is cleared once it has been acted on.
     */
    private int autoPlayTrack = -1;
    private static boolean enabled;
    /**
     * playlistExpandable decides whether the playlist goes through the playlist manager.
     * needRefresh decides whether the refresh menu item is kept. startProgress records a spinner
     * request made before the menu existed. All three are saved in onSaveInstanceState so a
     * recreated activity does not have to recompute them while the manager is still busy.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean startProgress;
    private MenuItem refreshItem;
    private final Handler handler = new Handler();
    private int rotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean blinkOn = false;
    /**
     * These starting values are replaced by applyToolbarColors, which onCreate calls. primaryColor
     * marks active controls and tintColor marks inactive indicators.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    // Toggles the current time label while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Acts only once currentTimeView has been looked up, and flips blinkOn on each tick,
            // so the label alternates between visible and invisible. stopBlink leaves the label
            // visible, whichever phase the blinking was in.
            if (Audio219406.this.currentTimeView != null) {
                if (Audio219406.this.blinkOn) {
                    Audio219406.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio219406.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio219406.this.blinkOn = !Audio219406.this.blinkOn;
            }
        }
    });
    private PendingCacheRequest playbackCallback;
    /**
     * Created in the static initializer and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper;
    private String statusText;
    private Audio219406.CacheSyncTask cacheTask;
    /**
     * These fields hold the contents of the track info dialog (id 2). They are written by
     * showTrackInfoDialog, read by onPrepareDialog, and round-tripped through onSaveInstanceState
     * and onCreate, so a dialog rebuilt after rotation shows the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    private View infoView;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched. While it is non-null the progress dialog (id 3) is
     * expected to be up, and onCreate treats a restored value as a track info dialog in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared against a track URI by isNewHtml and saved under the key "LastBad7Html". It is
     * volatile, so a value written on one thread is seen by readers on another.
     */
    volatile String lastBadHtml;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. A titled item gives the title followed by whichever of
     * album, artist and genre are non-empty, in parentheses and comma-separated, plus a space and
     * the URI when the item is shareable. For example, title "Song", album "A", no artist, genre
     * "Rock" gives "Song (A, Rock)". An untitled item falls back to its bare URI, and a null item
     * to an empty string. In every case the text is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String album = item.album;
                String artist = item.artist;
                String detail = item.genre;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDetail = (detail != null && detail.length() > 0);

                if (hasAlbum || hasArtist || hasDetail) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasDetail) {
                            text += ", " + detail;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasDetail) {
                            text += ", " + detail;
                        }
                    } else if (hasDetail) {
                        text += detail;
                    }

                    text += ")";
                }

                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Final step of setting a track as a system sound, with type 1, 2 or 4 as accepted by
     * getSoundTypeName. The checks run in order: external storage mounted, playlist present, index
     * valid, not a live stream, and for type 1 a telephony-capable device. Each failure shows a
     * long toast and stops there. On success the item, the playlist folder and the type go to
     * SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackPos, int type) {
        String storageState = Environment.getExternalStorageState();
        String typeText;

        if ("mounted".equals(storageState)) {
            Playlist pl = this.playlist;
            if (pl == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (pl.isValidIndex(trackPos)) {
                item = pl.getItem(trackPos);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                typeText = this.getSoundTypeName(type);
                String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{typeText});
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        } else {
            typeText = this.getSoundTypeName(type);
            String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeText});
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second permission stage for setting a sound. The first stage, write-settings, is handled by
     * requestWriteSettingsPermission. Without storage permission, the system prompt is shown
     * directly, or after an explanation dialog when Android asks for a rationale. The action code
     * doubles as the request code, so onRequestPermissionsResult can tell which sound type was
     * meant. With permission already granted, the action codes 1, 2 and 3 map to sound types 1, 2
     * and 4, and the pending request is cleared at once.
     */
    private void setSoundWithPermission(int actionCode, int trackPos) {
        this.permissionRequest = actionCode;
        this.pendingTrack = trackPos;

        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldExplain) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // showConfirmDialog wires one listener to both buttons. The OK button
                            // reports -1 and continues with the stored action code, and any other
                            // button abandons the request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio219406.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio219406.this.permissionRequest);
                                break;
                            default:
                                Audio219406.this.permissionRequest = -1;
                                Audio219406.this.pendingTrack = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio219406.this.permissionRequest = -1;
                        Audio219406.this.pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionCode);
            }
        } else {
            // Action code 3 is turned into type 4 here because getSoundTypeName and setAsRingtone
            // use the values 1, 2 and 4.
            switch (actionCode) {
                case 1:
                    this.setAsRingtone(trackPos, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackPos, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackPos, 4);
                    break;
                default:
                    break;
            }

            this.permissionRequest = -1;
            this.pendingTrack = -1;
        }

    }

    /**
     * Settings.System.canWrite exists only from API 23. Older releases grant the right at install,
     * so they always report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Opens the system screen where the user grants this package the right to modify system
     * settings, with request code 50. The stored action code and row let onActivityResult resume
     * the request after the user returns. Declining or cancelling the explanation dialog drops the
     * request.
     */
    private void requestWriteSettingsPermission(int actionCode, int trackPos) {
        this.permissionRequest = actionCode;
        this.pendingTrack = trackPos;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagunatallengkapoffline"));
                        Audio219406.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio219406.this.permissionRequest = -1;
                        Audio219406.this.pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio219406.this.permissionRequest = -1;
                Audio219406.this.pendingTrack = -1;
            }
        });
    }

    /**
     * The same click listener serves OK and Cancel, so the listener must branch on the button it
     * receives. A back press or an outside tap goes to cancelListener instead of the click
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else. Callers
     * therefore translate action code 3 to type 4 before getting here.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Reuses a single Toast and only swaps its text, so rapid mode changes update one message
     * instead of queueing several. Null or empty messages are ignored.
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
     * Background pass that reconciles cache records with the playlist and the files on disk, and
     * returns a Boolean saying whether any record changed. owner must be assigned before execute.
     * Every loop also checks isCancelled, so onStop's cancel(true) ends a pass early, and
     * onPostExecute refreshes the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219406 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changesMade = false;
            // Nothing is reconciled unless both a playlist and a cache service are present; the
            // result is then false.
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean autoCache = CacheSettings.isAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service, the pass also mirrors live playback state into the
                // records. Without one, the else branch only checks files.
                if (this.owner.audioService != null) {
                    boolean isSamePlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // Outside the service's own playlist nothing is current, so AudioItem.empty()
                    // is compared instead.
                    AudioItem currentItem = isSamePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Only when the item matches the service's current item, and the
                            // playlists match, are the playback states below written.
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;

                                    // When CacheSettings.isAvailable() is false the file is not
                                    // checked, so fileExists stays false and every downloaded
                                    // record is marked as not downloaded.
                                    if (autoCache && this.owner.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0 && new File(this.owner.cacheService.getFilePath(uri)).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        this.owner.cacheService.setDownloadedFlag(uri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (autoCache && this.owner.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0 && new File(this.owner.cacheService.getFilePath(uri)).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.owner.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changesMade = true;
                                }

                                CacheItem.CacheState existingState = cacheItem.state;
                                // With auto-download on, queued records are queued again, but only
                                // for cacheable items that are not live streams.
                                if (autoDownload && existingState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((existingState == CacheItem.CacheState.PLAYING || existingState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // For the service's current item, the state becomes STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused. Any other
                            // service state hits continue and leaves the record as it was.
                            if (isSamePlaylist && isCurrentItem) {
                                AudioCacheService service = this.owner.cacheService;
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changesMade = true;
                            }
                        }
                    }
                } else {
                    // No audio service is bound, so only the downloaded flag and the DOWNLOADED
                    // state are checked against the files, as in the branch above.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (autoCache && this.owner.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0 && new File(this.owner.cacheService.getFilePath(uri)).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // The file is still there, so there is nothing to change, and
                                    // continue skips setting changesMade.
                                    if (fileExists) {
                                        continue;
                                    }
                                    this.owner.cacheService.setDownloadedFlag(uri, false);
                                } else {
                                    // Records in any state other than DOWNLOADED need no file
                                    // check in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = false;
                                    if (autoCache && this.owner.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if (filePath != null && filePath.length() > 0 && new File(this.owner.cacheService.getFilePath(uri)).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        this.owner.cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the writes above, so the adapter will
                                // be refreshed.
                                changesMade = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }

            return new Boolean(changesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object rv) {
            Boolean changesMade = (Boolean) rv;
            // A pass cancelled by onStop leaves the list alone even if it had already made
            // changes.
            if (!this.isCancelled() && changesMade && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }


    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the inactive colour. SHUFFLE keeps the
     * current drawable and tints it with the primary colour. mode must not be null, because
     * switching on a null enum throws NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        Drawable drawable;
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Applies the mode to the activity's playlist and, separately, to the service's playlist,
     * since the two may be different objects. The service list is reshuffled only when there is no
     * activity playlist or hasSameOrder reports that the two orders differ. The mode is then shown
     * on the indicator and committed under "PLAYLIST_MODE", where getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist pl = this.playlist;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                pl.shuffle();
            }
        }

        pl = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !pl.hasSameOrder(this.playlist))) {
                pl.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously, so a getShuffleMode call made right after this sees
                // the new value.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour. As with shuffle, a null mode
     * throws at the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            Drawable drawable;
            int color;

            switch (mode) {
                case OFF:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, then to the
     * indicator, and commits it under "REPEAT_MODE". The toast appears only when a message is
     * given, so the options menu calls pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        Playlist pl = this.playlist;
        if (pl != null) {
            pl.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Asks the playlist manager service to read "Audio219406_playlist.json", passing maxAgeMillis
     * along with the file name. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; nothing is returned here.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.action.LOAD", (Uri) null, this, Audio219406_PlaylistManager.class);
        String filename = "Audio219406_playlist.json";
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist itself does not travel in the intent. It is parked in the manager's static
     * current-playlist slot before the service starts, so the slot must be set before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.action.SAVE", (Uri) null, this, Audio219406_PlaylistManager.class);
        String filename = "Audio219406_playlist.json";
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", filename);
        Audio219406_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager. A fresh playlist
     * with the same name key and id as in onCreate, and with the stored shuffle and repeat modes,
     * is parked in the manager's slot. The resource array ids go in the intent, and
     * SAVE_AFTER_EXPANDING asks the manager to write the file afterwards. The refresh spinner
     * starts here and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio219406_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String key = "Audio219406/playlist_696541_495624_219406";
        expander.name = key;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        String id = this.getClass().getName();
        expander.id = id;
        Playlist pl = expander.build();
        Audio219406_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219406_track_files);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219406_track_titles);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219406_track_descriptions);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219406_track_types);
        key = "Audio219406_playlist.json";
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", key);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshSpinner();
    }

    /**
     * Puts the current playlist on screen and then settles any pending auto-play. The adapter is
     * created on the first call and only given the new playlist afterwards. The scroll position
     * saved by savePlaybackState is restored from the activity's own preferences.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219406);
                this.recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            int itemIndex;
            if (prefs != null) {
                itemIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(itemIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // An explicit track wins over autoPlayPending. Playback starts only when the
                // service is stopped, or is paused on another playlist. For example, a service
                // paused on this same playlist keeps its paused track, while a service paused on
                // another playlist is replaced by the requested track.
                if (this.autoPlayTrack >= 0) {
                    itemIndex = this.autoPlayTrack;
                    boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(itemIndex);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        // With no auto-play pending, there is nothing to clear.
                        return;
                    }

                    boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(0);
                    }
                }

                // Reached only when a service was present, so a request made before binding stays
                // pending until onServiceConnected handles it.
                this.autoPlayPending = false;
            }

        }
    }

    /**
     * A fixed file name holds the shuffle and repeat modes. It is not the file behind
     * getPreferences(0), where savePlaybackState stores the list position.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.galrotia.lagunatallengkapoffline.AudioActivity";
        SharedPreferences prefs = this.getSharedPreferences(prefsName, 0);
        return prefs;
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant. The fallbacks to the
     * playlist, then the service, then SEQUENTIAL apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String defMode = "PLAYLIST_MODE";
            String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            defMode = prefs.getString(defMode, defValue);
            mode = Playlist.ShuffleMode.valueOf(defMode);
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
     * Same lookup as getShuffleMode for the "REPEAT_MODE" key, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String defMode = "REPEAT_MODE";
            String defValue = Playlist.RepeatMode.OFF.name();
            defMode = prefs.getString(defMode, defValue);
            mode = Playlist.RepeatMode.valueOf(defMode);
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
     * Redraws the player strip from the service. When the service is playing this playlist, the
     * seek bar range becomes the track duration in the service's position units, position and
     * total time are shown with -1 treated as 0:00, and progress polling starts if the track is
     * playing. In any other case every control is reset to the no_track state and blinking stops.
     * The seek bar is looked up again each time because onStop drops the cached reference.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text is used only when no title is shown yet or
                    // the title is the no_track placeholder. A title already set by a
                    // NOW_PLAYING_TEXT_CHANGED broadcast or an error message is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String title = this.audioService.getNowPlayingText();
                        this.setTrackTitle(title);
                    }

                    int pos = this.audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTime(text);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms while the service plays,
                        // so this single post starts the whole polling loop.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The setProgress calls from polling and
                        // broadcasts arrive with fromUser false and are ignored, so updating the
                        // bar never feeds back into a seek.
                        if (fromUser && Audio219406.this.audioService != null) {
                            if (Audio219406.this.isPlayingCurrentPlaylist()) {
                                Audio219406.this.audioService.seekTo(progress);
                            }

                            Audio219406.this.setCurrentTime(TimeFormatter.format(progress));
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
                this.stopBlink();
                // recyclerView is set in onCreate before any caller can reach this path.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * setCurrentTime, setTotalTime and setTrackTitle look their view up lazily and cache it. When
     * the view is absent from the layout, the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * statusText keeps the last title even when the view is missing. refreshPlayerUi and the
     * receivers compare it with no_track, and it is saved across recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller says playing and the
     * service is on this playlist, so a service busy with another playlist still offers play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when the service's playlist matches this activity's, whether it is playing, paused or
     * stopped. Callers check the service state separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Starts a row through the service. The row becomes the playlist's current index, the adapter
     * confirms an item exists, and then the service is given the whole playlist with startIndex 0
     * and auto-resume off. The PLAY action is sent with TRACK_INDEX set to the row. Without a
     * bound service only the current index changes. If no binding exists yet, the same intent is
     * used to bind, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int trackPos) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackPos);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackPos) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", trackPos);
            this.startService(intent);
            // The title view is dropped from the cache so the next setTrackTitle looks it up
            // again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.refreshPlayerUi();
            }

        }
    }

    // Adopts the loaded playlist in the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist loaded) {
        // Does nothing until both a service and a loaded playlist exist.
        if (this.audioService != null && loaded != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                // When the service holds a playlist other than this activity's and it does not
                // match the loaded one, the service's list is left alone.
                if (!serviceList.equals((Object) this.playlist)) {
                    if (!serviceList.matches(loaded)) {
                        return;
                    }

                    // The current track is carried into the loaded list. The service's index is
                    // kept if it still points at the service's current item. Otherwise that item
                    // is looked up in the loaded list, first as an object and then by URI. For
                    // example, service index -1 with the current item found at row 4 of the loaded
                    // list makes row 4 current.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !serviceList.getItem(trackIndex).isSameAs(this.audioService.getCurrentItem())) {
                        AudioItem trackItem = this.audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = loaded.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOf(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that could not be resolved (-1) leaves the loaded list's own
                    // current index unchanged.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }

                // The loaded list takes over the service's playback state, so savePlaybackState
                // later stores a state that matches what the service is doing.
                loaded.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Runs once the bind from onStart or playTrack completes. It redraws the player and resumes
     * blinking if this playlist is paused. An empty service receives the activity's playlist. A
     * service already holding a matching playlist has its instance adopted by the activity and the
     * adapter, so both work on one object. Pending auto-play is then settled under the same
     * stopped-or-paused-elsewhere rule as refreshList, and the mode indicators are redrawn from
     * preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio219406.this.audioService = (AudioService) binder.serviceRef.get();
            Audio219406.this.serviceBound = true;
            Audio219406.this.refreshPlayerUi();
            if (Audio219406.this.audioService != null && Audio219406.this.isPlayingCurrentPlaylist() && Audio219406.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio219406.this.blinkTimer != null) {
                    Audio219406.this.blinkTimer.start();
                }
            }

            if (Audio219406.this.playlist != null && Audio219406.this.audioService != null) {
                Playlist serviceList = Audio219406.this.audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    Audio219406.this.audioService.setPlaylist(Audio219406.this.playlist);
                    Audio219406.this.audioService.startIndex = 0;
                    Audio219406.this.audioService.setAutoResume(false);
                } else if (Audio219406.this.playlist.matches(serviceList)) {
                    Audio219406.this.playlist = serviceList;
                    Audio219406.this.audioService.startIndex = 0;
                    Audio219406.this.audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio219406.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // For example, a stopped service always allows auto-play. A service paused on
                // another playlist allows it. A service playing anything, or paused on this
                // playlist, does not.
                boolean canAutoPlay = Audio219406.this.audioService.isStopped() || Audio219406.this.audioService.isPaused() && !Audio219406.this.playlist.matches(Audio219406.this.audioService.getPlaylist());
                if (Audio219406.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio219406.this.playTrack(Audio219406.this.autoPlayTrack);
                    }
                    Audio219406.this.autoPlayTrack = -1;
                    Audio219406.this.autoPlayPending = false;
                } else if (Audio219406.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio219406.this.playTrack(0);
                    }
                    Audio219406.this.autoPlayPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = Audio219406.this.getShuffleMode();
            Audio219406.this.updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio219406.this.getRepeatMode();
            Audio219406.this.updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. The next onStart checks it when deciding
            // whether to bind again.
            Audio219406.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service switches to the file named "audio_cache.dat" and
            // then makes sure this activity's "Audio219406_cache.dat" is loaded, in that order.
            ServiceBinder binder = (ServiceBinder) service;
            Audio219406.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio219406.this.cacheBound = true;
            String cacheID = "audio_cache.dat";
            Audio219406.this.cacheService.switchTo(cacheID);
            cacheID = "Audio219406_cache.dat";
            Audio219406.this.cacheService.ensureLoaded(cacheID);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio219406.this.cacheBound = false;
            // The stored playback callback is dropped together with the connection.
            Audio219406.this.playbackCallback = null;
        }
    };
    /**
     * One tick of progress polling. It moves the seek bar and time label to the service's
     * position, where -1 shows as 0:00, and schedules the next tick only while the service still
     * plays. The loop also ends once onStop has cleared seekBar or the service reference is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio219406.this.audioService != null) {
                if (Audio219406.this.seekBar != null) {
                    int position = Audio219406.this.audioService.getPosition();
                    if (position != -1) {
                        Audio219406.this.seekBar.setProgress(position);
                        Audio219406.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio219406.this.seekBar.setProgress(position);
                        Audio219406.this.setCurrentTime("0:00");
                    }

                    if (Audio219406.this.audioService.isPlaying()) {
                        Audio219406.this.seekBar.postDelayed(Audio219406.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Requires currentTimeView to have been looked up. It leaves the label visible, so stopping in
     * the hidden phase of a blink does not hide the time.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1 for a row that is going away,
        // are ignored.
        if (itemIndex >= 0) {
            this.playTrack(itemIndex);
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        Playlist pl = this.playlist;
        if (pl != null && pl.isValidIndex(itemIndex)) {
            AudioItem item = pl.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onClick(View v) {
        // One handler serves every control button, and the view id picks the action.
        if (v == null)
            return;
        int id = v.getId();

        Intent intent;
        if (id == R.id.play) {
            // Play always hands the activity's playlist to the service first. The service then
            // starts from this playlist's current index, or from 0 when there is no playlist, even
            // if it was busy with another list.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEvent();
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
            // When the service is not on this playlist, prev and next only move the list's own
            // current index and redraw the rows. The next press of play then starts from that row.
            if (this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states, while the repeat button cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast naming the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The settings screen returns
        // no useful result code, so the right is checked again. If it was granted and a request is
        // still stored, the flow continues with the storage permission step. If not, the request
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequest != -1 && this.pendingTrack != -1) {
                    this.setSoundWithPermission(this.permissionRequest, this.pendingTrack);
                }
            } else {
                this.permissionRequest = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen. It inflates the control strip into its stub, wires the buttons, sets up
     * the list, restores dialog and refresh state after recreation, and reads any auto-play
     * request from the launching intent. It then obtains the playlist either from resources or
     * through the playlist manager. It ends by loading the ad banner, recording the display
     * rotation and applying theme colours to the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio219406_activity_title);
        ViewStub stubView = (ViewStub) this.findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id given to the root in the
            // music_controls layout, instead of replacing it with an id from the stub.
            stubView.setInflatedId(-1);
            View inflatedTree = stubView.inflate();
            if (inflatedTree == null) {
                stubView.setVisibility(View.GONE);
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

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // recyclerView must exist in audio_main; many methods later use it without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.sourceId == -1) {
            this.sourceId = AccentColors.getDefault(this);
        }

        boolean isInfoShown;
        if (savedInstanceState != null) {
            isInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isInfoShown;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means the progress dialog was up during recreation, so track
            // info counts as showing for the maxAge choice below.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                isInfoShown = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isInfoShown = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Any recreation sets this false, and so does a launch from a notification. For example, a
        // fresh launch from the launcher gives true, and rotating the screen afterwards gives
        // false, so rotation never restarts playback.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no second request is started; its
        // broadcast will deliver the playlist.
        if (!Audio219406_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219406_track_types, R.array.Audio219406_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The maximum age is 86,400,000 ms, one day. It becomes 0 when a track info dialog
                // is showing or being restored.
                long maxAge = !this.showingTrackInfo && !isInfoShown ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays, with the same name key and id that expandPlaylist uses, and is shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String key = "Audio219406/playlist_696541_495624_219406";
                expander.name = key;
                expander = expander.fromResources(this, R.array.Audio219406_track_files, R.array.Audio219406_track_titles,
                        R.array.Audio219406_track_descriptions, R.array.Audio219406_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // Recreated activities keep the restored flags. A fresh launch that finds the manager
            // busy works them out again, and shows the spinner if an expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219406_track_types, R.array.Audio219406_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio219406_PlaylistManager.isExpanding(this)) {
                this.updateRefreshSpinner();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * An argument of -1 takes the primary colour from the toolbar theme's primary text colour,
     * leaving the current value if the theme attribute is unset. Any other value is used as given.
     * The inactive tint is then derived from the same theme, or equals the primary colour when
     * there is no theme. Play, pause, prev, next and both time labels get the primary colour,
     * while shuffle and repeat get the inactive tint.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            this.primaryColor = toolbarColor;
        }

        this.tintColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryColor);
        }

        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // -1 means no muted swatch, and the control bar keeps its background. The vibrant swatch,
        // or -1 for the theme colours, then recolours the controls.
        if (mutedColor != -1) {
            this.toolbarColor = mutedColor;
            LinearLayout bar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(vibrantColor);
    }

    @Override
    protected void onDestroy() {
        // The running info fetch is cancelled and the pending item dropped together with the
        // activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is either pinned as an action with its icon or removed. The refresh item
     * stays only when needRefresh is set. If a spinner was requested before the menu existed, the
     * startProgress flag applies it now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.updateRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, then does the same for
        // repeat, where OFF is the default when no other case matches.
        int itemId = R.id.shuffle_mode;
        MenuItem item = menu.findItem(itemId);
        SubMenu subMenu;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        itemId = R.id.repeat_mode;
        item = menu.findItem(itemId);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();

                itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, so the list returns to it after the expanded
            // playlist is shown.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no_track placeholder and adding the item's URI if it is shareable. Without a
            // service track, it is built from the playlist's current item. If both give nothing, a
            // fallback names the sourceId entry. The text goes out as a plain-text ACTION_SEND.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem model = this.audioService.getCurrentItem();
                    if (model != null && model.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + model.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.sourceId)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        // Returns true when this switch handled the item or when the superclass handles it.
        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row set in onCreateContextMenu. -1 means no row, and
        // such items go to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog (id 3). The fetch itself starts
        // in onPrepareDialog, which reads pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        AudioItem audioItem;
        Intent intent;
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Setting a sound needs the write-settings right first and storage permission
                    // second. Each group passes its own action code through both stages.
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    // Per-row share, using the same text building and fallback as the menu share
                    // action, with toasts when there is no playlist or no item.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlaying = this.buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.sourceId)});
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download-and-play. The service PLAY intent is wrapped in a
                        // PendingIntent, so the cache service can start playback once the download
                        // completes. It also carries a PendingIntent for the manager's load
                        // intent, so the playlist can be reloaded at that point. Each
                        // PendingIntent gets its own request code from IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio219406_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio219406_PlaylistManager.createLoadIntent(this, "Audio219406_playlist.json");
                        playIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without the PendingIntent, playback could not start after the download,
                        // so the request is abandoned with a toast.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service is called directly. Otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent carrying the URI and the
                        // autoplay PendingIntent.
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemIndex);
                    // Queues a download without autoplay. The path through the connected service
                    // returns at once, and the intent path is taken only when no service is
                    // connected.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                this.playTrack(itemIndex);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing, and leave every other row untouched.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Restart from the beginning. On the current track the service seeks to 0 and
                    // the cached progress is reset. On any other row only the cached progress is
                    // reset, which needs a cache service.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemIndex), 0);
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
            case 19:
                if (this.playlist != null) {
                    // Deletes the cached copy, through the connected cache service when there is
                    // one, or through a DELETE intent to AudioCacheService otherwise.
                    audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        intent = new Intent("com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219406_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker with this activity and the string "material".
        return Audio219406.activityHelper.isReachable(this, "material");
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
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True for a non-null source that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null source counts as new.
     */
    private boolean isNewHtml(String source) {
        return source != null && !source.equals(this.lastBadHtml);
    }

    /**
     * Called with the results of an info fetch. It clears the task and the pending item right
     * away, then does the dialog work in a Runnable on the handler. The handler was created on the
     * thread that built the activity, so the dialog calls run there. Metadata other than
     * StreamMetadata.empty() fills the title and a status block, while empty metadata leaves only
     * the item's title. In both cases the progress dialog is removed before the info dialog is
     * shown.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio219406.this.removeDialog(3);
                    String statusText;
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // The song title, when present, goes under the item title after a blank
                        // line. For example, "Radio" with song "Tune" gives "Radio", an empty
                        // line, then "Tune".
                        Audio219406.this.infoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate. It is shown
                        // in the shoutcast section of the info dialog.
                        statusText = new StringBuilder()
                                .append(Audio219406.this.getString(info.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(lineBreak)
                                .append(Audio219406.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)).append(lineBreak)
                                .append(Audio219406.this.getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)).append(lineBreak)
                                .append(Audio219406.this.getString(R.string.metadata_max_listeners,
                                        info.maxListeners)).append(lineBreak)
                                .append(Audio219406.this.getString(R.string.metadata_bitrate,
                                        info.bitrate)).toString();
                    } else {
                        Audio219406.this.infoTitle = item.title;
                        statusText = "";
                    }

                    Audio219406.this.infoShoutcast = statusText;
                    Audio219406.this.infoArtist = "";
                    Audio219406.this.infoAlbum = "";
                    Audio219406.this.infoYear = "";
                    Audio219406.this.infoDescription = item.description;
                    Audio219406.this.infoScrollY = 0;
                    // Setting showingTrackInfo before showDialog(2) lets onPrepareDialog fill in
                    // the views. Closing the dialog clears the flag again.
                    Audio219406.this.showingTrackInfo = true;
                    Audio219406.this.showDialog(2);
                    Audio219406.this.isNewHtml(item.uri);
                }
            });
        }

    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                // The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll position. Both OK and cancel clear
                // showingTrackInfo.
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio219406.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio219406.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                // Indeterminate progress dialog shown during an info fetch. Cancelling it stops
                // the running task, drops the pending item and removes the dialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio219406.this.infoTask != null) {
                            Audio219406.this.infoTask.cancel(true);
                            Audio219406.this.infoTask = null;
                            Audio219406.this.pendingItem = null;
                            Audio219406.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section has a heading, a divider line and a text view. All three are shown when the
        // section's text is non-empty and hidden with GONE (8) otherwise, for artist, album, year,
        // shoutcast and description alike. The title instead falls back to the track_has_no_title
        // string.
        if (id == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                TextView titleText = (TextView) this.infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = this.infoTitle;
                    if (text != null && text.length() > 0) {
                        titleText.setText(this.infoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View view = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
                byte goneVisibility = 8;
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(goneVisibility);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(goneVisibility);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(goneVisibility);
                    }
                }

                view = this.infoView.findViewById(R.id.album_heading);
                artistLine = this.infoView.findViewById(R.id.album_line);
                artistText = (TextView) this.infoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.infoAlbum);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(goneVisibility);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(goneVisibility);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(goneVisibility);
                    }
                }

                view = this.infoView.findViewById(R.id.year_heading);
                artistLine = this.infoView.findViewById(R.id.year_line);
                artistText = (TextView) this.infoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.infoYear);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(goneVisibility);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(goneVisibility);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(goneVisibility);
                    }
                }

                view = this.infoView.findViewById(R.id.shoutcast_heading);
                artistLine = this.infoView.findViewById(R.id.shoutcast_line);
                artistText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.infoShoutcast);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(goneVisibility);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(goneVisibility);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(goneVisibility);
                    }
                }

                view = this.infoView.findViewById(R.id.description_heading);
                artistLine = this.infoView.findViewById(R.id.description_line);
                artistText = (TextView) this.infoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.infoDescription);
                        artistText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted Runnable, so it takes
                            // effect after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio219406.this.infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(goneVisibility);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(goneVisibility);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(goneVisibility);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch behind the progress dialog. For live streams, MetadataTask runs on
            // the URI when isNewHtml passes, otherwise the info dialog opens at once with empty
            // metadata. Other items read their tags with AssetInfoTask for an asset or
            // StreamInfoTask for a URI. Each started task is kept in infoTask so cancelling the
            // progress dialog can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask.DownloadListener listener = new Audio219406_TrackInfoResultListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // The tags read go to the track info dialog with the item's title and description.
                    TrackInfoCallback infoListener = new Audio219406_TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.infoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio219406.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, as after a recreation that saved none, there is nothing to
                // fetch, so the progress dialog is closed.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio219406.this.removeDialog(3);
                        }
                    });
                }
            }
        }

    }

    @Override
    protected void onStart() {
        // The service is bound with the START action and PLAYER_TYPE 0. Each receiver is created
        // and registered only if onStop has cleared it, so repeated starts never register twice.
        // The player is redrawn from whatever service is still referenced.
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.galrotia.lagunatallengkapoffline.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio219406.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio219406.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio219406.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back on every stop unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Audio219406_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped and looked up again after restart, and a null seekBar also
        // ends the progress polling loop.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning, an expandable playlist is refreshed according to the manager's last
        // status. EXPANDED triggers another expansion and SAVED a load with a one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio219406_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Until the options menu exists there is no item to show a spinner on. In that case
     * startProgress records the request and onCreateOptionsMenu applies it.
     */
    private void updateRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
            this.startProgress = false;
        } else {
            this.startProgress = true;
        }

    }

    /**
     * Clears the spinner and any request still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.startProgress = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state name and current index. refreshList reads "listIndex" back to
     * restore the scroll position.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }

        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded so the rest of the activity can tell a configuration change from a normal stop.
        // onPause resets it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back. The dialog's scroll offset is
        // captured only while the info dialog is showing, and the saved pending item tells a
        // recreated activity that a fetch was in progress.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View view = this.infoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives even if the process is killed
        // afterwards.
        this.savePlaybackState();
        this.retaining = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the action codes passed by setSoundWithPermission, and they map 1,
        // 2 and 3 to sound types 1, 2 and 4. A first grant result of 0 means granted. The pending
        // request is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequest = -1;
        this.pendingTrack = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    static {
        // Runs once per class load, before any instance uses activityHelper.
        enabled = true;
        activityHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Handles playback broadcasts from the service and ignores them all unless the service is on
     * this activity's playlist. A STATE_CHANGED broadcast must carry a valid state name, since
     * valueOf throws for a missing or unknown one. Preparing and Stopped reset progress, Playing
     * redraws everything and restarts polling, and Paused starts blinking. Every state change ends
     * by redrawing the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if (!Audio219406.this.isPlayingCurrentPlaylist())
                return;
            if ("com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = i.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.STATE");
                i.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (Audio219406.this.audioService != null) {
                            Audio219406.this.setTrackTitle(Audio219406.this.audioService.getNowPlayingText());
                        }

                        Audio219406.this.updatePlayPauseButtons(true);
                        Audio219406.this.stopBlink();
                        if (Audio219406.this.seekBar != null) {
                            Audio219406.this.seekBar.setProgress(0);
                        }

                        Audio219406.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (Audio219406.this.seekBar == null) {
                            Audio219406.this.seekBar = (SeekBar) Audio219406.this.findViewById(R.id.seekbar);
                        }

                        if (Audio219406.this.seekBar != null) {
                            Audio219406.this.seekBar.setProgress(0);
                        }

                        Audio219406.this.setCurrentTime("0:00");
                        Audio219406.this.updatePlayPauseButtons(false);
                        Audio219406.this.stopBlink();
                        // The title is blanked on stop unless it is already the no_track
                        // placeholder, so a finished track's name does not linger.
                        if (Audio219406.this.statusText != null && !Audio219406.this.statusText.equals(Audio219406.this.getString(R.string.no_track))) {
                            Audio219406.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio219406.this.refreshPlayerUi();
                        Audio219406.this.updatePlayPauseButtons(true);
                        Audio219406.this.stopBlink();
                        break;
                    case Paused:
                        Audio219406.this.updatePlayPauseButtons(false);
                        if (Audio219406.this.blinkTimer != null) {
                            Audio219406.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio219406.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time label follow the service's reported position, defaulting
                // to 0.
                if (Audio219406.this.seekBar != null) {
                    int seekPosition = i.getIntExtra("com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION", 0);
                    Audio219406.this.seekBar.setProgress(seekPosition);
                    Audio219406.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = i.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and a real title is shown, so a late text update after a stop does not
                // bring back a title.
                if (text != null && text.length() != 0) {
                    if (Audio219406.this.audioService != null && Audio219406.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio219406.this.statusText != null && !Audio219406.this.statusText.equals(Audio219406.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio219406.this.getString(R.string.no_track);
                }

                Audio219406.this.setTrackTitle(text);
                return;
            }

            // Only ERROR changes anything here: its message replaces the title, and a broadcast
            // without a message changes nothing.
            if (!"com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrotia.lagunatallengkapoffline.broadcast.ERROR".equals(action)) {
                String msg = i.getStringExtra("com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio219406.this.setTrackTitle(msg);
                }
            }

        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, takes the stored shuffle and repeat modes, and is synced into the service before
     * the list is shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so the comparison is against
                // the old list. The service is updated only if it had no list or was on the list
                // being replaced.
                boolean updateService = Audio219406.this.audioService != null && (Audio219406.this.audioService.getPlaylist() == null || Audio219406.this.audioService.getPlaylist().matches(Audio219406.this.playlist));
                Playlist.RepeatMode repeatMode = Audio219406.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219406.this.getShuffleMode();
                Playlist receiverPlaylist = Audio219406_PlaylistManager.getCurrentPlaylist();
                if (receiverPlaylist != null) {
                    Audio219406.this.playlist = receiverPlaylist;
                    Audio219406.this.playlist.repeatMode = repeatMode;
                    Audio219406.this.playlist.shuffleMode = shuffleMode;
                    Audio219406.this.syncServicePlaylist(Audio219406.this.playlist);
                    Audio219406.this.refreshList();
                    Audio219406.this.updateShuffleIndicator(Audio219406.this.getShuffleMode());
                    Audio219406.this.updateRepeatIndicator(Audio219406.this.getRepeatMode());
                    // A loaded list is saved straight back, while an expanded list is saved by the
                    // manager because of the SAVE_AFTER_EXPANDING extra.
                    Audio219406.this.savePlaylist();
                    if (updateService) {
                        Audio219406.this.audioService.setPlaylist(Audio219406.this.playlist);
                        Audio219406.this.audioService.startIndex = 0;
                    }

                    Audio219406.this.refreshPlayerUi();
                    if (Audio219406.this.audioService != null && Audio219406.this.isPlayingCurrentPlaylist() && Audio219406.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio219406.this.blinkTimer != null) {
                            Audio219406.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is rebuilt from resources. The result
                // arrives later as PLAYLIST_EXPANDED.
                Audio219406.this.expandPlaylist();
            } else if ("com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio219406.this.audioService != null && (Audio219406.this.audioService.getPlaylist() == null || Audio219406.this.audioService.getPlaylist().matches(Audio219406.this.playlist));
                Playlist.RepeatMode repeatMode = Audio219406.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219406.this.getShuffleMode();
                Playlist receiverPlaylist = Audio219406_PlaylistManager.getCurrentPlaylist();
                if (receiverPlaylist != null) {
                    Audio219406.this.playlist = receiverPlaylist;
                    Audio219406.this.playlist.repeatMode = repeatMode;
                    Audio219406.this.playlist.shuffleMode = shuffleMode;
                    Audio219406.this.syncServicePlaylist(Audio219406.this.playlist);
                    Audio219406.this.refreshList();
                    Audio219406.this.updateShuffleIndicator(Audio219406.this.getShuffleMode());
                    Audio219406.this.updateRepeatIndicator(Audio219406.this.getRepeatMode());
                    if (updateService) {
                        Audio219406.this.audioService.setPlaylist(Audio219406.this.playlist);
                        Audio219406.this.audioService.startIndex = 0;
                    }
                }

                Audio219406.this.stopRefreshSpinner();
            } else if (!"com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = i.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio219406.this.stopRefreshSpinner();
                            break;
                        default:
                            return;
                    }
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
            if (!"com.galrotia.lagunatallengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrotia.lagunatallengkapoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
