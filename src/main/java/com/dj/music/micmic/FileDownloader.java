/*
 * Runs each download request on IntentService's single worker thread, one after another. Cancels
 * are caught earlier, on the main thread in onStartCommand, and stored in cancelTimes, the one map
 * both threads share. A request is checked against those cancel times before it starts, after
 * every chunk and once the stream ends. Bytes stream into a .part file, which is renamed over the
 * target only when the download finishes without a cancel. Every outcome is announced in a local
 * broadcast built from the request's own extras.
 */
package com.dj.music.micmic;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, in turn, with an HTTP GET that sends the request's Accept header
 * and refuses a response of the listed MIME types. It reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR in local broadcasts that carry the request's extras. The CANCEL
 * action stops the download of its uri, and drops requests for it made before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.dj.music.micmic.FileDownloader.";
    private static final String EXTRA = "com.dj.music.micmic.extra.";
    /**
     * Progress broadcasts go out at most once per 250 ms of elapsedRealtime, however many chunks
     * arrive in between.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /** When each uri was last cancelled, in System.currentTimeMillis time. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here, on the main thread, so it reaches a download that is running.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without a TIMESTAMP extra takes the current time, so it covers every
                // request for that uri already queued. The map keeps one time per uri, so a later
                // cancel replaces an earlier one.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still goes on to the queue, where onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request counts as cancelled when its TIMESTAMP is at or before the uri's last cancel
        // time; a request without one counts as 0, so any cancel of its uri covers it. Example:
        // after a cancel at 5000, a request stamped 4000 is dropped and one stamped 6000 goes
        // ahead.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancels were already recorded in onStartCommand; here they only reach the worker through
        // the queue.
        if (request == null || (PREFIX + "action.CANCEL").equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if (isCancelled(request)) {
            send("CANCELLED", request);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, an existing target is reported as DOWNLOADED and no connection is
        // opened.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send("DOWNLOADED", request);
            return;
        }
        send("DOWNLOADING", request);
        // The target path only ever receives a whole file, because bytes go to this .part file
        // first.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException, so it takes the same cleanup
            // and ERROR path as a failed read.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + fromUri);
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg".
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException(fromUri + " is " + mimeType + ", not a track");
            }
            // getContentLength gives -1 when the server sends no length; the progress total then
            // falls back to the bytes done so far.
            long total = connection.getContentLength();
            File folder = part.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long done = 0;
            // lastProgress starts at 0 and elapsedRealtime counts from boot, so the first chunk
            // practically always sends a progress broadcast.
            long lastProgress = 0;
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once per 16 KB chunk, so a cancel takes effect within one read, and
                    // the chunk just read is not written.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (SystemClock.elapsedRealtime() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = SystemClock.elapsedRealtime();
                        Intent progress = broadcast("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total > 0 ? total : done);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // Checked again after the loop, because a break on cancel leaves a partial file, and a
            // cancel after the last read still means the result is unwanted.
            if (isCancelled(request)) {
                part.delete();
                send("CANCELLED", request);
                return;
            }
            // If the first rename fails, the target is deleted and the rename is tried once more;
            // only when both tries fail is it an error.
            if (!part.renameTo(target) && !(target.delete() && part.renameTo(target))) {
                throw new IOException("Unable to write " + toPath);
            }
            send("DOWNLOADED", request);
        }
        catch (IOException e) {
            // Every failure, including a bad status or a refused type, removes the partial file
            // and reports ERROR with the exception's message.
            part.delete();
            Intent error = broadcast("ERROR", request);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String name, Intent request) {
        // Each broadcast copies all of the request's extras, so a receiver can tell which request
        // it belongs to from those extras.
        Intent broadcast = new Intent(PREFIX + "broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(name, request));
    }
}
