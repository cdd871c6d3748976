/*
 * Sends a HEAD request to the track's URI with ten-second connect and read timeouts. Any status of
 * 400 or more becomes an IOException, and the connection is released whether or not the check
 * succeeds.
 */
package com.dj.music.micmic;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a remote track answers. A file carries no stream metadata, so success gives
 * StreamMetadata.empty().
 */
public class RemoteTrackInfoTask extends AudioDownloadTask<String> {
    RemoteTrackInfoTask(Callback<StreamMetadata> callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata fetch(String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // HEAD returns only headers, so the track's body is never downloaded.
        connection.setRequestMethod("HEAD");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            // Every code below 400 counts as success, including 3xx codes.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + uri);
            }
            return StreamMetadata.empty();
        }
        finally {
            connection.disconnect();
        }
    }
}
