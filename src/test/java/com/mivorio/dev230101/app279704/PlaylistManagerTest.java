/*
 * Tests the playlist manager's load, expand, save and cancel steps, both through the screen and by
 * sending intents directly. A local broadcast receiver logs each broadcast as its action suffix
 * plus any status extra. Each test then compares that log against an expected sequence. A Host
 * wires the services and runs started intents, and helpers build manager intents, write the
 * playlist file with a chosen age, and read back the visible list titles. The static current
 * playlist is cleared before each test and between screens, because it outlives the activity.
 */
package com.mivorio.dev230101.app279704;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the manager's action and broadcast names; without its final dot it is also the
     * preferences file name.
     */
    private static final String P = "com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.";
    private static final String X = "com.mivorio.dev230101.app279704.PlaylistManager.extra.";
    private static final String FILE = "Audio30770_playlist.json";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private static final List<String> TRACKS = Arrays.asList("Chime", "Beep", "Knock", "Bell", "Live radio");
    private final List<String> log = new ArrayList<>();
    private final List<ActivityController<Audio30770>> screens = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS");
            // The cut skips P plus "broadcast." (10 characters), so a NOT_FOUND status logs as
            // "PLAYLIST_NOT_LOADED:NOT_FOUND".
            log.add(intent.getAction().substring(P.length() + 10) + (status == null ? "" : ":" + status));
        }
    };
    private Host host;

    @Before
    public void setUp() {
        // The current playlist is static, so one left over from an earlier test would be reused
        // rather than loaded.
        Audio30770_PlaylistManager.setCurrentPlaylist(null);
        // The Host clears the LocalBroadcastManager instance, so the receiver must register after
        // the Host is built.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // A filter without categories matches only intents that carry none; adding the default
        // category also lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Destroys the screens a test left running; tests that destroy a screen themselves remove
        // it from the list first.
        for (ActivityController<Audio30770> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    public void firstStartExpandsAndSavesRefreshReexpandsSecondStartLoads() {
        ActivityController<Audio30770> first = start();
        // The first start finds no file, expands the playlist from resources, then saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertEquals(TRACKS, titles(first.get()));
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        Menu menu = shadowOf(first.get()).getOptionsMenu();
        // The refresh item shows an action view only while work is running.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        log.clear();
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // The action view appears as soon as refresh is chosen and is gone again once host.run
        // finishes the work.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertNull(menu.findItem(R.id.refresh).getActionView());

        screens.remove(first);
        first.pause().stop().destroy();
        host.run();
        // Cleared so the second screen has to load the saved file instead of reusing the playlist
        // in memory.
        Audio30770_PlaylistManager.setCurrentPlaylist(null);
        log.clear();
        ActivityController<Audio30770> second = start();
        // The second start loads the saved file and then saves it back.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), log);
        assertEquals(TRACKS, titles(second.get()));
    }

    @Test
    public void playlistOlderThanADayIsExpandedAgain() throws Exception {
        // A file two days old is stale, so the screen expands the playlist again.
        write(json("Mine"), 2 * DAY);
        assertEquals(TRACKS, titles(start().get()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);

        log.clear();
        write(json("Mine"), DAY - 60_000);
        // Traced against the log: just under a day old loads, just over a day old is stale, and a
        // time one minute in the future is also reported stale.
        handle(manager("LOAD"));
        write(json("Mine"), DAY + 60_000);
        handle(manager("LOAD"));
        write(json("Mine"), -60_000);
        handle(manager("LOAD"));
        write(json("Mine"), 2 * DAY);
        handle(Audio30770_PlaylistManager.createLoadIntent(host.app, FILE)); // max age 0: never stale
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED"), log);
    }

    @Test
    public void ownPlaylistIsShownAndCorruptFileIsExpandedOver() throws Exception {
        // The file states ALL_TRACKS, but the screen's own mode, OFF, is what gets saved back.
        write(json("Mine", "Yours").replace("{", "{\"repeatMode\":\"ALL_TRACKS\","), 60_000);
        ActivityController<Audio30770> screen = start();
        assertEquals(Arrays.asList("Mine", "Yours"), titles(screen.get()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), log);
        assertTrue(read().contains("\"repeatMode\":\"OFF\"")); // the screen's mode, saved back

        screens.remove(screen);
        screen.pause().stop().destroy();
        host.run();
        Audio30770_PlaylistManager.setCurrentPlaylist(null);
        log.clear();
        // The JSON ends without closing its brackets and its item has no url, so loading fails and
        // the screen expands over the file.
        write("{\"id\":\"Audio30770/playlist_0\",\"items\":[{\"title\":\"no url\"}", 60_000);
        assertEquals(TRACKS, titles(start().get()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
    }

    @Test
    public void everyStepKeepsItsStatusAndReportsErrors() {
        // Each status change is logged with L while loading or expanding and with S while saving
        // or expanding.
        SharedPreferences prefs = host.app.getSharedPreferences(P.substring(0, P.length() - 1), Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> log.add(p.getString(key, "")
                + (Audio30770_PlaylistManager.isLoadingOrExpanding(host.app) ? " L" : "")
                + (Audio30770_PlaylistManager.isSavingOrExpanding(host.app) ? " S" : ""));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        handle(manager("LOAD"));
        // A current playlist is set before this expand; at the end it holds all five tracks.
        Audio30770_PlaylistManager.setCurrentPlaylist(new Playlist());
        handle(expand());
        handle(manager("SAVE"));
        handle(manager("LOAD"));
        // In this log the statuses come first, and expand with save logs its nested save's
        // statuses before its two broadcasts arrive.
        assertEquals(Arrays.asList("LOADING L", "NOT_FOUND", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                "EXPANDING L S", "EXPANDED", "SAVING S", "SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "SAVING S", "SAVED", "PLAYLIST_SAVED", "LOADING L", "FRESH", "PLAYLIST_LOADED"), log);
        assertEquals(TRACKS.size(), Audio30770_PlaylistManager.getCurrentPlaylist().size());

        log.clear();
        // An empty file name makes load and save fail, and each failure is broadcast as ERROR
        // carrying its status.
        handle(manager("LOAD").putExtra(X + "FILENAME", ""));
        handle(manager("SAVE").putExtra(X + "FILENAME", ""));
        Audio30770_PlaylistManager.setCurrentPlaylist(null);
        // With the current playlist null, this expand ends in ERROR_EXPANDING, which stays as the
        // last stored status.
        handle(expand());
        assertEquals(Arrays.asList("LOADING L", "ERROR_LOADING", "ERROR:ERROR_LOADING", "SAVING S", "ERROR_SAVING",
                "ERROR:ERROR_SAVING", "EXPANDING L S", "ERROR_EXPANDING", "ERROR:ERROR_EXPANDING"), log);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio30770_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void cancelMakesPendingLoadAndExpandReportCancelled() throws Exception {
        write(json("Mine"), 60_000);
        Playlist seed = new Playlist();
        Audio30770_PlaylistManager.setCurrentPlaylist(seed);
        // Built directly so that one instance receives the cancel first and then the two work
        // intents, with no new instance per intent.
        ServiceController<Audio30770_PlaylistManager> controller = Robolectric.buildService(Audio30770_PlaylistManager.class).create();
        Audio30770_PlaylistManager manager = controller.get();
        // Cancel goes through onStartCommand, and LOAD and EXPAND go straight to onHandleIntent
        // afterwards, so both report cancelled.
        manager.onStartCommand(manager("CANCEL"), 0, 1);
        manager.onHandleIntent(manager("LOAD"));
        manager.onHandleIntent(expand());
        controller.destroy();
        // Delivers the queued broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), log);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio30770_PlaylistManager.getStatus(host.app));
        // Cancelled steps leave both the current playlist and the file unchanged.
        assertSame(seed, Audio30770_PlaylistManager.getCurrentPlaylist());
        assertEquals(json("Mine"), read());
    }

    @Test
    public void restartReloadsAndTheServiceKeepsItsTrack() {
        // Each source lasts a minute, so the track is still playing while the screen is stopped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ActivityController<Audio30770> screen = start();
        titles(screen.get());
        ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.run();
        screen.pause().stop();
        host.run();
        AudioService player = host.service(SoundboardService.class);
        // While the screen is stopped, the skip action moves the player from index 2 to 3.
        host.start(new Intent(player.getSkipAction(), null, host.app, SoundboardService.class));
        assertEquals(3, player.getPlaylist().getCurrentIndex());
        log.clear();
        // On restart the screen reloads the file, hands the player the same playlist object, and
        // leaves its index at 3.
        screen.restart().resume();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), log);
        assertSame(Audio30770_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        assertEquals(3, player.getPlaylist().getCurrentIndex());
    }

    private ActivityController<Audio30770> start() {
        ActivityController<Audio30770> screen = Robolectric.buildActivity(Audio30770.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, Audio30770.class.getName())).setup();
        screens.add(screen);
        host.run();
        return screen;
    }

    /**
     * Reads only the rows laid out within 800 px, which the tests expect to be all five.
     */
    private static List<String> titles(Audio30770 screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < list.getChildCount(); index++) {
            titles.add(((TextView) list.getChildAt(index)).getText().toString());
        }
        return titles;
    }

    private Intent manager(String action) {
        return new Intent(P + "action." + action, null, host.app, Audio30770_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
    }

    private Intent expand() {
        // Names the resource arrays to expand from, and asks for a save after expanding.
        return manager("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio30770_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio30770_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio30770_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio30770_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) {
        // The Host runs the intent and the idle then delivers the broadcasts and preference
        // callbacks, so the log is complete on return.
        host.start(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String json(String... titles) {
        StringBuilder items = new StringBuilder();
        // For example, json("Mine", "Yours") gives two REMOTE items titled Mine and Yours,
        // separated by a comma that the first item does not get.
        for (String title : titles) {
            items.append(items.length() == 0 ? "" : ",").append("{\"url\":\"http://localhost:8000/").append(title)
                    .append("\",\"title\":\"").append(title).append("\",\"trackType\":\"REMOTE\"}");
        }
        return "{\"id\":\"Audio30770/playlist_0\",\"items\":[" + items + "]}";
    }

    private void write(String content, long ageMillis) throws Exception {
        File file = host.app.getFileStreamPath(FILE);
        Files.write(file.toPath(), content.getBytes(UTF_8));
        // Back-dates the file by ageMillis; a negative age puts its time in the future.
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageMillis));
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), UTF_8);
    }
}
