/*
 * Shows one playlist of sounds in a RecyclerView and controls their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. onCreate builds the playlist
 * straight from resource arrays or, for an expandable playlist, asks Audio30770_PlaylistManager to
 * load or expand it; the manager answers with local broadcasts to PlaylistManagerReceiver, which
 * installs the playlist, hands it to the service and redraws the list. onStart binds both services
 * and registers the playback, ringtone and playlist receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Row context menus and the options menu turn user choices into
 * service intents, permission flows or the track info dialogs, whose state lives in fields so it
 * can be carried across recreation in the saved Bundle.
 */
package com.mivorio.dev230101.app279704;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the adapter's click and context-menu listener itself, so refreshList passes this
 * activity to AudioListAdapter; View.OnClickListener serves the transport buttons handled in
 * onClick.
 */
public class Audio30770 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Name of the SharedPreferences file that keeps the repeat mode across launches;
     * loadRepeatMode reads it and setRepeatMode writes it. The list scroll position is kept
     * separately, in the activity's own getPreferences file.
     */
    private static final String PREFS_KEY = "com.mivorio.dev230101.app279704.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key of the first fully visible row in the activity's preferences, written by
     * saveScrollPosition on pause or refresh and read by restoreScrollPosition each time
     * refreshList runs.
     */
    private static final String LIST_STATE_SAVE_KEY = "listIndex";

    /**
     * Bundle keys written by onSaveInstanceState and read back by restoreSavedState; each pair
     * must use the same key and type, or the value comes back as null, false or 0 after
     * recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PROGRESS_START_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_URL = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * One day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms. Sent as the maximum age with the playlist
     * manager's LOAD action from onCreate and onRestart; onCreate sends 0 instead while track info
     * is showing or being fetched.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 1000L * 60L * 60L * 24L;

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once and onPrepareDialog fills it on
     * every showDialog; removeDialog discards the built dialog so the next showDialog builds it
     * again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission request, one per sound type;
     * onRequestPermissionsResult maps each back to its sound type. The write-settings screen uses
     * its own code with startActivityForResult and returns through onActivityResult instead.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Ringtone types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * getSoundTypeName throws IllegalArgumentException for any value other than these three, so
     * setAsSound must be given one of them.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Every entry of the row context menu is added with the row position as its item id, so
     * onContextItemSelected reads the action from the group id and the row from the item id.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean flagEnabled = true;
    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last status line, such as a playback error message; kept apart from the view so
     * onSaveInstanceState can store it and restoreSavedState can show it again.
     */
    private String statusText;

    /**
     * Index of this class name in the activity_000_classes array, found once in onCreate; -1 when
     * it is not listed. Share text falls back to the screen title looked up with it.
     */
    int activityIndex = -1;
    /**
     * The sound request code and row a permission flow was started for. The permission and
     * settings callbacks return only a request code, so these carry the row across them; -1 in
     * either means nothing is pending, and each way out of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Reused by setRepeatMode, so repeated repeat-mode taps update one Toast instead of creating a
     * new one each time.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastSeekValue = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called for playerConnection and not yet released; it keeps
     * onStart and playTrack from binding twice and lets onStop unbind before the connection has
     * arrived.
     */
    private boolean bindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share context-menu entries;
     * onContextItemSelected checks them again before acting. With shareAllowed false the share
     * entry is not added.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When true onCreateOptionsMenu shows the share item as an always-visible action with an icon;
     * when false it removes the item.
     */
    private boolean shareAsAction = false;
    /**
     * Visibility blinkRunnable gives the time label on its next run; it flips after each run.
     */
    private boolean timeVisible = false;
    /**
     * Created with the constructing thread's Looper, the main thread for an activity, so work
     * posted from showTrackInfo and onPrepareDialog runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate; onPause compares it with the rotation at pause time to
     * tell a rotation from leaving the screen.
     */
    private int displayRotation = -1;
    private int toolbarSwatch;

    // Now playing player

    private AudioService audioService;
    /**
     * Non-null only while registered with broadcastManager; onStart registers it when null and
     * onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Looked up lazily by setCurrentTimeText and setStatusText. playTrack and onStop clear
     * trackTitleView so the next status update finds the view again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    // Playlist, loaded from file and/or expanded from XML

    private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist display

    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item while the options menu contains it, otherwise null. startRefreshAnimation
     * and stopRefreshAnimation swap its action view between the spinner layout and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created first thing in onCreate; onStart registers all three receivers with it, so it must
     * exist before onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Consumed once, by
     * onServiceConnected or refreshList, whichever finds both the playlist and the service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Holds bindService's return value from onStart, so a failed bind is tried again on the next
     * onStart; onServiceConnected sets it true and onStop or a disconnect clears it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Chooses the repeat mode from, in order, the saved preference, the local playlist, the bound
     * service, then OFF. loadRepeatMode supplies OFF as its default string, so it is non-null
     * whenever getSharedPreferences returns a file, and then the stored preference decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;

            else {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored repeat-mode name, OFF when nothing was saved. valueOf throws
     * IllegalArgumentException for a string that is no RepeatMode name; setRepeatMode stores only
     * name() values, so the round trip matches.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode returned = null;
        SharedPreferences settings = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            returned = Playlist.RepeatMode.valueOf(name);
        }
        return returned;
    }

    /**
     * Scrolls to the row stored by saveScrollPosition, or to the top (0) when none was saved.
     * refreshList calls it after setting or swapping the adapter so the position applies to the
     * current rows.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt(LIST_STATE_SAVE_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list; it is stored as 0, so a negative position is never written.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_STATE_SAVE_KEY, pos);
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches with this screen's
     * playlist; the playback state is not checked, so a paused or stopped service still counts.
     * The service receiver, the row menu and the prev and next buttons rely on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so the answer is true; from 23 the user's
     * grant is read with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    // Devices without telephony cannot use a ringtone
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE hides
        // the ringtone entry and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a read-write mount counts here; CacheSyncTask also accepts MEDIA_MOUNTED_READ_ONLY
     * because it only checks that files exist.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the spinner layout on the refresh item; before the menu exists, progressStartPending
     * records the request so onCreateOptionsMenu starts it later. The flag is also saved in
     * instance state, so the spinner comes back after recreation while an expand is running.
     */
    private void startRefreshAnimation() {
        boolean startPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startPending = false;
        }
        progressStartPending = startPending;
    }

    /**
     * Makes the row current in the local playlist, then, when the service is bound and the adapter
     * has an item at that position, hands the whole playlist to the service and starts it with a
     * play intent carrying TRACK_INDEX. Without a bound service only the local index changes;
     * onServiceConnected calls this again for a pending auto-play track.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter is null until refreshList first runs, and then nothing is sent to the
        // service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio30770.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev230101.app279704.extra.TRACK_INDEX", position);
                // startService keeps the service running apart from the binding; the same intent
                // is used to bind only when no connection exists yet.
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Also clears progressStartPending, so a menu created afterwards does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    private void savePlaylist()
    {
        // Save to JSON
        Intent intent = new Intent("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.action.SAVE", null, this, Audio30770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.FILENAME", "Audio30770_playlist.json");
        // The playlist travels through the manager's static setCurrentPlaylist rather than the
        // intent, so it must be set before startService. PlaylistManagerReceiver listens for the
        // PLAYLIST_SAVED and ERROR broadcasts.
        Audio30770_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist with the given maximum age. The
     * answer arrives as PLAYLIST_LOADED, whose playlist is taken from getCurrentPlaylist, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist from resources
     * instead.
     */
    private void loadPlaylist(long maxValidAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.action.LOAD", null, this, Audio30770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.FILENAME", "Audio30770_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxValidAgeMillis);
        startService(intent);
    }

    /**
     * Builds soundboard_event by lower-casing Soundboard and appending _event.
     */
    private static String getEventName() {
        return ("Soundboard").toLowerCase() + "_event";
    }

    /**
     * Formats one item for sharing: the title with album, artist and year in parentheses where
     * present, then the item URL when hasShareableUrl allows it; without a title, the URL alone.
     * The result is wrapped in the listening_to string. Example: title Rain, album Sky, no artist,
     * year 1999 gives Rain (Sky, 1999); with a shareable URL u it becomes Rain (Sky, 1999) u.
     */
    private String buildNowPlayingText(AudioItem item) {
        String working = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the fields present are listed, separated by commas; an item with a title
                // and only a year gives Title (1999).
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    working = title + " (";
                    if (hasAlbum) {
                        working += album;
                        if (hasArtist) {
                            working += ", " + artist;
                        }
                        if (hasYear) {
                            working += ", " + year;
                        }
                    } else if (hasArtist) {
                        working += artist;
                        if (hasYear) {
                            working += ", " + year;
                        }
                    } else if (hasYear) {
                        working += year;
                    }
                    working += ")";
                } else {
                    working = title;
                }
                if (item.hasShareableUrl()) {
                    if (working.length() > 0) {
                        working += " ";
                    }
                    working += item.url;
                }
            } else {
                // No title: the URL is used as it is, without the hasShareableUrl check applied
                // above.
                String url = item.url;
                if (url != null) {
                    if (url.length() > 0) {
                        working = item.url;
                    }
                }
            }
        }
        return getString(R.string.listening_to, working);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed material key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Writes the new repeat mode to each place getRepeatMode reads from: the bound service, the
     * local playlist and the preference file. getRepeatMode reads the preference first, so leaving
     * it out would lose the change on the next read. A null or empty message shows no Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    // Created once with empty text and then reused, with only the text changed for
                    // later messages.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the base handling first, then loads the content ad into the same container onCreate
        // fills.
        super.onDelayedAdLoad();

        LinearLayout containerLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, containerLayout);
    }

    /**
     * Receives the playback broadcasts registered in onStart. Each broadcast is dropped unless the
     * service is on this screen's playlist, so events about another playlist leave this list
     * untouched. State changes redraw the rows, position changes move the seek bar and time label,
     * error messages go to the status line, and now-playing and track changes make no change here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int value;

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev230101.app279704.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev230101.app279704.extra.STATE");
                intent.getIntExtra("com.mivorio.dev230101.app279704.extra.PLAYER_TYPE", 0);

                // Rebinds the rows so they reflect the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev230101.app279704.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in the form TimeFormatter.format takes; 0 when the extra is
                    // missing.
                    value = intent.getIntExtra("com.mivorio.dev230101.app279704.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            }

            else if ("com.mivorio.dev230101.app279704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            else if (!"com.mivorio.dev230101.app279704.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev230101.app279704.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev230101.app279704.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Stores the text first so it is saved even when the title view is absent, then writes it to
     * the view if one is found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. The request code and row are stored
     * first because the grant may arrive later in onRequestPermissionsResult. If already granted,
     * setAsSound runs at once and the pending pair is cleared; if the system wants a rationale, a
     * yes/no dialog asks first; otherwise the permission is requested directly. Request code 1, 2
     * or 3 selects ringtone, notification or alarm.
     */
    private void applySoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why needed and ask again
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener; yes requests the permission
                                // with the stored request code, while no falls through to default
                                // and, like a cancel, clears the pending pair.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(Audio30770.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Haven't asked yet, request permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsSound(position, SOUND_TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setAsSound(position, SOUND_TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_PERMISSION_REQUEST_CODE:
                    setAsSound(position, SOUND_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Yes/no dialog whose two buttons report to one listener, told apart by the which argument;
     * back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Explains the need and, on yes, opens the system screen where the user lets this app modify
     * system settings. Its return lands in onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE, which then runs applySoundWithPermission with the
     * stored pair, so setting a sound needs write-settings first and storage permission second. No
     * or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Explain why and ask for permission
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects this app's entry on the settings screen,
                                // so it must match the application's package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev230101.app279704"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Each sound request code sets the stored row as that sound type when the first grant result
     * is PERMISSION_GRANTED. The pending pair is cleared after every result, including codes
     * handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The result carries only the request code, so the row comes from
                    // pendingTrackIndex; if the pair was cleared meanwhile it is -1, which
                    // setAsSound treats as no selected item.
                    setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The grant is read back with canWriteSettings rather than from resultCode. When granted and
     * both pending values are set, the flow continues to the storage permission step; otherwise
     * the pair is cleared. The base class is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // The user refused to allow us to write to system settings.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones only, that the device is a phone; each failure
     * shows its own Toast. Then SetRingtoneService receives the item, the playlist folder and the
     * sound type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean okToSet = true;
                        // Only the ringtone type has an extra condition; notification and alarm
                        // sounds need no telephony.
                        switch (ringtoneType) {
                            case SOUND_TYPE_RINGTONE:
                                if (!isPhoneDevice()) {
                                    okToSet = false;
                                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                        if (okToSet) {
                            Intent intent = new Intent(Audio30770.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev230101.app279704.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev230101.app279704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev230101.app279704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display name, for example 4 (SOUND_TYPE_ALARM) to the alarm_sound
     * string. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * True for a non-null URL that differs from lastUrl; false for null or a repeat of lastUrl.
     * onPrepareDialog uses it to decide whether a live stream's metadata is fetched. Example: with
     * lastUrl null, any non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        boolean returned = false;
        if (url != null) {
            returned = !url.equals(lastUrl);
        }
        return returned;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev230101.app279704.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev230101.app279704.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with this screen's repeat and shuffle modes, hand it to a bound service and
     * redraw the list; only LOADED saves it again, and only EXPANDED and an ERROR_EXPANDING error
     * stop the refresh spinner. NOT_LOADED starts an expansion from resources, so a failed load
     * falls back to building the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new object. A service with no playlist counts as the same, and a
                // null service gives false, so the setPlaylist call below runs only with a bound
                // service.
                boolean wasPlayingSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are taken before the swap and written onto the loaded playlist, so the
                // file's contents do not override the current repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio30770_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        // applyPlaylist keeps the service's current track selected in the new
                        // playlist when both hold the same list.
                        applyPlaylist(playlist);
                    }
                    refreshList();
                    // Writes the installed playlist, with the modes just applied, back to the JSON
                    // file.
                    savePlaylist();
                    if (wasPlayingSamePlaylist) {
                        // Reset playing service to loaded playlist but continue at same track
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio30770_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        applyPlaylist(playlist);
                    }
                    refreshList();
                    // No save here: the EXPAND request in expandPlaylist already asks the manager
                    // to save after expanding.
                    if (wasPlayingSamePlaylist) {
                        // Reset playing service to loaded playlist but continue at same track
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusAsString = intent.getStringExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the track info dialog for an item. The pending task and item are cleared first, so
     * cancelling the progress dialog afterwards cancels nothing. The dialog work is posted to
     * handler so it runs on the main thread whichever thread the metadata callback used. Without
     * metadata the title is the item title alone; with metadata the song title follows after a
     * blank line and a five-line stream summary is built.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;
                    // Null metadata, or the value empty() returns, means no stream details: title
                    // only and no Shoutcast section.
                    if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
                        infoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item Radio X and song Tune give Radio X, a blank line, then
                        // Tune; an empty song title leaves just Radio X.
                        infoTitle = (metadata.getSongTitle().length() > 0) ? item.title + newline + newline + metadata.getSongTitle() : item.title;
                        // A non-zero streamStatus reads as online and zero as offline; the
                        // listener counts and bitrate follow on their own lines.
                        shoutcastInfo = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides their sections;
                    // showingTrackInfo makes onPrepareDialog fill the views and
                    // onSaveInstanceState keep them.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoShoutcast = shoutcastInfo;
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Metadata task now running behind the progress dialog; cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared when its callback fires.
     */
    private MetadataTask pendingTask;
    /**
     * Item whose track info is requested; saved in the Bundle so restoreSavedState can report the
     * fetch as pending after recreation.
     */
    private AudioItem pendingItem;
    private CacheController metadataTask;
    /**
     * URL isNewUrl compares each live-stream URL with; saved and restored with the instance state.
     */
    volatile String lastUrl;
    /**
     * Texts of the track info dialog: filled by showTrackInfo, shown by onPrepareDialog and
     * carried across recreation through the Bundle; a null or empty field hides its section.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, read from the view in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int infoScrollY;

    /**
     * Layout inflated for the track info dialog in onCreateDialog; null until that dialog is first
     * built.
     */
    View infoView;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; while true, onPrepareDialog fills
     * the views and onCreate loads the playlist with a zero age.
     */
    boolean showingTrackInfo;
    /**
     * Set when the activity is kept through a configuration change; onDestroy and onUserLeaveHint
     * leave playback running while it is set, and onPause clears it.
     */
    private boolean retainingConfig;
    /**
     * Spinner requested before the menu existed; see startRefreshAnimation.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable. When true the playlist goes through the manager's load,
     * expand and save steps; when false onCreate builds it straight from resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * When true and no autoPlayTrack is set, the first track (index 0) plays once the service and
     * playlist are both ready; onCreate starts it false.
     */
    private boolean autoPlayPending;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background cache check, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the cache service's record of each playlist item in line with the files on storage
     * and with what the player is doing. The activity field must be set before execute, since
     * doInBackground reads the playlist and both services from it. The result is a Boolean telling
     * onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio30770 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean modified = false;
            // Without both a playlist and a bound cache service nothing is checked and false comes
            // back.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                String state = Environment.getExternalStorageState();
                // Read-only storage also counts, since the checks below only test that cached
                // files exist.
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                // Queued downloads are queued again only while NetworkChecker reports a
                // connection.
                boolean canDownload = NetworkChecker.isAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, isCurrentItem below is false for
                    // every row, so the item chosen here is never compared.
                    AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int position = 0; (position < count) && !isCancelled(); ++position) {
                        AudioItem currentItem = activity.playlist.getItem(position);
                        if (currentItem != null) {
                            String currentUrl = currentItem.url;
                            // URLs are compared after normalizeUrl and ignoring case, so the row
                            // still matches the service's current item when the two strings differ
                            // only in case or in what normalizeUrl changes.
                            boolean isCurrentItem = isCurrentPlaylist
                                    && (audioItem != null)
                                    && (currentItem.url != null)
                                    && (audioItem.url != null)
                                    && AudioItem.normalizeUrl(currentItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(audioItem.url));
                            if (activity.cacheService.hasItem(currentUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(currentUrl);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned; a pinned entry with its file present
                                // is left as it is.
                                if (cacheItem.pinned) {
                                    boolean available = externalStorageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.filename != null)
                                            && (cacheItem.filename.length() > 0)
                                            && (new File(activity.cacheService.getCachedPath(cacheItem.filename))).exists();
                                    if (!available) {
                                        activity.cacheService.setItemPinned(currentUrl, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean available = externalStorageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.filename != null)
                                            && (cacheItem.filename.length() > 0)
                                            && (new File(activity.cacheService.getCachedPath(cacheItem.filename))).exists();
                                    if (available) {
                                        activity.cacheService.setItemPinned(currentUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // A queued remote download that is not a live stream is queued
                                // again while the network is up.
                                if (canDownload && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (currentItem.isRemote() && (!currentItem.trackType.isLiveStream())) {
                                        activity.cacheService.queueDownload(currentItem.url);
                                    }

                                } else if (((status == CacheItem.CacheItemStatus.PLAYING)
                                        || (status == CacheItem.CacheItemStatus.STREAMING))
                                        && ((!isCurrentPlaylist
                                        || !isCurrentItem))) {
                                    activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheItemStatus.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the service is neither, the
                            // entry keeps its status.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(currentUrl, newStatus);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int position = 0; (position < count) && !isCancelled(); ++position) {
                        AudioItem currentItem = activity.playlist.getItem(position);
                        if (currentItem != null) {
                            String currentUrl = currentItem.url;
                            if (activity.cacheService.hasItem(currentUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(currentUrl);
                                if (cacheItem.pinned) {
                                    boolean available = externalStorageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.filename != null)
                                            && (cacheItem.filename.length() > 0)
                                            && (new File(activity.cacheService.getCachedPath(cacheItem.filename))).exists();
                                    if (!available) {
                                        activity.cacheService.setItemPinned(currentUrl, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean available = externalStorageAvailable
                                            && (activity.cacheService != null)
                                            && (cacheItem.filename != null)
                                            && (cacheItem.filename.length() > 0)
                                            && (new File(activity.cacheService.getCachedPath(cacheItem.filename))).exists();
                                    if (available) {
                                        activity.cacheService.setItemPinned(currentUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(currentUrl, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled; the result
         * is the Boolean from doInBackground.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder must be a ServiceBinder whose serviceRef yields the AudioService. If the
        // service already holds the same non-empty playlist, its instance replaces the local one
        // so the list shows the service's position; if it holds none or an empty one, it gets this
        // screen's playlist; a different non-empty playlist is left alone. A pending auto-play
        // then starts, the stored track first, else track 0.
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Nothing beyond the flags happens until the playlist exists; refreshList handles
            // auto-play when the playlist arrives later.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // The adapter is switched to the same instance, so the rows and the
                            // service share one current index.
                            playlist = servicePlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Reset playing service to loaded playlist but continue at same track
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        // Both auto-play markers are cleared so refreshList does not start a track
                        // again.
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at the shared cache file. A cache open under another name is
        // saved and unloaded before the shared file opens; with no cache object at all, the shared
        // file is opened directly. Afterwards, if this screen's own cache file exists and is not
        // the one open, AudioCacheLoader is started for it with the MERGE_AND_DELETE flag.
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // Switch to the shared cache, saving the one currently open
            AudioCacheService sharedCache = cacheService;
            String sharedCacheFilename = "audio_cache.dat";
            if (sharedCacheFilename.length() > 0) {
                if (sharedCache.cache != null) {
                    if (!sharedCacheFilename.equals(sharedCache.currentFilename)) {
                        // A cache loaded without a file name has nothing to save under, so the
                        // shared file is opened straight away.
                        if (sharedCache.currentFilename == null || sharedCache.currentFilename.length() <= 0) {
                            sharedCache.openCache(sharedCacheFilename, true);
                        } else {
                            sharedCache.saveCache(sharedCache.currentFilename);
                            sharedCache.unloadCache(sharedCache.currentFilename);
                            sharedCache.openCache(sharedCacheFilename, false);
                        }
                    }
                } else {
                    sharedCache.openCache(sharedCacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared cache
            AudioCacheService appCache = cacheService;
            String appCacheFilename = "Audio30770_cache.dat";
            if (appCacheFilename.length() > 0 && !AudioCacheService.isNotFound(appCache, appCacheFilename)
                    && !appCacheFilename.equals(appCache.currentFilename)) {
                Intent intent = new Intent(appCache, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app279704.extra.FILENAME", appCacheFilename);
                intent.putExtra("com.mivorio.dev230101.app279704.extra.MERGE_AND_DELETE", true);
                appCache.startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags and metadataTask are cleared; cacheService keeps its reference until
            // onStop nulls it.
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Each run flips the time label between visible and invisible, and does nothing while the
     * label has not been looked up.
     */
    private RepeatingTask blinkRunnable = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's seek position to the seek bar and time label, then reposts itself one
     * second (1000 ms) later while the service is playing. Once playback stops it does not repost,
     * so it must be posted again when playback resumes. Nothing happens while the service or seek
     * bar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getSeekPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the menu for one row. Sound and share entries follow the allowed flags, the ringtone
     * entry also needs a phone, download entries appear only for remote non-live items, and the
     * transport entries depend on whether this row is the service's current track. Example: for
     * the current, paused row the menu offers Resume and, while the service is active, Stop, but
     * no Play.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (isPhoneDevice()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                // Without a bound cache service the status counts as NONE, so no cancel entry is
                // offered.
                CacheItem.CacheItemStatus status = (cacheService != null) ? cacheService.getItem(item.url).status : CacheItem.CacheItemStatus.NONE;
                if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // With no cache service to ask, Delete is offered anyway and is sent to
                // AudioCacheService as a DELETE intent when chosen.
                if (cacheService == null || cacheService.isCached(item.url)) {
                    menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
            // Pause, Stop and Resume act only on the current track of this playlist in the service.
            boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            // isCurrent implies a bound service, and the else-if tests !isCurrent first, so
            // audioService is only dereferenced when it is non-null.
            if (isCurrent && audioService.isPaused()) {
                menu.add(MENU_GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
            } else if (!isCurrent || !audioService.isPlaying()) {
                menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrent && audioService.isPlaying()) {
                menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrent && audioService.isActive()) {
                menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset progress needs a service, plus either this row being current or a cache
            // service to store the zero progress in.
            if (audioService != null && (isCurrent || cacheService != null)) {
                menu.add(MENU_GROUP_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored; others start playback
     * through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the row menu: the item id is the row, the group the action. Sound entries go through
     * write-settings first and storage permission second; share builds its text with
     * buildNowPlayingText; downloads, cancel and delete go to the cache service; transport entries
     * send service intents. Track info is handled outside the switch: it stores pendingItem and
     * shows the progress dialog, whose onPrepareDialog starts the fetch. Each handled entry
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 is passed to the base class untouched.
        if (position != -1) {
            Intent intent;
            int groupId = item.getGroupId();
            if (groupId != MENU_GROUP_TRACK_INFO) {
                switch (groupId) {
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                            } else {
                                requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                            }
                        }
                        break;

                    case MENU_GROUP_NOTIFICATION: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                            } else {
                                requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                            }
                        }
                        break;
                    }

                    case MENU_GROUP_ALARM: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(SET_ALARM_PERMISSION_REQUEST_CODE, position);
                            } else {
                                requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST_CODE, position);
                            }
                        }
                        break;
                    }

                    case MENU_GROUP_SHARE: {
                        if (shareAllowed) {
                            intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    // The screen-title text is used only when the formatted text
                                    // comes back empty.
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }

                    // Downloads a remote, non-live track and plays it when ready. The play intent
                    // names the track, playlist id, manager prefix and title, and embeds a
                    // PendingIntent to reload the saved JSON playlist. Each PendingIntent gets a
                    // fresh request code from RequestCodeGenerator: with flags 0, an existing
                    // PendingIntent with the same request code and an equal intent would be reused
                    // with its old extras.
                    case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                int autoplayRequestCode = RequestCodeGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String selectedTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev230101.app279704.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev230101.app279704.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev230101.app279704.extra.PLAYER_TYPE", 1);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev230101.app279704.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                                }
                                playIntent.putExtra("com.mivorio.dev230101.app279704.extra.PLAYLIST_MANAGER_PREFIX", Audio30770_PlaylistManager.getPrefix());
                                if (selectedTitle != null && !selectedTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev230101.app279704.extra.TITLE", selectedTitle);
                                }
                                Intent playlistIntent = Audio30770_PlaylistManager.createLoadIntent(this, "Audio30770_playlist.json");
                                playIntent.putExtra("com.mivorio.dev230101.app279704.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(), playlistIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service starts the download directly;
                                    // otherwise an AudioCacheService DOWNLOAD intent carries the
                                    // URL, the auto-play flag and the play intent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev230101.app279704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev230101.app279704.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    case MENU_GROUP_DOWNLOAD: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                // A bound cache service queues the URL; otherwise the download
                                // goes through an AudioCacheService DOWNLOAD intent with auto-play
                                // off.
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev230101.app279704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev230101.app279704.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev230101.app279704.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.queueDownload(audioItem.url);
                                }
                            }
                        }
                        break;
                    }

                    case MENU_GROUP_CANCEL_DOWNLOAD: {
                        // The status is read again at selection time, so only a download still
                        // queued or running is cancelled. The cancel intent goes to FileDownloader
                        // with the URL, the current time and the cache file name.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String url = audioItem.url;
                                if (cacheService.cache != null && url != null && url.length() > 0) {
                                    CacheItem.CacheItemStatus status = cacheService.cache.getStatus(url);
                                    if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.mivorio.dev230101.app279704.FileDownloader.action.CANCEL",
                                                null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.mivorio.dev230101.app279704.extra.FROM_URI", url);
                                        cancelIntent.putExtra("com.mivorio.dev230101.app279704.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("com.mivorio.dev230101.app279704.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_RESUME: {
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    case MENU_GROUP_PAUSE:
                        // Pause and Stop act only when the service is on this playlist and this
                        // row is its current track, so a menu opened earlier cannot stop another
                        // track.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;

                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    case MENU_GROUP_RESET_PROGRESS:
                        // For the current track the service rewinds it and the cache progress is
                        // zeroed; for another track only the cache progress is zeroed, which needs
                        // a bound cache service. The list is redrawn whenever something was reset.
                        if (audioService != null && playlist != null) {
                            boolean refresh = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUrl(position), 0);
                                }
                                refresh = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUrl(position), 0);
                                refresh = true;
                            }
                            if (refresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case MENU_GROUP_DELETE: {
                        // Removes the cached file for the row's URL, directly through a bound
                        // cache service or with a DELETE intent otherwise.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    intent = new Intent("com.mivorio.dev230101.app279704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev230101.app279704.extra.FROM_URI", audioItem.url);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCached(audioItem.url);
                                }
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info: the item is stored and the progress dialog shown; onPrepareDialog
                // for that dialog starts the metadata task.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is kept through a configuration change, before onDestroy;
        // the flag tells onDestroy not to stop playback.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Returns whether track info was being shown or fetched
    private boolean restoreSavedState(Bundle savedInstanceState) {
        // Copies the saved fields back. A saved pendingItem also counts as pending track info,
        // because the fetch was still running when the state was saved. onCreate calls this before
        // loading the playlist so the answer can switch the load to a zero age.
        boolean trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
        showingTrackInfo = trackInfoPending;

        lastUrl = savedInstanceState.getString(KEY_LAST_URL);

        pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
        if (pendingItem != null) {
            trackInfoPending = true;
        }

        infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
        infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
        infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
        infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
        infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
        infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
        infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

        statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
        // A non-null status is pushed to the title view right away, if the layout has it.
        if (statusText != null) {
            setStatusText(statusText);
        }

        progressStartPending = savedInstanceState.getBoolean(KEY_PROGRESS_START_PENDING);
        refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
        playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);

        return trackInfoPending;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info dialog state, pending fetch, status line and refresh flags under
        // the keys restoreSavedState reads. The dialog scroll offset is read from the live view
        // only while the dialog is showing; otherwise the key is left out and restore falls back
        // to 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_URL, lastUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (infoView != null)) {
            View scroller = infoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                infoScrollY = scroller.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESC, infoDescription);

        outState.putBoolean(KEY_PROGRESS_START_PENDING, progressStartPending);
        outState.putBoolean(KEY_NEED_REFRESH, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onPause() {
        // Stops playback when the screen is left without a rotation, by the comparison below, then
        // stores the list scroll position and clears retainingConfig.
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Keep playing across a rotation, stop otherwise
                if (displayRotation == rotation) {
                    // Example: created at ROTATION_0 and still at ROTATION_0 on pause means the
                    // screen is being left, so playback stops; turning to ROTATION_90 before the
                    // pause leaves it playing.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Reads the playback mode, binds the soundboard player and the cache service if not yet
        // bound, and registers the playback, ringtone and playlist receivers with the local
        // broadcast manager. Each step checks its flag or field first, so a second onStart without
        // onStop binds and registers nothing twice.
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The player is only bound here, not started; playTrack starts it once a track is
                // chosen.
                Intent intent = new Intent("com.mivorio.dev230101.app279704.soundboard.action.START", null, Audio30770.this, SoundboardService.class);
                intent.putExtra("com.mivorio.dev230101.app279704.extra.PLAYER_TYPE", 1);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279704.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279704.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279704.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279704.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279704.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279704.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app279704.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache task, unbinds both services, unregisters the three
        // receivers, drops the cached views and stops the spinner.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio30770_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding that was asked for is released even if its connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Cleared here because unbinding does not call onServiceDisconnected.
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen, an expandable playlist is refreshed from the manager's
        // last state: EXPANDED leads to a new expansion, SAVED to a load with the one-day limit;
        // any other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus loadStatus = Audio30770_PlaylistManager.getStatus(this);
            if (loadStatus == (PlaylistStatus.EXPANDED)) {
                expandPlaylist();
            } else {
                if (loadStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it. The manager gets a playlist skeleton with the same id, sort order, modes and class
     * name as the one onCreate builds, through the static setCurrentPlaylist, and the array ids
     * through the intent. The spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev230101.app279704.Audio30770.PlaylistManager.action.EXPAND", null, context, Audio30770_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio30770/playlist_0";
        expander.sortOrder = Playlist.SortOrder.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio30770_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30770_track_files);
        intent.putExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30770_track_titles);
        intent.putExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30770_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30770_track_types);
        intent.putExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.FILENAME", "Audio30770_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app279704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, keeps share only when shareAsAction is set, and keeps refresh
        // only when refreshNeeded is set, starting its spinner if one was requested before the
        // menu existed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem((R.id.share));
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem((R.id.refresh));
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the repeat submenu item for the current mode: ONE_TRACK and ALL_TRACKS have their
        // own items and any other mode ticks Off.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedRepeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected = subMenu.findItem(selectedRepeatModeItemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the list menu. Repeat items need a playlist and return false without one. Share
        // prefers the service's now-playing text, skipped when it equals the no_track string, plus
        // a shareable URL of its current item; without an active service it uses the local current
        // item; with nothing found it falls back to the screen title.
        boolean returned = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    returned = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    returned = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    returned = false;
                }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                returned = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                returned = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio30770.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                String nowPlaying = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (nowPlaying.length() > 0)
                                nowPlaying += " ";
                            nowPlaying += currentItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                break;
            }

            default:
                returned = false;
                break;
        }

        // A handled item returns true without reaching the base class; anything else is offered to
        // it.
        return returned || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        // Stops playback unless the activity is being recreated for a configuration change, so a
        // rotation keeps the sound going, then cancels any running metadata task.
        if (null != audioService && !retainingConfig)
        {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio30770.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Transport buttons. Play hands the playlist to the service and plays its current index, 0
        // without a playlist. Prev and next go to the service only when it is on this playlist;
        // otherwise they just move the local index and redraw. The repeat indicator cycles OFF to
        // ONE_TRACK to ALL_TRACKS and back to OFF, with a Toast each time.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio30770.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev230101.app279704.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev230101.app279704.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio30770.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio30770.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getRewindAction(), null, Audio30770.this, audioService.getClass());
                    startService(stopIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio30770.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getSkipAction(), null, Audio30770.this, audioService.getClass());
                    startService(stopIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.SkipType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio30770.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int swatchSubIndex) {
        // A swatch index of -1 is ignored, keeping the previous one.
        if (swatchIndex != -1) {
            toolbarSwatch = swatchIndex;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves by their own action, such as pressing Home, playback stops unless a
        // configuration change is in progress.
        if (audioService != null) {
            if (!retainingConfig) {
                if (audioService.isPlaying()) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, finds activityIndex, restores saved state and starts getting the
        // playlist. If the manager is idle, an expandable playlist is loaded from its saved file
        // and a plain one is built at once from resource arrays. If the manager is busy, no new
        // request is made; only the flags are set and the spinner restarted while it is expanding.
        super.onCreate(savedInstanceState);

        // Created before anything else, since onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio30770_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes, whose entries lack the package prefix.
        // Example: package p and entries Main, Audio30770 give p.Audio30770 matching at index 1.
        // When nothing matches the loop ends with index equal to the length, which becomes -1.
        if (activityIndex == -1) {
            int index = -1;
            String[] activityClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String appPrefix = getPackageName() + ".";
            for (index = 0; index < activityClassNamesArray.length; ++index) {
                String shortActivityClassName = activityClassNamesArray[index];
                String activityClassName = appPrefix + shortActivityClassName;
                if (className.equals(activityClassName)) {
                    break;
                }
            }
            if (index == activityClassNamesArray.length) {
                index = -1;
            }
            activityIndex = index;
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = restoreSavedState(savedInstanceState);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Track to start once the service and playlist are ready; -1 when the extra is
            // missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio30770_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides between the manager's asynchronous path and building the list
            // right here.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The one-day limit applies normally; while track info is showing or pending, 0 is
                // sent instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? MAX_PLAYLIST_AGE_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built here on the main thread from the four
                // resource arrays, with the same id expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio30770/playlist_0";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio30770_track_files),
                        resources.getStringArray(R.array.Audio30770_track_titles),
                        resources.getStringArray(R.array.Audio30770_track_descriptions),
                        resources.getStringArray(R.array.Audio30770_track_types));
                expander.sortOrder = Playlist.SortOrder.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they already came
            // from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            boolean wasRunning = Audio30770_PlaylistManager.isExpanding(this);
            if (wasRunning) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Rotation at creation, compared in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. The track info dialog keeps its inflated view in
        // infoView so onPrepareDialog and onSaveInstanceState can reach its children; its OK
        // button and cancel both clear showingTrackInfo. The progress dialog is indeterminate;
        // cancelling it cancels the pending task and discards the dialog.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is pending; once showTrackInfo has cleared it, a
                        // cancel just closes the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For track info it fills the title, falling back to
        // track_has_no_title, and shows each of the artist, album, year, stream and description
        // sections only when its text is non-empty, hiding heading, divider and text otherwise.
        // For the progress dialog it starts the fetch that ends in showTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped once the dialog was closed, or before its view exists.
                if (!showingTrackInfo) break;
                if (infoView == null) break;
                TextView infoTitleText = infoView.findViewById(R.id.title_text);
                if (infoTitleText != null) {
                    infoTitleText.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                }
                TextView infoText;
                View infoHeading;
                View infoLine;
                {
                    infoHeading = infoView.findViewById(R.id.artist_heading);
                    infoLine = infoView.findViewById(R.id.artist_line);
                    infoText = infoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(infoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    infoHeading = infoView.findViewById(R.id.album_heading);
                    infoLine = infoView.findViewById(R.id.album_line);
                    infoText = infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(infoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    infoHeading = infoView.findViewById(R.id.year_heading);
                    infoLine = infoView.findViewById(R.id.year_line);
                    infoText = infoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(infoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    infoHeading = infoView.findViewById(R.id.shoutcast_heading);
                    infoLine = infoView.findViewById(R.id.shoutcast_line);
                    infoText = infoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(infoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    infoHeading = infoView.findViewById(R.id.description_heading);
                    infoLine = infoView.findViewById(R.id.description_line);
                    infoText = infoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(infoDescription);
                            infoText.setVisibility(View.VISIBLE);

                            // The scroll is posted because the view has not been laid out yet, so
                            // an immediate scrollTo would have no content height to move through;
                            // the offset is restored only when a description is shown.
                            final ScrollView scroller = infoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the metadata source: a live stream whose URL differs from lastUrl is
                // queried with ShoutcastMetadataTask, while a repeated URL shows the info without
                // stream details; an asset is read with AssetMetadataTask from its file
                // descriptor; anything else goes to RemoteMetadataTask. Each callback passes its
                // result to showTrackInfo as ShoutcastMetadata, and a cancellation closes the
                // dialog and clears the pending pair.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.trackType.isLiveStream()) {
                        String url = item.url;
                        if (isNewUrl(url)) {
                            pendingItem = item;
                            CacheController.CacheControllerCallback callback = new CacheController.CacheControllerCallback() {
                                @Override
                                public void onPostExecute(Object result) {
                                    showTrackInfo(item, (ShoutcastMetadata) result);
                                }

                                @Override
                                public void onCancelled() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    pendingTask = null;
                                    pendingItem = null;
                                }
                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }

                    } else {
                        pendingItem = item;
                        final CacheController.CacheControllerCallback callback = new CacheController.CacheControllerCallback() {
                            @Override
                            public void onPostExecute(Object result) {
                                showTrackInfo(item, (ShoutcastMetadata) result);
                            }

                            @Override
                            public void onCancelled() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                pendingTask = null;
                                pendingItem = null;
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try {
                                // Asset paths are relative to the playlist folder when it is set.
                                // Example: folder sounds and URL a.mp3 open sounds/a.mp3; an empty
                                // or null folder opens a.mp3.
                                String url = item.url;
                                String albumDir = playlist.folder;
                                if (albumDir != null) {
                                    if (!"".equals(albumDir)) {
                                        url = albumDir + "/" + url;
                                    }
                                }
                                AssetFileDescriptor file = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{file});
                            } catch (IOException ex) {
                                // A missing or unreadable asset still shows the dialog, without
                                // metadata; the pending pair is cleared because no task will call
                                // back.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No item to fetch for: the progress dialog is closed and the pending state
                    // cleared after the current showDialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                pendingTask = null;
                                pendingItem = null;
                            }
                        });
                    }
                }
                break;
        }
    }

    private void refreshList() {
        // Shows playlist in the list, creating the adapter the first time and swapping its
        // playlist afterwards, then restores the scroll. With a bound service it handles a pending
        // auto-play: the stored track or track 0 plays only if the service is stopped, or paused
        // on another playlist, so running playback is not interrupted. Without a service,
        // auto-play waits for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Audio30770.this, this, Audio30770.this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean wasPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The stored track is dropped once considered, whether or not it played.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean wasPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: autoPlayPending is already false, so it is left untouched.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private void applyPlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist source = audioService.getPlaylist();
            if (source != null) {
                Playlist.ensureLoaded();
                // Compared with the playlist field, which PlaylistManagerReceiver has already set
                // to target before calling.
                if (!source.equals(playlist)) {
                    if (!source.isSamePlaylist(target)) {
                        return;
                    }
                    // Keep the track that is playing selected in the new playlist
                    int targetPosition = source.getCurrentIndex();
                    // The source index is reused in target only when the item there is still the
                    // one the service is playing.
                    if (targetPosition == -1 || !AudioItem.isSame(source.getItem(targetPosition), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        targetPosition = -1;
                        if (current != null) {
                            if (target.items != null) {
                                int size = target.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (current.equals(target.items.get(index))) {
                                        targetPosition = index;
                                        break;
                                    }
                                }
                            }
                            if (targetPosition == -1) {
                                // Fall back to matching by URL
                                String url = current.url;
                                if (target.items != null && url != null) {
                                    int size = target.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (url.equalsIgnoreCase(target.items.get(index).url)) {
                                            targetPosition = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (target.isValidIndex(targetPosition)) {
                        target.setCurrentIndex(targetPosition);
                    }
                }
                // The new playlist records the service's position within the current track.
                target.trackPosition = audioService.getTrackPosition();
            }
            // With no source playlist, target is given to the service as it is.
            audioService.setPlaylist(target);
            audioService.playerType = 1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
