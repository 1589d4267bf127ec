package com.mivorio.dev230101.app279704;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page /7.html of a Shoutcast v1 server, at the root of the stream's server.
 * Any failure (bad url, server down, unexpected answer) gives {@link ShoutcastMetadata#empty()}.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    private static final int TIMEOUT_MS = 10000;
    // The page is one short line; a longer answer is not a status page (e.g. the stream itself).
    private static final int MAX_BYTES = 8192;

    ShoutcastMetadataTask(CacheController.CacheControllerCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        if (urls.length == 0 || urls[0] == null) return ShoutcastMetadata.empty();
        HttpURLConnection connection = null;
        try {
            URL statusUrl = new URL(new URL(urls[0]), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer 7.html only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Cancellation is checked before each read. A stalled read ends after TIMEOUT_MS.
            while (!isCancelled() && (read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
                // Stops as soon as more than 8192 bytes arrive, so a server sending the stream
                // does not keep this task reading.
                if (body.size() > MAX_BYTES) return ShoutcastMetadata.empty();
            }
            in.close();
            if (isCancelled()) return ShoutcastMetadata.empty();
            return ShoutcastMetadata.parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException ex) {
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
