package com.mivorio.dev27966.app207444;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a url into a file over HttpURLConnection.
 */
public final class Downloader {
    private Downloader() {
    }

    /**
     * Told how much there is to fetch, then of the bytes fetched so far after every chunk and at
     * the end.
     */
    public interface ProgressListener {
        int getChunkSize();

        /**
         * Returns true when the download should stop.
         */
        boolean reportProgress(long progressBytes);

        /**
         * 0 when the server does not say.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * The bytes go to a ".part" file beside the target, which replaces the target only when the
     * whole body has arrived, so a failed or stopped download leaves no file that could pass for a
     * finished one. Returns false when the listener stopped it. An HTTP error status or a content
     * type listed in unacceptableMimeTypes (compared without its parameters) throws an IOException
     * whose message says what was wrong.
     */
    public static boolean download(String fromUri, File file, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        File partFile = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int status = http.getResponseCode();
                if (status < 200 || status >= 300) {
                    String message = http.getResponseMessage();
                    throw new IOException("Download of " + fromUri + " failed: HTTP " + status
                            + (message != null ? " " + message : ""));
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Download of " + fromUri + " refused: the server sent "
                                + mimeType + " instead of a media file");
                    }
                }
            }

            long totalBytes = connection.getContentLength();
            listener.setTotalBytes(totalBytes > 0 ? totalBytes : 0);
            int chunkSize = listener.getChunkSize();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            long progressBytes = 0;
            long reportedBytes = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= chunkSize) {
                        reportedBytes = progressBytes;
                        if (listener.reportProgress(progressBytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!stopped && progressBytes > reportedBytes && listener.reportProgress(progressBytes)) {
                stopped = true;
            }
            if (stopped) {
                return false;
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            return true;
        } finally {
            partFile.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
