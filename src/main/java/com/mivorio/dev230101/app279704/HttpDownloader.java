package com.mivorio.dev230101.app279704;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a url into a file with HttpURLConnection, reporting progress to a listener that can
 * cancel the transfer.
 */
public final class HttpDownloader {

    public interface Listener {
        /** Bytes to read between progress reports. */
        int getChunkSize();

        /** Returns true to cancel the download. */
        boolean reportProgress(long bytesRead);

        /** The content length, or 0 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int MAX_REDIRECTS = 5;

    private HttpDownloader() {
    }

    /**
     * Downloads into a temporary file beside toFile and renames it onto toFile when complete. A
     * cancelled or failed download deletes the temporary file and leaves toFile untouched; a
     * cancel returns normally.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = connect(fromUri, acceptHeader);
        // The transfer is written to toFile plus ".part", so toFile is written only by the rename
        // at the end.
        File temp = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            // A 3xx here means connect stopped following redirects, so it fails like any other
            // non-2xx code.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is ignored, so "text/html; charset=utf-8"
                // compares as "text/html".
                String mediaType = contentType.split(";", 2)[0].trim();
                for (String type : unacceptableMimeTypes) {
                    if (mediaType.equalsIgnoreCase(type)) {
                        throw new IOException("Unacceptable content type " + mediaType + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, and the listener gets 0
            // instead.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = listener.getChunkSize();
            long bytesSoFar = 0;
            // A report comes each time the count passes a chunkSize boundary, not at exact
            // multiples. Example: chunkSize 50000 with full 16384-byte reads reports at 65536,
            // then at 114688.
            long nextReport = chunkSize;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    if (bytesSoFar >= nextReport) {
                        nextReport += chunkSize;
                        // A cancel returns here, and the finally deletes the partial file because
                        // complete is still false.
                        if (listener.reportProgress(bytesSoFar)) return;
                    }
                }
            }
            // A last report with the final count, which can still cancel before the rename.
            if (listener.reportProgress(bytesSoFar)) return;
            if (!temp.renameTo(toFile)) throw new IOException("Unable to rename " + temp + " to " + toFile);
            complete = true;
        } finally {
            // Runs on exceptions and cancels alike, and the connection is released in every case.
            if (!complete) temp.delete();
            connection.disconnect();
        }
    }

    /**
     * Opens a GET connection, following up to MAX_REDIRECTS redirects itself, since
     * HttpURLConnection does not follow one that changes protocol (http to https).
     */
    private static HttpURLConnection connect(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = url.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) throw new IOException("Not an HTTP url: " + url);
            HttpURLConnection connection = (HttpURLConnection)urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // The loop below follows redirects itself, so every hop gets the same timeouts and
            // Accept header.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null && acceptHeader.length() > 0) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Past MAX_REDIRECTS the 3xx connection is returned as it is, and download rejects it.
            if (code < 300 || code >= 400 || location == null || redirects >= MAX_REDIRECTS) return connection;
            connection.disconnect();
            // Location may be relative, so it is resolved against the url just requested.
            url = new URL(url, location);
        }
    }
}
