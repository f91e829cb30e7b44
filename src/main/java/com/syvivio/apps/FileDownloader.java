/*
 * Runs queued download requests one at a time on the IntentService worker thread, and streams each
 * URI into its target file. Cancel requests bypass the queue: onStartCommand records their time in
 * cancelTimes, and both the start check and the read loop consult it through isCancelled. Every
 * state change goes out as a local broadcast that carries all of the request's extras, so
 * receivers can match it to the request. A partial file is deleted on cancel or on an I/O error
 * once writing has started.
 */
package com.syvivio.apps;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads the URI of each intent into its TO_PATH file, reporting each step with a local broadcast
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.syvivio.apps.FileDownloader.action.CANCEL";
    /**
     * Every extra key is this prefix plus a name such as FROM_URI, TO_PATH or TIMESTAMP.
     */
    private static final String EXTRA = "com.syvivio.apps.extra.";

    /**
     * The TIMESTAMP of the last CANCEL for each URI. A download requested at or before that time
     * is cancelled, one requested later is not.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled on arrival, because onHandleIntent would reach it only after the
        // running download. The queued cancel intent then does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        // The cancel intent is still passed on so the service handles its start normally;
        // onHandleIntent then returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // A request cancelled before it starts gets CANCELLED without opening a connection.
        if (isCancelled(intent)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        // Set once TO_PATH is opened for writing: only a partial file is deleted on an error
        boolean writing = false;
        try {
            // Sent before connecting, so receivers see the state change even if the connection
            // fails.
            send(result(intent, "DOWNLOADING"));
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            // The header must be set before getContentType, because that call makes the request.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared: "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable content type " + type));
                // Returning inside try still runs finally, so the connection is closed; no file
                // has been opened yet.
                return;
            }
            // Unknown length gives -1, which is sent unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0, lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                writing = true;
                byte[] buffer = new byte[16384];
                int n;
                // Cancellation is checked before each read, so a cancel takes effect after at most
                // one 16384-byte chunk.
                while (!isCancelled(intent) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress broadcasts a second, each of them updates the notification
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts progress.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        send(result(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // The loop ends either on cancel or at end of stream; only the cancel case deletes the
            // partial file.
            if (isCancelled(intent)) {
                file.delete();
                send(result(intent, "CANCELLED"));
            } else {
                send(result(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            if (writing)
                file.delete();
            send(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // With no cancel recorded for the URI, the request is never treated as cancelled.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    // A broadcast that carries all of the request's extras
    private Intent result(Intent request, String name) {
        // The action is the fixed prefix plus the state name, such as "...broadcast.PROGRESS",
        // with the default category for receivers that filter on it.
        return new Intent("com.syvivio.apps.FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
