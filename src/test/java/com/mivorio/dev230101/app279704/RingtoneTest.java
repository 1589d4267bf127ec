/*
 * Tests setting a soundboard row as ringtone, notification sound or alarm from its context menu.
 * start mounts external storage, registers MediaRows under the media authority, builds a Host,
 * launches the screen and lays out the window so rows have view holders. Helpers long-press a row
 * to get its dialog menu, tap entries by title, press Yes on confirm dialogs, and drain started
 * intents to find the SetRingtoneService request. The storage permission, the rationale flag and
 * the write-settings app op are toggled through Robolectric shadows.
 */
package com.mivorio.dev230101.app279704;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Setting a sound as ringtone, notification sound or alarm from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private MediaRows media;
    private Host host;
    private Audio30770 screen;

    @Before
    public void start() {
        // Mounted by default; refusals unmounts storage for a single step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered for the "media" authority, so MediaStore URIs resolve to this provider.
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
        host = new Host();
        screen = Robolectric.buildActivity(Audio30770.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, Audio30770.class.getName())).setup().get();
        host.run();
        // Layout gives the list its view holders, which longPress looks up by adapter position.
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /**
     * The device's media store as an app targeting API 28 finds it: rows by id, a delete by _data
     * that matches nothing removes nothing (Robolectric's FakeMediaProvider throws there instead).
     */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows keep their insertion order, keyed by the URI returned from insert.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // For example, the first insert under a URI returns that URI with id 1, and the second
            // gets id 2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            int count = rows.size();
            // Matches the first selection argument against the stored DATA path; the selection
            // text itself is not read.
            rows.values().removeIf(values -> args[0].equals(values.getAsString(MediaStore.MediaColumns.DATA)));
            // The size difference is the number of rows removed, 0 when nothing matched.
            return count - rows.size();
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Long-presses the row and returns the context menu dialog that opens. */
    private AlertDialog longPress(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // performLongClick is true only when a listener handled the long press, which here opens
        // the menu dialog.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the menu entry with that title; false if the menu has none. */
    private static boolean choose(AlertDialog menu, String title) {
        // The dialog's list items are the menu's MenuItems, so titles are read from them.
        ListAdapter items = menu.getListView().getAdapter();
        for (int index = 0; index < items.getCount(); index++) {
            if (title.equals(((MenuItem) items.getItem(index)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(index);
                return true;
            }
        }
        return false;
    }

    private void choose(int position, String title) {
        assertTrue(title, choose(longPress(position), title));
    }

    /** The SetRingtoneService intent the screen started, or null; other started intents are dropped. */
    private Intent ringtoneRequest() {
        Intent intent;
        // Reading the queue consumes it, so a later call sees only intents started afterwards.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /** Presses Yes on the screen's confirm dialog. */
    private static void yes() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCanWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the app look as if it cannot write system settings.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void notificationSoundFromAssetRowIsCopiedAndMadeDefault() throws Exception {
        // Granted up front, so no permission dialog interrupts the request.
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(0, "Set as notification sound");
        host.run();

        // Row 0 comes from the chime.wav asset, whose bytes are copied into the public
        // notifications directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime.wav");
        try (InputStream asset = host.app.getAssets().open("chime.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The default notification URI points at the row the service inserted into MediaRows.
        ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        // Only the notification default changes; no ringtone was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusals() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 4 is the live stream.
        choose(4, "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneRequest());

        // With storage removed the screen refuses with a toast; it is mounted again for the later
        // steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as alarm");
        assertEquals("No storage to save the alarm on.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The menu opened while the device still had a phone; a phone-less device offers no ringtone at all.
        AlertDialog menu = longPress(1);
        // The phone type changes only after the menu opened, so its ringtone entry is still there.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(choose(menu, "Set as ringtone"));
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneRequest());
        // A menu opened now has no ringtone entry at all.
        assertFalse(choose(longPress(1), "Set as ringtone"));
    }

    @Test
    public void writeSettingsAndStoragePermissions() {
        // Denying the write-settings op makes the screen ask for confirmation first.
        setCanWriteSettings(false);
        choose(1, "Set as notification sound");
        // Cancelling the dialog leads nowhere: no settings page, no permission request and no
        // service request.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity activity = shadowOf(screen);
        assertNull(activity.getNextStartedActivityForResult());
        assertNull(activity.getLastRequestedPermission());
        assertNull(ringtoneRequest());

        // Yes opens the system page; back from it with the right given, the storage permission is asked.
        choose(1, "Set as notification sound");
        yes();
        ShadowActivity.IntentForResult page = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), page.intent.getDataString());
        setCanWriteSettings(true);
        // Returning from the settings page with the op now allowed moves on to the storage
        // request.
        activity.receiveResult(page.intent, Activity.RESULT_OK, null);
        assertEquals(2, activity.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {STORAGE}, activity.getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The grant is delivered straight to the screen's handler, which then starts the service.
        screen.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent request = ringtoneRequest();
        // 2 is RingtoneManager.TYPE_NOTIFICATION, and row 1 is Beep.
        assertEquals(2, request.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Beep", ((AudioItem) request.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);

        // After a refusal the rationale dialog explains; Yes asks again with the alarm's code, a denial sets nothing.
        shadowOf(host.app).denyPermissions(STORAGE);
        // With the rationale flag set, the screen explains in a dialog before asking again.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(2, "Set as alarm");
        yes();
        assertEquals(3, activity.getLastRequestedPermission().requestCode);
        // A denial starts no request.
        screen.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(ringtoneRequest());

        // Granted at last, the alarm is asked of the service as type 4.
        shadowOf(host.app).grantPermissions(STORAGE);
        // With the permission already granted, no dialog appears and the request starts straight
        // away.
        choose(2, "Set as alarm");
        request = ringtoneRequest();
        // 4 is RingtoneManager.TYPE_ALARM, and row 2 is Knock.
        assertEquals(4, request.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Knock", ((AudioItem) request.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
    }
}
