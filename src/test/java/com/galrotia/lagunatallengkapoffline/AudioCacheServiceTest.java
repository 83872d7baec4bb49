/*
 * Tests AudioCacheService's download, delete and cache-map save, load and merge paths under
 * Robolectric. Each test builds and binds the service; because Robolectric only records
 * startService calls, runNextService takes each recorded intent and runs the service it names by
 * hand. await idles the worker loopers and then the main looper, round after round, until a
 * condition holds. A local receiver collects every broadcast into received. setUp's loopback
 * server answers /track.mp3 with TRACK and gives every other path its default 404.
 */
package com.galrotia.lagunatallengkapoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * AudioCacheService driven as a screen drives it, bound and by intent, with its helper services
 * run as Android runs them, against an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body is 100000 bytes, each the low eight bits of its index (0, 1 … 255, 0 …), so a
     * truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] TRACK = new byte[100000];

    static {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver sees, in the order it arrives; find scans from the start, so
     * tests clear it when they need to wait for a later broadcast of the same action.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Counts start ids across run calls, so each started helper gets a distinct id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS pick a free port, which base reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Sends a fixed Content-Length equal to the body size, so the client knows the total
            // length before reading.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();
        // Uses the numeric loopback address the server is bound to, so no name lookup is needed.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Every action the tests wait on; an action left out here never reaches received, and an
        // await on it would run out and fail.
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_PROGRESS_DOWNLOADER, AudioCacheService.BROADCAST_CANCELLED_DOWNLOADER,
                AudioCacheService.BROADCAST_FILE_NOT_FOUND_LOADER}) {
            filter.addAction(action);
        }
        // An intent with no categories still matches a filter that has categories, so adding the
        // default category does not narrow what arrives.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port.
        server.stop(0);
    }

    @Test
    public void downloadStoresTheTrackAndAutoplays() throws Exception {
        // create() runs only onCreate; the test then reaches the service through its binder.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bind(controller);
        String url = base + "/track.mp3";
        // An immutable broadcast PendingIntent; its action is checked at the end among the
        // broadcasts the app recorded.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Delivers ACTION_DOWNLOAD to onStartCommand with start id 1; the transfer itself runs in
        // a helper service that this command starts.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay)).startCommand(0, 1);
        // Right after the command, before any transfer runs, the service must already be in the
        // foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Runs the helper the command started; nothing is downloaded until this runs.
        runNextService();
        // Lets the helper's threads and loopers run until the completion broadcast arrives; it
        // fails after 2000 rounds.
        await(() -> find(AudioCacheService.BROADCAST_DOWNLOADED) != null);
        assertNotNull(find(AudioCacheService.BROADCAST_DOWNLOADING));
        // find returns the first progress broadcast, and it must already report all 100000 bytes.
        assertEquals(TRACK.length, find(AudioCacheService.BROADCAST_PROGRESS_DOWNLOADER)
                .getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals("track.mp3", item.fileName);
        // The file path must be the cache map's directory plus the URL's last path segment.
        File file = new File(service.getFilePath(url));
        assertEquals(new File(service.cacheMap.getDirectory(), "track.mp3"), file);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // Once the download is done the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent was sent, and it is the first broadcast the app recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadAgainNotFoundAndCancelled() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bind(controller);
        String url = base + "/track.mp3";
        // This first download fills the cache, so the next request for the same URL finds it
        // there.
        download(service, url);

        // already there: no second download, and the service leaves the foreground
        assertTrue(service.download(url, false, false, null));
        await(() -> find(AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The server has no context for this path, so it answers 404.
        String missing = base + "/missing.mp3";
        download(service, missing);
        await(() -> find(AudioCacheService.BROADCAST_ERROR) != null);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        // The error message must carry the HTTP status code.
        assertTrue(find(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        // A failed download leaves no file behind.
        assertFalse(new File(service.getFilePath(missing)).exists());

        // The query string makes a different URL, so a separate cache entry, but the server still
        // matches the /track.mp3 context; only the cancel stops this download.
        String other = base + "/track.mp3?copy";
        service.queueDownload(other);
        // Keeps the helper's download intent so it can be run after the cancel.
        Intent downloadIntent = shadowOf(app).getNextStartedService();
        // Cancels while the item is still queued, before its helper has run.
        service.cancelDownload(other);
        // The cancel records a start of its own, which runs first; the saved download intent runs
        // after it, so the helper meets an item that is already cancelled.
        runNextService();
        run(downloadIntent);
        await(() -> find(AudioCacheService.BROADCAST_CANCELLED_DOWNLOADER) != null);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(other).state);
        // A cancelled download leaves no file, and the service still leaves the foreground.
        assertFalse(new File(service.getFilePath(other)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bind(controller);
        String url = base + "/track.mp3";
        download(service, url);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // The delete goes through onStartCommand with a new start id, as a screen's startService
        // call would.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);
        await(() -> find(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        // The item stays in the map with downloaded cleared; it is not removed.
        assertFalse(service.getItem(url).downloaded);
        // The deleted broadcast carries the removed file's path in EXTRA_TO_PATH.
        assertEquals(file.getPath(), find(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void cacheMapsAreSavedLoadedAndMerged() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = bind(controller);
        // No a.dat file exists yet, so the test waits for the not-found report before writing k1
        // into the current map.
        service.switchTo("a.dat");
        runNextService();
        await(() -> find(AudioCacheService.BROADCAST_FILE_NOT_FOUND_LOADER) != null);
        service.setStatus("k1", CacheItem.CacheState.DOWNLOADED);
        service.setDownloadedFlag("k1", true);
        // Progress 42 is checked after the reload, which shows the saved file keeps progress too.
        service.setProgress2("k1", 42);

        // switching saves a.dat, then loads b.dat
        service.switchTo("b.dat");
        // Runs the two recorded helper starts in the order they were made.
        runNextService();
        runNextService();
        await(() -> find(AudioCacheService.BROADCAST_SAVED) != null);
        service.setStatus("k2", CacheItem.CacheState.STOPPED);
        // Cleared so that the SAVED found next comes from this save and not the earlier one.
        received.clear();
        // ACTION_SAVE_CACHE saves the current map, b.dat here, which the EXTRA_FILENAME check
        // confirms.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 2);
        runNextService();
        await(() -> find(AudioCacheService.BROADCAST_SAVED) != null);
        assertEquals("b.dat", find(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // a new process: nothing in memory, a new service loads a.dat and merges b.dat into it
        AudioCacheService.putCacheMap("a.dat", null);
        AudioCacheService.putCacheMap("b.dat", null);
        // Destroying the first service before binding the second leaves the saved files as the
        // only shared state.
        controller.destroy();
        AudioCacheService second = bind(Robolectric.buildService(AudioCacheService.class).create());
        second.switchTo("a.dat");
        runNextService();
        await(() -> find(AudioCacheService.BROADCAST_LOADED) != null);
        // k1's state, downloaded flag and progress all survive the save and reload.
        CacheItem item = second.getItem("k1");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(42, item.progress);
        // k2 was saved only into b.dat, so loading a.dat alone does not bring it back.
        assertFalse(second.hasItem("k2"));

        // ensureLoaded on a file not yet loaded starts a helper that merges b.dat into the current
        // map; the test then waits until the file is gone.
        second.ensureLoaded("b.dat");
        runNextService();
        File bFile = app.getFileStreamPath("b.dat");
        await(() -> !bFile.exists());
        assertEquals(CacheItem.CacheState.STOPPED, second.getItem("k2").state);
        // Merging keeps k1's entry from a.dat.
        assertTrue(second.getItem("k1").downloaded);
        // A second ensureLoaded for the same file starts no helper, because it is already loaded.
        second.ensureLoaded("b.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Binds as a screen does, the real binder registered for bindService. */
    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        Intent intent = new Intent(app, AudioCacheService.class);
        // Registers the binder from the service's own onBind, so bindService hands this exact
        // instance to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), controller.get().onBind(intent));
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The controller holds the service strongly, so get() does not return null here.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs on the main looper, so bound[0] is set only after the looper is
        // idled.
        ShadowLooper.idleMainLooper();
        shadowOf(app).getNextStartedService(); // Robolectric lists the bind among the started
        return bound[0];
    }

    private void download(AudioCacheService service, String url) throws Exception {
        service.queueDownload(url);
        runNextService();
        // Returns once the item has left QUEUED and DOWNLOADING, so it waits for success and
        // failure alike.
        await(() -> service.getItem(url).state != CacheItem.CacheState.QUEUED
                && service.getItem(url).state != CacheItem.CacheState.DOWNLOADING);
    }

    private void runNextService() throws Exception {
        // Throws NullPointerException if no start was recorded, because run reads the intent's
        // component.
        run(shadowOf(app).getNextStartedService());
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) throws Exception {
        // The class comes from the intent's explicit component, so only explicit intents can be
        // run this way.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Each run builds a fresh instance of that service and delivers the intent with a new
        // start id; nothing destroys the instance afterwards.
        Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
    }

    /** Lets the services' worker loopers, the file tasks and the main looper run until done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of about 10 ms each, roughly 20 s, before the final assertion fails.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Worker loopers are idled before the main one, so a message a worker posts to the
                // main thread is handled in the same round.
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            // Sleeps only while the condition is still false, giving background threads time to
            // make progress.
            Thread.sleep(done.getAsBoolean() ? 0 : 10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
