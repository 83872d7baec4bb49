/*
 * Tests AudioService's playback under Robolectric. setUp registers both assets with
 * ShadowMediaPlayer as 1000 ms tracks, records three of the service's local broadcasts, binds the
 * service and gives it a two-track playlist. send delivers each control action through
 * onStartCommand and then idles the main looper, so each assertion sees the state after the
 * player's callbacks have run. The tests cover play, pause, seek, next, previous and stop, what
 * follows the last track in each repeat mode, and the error for a track that cannot be played.
 */
package com.galrotia.lagunatallengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The shared prefix of the service's action, extra and broadcast names, which the tests build
     * by hand.
     */
    private static final String PREFIX = "com.galrotia.lagunatallengkapoffline.";

    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each openFd gives another descriptor of the app's package; the offset names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] { "track1.ogg", "track2.ogg" }) {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio219366/" + name);
            // Registers each asset under its offset-based key, so the shadow player finds its info
            // when the service opens the same asset: a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            // Closing here is harmless, because the key was already built from the offset.
            afd.close();
        }
        // Only these three broadcasts are recorded; any other broadcast the service sends is
        // ignored.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent start = new Intent(PREFIX + "audio.action.START");
        // The START intent serves as both the create intent and the onBind intent; create runs
        // onCreate but not onStartCommand.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Unwraps the binder as a client would; the controller keeps the service alive, so the
        // weak reference still holds it.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        // The first argument is later checked as the class the notification opens; One and Two are
        // the titles the tests compare.
        playlist = new Playlist.PlaylistExpander(PREFIX + "Audio219366", "Audio219366/playlist")
                .expand(new String[] { "track1.ogg", "track2.ogg" }, new String[] { "One", "Two" },
                        new String[] { "", "" }, new String[] { "file", "file" })
                .build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        // Every control action reaches onStartCommand with a fresh start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling runs the player callbacks already posted to the main looper before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest broadcast of the action, not the first, because state and text change
     * many times within one test.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + action)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void playsPausesResumesSeeksMovesAndStops() throws Exception {
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastBroadcast("broadcast.STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
        assertEquals("One", lastBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must open the playlist's screen class and mark the
        // launch with fromNotification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Audio219366", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        // A seek made while paused must be kept, so playback resumes at 500 ms.
        service.seekTo(500);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getPosition());

        // Moving to the next track keeps playback going instead of pausing it.
        send(service.getNextAction(), 0);
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), 0);
        assertEquals("One", service.getCurrentItem().title);

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // Stop also drops the current track and takes the service out of the foreground.
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Plays index 1, the last track, then advances the main looper's clock by its full 1000 ms so
     * the shadow player reports completion.
     */
    private void playLastTrackToItsEnd(Playlist.RepeatMode repeatMode) {
        service.setRepeatMode(repeatMode);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void endOfLastTrackFollowsRepeatMode() {
        // With repeat off, finishing the last track stops playback.
        playLastTrackToItsEnd(Playlist.RepeatMode.OFF);
        assertTrue(service.isStopped());

        // With repeat all, playback wraps around to index 0.
        playLastTrackToItsEnd(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        // With repeat one, the same track, index 1, starts again from position 0.
        playLastTrackToItsEnd(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void unplayableTrackBroadcastsError() {
        // Points track index 1 at a URI the shadow player has no info for, so that track cannot be
        // played.
        playlist.getItem(1).uri = "https://example.com/missing.ogg";
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        // The message is "Cannot play " followed by the track's title.
        assertEquals("Cannot play Two", lastBroadcast("broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
