/*
 * Runs queued download requests on the IntentService worker thread and reports each stage through
 * local broadcasts that carry the request's extras. onHandleIntent reads the extras. downloadFile
 * then resolves the target file, holds a Wi-Fi lock and hands the transfer to HttpDownloader with
 * a ProgressListener. onHandleIntent then broadcasts the outcome. Cancel requests arrive through
 * onStartCommand on the main thread, so the cancel flag, the current URI and timestamp, and the
 * listener are volatile fields shared by both threads. broadcastManager is set in onCreate and
 * every broadcast depends on it.
 */
package com.mivorio.dev230101.app279704;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Used as the tag of the Wi-Fi lock.
     */
    private static final String LOG_ID = "AppMaker-FileDownloader";

    /**
     * Action of a start intent that cancels the running download; onStartCommand uses
     * EXTRA_FROM_URI and EXTRA_TIMESTAMP to decide whether it applies.
     */
    public static final String ACTION_CANCEL_DOWNLOAD =
            "com.mivorio.dev230101.app279704.FileDownloader.action.CANCEL";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev230101.app279704.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev230101.app279704.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev230101.app279704.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev230101.app279704.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev230101.app279704.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev230101.app279704.extra.PROGRESS_BYTES";
    /**
     * Request time; read as 0 when absent, and a 0 on either side turns off the age check in
     * onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev230101.app279704.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev230101.app279704.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev230101.app279704.extra.TO_PATH";

    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev230101.app279704.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev230101.app279704.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev230101.app279704.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app279704.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS =
            "com.mivorio.dev230101.app279704.FileDownloader.broadcast.PROGRESS";

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancelled flag from the
     * main thread, and reportProgress hands that flag back to HttpDownloader.
     */
    volatile ProgressListener listener;

    /**
     * Set on a matching cancel or on destroy; read after the transfer to choose the CANCELLED
     * broadcast.
     */
    private volatile boolean cancelled;
    /**
     * This field and timestamp describe the request being handled, so that onStartCommand can
     * compare a cancel against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        // The name is given to the worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the written file, the existing file when overwrite is false, or null when an
     * argument is null or an IOException is caught. A directory toPath gets a name guessed from
     * the URI: for example, /sdcard/Download with a URI ending in report.pdf gives
     * /sdcard/Download/report.pdf.
     */
    private File downloadFile(
            String fromUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent requestIntent)
    {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // This is thrown before the try block and is not an IOException, so it is not caught
            // here or in onHandleIntent.
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // An existing file counts as done with no network access and no DOWNLOADING broadcast.
        if (!overwrite && toFile.exists())
            return toFile;
        // Keeps Wi-Fi awake for the length of the transfer; the finally block releases it.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, LOG_ID);
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If acquire fails, the failure is logged and the download goes ahead without
                    // the lock.
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras go in first, so the fixed keys below override any extras with
            // the same name.
            if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            // Sends the resolved path, which differs from toPath when toPath was a directory.
            intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);

            listener = new ProgressListener(fromUri, new Intent(requestIntent));
            // Blocks this worker thread for the whole transfer; the listener gives the step size
            // and receives the total and the progress.
            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            // Only IOExceptions become ERROR broadcasts; other exceptions pass up through the
            // caller.
            broadcastError(fromUri, e.getMessage(), requestIntent);
            return null;
        }
        finally {
            // Checked with isHeld because acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    /**
     * Like the other broadcasts, it carries the request extras plus the source URI so receivers
     * can match it to their request.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast is sent through this manager, so it has to exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker may still be in a transfer; these flags make it stop reporting progress and
        // end with CANCELLED.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is acted on in onStartCommand; its queued copy is no download.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) return;
        // Stored in fields so that onStartCommand, on the main thread, can match cancels against
        // this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is missing, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancelled wins over success, so a finished file is still reported as CANCELLED. After a
        // cancel through onStartCommand, which has already broadcast CANCELLED, receivers get it
        // twice.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        }
        else if (toFile != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Rejects only a cancel that is older than the running request when both times are
                // set. For example, a cancel at 100 against a request at 200 is ignored, while 200
                // against 200 is accepted.
                boolean timestampPermitsCancel = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A cancel with no URI stops whatever is running and ignores the timestamps. An
                // empty URI never matches. Any other URI must equal the current one and pass the
                // timestamp test.
                if ((cancelFromUri == null) || ((cancelFromUri.length() > 0) && cancelFromUri.equals(fromUri) && timestampPermitsCancel)) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // Stops the service, which also brings onDestroy and its cancel flags.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed to super, so they are also queued for onHandleIntent,
        // which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download callback for HttpDownloader that turns each report into a PROGRESS broadcast
     * and returns the cancel flag.
     */
    final class ProgressListener implements HttpDownloader.Listener {
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // Progress step: 5% of the total, but never less than 2 MiB.
        @Override
        public final int getChunkSize() {
            // For a 100 MiB total, 5% is 5 MiB. For a 10 MiB total, 5% is 512 KiB, so 2 MiB is
            // used, and a total of 0 also gives 2 MiB. The int cast caps very large totals at
            // Integer.MAX_VALUE.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long bytesRead) {
            // Once cancelled, no further PROGRESS broadcasts are sent and true is returned on
            // every call.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // getChunkSize is computed from this value.
            this.totalBytes = totalBytes;
        }
    }
}
