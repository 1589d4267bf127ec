/*
 * Drives the soundboard screen end to end under Robolectric. Each test starts Audio30770 with a
 * Host, then taps rows, buttons, options and context-menu entries, and calls host.run after each
 * action to drain the looper and any started services. ShadowMediaPlayer is set up so every source
 * lasts one second and the Bell URL fails to open. A create listener records each MediaPlayer in
 * order, so the last one recorded is the player in use. finish tears down the screen and every
 * service the Host holds, and one test checks Playlist's next and previous rules without any
 * screen.
 */
package com.mivorio.dev230101.app279704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playing sounds from the soundboard screen, through SoundboardService and a shadowed MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The shadow throws an IOException for this data source, which the screen reports as "Could
     * not play Bell.".
     */
    private static final String BELL = "http://localhost:8000/bell.wav";
    /**
     * Players in creation order; currentPlayer takes the last, and the count shows whether a tap
     * created a new player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Host host;
    private ActivityController<Audio30770> controller;
    private Audio30770 screen;
    private SoundboardService service;

    @After
    public void finish() {
        // Both fields stay null in playlistNextAndPreviousRules, which never starts a screen,
        // hence the null checks.
        if (controller != null) controller.pause().stop().destroy();
        // The Host built these services directly rather than through a lifecycle controller, so
        // onDestroy is called here by hand.
        if (host != null) for (Service service : host.services.values()) service.onDestroy();
    }

    /** Starts the screen as the launcher does; held is a playlist the player already holds. */
    private void start(Playlist held) {
        // Every source lasts 1 s; the remote Bell cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BELL), new IOException("unreachable"));
        // Records each player at creation, including the new player built for every track started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The Host must exist before the activity is built, because the screen binds to the
        // services during setup.
        host = new Host();
        // Set before the screen starts, so the screen finds the player already holding a playlist
        // that is not its own.
        if (held != null) host.service(SoundboardService.class).setPlaylist(held);
        // The launcher's MAIN and LAUNCHER intent, as the screen would receive it on a real start.
        controller = Robolectric.buildActivity(Audio30770.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, Audio30770.class.getName())).setup();
        screen = controller.get();
        host.run();
        service = host.service(SoundboardService.class);
    }

    @Test
    public void tapsPlayPauseStopRepeatAndErrorAsTheUserSeesThem() throws Exception {
        start(null);
        tap(row(0));
        assertPlaying("Chime");
        tap(row(1));
        assertPlaying("Beep");
        // Each row tap opened a new player: one for Chime and one for Beep.
        assertEquals(2, players.size());

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertFalse(shadowOf(currentPlayer()).isReallyPlaying());
        // A paused row's context menu offers Resume in place of Pause.
        assertNull(item(1, "Pause"));
        choose(1, "Resume");
        assertPlaying("Beep");
        choose(1, "Stop");
        assertTrue(service.isStopped());
        // Stopping releases the player, so its shadow ends in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(currentPlayer()).getState());
        assertNull(item(1, "Stop"));
        assertNotNull(item(1, "Play"));

        // From OFF, one tap of the indicator sets ONE_TRACK, following the cycle checked in
        // repeatModeCyclesIsStoredAndDecidesWhatFollowsTheEnd.
        tap(R.id.indicator_repeat);
        tap(row(0));
        // Advancing 1000 ms reaches the end of the one-second track. Under ONE_TRACK, Chime starts
        // again on a third player, at a position below 1000.
        finishTrack();
        assertPlaying("Chime");
        assertEquals(3, players.size());
        assertTrue(currentPlayer().getCurrentPosition() < 1000);
        option(R.id.repeat_mode_off);
        // With repeat off, the end of Chime leaves the service stopped.
        finishTrack();
        assertTrue(service.isStopped());

        // Row 3 is Bell, whose source throws when opened, so the service stays stopped and shows
        // the failure.
        tap(row(3));
        assertTrue(service.isStopped());
        assertEquals("Could not play Bell.", status());
        // The status text outlives a rotation.
        screen = controller.recreate().get();
        assertEquals("Could not play Bell.", status());
    }

    @Test
    public void repeatModeCyclesIsStoredAndDecidesWhatFollowsTheEnd() throws Exception {
        start(null);
        // Three taps starting from OFF step through the cycle, so entry i holds the toast and mode
        // expected after tap i+1.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The mode is stored under REPEAT_MODE in this preferences file and is mirrored by the
            // service.
            assertEquals(modes[i], host.app.getSharedPreferences("com.mivorio.dev230101.app279704.SoundBoardActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode().name());
        }
        // All tracks: Knock goes on to Bell, which fails; the last track wraps to the first.
        option(R.id.repeat_mode_all);
        tap(row(2));
        // Knock (row 2) ends and ALL_TRACKS moves playback on to Bell, which fails.
        finishTrack();
        assertEquals("Could not play Bell.", status());
        // Row 4 is the last track, so its end wraps around to Chime.
        tap(row(4));
        finishTrack();
        assertPlaying("Chime");
        // While this playlist plays, Next and Previous go through the service.
        option(R.id.repeat_mode_off);
        tap(R.id.next);
        assertPlaying("Beep");
        tap(R.id.prev);
        assertPlaying("Chime");
        option(R.id.stop);
        assertTrue(service.isStopped());
        // With playback stopped there is no current track, so the option shows a toast instead.
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhenThisPlaylistIsNotPlaying() throws Exception {
        // The player still holds another soundboard's playlist when this screen starts.
        Playlist other = new Playlist();
        // The id differs from this screen's playlist id, "Audio30770/playlist_0", so the screen
        // treats the player's playlist as someone else's.
        other.playlistId = "Other/playlist_0";
        // One file, with null passed for the other arguments.
        other.items = Playlist.createItems(new String[]{"beep.wav"}, null, null, null);
        start(other);
        // Players created during start; the count must not change while Next and Previous only
        // move the selection.
        int before = players.size();
        assertEquals(-1, selected());
        // With nothing selected (-1), Next selects row 0.
        tap(R.id.next);
        assertEquals(0, selected());
        tap(R.id.next);
        assertEquals(1, selected());
        tap(R.id.prev);
        tap(R.id.prev);
        // Two Previous taps starting from row 1 stop at row 0; the selection does not wrap.
        assertEquals(0, selected());
        assertEquals(before, players.size());
        // Play then starts the selected row.
        tap(R.id.play);
        assertPlaying("Chime");
    }

    @Test
    public void playlistNextAndPreviousRules() {
        Playlist playlist = new Playlist();
        playlist.items = Playlist.createItems(new String[]{"a", "b", "c"}, null, null, null);
        // Index 2 is the last of the three items.
        playlist.setCurrentIndex(2);
        // Under OFF, an automatic skip past the last item returns -1, while a manual skip stays on
        // index 2.
        assertEquals(-1, playlist.next(Playlist.SkipType.COMPLETED));
        assertEquals(2, playlist.next(Playlist.SkipType.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK returns the current index for both kinds of skip.
        assertEquals(2, playlist.next(Playlist.SkipType.COMPLETED));
        assertEquals(2, playlist.next(Playlist.SkipType.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps an automatic skip from the last item around to 0.
        assertEquals(0, playlist.next(Playlist.SkipType.COMPLETED));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // Under OFF, previous from the first item stays at 0.
        assertEquals(0, playlist.previous());
        // An empty playlist yields -1 even for a manual skip.
        assertEquals(-1, new Playlist().next(Playlist.SkipType.MANUAL));
    }

    @Test
    public void downloadAndPlayIntentPlaysOnceThePlaylistIsLoadedOrExpanded() throws Exception {
        start(null);
        // Asks for track 1 of this screen's playlist, with no way yet for the service to load it.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio30770/playlist_0")
                .putExtra(AudioService.EXTRA_TITLE, "Beep");
        host.start(play);
        host.run();
        AudioService audio = host.service(AudioService.class);
        // Without a load intent the audio service does not play, and the screen shows the failure.
        assertTrue(audio.isStopped());
        assertEquals("Could not play Beep.", status());
        Intent load = Audio30770_PlaylistManager.createLoadIntent(host.app, "Audio30770_playlist.json");
        // The PendingIntent lets the audio service have the manager load the saved file before it
        // plays.
        host.start(play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 7, load, 0)));
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Beep", audio.getCurrentItem().title);
        // Playback ran in AudioService, a separate instance in the Host, so the soundboard player
        // stays idle.
        assertFalse(service.isPlaying());
        // With no saved playlist the screen expands it, and the player gets the expanded one.
        host.start(new Intent(AudioService.ACTION_STOP, null, host.app, AudioService.class));
        audio.setPlaylist(null);
        assertTrue(audio.isStopped());
        assertTrue(host.app.getFileStreamPath("Audio30770_playlist.json").delete());
        host.start(play);
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Beep", audio.getCurrentItem().title);
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThem() {
        host = new Host();
        // The screen stops before host.run, so neither binding connects before it leaves.
        controller = Robolectric.buildActivity(Audio30770.class).create().start().stop();
        // Both service connections, one for the cache service and one for the player, were
        // unbound.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        // Starting again and draining checks that the screen still sets up after the early unbind.
        controller.start().resume();
        host.run();
    }

    /**
     * Checks agreement between service state, the shadow player and the list: the selected row
     * must show the title and be activated.
     */
    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertTrue(shadowOf(currentPlayer()).isReallyPlaying());
        assertEquals(title, ((TextView) row(selected())).getText().toString());
        assertTrue(row(selected()).isActivated());
    }

    private MediaPlayer currentPlayer() {
        return players.get(players.size() - 1);
    }

    private void finishTrack() {
        // 1000 ms matches the duration set in start, so the shadow player reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.run();
    }

    /** The row the list marks as current, or -1. */
    private int selected() {
        int found = -1;
        // Scans the five rows; if more than one were activated, the last would win.
        for (int i = 0; i < 5; i++) if (row(i).isActivated()) found = i;
        return found;
    }

    private View row(int index) {
        View decor = screen.getWindow().getDecorView();
        // The decor is measured and laid out on each call so the RecyclerView attaches row views;
        // 2000 px tall fits all five rows.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2000);
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(index);
    }

    private void option(int id) {
        // clickMenuItem returns false when the options menu has no item with this id.
        assertTrue(shadowOf(screen).clickMenuItem(id));
        host.run();
    }

    private void tap(int id) {
        tap(screen.findViewById(id));
    }

    private void tap(View view) {
        // performClick is true only when a click listener handled the click.
        assertTrue(view.performClick());
        host.run();
    }

    /** The item of the row's context menu (as a long press builds it) with this title, or null. */
    private MenuItem item(int index, String title) {
        // Builds the menu the same way a long press would, but without showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        MenuItem found = null;
        // If several entries share a title, the last one found is kept.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().toString().equals(title)) found = menu.getItem(i);
        return found;
    }

    private void choose(int index, String title) {
        MenuItem chosen = item(index, title);
        assertNotNull(title, chosen);
        // Delivers the choice straight to the screen's handler, as tapping the entry would.
        screen.onContextItemSelected(chosen);
        host.run();
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }
}
