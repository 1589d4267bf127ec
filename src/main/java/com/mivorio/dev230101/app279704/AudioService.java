/*
 * Works as a state machine over State: play opens a track in a new MediaPlayer and moves to
 * PREPARING, onPrepared starts it unless a pause came first, and completion, errors and stop
 * decide what follows. A play request for a playlist the service does not hold is parked in
 * pendingPlaylistId and pendingIndex while a PendingIntent asks the playlist manager to load it.
 * The loaded playlist comes back through the static instances list. Remote tracks play from a
 * pinned, existing copy in the map registered under CACHE_KEY, and otherwise stream from their
 * url.
 */
package com.mivorio.dev230101.app279704;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets of the app, cached downloads, or
 * remote urls streamed over the network. Commands arrive as started intents, state goes out as
 * local broadcasts. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Leaving STOPPED always goes through play; getCurrentItem shows the playlist's item only in
     * STOPPED.
     */
    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    private static final String PREFIX = "com.mivorio.dev230101.app279704.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * The name under which AudioCacheService registers the map consulted for cached copies.
     */
    private static final String CACHE_KEY = "audio_cache.dat";

    /** The running instances, so playlists loaded by the playlist manager reach them. Main thread only. */
    private static final List<AudioService> instances = new ArrayList<>();

    /**
     * Set from a PLAY intent and echoed in every state broadcast.
     */
    int playerType;
    private Playlist playlist;
    private boolean autoPlay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only after the current player's onPrepared; position reads and seeks wait for it.
     */
    private boolean prepared;
    private boolean streaming;
    private State state = State.STOPPED;
    /**
     * playerItem and trackIndex name the track last opened, and play compares against them to spot
     * a repeated request.
     */
    private AudioItem playerItem;
    private int trackIndex = -1;
    /**
     * Set while a playlist load is awaited; onPlaylistReady clears the id.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instances.add(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = (intent == null) ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Checked with hasExtra, so a request without the extra keeps the previous player
            // type.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index extra, the playlist's current index is used, or -1 when there is no
            // playlist, which play then ignores.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist == null) ? -1 : playlist.getCurrentIndex());
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A new playlist id goes through the manager; a request naming the held playlist, or
            // no playlist at all, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                requestPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_REWIND.equals(action)) {
            // play ignores an index for which the playlist has no item.
            if (playlist != null) play(playlist.previous());
        } else if (ACTION_SKIP.equals(action)) {
            if (playlist != null) play(playlist.next(Playlist.SkipType.MANUAL));
        }
        // Not sticky: the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removed first, so no playlist delivery reaches a destroyed instance.
        instances.remove(this);
        release();
        state = State.STOPPED;
        super.onDestroy();
    }

    /**
     * Hands a playlist the playlist manager has loaded to the instances waiting for it.
     * Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Like onPlaylistLoaded, for a playlist the manager has expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        if (playlist == null) return;
        // Posted to the main looper because instances is read on the main thread only; a copy of
        // the list is iterated.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : new ArrayList<>(instances)) service.onPlaylistReady(playlist);
            }
        });
    }

    /**
     * Plays the waiting track once the playlist it belongs to has been loaded.
     */
    private void onPlaylistReady(Playlist loaded) {
        // Each running instance gets every loaded playlist, but only one waiting for that id acts
        // on it.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.playlistId)) return;
        pendingPlaylistId = null;
        setPlaylist(loaded);
        // A negative pending index falls back to the loaded playlist's own current index.
        play((pendingIndex >= 0) ? pendingIndex : loaded.getCurrentIndex());
    }

    /**
     * Remembers a play request for a playlist this service does not hold, and asks the playlist
     * manager to load it.
     */
    private void requestPlaylist(String playlistId, int index, Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            // On success the play waits for the playlist; with a cancelled intent, or with none,
            // the request fails with an error naming the title, or "" if there is none.
            try {
                loadIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        sendError(getString(R.string.error_playing_track, (title == null) ? "" : title));
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // The field also answers getRepeatMode while no playlist is set.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /**
     * True while a track plays or is being prepared to play.
     */
    public boolean isPlaying() {
        // PREPARING counts as playing, so a track still waiting on the network already reads as
        // playing.
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isActive() {
        return isPlaying() || isPaused();
    }

    /**
     * True while a remote url plays over the network rather than from the cache.
     */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return (item != null && item.title != null && item.title.length() > 0) ? item.title : getString(R.string.no_track);
    }

    /**
     * The loaded track, or the playlist's current one while stopped.
     */
    public AudioItem getCurrentItem() {
        if (state != State.STOPPED) return playerItem;
        return (playlist == null) ? null : playlist.getCurrentItem();
    }

    /**
     * The position in ms of the loaded track, or -1 when none is loaded.
     */
    public int getSeekPosition() {
        if (player == null) return -1;
        return prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * The position in ms to carry over into a reloaded instance of the playlist.
     */
    public int getTrackPosition() {
        // Unlike getSeekPosition, gives 0 rather than -1 when no player exists.
        return (player != null && prepared) ? player.getCurrentPosition() : 0;
    }

    public void resetPosition() {
        // Only a prepared player can seek; the playlist's saved position and the listeners are
        // reset either way.
        if (player != null && prepared) player.seekTo(0);
        if (playlist != null) playlist.trackPosition = 0;
        sendPosition(0);
    }

    /**
     * Plays the playlist's track at index: resumes it when it is the paused track, leaves it be
     * when it already plays, and opens it otherwise.
     */
    private void play(int index) {
        AudioItem item = (playlist == null) ? null : playlist.getItem(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // Example: with track 3 paused, play(3) for the same item resumes it, and if the player
        // was never prepared it goes back to PREPARING so onPrepared starts it. If track 3 already
        // plays or prepares, nothing happens.
        boolean sameTrack = player != null && index == trackIndex && item.equals(playerItem);
        if (sameTrack && state == State.PAUSED) {
            if (prepared) player.start();
            setState(prepared ? State.PLAYING : State.PREPARING);
            return;
        }
        if (sameTrack) return;
        // False when the player was released but the same index and item are asked for again, e.g.
        // replaying after stop, so no TRACK_CHANGED is sent.
        boolean changed = index != trackIndex || !item.equals(playerItem);
        trackIndex = index;
        playerItem = item;
        if (changed) send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        open(item);
    }

    /**
     * Loads the item into a new player and prepares it asynchronously; onPrepared starts it.
     */
    private void open(AudioItem item) {
        // Releasing first drops the old player, whose late callbacks then fail the identity
        // checks.
        release();
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist's folder when it has one: folder
                // "music" and url "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd((folder == null || folder.isEmpty()) ? item.url : folder + "/" + item.url);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closing right after setDataSource is fine, as the player holds its own
                    // reference to the descriptor.
                    fd.close();
                }
                streaming = false;
            } else {
                String cachedPath = getCachedPath(item.url);
                // Without a cached copy the url is streamed, which isStreaming reports.
                streaming = cachedPath == null;
                mediaPlayer.setDataSource(streaming ? item.url : cachedPath);
            }
            // Assigned before prepareAsync, so onPrepared's identity check matches this player.
            player = mediaPlayer;
            setState(State.PREPARING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            if (player == mediaPlayer) player = null;
            fail(item);
        }
    }

    /**
     * The downloaded copy of a remote url in the shared audio cache, or null when there is none.
     */
    private static String getCachedPath(String url) {
        // The map is looked up on each call; until AudioCacheService registers it, every remote
        // track streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_KEY);
        if (cache == null || !cache.isCached(url)) return null;
        String path = cache.getPath(url);
        // A pinned entry with no filename, or whose file is gone, also streams.
        return (path.length() > 0 && new File(path).exists()) ? path : null;
    }

    private void pause() {
        // Pausing during preparation only changes the state, so onPrepared later leaves the player
        // unstarted; in STOPPED or PAUSED this does nothing.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        } else if (state == State.PREPARING) {
            setState(State.PAUSED);
        }
    }

    private void stop() {
        release();
        setState(State.STOPPED);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so a fresh open starts unprepared.
        prepared = false;
    }

    private void fail(AudioItem item) {
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.url;
        // Stopped before the error is sent, so listeners get STOPPED first and then the error,
        // whose text falls back to the url.
        stop();
        sendError(getString(R.string.error_playing_track, title));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from an earlier, released player are ignored.
        if (mediaPlayer != player) return;
        prepared = true;
        if (state == State.PREPARING) {
            mediaPlayer.start();
            setState(State.PLAYING);
        }
    }

    /**
     * Replays the track under ONE_TRACK, moves on under ALL_TRACKS or auto-play, and stops
     * otherwise or when nothing follows.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) return;
        // next is consulted only when auto-play or a repeat mode asks for it; otherwise playback
        // stops.
        boolean moveOn = playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF);
        int next = moveOn ? playlist.next(Playlist.SkipType.COMPLETED) : -1;
        if (next < 0) {
            stop();
        } else if (next == trackIndex && playlist.getItem(next).equals(playerItem)) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            sendPosition(0);
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player && playerItem != null) fail(playerItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        if (state == newState) return;
        state = newState;
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendPosition(int position) {
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // Local receivers must list CATEGORY_DEFAULT in their filters to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
