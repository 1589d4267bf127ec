/*
 * A small stand-in for a Shoutcast v1 server and a file host, for trying the app locally.
 *
 *   java [-DmaxListeners=32] [-Dbitrate=128] stubs/server/ShoutcastServer.java [port] [soundFile] [remoteFile]
 *
 * Listens on 127.0.0.1 (default port 8000) and serves:
 *   /stream or /      the sound file, looped forever, paced at its bitrate; each open connection
 *                     is a listener
 *   /7.html           the Shoutcast v1 status line built from the server's own state (browsers
 *                     only, as a real server; other clients get the stream)
 *   /<remoteFile>     the remote file whole, with its Content-Length
 * The files default to src/main/assets/chime.wav and stubs/server/bell.wav. For a WAV the bitrate comes from its header;
 * for other files it is the -Dbitrate figure in kbit/s.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ShoutcastServer {

    static final AtomicInteger current = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> unique = ConcurrentHashMap.newKeySet();
    static final int maxListeners = Integer.getInteger("maxListeners", 32);

    static Path sound, remote;
    static byte[] header = new byte[0]; // sent once per connection (the WAV header)
    static byte[] body;                 // looped (the WAV samples, or the whole file)
    static int byteRate;                // bytes per second, for pacing

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        sound = Paths.get(args.length > 1 ? args[1] : "src/main/assets/chime.wav");
        remote = Paths.get(args.length > 2 ? args[2] : "stubs/server/bell.wav");
        loadSound(Files.readAllBytes(sound));
        String remotePath = "/" + remote.getFileName();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", ex -> {
            String agent = ex.getRequestHeaders().getFirst("User-Agent");
            if (agent == null || !agent.contains("Mozilla")) {
                stream(ex);
                return;
            }
            String title = sound.getFileName().toString()
                    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            String page = "<html><body>" + current.get() + ",1," + peak.get() + "," + maxListeners
                    + "," + unique.size() + "," + (byteRate * 8 / 1000) + "," + title + "</body></html>";
            send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/") || path.equals("/stream")) {
                stream(ex);
            } else if (path.equals(remotePath)) {
                send(ex, 200, contentType(remote), Files.readAllBytes(remote));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stream: http://127.0.0.1:" + port + "/stream  status: /7.html  file: " + remotePath);
    }

    /** Splits a WAV into header and samples and takes its byte rate; other files loop whole. */
    static void loadSound(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length >= 12 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            int pos = 12;
            while (pos + 8 <= data.length) {
                String id = new String(data, pos, 4, StandardCharsets.US_ASCII);
                int size = buf.getInt(pos + 4);
                if (id.equals("fmt ")) {
                    byteRate = buf.getInt(pos + 16);
                } else if (id.equals("data")) {
                    int end = (int) Math.min(data.length, (long) pos + 8 + (size & 0xffffffffL));
                    header = Arrays.copyOf(data, pos + 8);
                    // A stream has no end: the RIFF and data sizes say "as long as it goes".
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    h.putInt(4, -1).putInt(pos + 4, -1);
                    body = Arrays.copyOfRange(data, pos + 8, end);
                    break;
                }
                pos += 8 + size + (size & 1);
            }
        }
        if (body == null || byteRate <= 0) {
            header = new byte[0];
            body = data;
            byteRate = Integer.getInteger("bitrate", 128) * 1000 / 8;
        }
        if (body.length == 0) throw new IllegalArgumentException("empty sound file: " + sound);
    }

    /** Streams the sound until the client leaves, counting it as a listener meanwhile. */
    static void stream(HttpExchange ex) throws IOException {
        if (current.incrementAndGet() > maxListeners) {
            current.decrementAndGet();
            send(ex, 503, "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        peak.accumulateAndGet(current.get(), Math::max);
        unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        ex.getResponseHeaders().set("Content-Type", contentType(sound));
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(200, 0);
            out.write(header);
            long start = System.currentTimeMillis(), sent = 0;
            int chunk = Math.max(1, byteRate / 10);
            while (true) {
                for (int pos = 0; pos < body.length; pos += chunk) {
                    int len = Math.min(chunk, body.length - pos);
                    out.write(body, pos, len);
                    out.flush();
                    sent += len;
                    // Real time, after a head start of two seconds for the player's buffer.
                    long ahead = sent * 1000 / byteRate - 2000 - (System.currentTimeMillis() - start);
                    if (ahead > 0) Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException listenerGone) {
        } finally {
            current.decrementAndGet();
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        ex.sendResponseHeaders(status, head ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(data);
        }
    }

    static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "aac": return "audio/aac";
            case "m4a": case "mp4": return "audio/mp4";
            default: return "application/octet-stream";
        }
    }
}
