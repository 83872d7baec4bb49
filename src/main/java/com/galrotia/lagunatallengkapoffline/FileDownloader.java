/*
 * Handles download requests one at a time on the worker thread, streams each response to a file
 * and reports every stage by local broadcast. Cancellation works by time. A CANCEL records its
 * timestamp for its uri as soon as it arrives. isCancelled compares that time with each download's
 * own timestamp before connecting, on every buffer read and after the transfer. A failed or
 * cancelled download deletes its partial file.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, asking for EXTRA_ACCEPT_HEADER and refusing the
 * EXTRA_UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS (EXTRA_PROGRESS_BYTES of
 * EXTRA_TOTAL_BYTES), then DOWNLOADED, ERROR (EXTRA_ERROR_MESSAGE) or CANCELLED. CANCEL stops the
 * downloads of its uri requested before it; the service being stopped, the one running.
 */
public class FileDownloader extends CacheIntentService {

    // Time of the last CANCEL by uri: CANCEL acts from onStartCommand, on the download running too
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent is delivered, so the cancel time is stored
        // even while an earlier download holds the worker thread; queued behind that download, the
        // CANCEL would act too late.
        if (AudioCacheService.ACTION_CANCEL_DOWNLOADER.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent still reaches the queue through super.onStartCommand, but it has no
        // work left to do there.
        if (AudioCacheService.ACTION_CANCEL_DOWNLOADER.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        try {
            // A download queued before a CANCEL of its uri ends here, before any connection is
            // made or file written.
            if (isCancelled(intent)) {
                send(reply(AudioCacheService.BROADCAST_CANCELLED_DOWNLOADER, intent));
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable =
                        intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Prefix matching lets an entry such as text/html also refuse a type with
                // parameters, like text/html; charset=utf-8. The IOException thrown below becomes
                // an ERROR broadcast whose message is the type.
                if (type != null && unacceptable != null) {
                    for (String mimeType : unacceptable) {
                        if (type.startsWith(mimeType)) {
                            throw new IOException(type);
                        }
                    }
                }
                // This is -1 when the server sends no length, so bytes == total never holds and
                // progress then goes by time only.
                long total = connection.getContentLengthLong();
                send(reply(AudioCacheService.BROADCAST_DOWNLOADING_DOWNLOADER, intent));
                long bytes = 0;
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        // Breaking out still closes both streams. The check after disconnect then
                        // deletes the partial file and reports CANCELLED.
                        if (isCancelled(intent)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;
                        // progress at most four times a second
                        if (SystemClock.uptimeMillis() - lastProgress >= 250 || bytes == total) {
                            lastProgress = SystemClock.uptimeMillis();
                            send(reply(AudioCacheService.BROADCAST_PROGRESS_DOWNLOADER, intent)
                                    .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
                                    .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (isCancelled(intent)) {
                file.delete();
                send(reply(AudioCacheService.BROADCAST_CANCELLED_DOWNLOADER, intent));
            } else {
                send(reply(AudioCacheService.BROADCAST_DOWNLOADED_DOWNLOADER, intent));
            }
        } catch (IOException e) {
            // This catches a non-200 status, a refused content type, and network or file failures;
            // the exception text is formatted into unable_to_download.
            file.delete();
            send(reply(AudioCacheService.BROADCAST_ERROR_DOWNLOADER, intent)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                            getString(R.string.unable_to_download, e.getMessage())));
        }
    }

    private boolean isCancelled(Intent intent) {
        // Example: a CANCEL stamped 500 stops downloads of that uri stamped 500 or earlier, while
        // one stamped 600 still runs; the flag set in onDestroy stops any download.
        Long cancelTime = cancelTimes.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return cancelled || (cancelTime != null
                && cancelTime >= intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
    }
}
