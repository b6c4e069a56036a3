/*
 * Fetches now-playing data for a live stream off the main thread and delivers it on the main
 * thread. doInBackground fetches the status page, strips it to the body text, splits it into seven
 * values and builds a TrackMetadata. On failure it sets errorCode, which onPostExecute turns into
 * an onError call before onMetadata. The uri and errorCode fields carry state between those two
 * steps, so each instance serves a single lookup.
 */
package com.syvovia.fernandes;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the server of a live stream for its SHOUTcast status page, "/7.html" on the stream's host
 * and port. The page body is "current,status,peak,max,unique,bitrate,song title", usually wrapped
 * in html and body tags.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackMetadata> {

    /**
     * Receives the result on the main thread. A failed lookup calls onError with the stream's uri
     * first, then onMetadata with TrackMetadata.empty(). The codes are -1 for a page without the
     * seven values, -2 for a page that could not be fetched and -3 for a value that is not a
     * number.
     */
    interface PlaybackCallback {
        void onMetadata(TrackMetadata metadata);

        void onError(String uri, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final PlaybackCallback callback;
    /**
     * Kept so that onPostExecute can name the stream in onError.
     */
    private String uri;
    /**
     * Zero means success; only the failure paths in doInBackground set a nonzero value.
     */
    private int errorCode;

    StreamMetadataTask(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * Takes the uri of the stream.
     */
    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            // A malformed uri throws MalformedURLException, which is an IOException, so it is
            // reported as -2.
            page = readStatusPage(new URL(uri));
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -2;
            return TrackMetadata.empty();
        }

        // Without a body tag, the whole page is parsed as it is.
        Matcher body = BODY.matcher(page);
        if (body.find()) {
            page = body.group(1);
        }
        // The song title is last and may itself contain commas.
        String[] values = page.trim().split(",", 7);
        if (values.length < 7) {
            errorCode = -1;
            return TrackMetadata.empty();
        }
        try {
            return new TrackMetadata(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                    Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                    Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
        } catch (NumberFormatException e) {
            errorCode = -3;
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // When a lookup fails, onError runs first, and onMetadata still follows with the empty
        // metadata.
        if (errorCode != 0) {
            callback.onError(uri, errorCode);
        }
        callback.onMetadata(metadata);
    }

    private static String readStatusPage(URL streamUrl) throws IOException {
        // A stream uri without a port has getPort() equal to -1, and the URL then uses the
        // protocol's default port.
        URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        // The server sends the status page only to browsers; other clients get the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // The whole response is read into memory and decoded as UTF-8.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }
}
