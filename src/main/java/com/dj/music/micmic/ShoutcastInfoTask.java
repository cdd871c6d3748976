/*
 * Builds the status page URL from the stream's protocol, host and port, and requests it with a
 * browser User-Agent. It reads the body as UTF-8 and turns it into a StreamMetadata. A status
 * other than 200 raises an IOException that names the code. A body that does not parse raises an
 * IOException with no message. The connection is released either way.
 */
package com.dj.music.micmic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast v1 status page, 7.html on the stream's server, whose body is
 * "current,status,peak,max,unique,bitrate,song". A page in another form fails with no message:
 * the server answers, but not as a Shoutcast server.
 */
public class ShoutcastInfoTask extends AudioDownloadTask<String> {
    ShoutcastInfoTask(Callback<StreamMetadata> callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata fetch(String streamUri) throws Exception {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Shoutcast v1 serves the page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + page);
            }
            return parse(read(connection.getInputStream()));
        }
        finally {
            connection.disconnect();
        }
    }

    static StreamMetadata parse(String page) throws IOException {
        // Strips HTML tags, then splits into at most seven parts so that commas in the song title
        // stay in it. For example, "<body>12,1,40,100,30,128,Band, Song</body>" gives the title
        // "Band, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException();
        }
        try {
            // Each numeric field is trimmed before parsing. Any non-integer throws
            // NumberFormatException, which becomes the message-less IOException below.
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e) {
            throw new IOException();
        }
    }

    static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decodes as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
        finally {
            // The stream is closed even if reading fails.
            in.close();
        }
    }
}
