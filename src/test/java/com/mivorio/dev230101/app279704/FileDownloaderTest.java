/*
 * Robolectric tests that run FileDownloader's onHandleIntent synchronously through
 * buildIntentService against the shared test server. They collect progress broadcasts, in whole
 * MiB, and the Accept header of each request. They check that a folder target gets the url's file
 * name, that an existing file is kept without any request unless overwrite is set, the step
 * between progress reports, and that a queued cancel reaching onHandleIntent sends no error.
 */
package com.mivorio.dev230101.app279704;

import static com.mivorio.dev230101.app279704.FileDownloader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/** FileDownloader's fetch rules, driven by intents; its cancel rules are tried in DownloadTest. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    final Context app = RuntimeEnvironment.getApplication();
    final List<String> accepts = new CopyOnWriteArrayList<>();
    final List<Long> progress = new ArrayList<>();
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        DownloadTest.freshProcess();
        // A latch with a count of zero never blocks, so /slow.wav would not stall here.
        server = DownloadTest.serve(new CountDownLatch(0), accepts);
        IntentFilter filter = new IntentFilter(BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Integer division reports whole MiB; for example, 2,097,152 bytes gives 2.
                progress.add(intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0) / DownloadTest.MIB);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Each call runs one intent to completion on the test thread, then idles the main looper so
     * the progress broadcasts are delivered.
     */
    void run(String path, File to, boolean overwrite) {
        Robolectric.buildIntentService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, "http://localhost:" + server.getAddress().getPort() + path)
                .putExtra(EXTRA_TO_PATH, to.getPath()).putExtra(EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(EXTRA_OVERWRITE, overwrite)).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderTargetOverwriteAndProgress() throws Exception {
        File folder = new File(app.getCacheDir(), "audio"), bell = new File(folder, "bell.wav");
        folder.mkdirs();
        // With a folder as the target, the file is named after the url's last segment, bell.wav.
        run("/bell.wav", folder, false);
        assertEquals(30000, bell.length());
        assertEquals(Arrays.asList("audio/*"), accepts);
        Files.write(bell.toPath(), "kept".getBytes());
        // overwrite is false and the file exists, so it keeps its 4 bytes and no request is made
        // (the header list still has 1 entry).
        run("/bell.wav", bell, false);
        assertEquals(4, bell.length());
        assertEquals(1, accepts.size());
        run("/bell.wav", bell, true);
        assertEquals(30000, bell.length());

        progress.clear();
        run("/big.wav", new File(folder, "big.wav"), true);
        // A 5 MiB file reports at 2 MiB, at 4 MiB and at its end.
        assertEquals(Arrays.asList(2L, 4L, 5L), progress); // every 2 MiB, as 5% is less
        // For 100,000,000 total bytes, 5 percent (5,000,000) is larger than 2 MiB (2,097,152), so
        // it becomes the chunk size.
        FileDownloader.ProgressListener listener = new FileDownloader().new ProgressListener("", null);
        listener.setTotalBytes(100_000_000);
        assertEquals(5_000_000, listener.getChunkSize());
    }

    @Test
    public void queuedCancelIsNoDownload() {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA_FROM_URI));
            }
        }, filter);
        // A cancel that cancels nothing reaches onHandleIntent too, once the queue comes to it.
        Robolectric.buildIntentService(FileDownloader.class, new Intent(ACTION_CANCEL_DOWNLOAD, null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, "http://localhost/bell.wav")).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // No error broadcast is sent for the cancel.
        assertEquals(Collections.emptyList(), errors);
    }
}
