package com.mivorio.dev27966.app207444;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 statistics page, /7.html on the stream's host, whose body is
 * "current,status,peak,max,unique,bitrate,song title". A page that cannot be read or parsed gives
 * TrackInfo2.empty().
 */
class RemoteTrackInfoTask extends TrackInfoTask<String> {

    RemoteTrackInfoTask(TrackInfoClient client) {
        super(client);
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(new URL(params[0]), "/7.html");
            connection = (HttpURLConnection)url.openConnection();
            // SHOUTcast v1 answers 7.html only to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo2.empty();
            }
            final StringBuilder page = new StringBuilder();
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            }
            finally {
                reader.close();
            }
            return parse(page.toString());
        }
        catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return TrackInfo2.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static TrackInfo2 parse(String page) {
        final String lower = page.toLowerCase();
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return TrackInfo2.empty();
        }
        // The song title is the rest of the body, so it may contain commas.
        final String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 6) {
            return TrackInfo2.empty();
        }
        final TrackInfo2 info = new TrackInfo2(values.length > 6 ? values[6].trim() : "");
        info.currentListeners = Integer.parseInt(values[0].trim());
        info.online = Integer.parseInt(values[1].trim());
        info.peakListeners = Integer.parseInt(values[2].trim());
        info.maxListeners = Integer.parseInt(values[3].trim());
        info.uniqueListeners = Integer.parseInt(values[4].trim());
        info.bitrate = Integer.parseInt(values[5].trim());
        return info;
    }
}
