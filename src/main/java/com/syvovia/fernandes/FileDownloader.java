/*
 * Runs each request on the IntentService's single worker thread in arrival order, while CANCEL
 * requests are also noted at once in onStartCommand on the main thread. The synchronized cancelled
 * set is where the two threads meet: onHandleIntent checks it before starting a request, and the
 * copy loop checks it before every read. Every reply copies all extras of its request, so
 * receivers can match replies to requests by FROM_URI or any extra the sender added.
 */
package com.syvovia.fernandes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each
 * with all extras of its request. A response of a type in UNACCEPTABLE_MIME_TYPES is an error.
 * CANCEL stops the running or a queued download of FROM_URI; the partial file is deleted.
 */
public class FileDownloader extends IntentService {

    /**
     * Keys whose CANCEL has arrived and is not yet answered; onStartCommand adds them at once, so
     * a running download sees them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the request is queued, so a download already running
        // can see the key in the set before its next read.
        if ("com.syvovia.fernandes.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.syvovia.fernandes.extra.FROM_URI"));
        }
        // super queues every intent for onHandleIntent, the CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent reply(final String action, final Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Replies carry FROM_URI, TO_PATH and whatever else the sender added to the request.
        reply.putExtras(request);
        return reply;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.syvovia.fernandes.extra.FROM_URI");
        // A download queued behind its CANCEL is not started; a CANCEL that no download took is
        // answered when its own turn comes.
        if (cancelled.remove(key)) {
            broadcastManager.sendBroadcast(reply("com.syvovia.fernandes.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        // A CANCEL whose key was already consumed by the download it targeted sends nothing more.
        if ("com.syvovia.fernandes.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra("com.syvovia.fernandes.extra.TO_PATH"));
        broadcastManager.sendBroadcast(reply("com.syvovia.fernandes.FileDownloader.broadcast.DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            // The request property must be set before getResponseCode, which opens the connection.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.syvovia.fernandes.extra.ACCEPT_HEADER"));
            // Any status but 200 becomes an IOException whose message, such as "404 Not Found",
            // goes out in the ERROR reply.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.syvovia.fernandes.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgress = 0;
            boolean wasCancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so a cancelled download stops after the
                // chunk in progress; wasCancelled tells whether the cancel or the end of the
                // stream ended the loop.
                while (!(wasCancelled = cancelled.remove(key)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most one PROGRESS a second, as each one updates the notification.
                    if (System.currentTimeMillis() - lastProgress >= 1000) {
                        lastProgress = System.currentTimeMillis();
                        Intent progress = reply("com.syvovia.fernandes.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.syvovia.fernandes.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.syvovia.fernandes.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                // Closing here also covers a failed read or write, whose IOException then reaches
                // the catch below and deletes the partial file.
                out.close();
                in.close();
            }
            if (wasCancelled) {
                file.delete();
                broadcastManager.sendBroadcast(reply("com.syvovia.fernandes.FileDownloader.broadcast.CANCELLED", intent));
            } else {
                broadcastManager.sendBroadcast(reply("com.syvovia.fernandes.FileDownloader.broadcast.DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Also runs when the status or type check fails before any file was written; delete on
            // a path with no file just returns false.
            file.delete();
            Intent error = reply("com.syvovia.fernandes.FileDownloader.broadcast.ERROR", intent);
            error.putExtra("com.syvovia.fernandes.extra.ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Runs for every outcome, so the connection is released after success, cancel or
                // error.
                connection.disconnect();
            }
        }
    }
}
