/*
 * Runs one MediaPlayer at a time over a Playlist. A play request picks the playlist and index,
 * play(int) prepares the track asynchronously, and onPrepared starts it. Every change of
 * PlaybackState goes through setState, which broadcasts it and updates the notification. A loss of
 * audio focus pauses playback and may resume it later, and completion advances the playlist or
 * stops the service. A request for a playlist not yet held waits in pendingPlay until
 * onPlaylistLoaded delivers it on the main thread.
 */
package com.galrotia.lagunatallengkapoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of the playlist a screen hands over, started by the screens' action intents
 * and bound through ServiceBinder. It reports to the screens by local broadcast and is a
 * foreground service, with a notification, while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from the new player until onPrepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.galrotia.lagunatallengkapoffline.audio.action.START";
    static final String ACTION_PLAY = "com.galrotia.lagunatallengkapoffline.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.galrotia.lagunatallengkapoffline.audio.action.PAUSE";
    static final String ACTION_STOP = "com.galrotia.lagunatallengkapoffline.audio.action.STOP";
    static final String ACTION_NEXT = "com.galrotia.lagunatallengkapoffline.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.galrotia.lagunatallengkapoffline.audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = "com.galrotia.lagunatallengkapoffline.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.galrotia.lagunatallengkapoffline.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galrotia.lagunatallengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.galrotia.lagunatallengkapoffline.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.galrotia.lagunatallengkapoffline.broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = "com.galrotia.lagunatallengkapoffline.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.galrotia.lagunatallengkapoffline.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.galrotia.lagunatallengkapoffline.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.galrotia.lagunatallengkapoffline.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.galrotia.lagunatallengkapoffline.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.galrotia.lagunatallengkapoffline.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The playlist a PlaylistManager loaded last, and the running service (null when there is none).
    private static volatile Playlist loadedPlaylist;
    private static volatile AudioService running;

    /**
     * Offset in ms at which the next prepared track starts; a seek made before a track is
     * prepared lands here. It is used up by the prepare.
     */
    public int startIndex;

    /**
     * Set on a passing focus loss or by setAutoResume, and cleared whenever focus returns.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    // The screen whose playlist the current track comes from (a playlist's id is its class name).
    private String screenClassName;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /**
     * Only one request waits; a later one replaces it.
     */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A call while Playing pauses with autoResume true, and the return of focus resumes. A
            // full loss pauses with autoResume false, so focus coming back only clears it. A loss
            // while not Playing changes nothing.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && state == PlaybackState.Paused) {
                    resume();
                }
                autoResume = false;
            } else if (state == PlaybackState.Playing) {
                // Only a passing loss (a call, another app's short sound) gives playback back.
                pause();
                autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    /**
     * Called by the PlaylistManagers with each playlist they load. A play request for a playlist
     * the service does not hold waits for it here.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Stored at once, so when play(intent) below looks the playlist up again by id, it finds
        // it.
        loadedPlaylist = playlist;
        // The check and the play run on the main thread, whatever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && service.pendingPlay != null
                        && playlist.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    Intent intent = service.pendingPlay;
                    service.pendingPlay = null;
                    service.play(intent);
                }
            }
        });
    }

    /**
     * Called with the playlist a manager has just expanded; it replaces the loaded copy. A service
     * playing the old one keeps playing until a screen hands over the expanded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Channels exist only from Android O; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set here and cleared in onDestroy; a playlist loaded while no service runs delivers
        // nothing.
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A false advance or previous leaves the current track as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // ACTION_START only brings the service up.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * The track playing goes on; the next one is taken from this playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Whether a track paused by a passing loss of audio focus plays on when the focus returns.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // A track is loaded: being prepared, playing or paused.
    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    // Played by URL rather than from the app's assets.
    public boolean isStreaming() {
        // A null or empty uri also counts as streaming.
        return currentItem != null && !currentItem.isAsset();
    }

    // In ms; -1 until the track is prepared.
    public int getDuration() {
        // player is non-null in both of these states; Preparing and Stopped give -1.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int msec) {
        // seekTo(30000) while Preparing sets startIndex, and onPrepared then seeks to 30000 and
        // resets it to 0; while Stopped, the offset waits for the next track. Only a real seek is
        // broadcast.
        if (isPlaying() || isPaused()) {
            player.seekTo(msec);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msec);
            broadcast(intent);
        } else {
            startIndex = msec;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the new mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A request naming a playlist the service does not hold (sent by the cache service once a
     * download is done, when the screen may be gone) plays the loaded copy of it, or has the
     * manager load it first.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // While holding playlist A, a request for B plays the loaded copy if it is B; otherwise
        // the request waits in pendingPlay and the load intent asks for B. A request without an id
        // plays from the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !playlistId.equals(loaded.id)) {
                pendingPlay = intent;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                return;
            }
            playlist = loaded;
        }
        if (playlist == null) {
            return;
        }
        // Kept to be sent with every state broadcast; 0 when the extra is missing.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        // The paused track, asked for again, continues where it paused instead of restarting; the
        // index defaults to 0.
        if (isPaused() && currentItem.isSameAs(playlist.getItem(index))) {
            resume();
        } else {
            play(index);
        }
    }

    private void play(int index) {
        // The previous player is released first, so at most one exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // The index is set before the item is read; a null item stops playback and the service.
        currentItem = playlist.getItem(index);
        // The notification reopens the screen named by this id.
        screenClassName = playlist.id;
        if (currentItem == null) {
            stop();
            return;
        }
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens hear of the new track and its title before the Preparing state.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(text);
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                // An empty or null folder leaves the asset name alone.
                String folder = playlist.folder;
                // Folder "tracks" and uri "a.mp3" open the asset "tracks/a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own reference to the file, so the descriptor is closed as
                // soon as the source is set.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    private void resume() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Only a playing track pauses; a Preparing one goes on.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Also ends the service through stopSelf, after clearing the track and giving up focus.
        releasePlayer();
        currentItem = null;
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A seek requested before the prepare is applied here once, then cleared so the next track
        // starts at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
        }
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance gives no next track, playback stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // The track cannot be played: playback stops and the screens are told why.
    private void fail() {
        // Read before stop, which clears currentItem and would leave the title empty.
        String title = getNowPlayingText();
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        // Every state change, even to the same state, is broadcast with the playerType and redraws
        // the notification.
        this.state = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    /**
     * Foreground while a track is prepared or plays; a paused track keeps its notification, and
     * a stop removes it. A tap reopens the screen of the track.
     */
    private void updateNotification() {
        // A stop removes the notification along with the foreground state.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        // The playlist id is the screen's class name; SINGLE_TOP reuses that screen when it is
        // already on top.
        Intent open = new Intent().setClassName(this, screenClassName);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
        // refreshed each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false)
                .build();
        if (state == PlaybackState.Paused) {
            // Leaving the foreground keeps the notification, and notify with the same id replaces
            // it with the paused one.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers in this app's process.
        broadcaster.sendBroadcast(intent);
    }
}
