package com.mivorio.dev230101.app279704;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * <p>
 * Helper methods are provided for starting the service to perform specific actions.
 */
public class Audio30770_PlaylistManager extends IntentService {

    /**
     * The prefix for actions and broadcasts of this class
     */
    private static final String prefix = "com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.";

    /**
     * The prefix for the intent extras of this class
     */
    private static final String extraPrefix = "com.mivorio.dev230101.app279704.PlaylistManager.";

    /**
     * The name of the preferences file holding the status
     */
    private static final String PREFS_NAME = "com.mivorio.dev230101.app279704.Audio30770.PlaylistManager";

    /**
     * Action to load a specified playlist. Takes two extras:
     * <ul>
     * <li>{@link #EXTRA_FILENAME}<br/>The playlist filename</li>
     * <li>{@link #EXTRA_MAX_AGE_MILLISECS}<br/>The maximum age in millisceonds of a playlist before it is reloaded</li>
     * </ul>
     */
    private static final String ACTION_LOAD = prefix + "action.LOAD";

    /**
     * Action to expand the items in the current playlist.
     */
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";

    /**
     * Action to save the current playlist
     */
    private static final String ACTION_SAVE = prefix + "action.SAVE";

    /**
     * Action to cancel all current and pending save, load, and expand operations
     */
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";

    /**
     * Default for maximum age before a playlist is reloaded. Currently one day
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * The playlist after loading or expanding
     */
    private static Playlist currentPlaylist = null;

    /**
     * Parameter for {@link #ACTION_LOAD} intent. Specifies the filename of the playlist to load.
     */
    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";

    /**
     * Parameter for {@link #ACTION_LOAD} intent. Specifies the maximum age in milliseconds of a
     * playlist on device before it is reloaded. Use a number <= 0 to never treat it as stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

    /**
     * Parameter for {@link #ACTION_EXPAND} intent. Specifies the files resource id
     */
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";

    /**
     * Parameter for {@link #ACTION_EXPAND} intent. Specifies the titles resource id
     */
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";

    /**
     * Parameter for {@link #ACTION_EXPAND} intent. Specifies the descriptions resource id
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Parameter for {@link #ACTION_EXPAND} intent. Specifies the track types resource id
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";

    /**
     * Parameter for {@link #ACTION_EXPAND} intent. Specifies whether to save the playlist
     * after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast extra holding the current status
     */
    private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";

    /**
     * Broadcast extra holding the playlist id
     */
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

    /*
      * Broadcast to indicate that a playlist was loaded. Contains extras:
      * <ul>
      * <li>{@link #EXTRA_FILENAME}<br/>The filename of the playlist that was loaded</li>
      * <li>{@link #EXTRA_PLAYLIST_ID}<br/>The id of the playlist that was loaded</li>
      * </ul>
      */
    private static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

    /**
     * The current status of the playlist
     */
    private volatile PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

    /**
     * The file object used to load or save the playlist
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * The object used to expand playlists
     */
    private volatile Playlist.Expander expander;

