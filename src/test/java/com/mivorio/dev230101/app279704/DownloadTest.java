/*
 * End-to-end Robolectric tests of the soundboard screen's context menu against a local HttpServer.
 * The row at adapter position 3 gets its url pointed at a server path, a menu entry is picked by
 * its title, and the test then waits until the cache shows the outcome. The static helpers serve,
 * freshProcess, start and await are shared with the other test classes. The tests cover download,
 * download and play, save, reload and delete; cancel through FileDownloader running on its own
 * thread; failing urls; and a cancel that arrives after the cache file has switched.
 */
package com.mivorio.dev230101.app279704;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

/** Download, Download and play, Cancel and Delete on the remote row "Bell", from an in-test server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final int MIB = 1024 * 1024;
    /**
     * The gate holds /slow.wav at its midpoint; tearDown opens it so that a handler still waiting
     * is released.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Server handler threads append the Accept header of each request here, so the list is a
     * concurrent one.
     */
    final List<String> accepts = new CopyOnWriteArrayList<>();
    HttpServer server;
    Host host;
    Audio30770 screen;

    /** Sound files (/slow.wav stalls at half until the gate opens); text/html for *.html. */
    static HttpServer serve(CountDownLatch gate, List<String> accepts) throws IOException {
        // Port 0 lets the system pick a free port, which bellAt reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accepts.add(ex.getRequestHeaders().getFirst("Accept"));
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // /slow.wav is 4 MiB and stalls after 2 MiB, /big.wav is 5 MiB, and every other path
            // is 30000 bytes. The declared length gives the client the total size.
            int size = path.equals("/slow.wav") ? 4 * MIB : path.equals("/big.wav") ? 5 * MIB : 30000;
            ex.sendResponseHeaders(200, size);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[size / 2]);
                out.flush();
                // The handler waits at most 10 seconds for the gate before sending the second
                // half.
                if (path.equals("/slow.wav")) gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[size - size / 2]);
            } catch (IOException | InterruptedException e) {
                // the client left
            }
        });
        server.start();
        return server;
    }

    /** Statics die with the app's process: the cache registry and the broadcast manager. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The screen is launched as the launcher would launch it, and host.run() then runs what the
     * setup started.
     */
    static Audio30770 start(Host host) {
        Audio30770 screen = Robolectric.buildActivity(Audio30770.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, Audio30770.class.getName())).setup().get();
        host.run();
        return screen;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The check is polled up to 500 times, idling the main looper and sleeping 10 ms each time
        // (about 5 seconds), and then asserted, so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws IOException {
        freshProcess();
        server = serve(gate, accepts);
        host = new Host();
        screen = start(host);
    }

    @After
    public void tearDown() {
        // The gate is opened before the server stops, so no handler is left stalled.
        gate.countDown();
        server.stop(0);
    }

    String bellAt(String path) {
        String url = path.startsWith("http") ? path : "http://localhost:" + server.getAddress().getPort() + path;
        ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(3).url = url;
        return url;
    }

    /** Long-presses the row "Bell" and picks the entry with that title. */
    void choose(int title) {
        // This builds the same context menu that a long press on row 3 would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(3).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu entry " + screen.getString(title));
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadPlaySaveReloadAndDelete() throws Exception {
        String bell = bellAt("/bell.wav");
        ReflectionHelpers.callInstanceMethod(screen, "savePlaylist"); // as on leaving the screen
        choose(R.string.audio_context_menu_download);
        host.run();
        File file = new File(cache().getCachedPath(bell));
        // 30000 bytes is the server's default size, so the whole body was stored.
        assertEquals(30000, file.length());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache().getItem(bell).status);

        // Every media source reports a 1000 ms duration, so the player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        choose(R.string.audio_context_menu_download_and_play);
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player != null && player.isPlaying() && !player.isStreaming());
        // Still one request: play used the cached file and did not fetch the url again.
        assertEquals(1, accepts.size());
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // The cache is saved before it is destroyed and the statics are cleared, so the reloaded
        // screen finds the bell at the same path.
        host.app.startService(new Intent("com.mivorio.dev230101.app279704.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        cache().onDestroy();
        freshProcess();
        host = new Host();
        screen = start(host);
        assertTrue(cache().isCached(bell));
        assertEquals(file.getPath(), cache().getCachedPath(bell));

        choose(R.string.audio_context_menu_delete);
        // Delete completes asynchronously, so the test waits until the entry is no longer cached
        // and then checks the file is gone.
        await(() -> !cache().isCached(bell));
        assertFalse(file.exists());
    }

    @Test
    public void cancelAndFailedDownloads() throws Exception {
        String slow = bellAt("/slow.wav");
        choose(R.string.audio_context_menu_download);
        // FileDownloader works on its own thread, as on a device
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        ShadowNotificationManager manager = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Progress reaches 2 MiB, the half the server sends before stalling, and the maximum is 4
        // MiB, taken from the declared length.
        await(() -> manager.getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) == 2 * MIB);
        assertEquals(4 * MIB, manager.getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // a cancel older than the request (1), or for another or an empty uri, cancels nothing
        for (String uri : new String[] {slow, slow + "x", ""}) {
            downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                    .putExtra(FileDownloader.EXTRA_TIMESTAMP, uri.equals(slow) ? 1L : 0L)).startCommand(0, 2);
        }
        // None of the three cancels touched the running download.
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, cache().getItem(slow).status);
        choose(R.string.audio_context_menu_cancel_download);
        // Picking the cancel entry starts FileDownloader again, and that intent is delivered here
        // as start 3.
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 3);
        downloader.destroy(); // the system's part after stopSelf()
        gate.countDown();
        // The worker thread ends only once the stalled read finishes after the gate opens, so by
        // then the cancelled download has wound up.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("IntentService[FileDownloader]")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache().getItem(slow).status);

        // /page.html is served as text/html, and no test server listens on port 1; both must end
        // with the ERROR status.
        for (String failing : new String[] {"/page.html", "http://localhost:1/bell.wav"}) {
            String url = bellAt(failing);
            choose(R.string.audio_context_menu_download);
            host.run();
            assertEquals(url, CacheItem.CacheItemStatus.ERROR, cache().getItem(url).status);
        }
        // Cancelled and failed downloads leave no files in the cache folder.
        assertEquals(0, new File(cache().getCacheDirectory()).list().length);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelAfterACacheSwitchLeavesTheForeground() throws Exception {
        String slow = bellAt("/slow.wav");
        choose(R.string.audio_context_menu_download);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> cache().getItem(slow).status == CacheItem.CacheItemStatus.DOWNLOADING);
        // The current file is unloaded and another one opened while the download is still running.
        cache().unloadCache(cache().currentFilename); // as the screen switches files
        cache().openCache("other_cache.dat", false);
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD).putExtra(FileDownloader.EXTRA_FROM_URI, slow))
                .startCommand(0, 2).destroy();
        gate.countDown();
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("IntentService[FileDownloader]")));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the cancel is handled, the url is no longer pending and the foreground is stopped,
        // even though its cache file was unloaded.
        assertFalse(cache().isPending(slow));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }
}