    /**
     * Flag set by {@link #onStartCommand(Intent, int, int)} when a cancel is requested
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audio30770_PlaylistManager() {
        super("Audio30770_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio30770_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so an existing local copy is always used.
        // When the extra is absent, onHandleIntent falls back to one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load the playlist file on a background thread
     * @param fileName the name of the file to load
     * @param maxAgeMillisecs the maximum lifetime of the local copy before the file should be reloaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before load() so the age is measured from when the request
                // started, not from when loading finished.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A Playlist is built only when the file is not ready and its state is not FAILED;
                // in every other case this method returns null. The caller reports a null result
                // as PLAYLIST_NOT_LOADED, not as an error.
                if (!playlistFile.isReady() && (playlistFile.state != Playlist.PlaylistFile.State.FAILED)){
                    // do we need to reload the local copy?
                    long fileAgeMillisecs = currentTime - playlistFile.lastModified;
                    // A non-positive maxAgeMillisecs disables the staleness check. A negative age,
                    // meaning the file is dated in the future, is always treated as stale. For
                    // example, with maxAgeMillisecs of one day (86,400,000 ms), a file modified
                    // 90,000,000 ms ago becomes STALE and no playlist is returned.
                    if ((maxAgeMillisecs > 0L) && ((fileAgeMillisecs < 0L) || (fileAgeMillisecs > maxAgeMillisecs))) {
                        // yes, we do
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                // a problem loading the file
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * The status is read from shared preferences, not from the in-memory field, so callers outside
     * the service instance see the last persisted state. It is UNKNOWN if nothing has been stored
     * yet. valueOf throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    static public String getPrefix() {
        return prefix;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
     * broadcast. The file is not touched in that case.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist!=null && (fileName!=null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException ioException) {
                    // a problem saving the file
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    /**
     * Every status change is kept in memory for broadcasts and also persisted, so getStatus and
     * the is* helpers can read it from any context.
     */
    private void setStatus(PlaylistStatus newStatus) {
        loadStatus = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread. This means a status read
                // right after setStatus sees the new value.
                editor.commit();
            }
        }
    }


    /**
     * Null fileName or playlistId are left out of the intent, so receivers must allow for either
     * extra being missing. The status extra is always present.
     */
    private void broadcastError(String fileName, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio30770_PlaylistManager.EXTRA_STATUS, loadStatus.name());
        if (fileName != null) {
            intent.putExtra(Audio30770_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio30770_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.LOADING == status)
                || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.SAVING == status)
                || (PlaylistStatus.EXPANDING == status));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager has to exist before any intent is handled, since every result is
        // reported through local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save is not marked cancelled on destroy, so it can finish writing. Only a PENDING or
        // RUNNING load is flagged CANCELLED.
        if ((loadStatus != PlaylistStatus.SAVING) && (playlistFile != null)
                && ((playlistFile.state == Playlist.PlaylistFile.State.PENDING) ||( playlistFile.state == Playlist.PlaylistFile.State.RUNNING))){
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // Only an expander that has not finished is cancelled. One that is already done keeps its
        // state.
        if ((expander != null) && ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING))){
            expander.cancel();
        }
        super.onDestroy(); //Always call superclass when overriding
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
                // is true for the whole time this request is being handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename==null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load only counts as successful if no cancel arrived, the playlist file
                    // has not reported ready, and no expander was cancelled. Any of these three
                    // routes the result to CANCELLED_LOADING, even when loadPlaylist already
                    // returned a playlist.
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isReady())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // broadcast the reponse back to the app
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Audio30770_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(Audio30770_PlaylistManager.EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(Audio30770_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(Audio30770_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(Audio30770_PlaylistManager.EXTRA_STATUS, loadStatus.name());
                            errorIntent.putExtra(Audio30770_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                    else {
                        // we've been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local variable shadows the static field. The static field is replaced only
                // through setCurrentPlaylist after a successful expansion.
                Playlist currentPlaylist = Audio30770_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.playlistId;
                    // A missing resource id defaults to 0. getStringArray then throws
                    // Resources.NotFoundException, which this method does not catch.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename other than "". A
                    // null filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;
                    if (cancelled) {
                        // we've been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                    }
                    else if (currentPlaylist != null) {
                        // the playlist items are in resources
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.Expander(currentPlaylist.playlistId, currentPlaylist.playlistName);
                            if (this.expander != null) {
                                String[] playlistFiles = resources.getStringArray(filesId);
                                String[] playlistTitles = resources.getStringArray(titlesId);
                                String[] playlistDescriptions = resources.getStringArray(descriptionsId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesId);
                                // Folder, descriptions, titles and track types are carried over
                                // from the loaded playlist, so the expanded playlist keeps its
                                // settings.
                                expander.folder = currentPlaylist.folder;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.titles = currentPlaylist.titles;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                playlist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                            }   // endif() can create expander
                        }   // endif() can get resources
                    }   // endif() cancelled or currentPlaylist is null
                    // This is checked after expansion because onStartCommand can cancel the
                    // expander while expand() is running. A cancelled expander takes precedence
                    // over a built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        // we've been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the expanded playlist. It is stored just below,
                        // before the broadcast is sent, so receivers already see it through
                        // getCurrentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast the reponse back to the app
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audio30770_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio30770_PlaylistManager.setCurrentPlaylist(playlist);
                        expandedIntent.putExtra(Audio30770_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            // save the expanded playlist
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        // an error occurred expanding the playlist (a cancel is reported above)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }   // endif() current playlist is not null
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = Audio30770_PlaylistManager.getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }   // endif() intent is not null
    }
    /**
     * Cancel has to be seen here: onStartCommand runs on the main thread as each intent arrives,
     * while onHandleIntent works through the queue one intent at a time on a worker thread.
     * Setting the volatile flags here lets a load or expand that is already running observe the
     * cancel. The flag is never reset, so every intent this instance handles after a cancel is
     * treated as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel is handled here rather than in onHandleIntent(), which only runs once the
        // current intent has been serviced
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // cancel any background loading or saving
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    // cancel any background expansion
                    expander.cancel();
                }
                // stopSelf stops the service only after the intents already queued have been
                // handled. Because cancelled stays true, each of them reports a cancellation.
                stopSelf();
            }
        }
        // now let onHandleIntent() do its stuff
        return super.onStartCommand(intent, flags, startId);
    }
}
