/*
 * Runs playlist load, expand and save requests as a queued background service, and reports each
 * outcome through local broadcasts and a persisted status. LOAD reads a playlist file, rejecting
 * it as stale if it is older than a maximum age, and keeps it in the static lastPlaylist. EXPAND
 * builds a larger playlist from lastPlaylist plus track arrays taken from app resources, and can
 * save the result. SAVE writes lastPlaylist to a file. Every step records its status both in a
 * field and in SharedPreferences, so other components can query it through the static read
 * helpers. CANCEL is handled on arrival in onStartCommand rather than in the queue, by flagging
 * and cancelling the current loader and expander.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistStatus.*;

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
 * As an IntentService, queued intents are handled one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio441193_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it in setStatus and the main thread reads it in
     * onDestroy. Each new instance starts at UNKNOWN, even if the persisted status says otherwise.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Volatile so that onStartCommand, on the main thread, sees the loader the worker is using and
     * can mark it cancelled. loadPlaylist and savePlaylist each replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand sets this, and nothing here clears it. Any later LOAD or EXPAND handled
     * by the same instance therefore reports cancellation.
     */
    private volatile boolean cancelled;

    static final String ACTION_LOAD = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.action.CANCEL";

    private static final String ACTION_PREFIX = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Receivers registered with LocalBroadcastManager must match these actions. Every broadcast
     * sent here also adds CATEGORY_DEFAULT.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.STATUS";

    /**
     * The prefs file and key where setStatus stores the status name and readStatus reads it back.
     */
    private static final String STAT_PREFS_NAME = "com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static, so it outlives a destroyed service instance while the process lives. It is the input
     * for EXPAND and SAVE, so one of those finds nothing to work on until a LOAD succeeds or
     * setLastPlaylist is called.
     */
    private static Playlist lastPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist plist) {
        lastPlaylist = plist;
    }

    /**
     * Returns UNKNOWN when there are no prefs or no stored key. Otherwise it parses the name that
     * setStatus wrote. A name that is not a PlaylistStatus constant makes Enum.valueOf throw
     * IllegalArgumentException. The value may come from an earlier instance, because it persists
     * until setStatus writes again.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences statPrefs = ctxWrapper.getSharedPreferences(STAT_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (statPrefs != null) {
            if (statPrefs.contains(STATUS_PREF_KEY)) {
                String statStr = statPrefs.getString(STATUS_PREF_KEY, UNKNOWN.name());
                status = Enum.valueOf(PlaylistStatus.class, statStr);
            }
        }

        return status;
    }

    /**
     * These helpers compare the persisted status, not the instance field, so callers outside the
     * service can use them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);

        return status == LOADING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);

        return status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);

        return status == SAVING || status == EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio441193_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, because the check requires
        // maxAgeMilliSecs > 0. The one-day default applies only to LOAD intents that lack this
        // extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio441193_PlaylistManager() {
        super("Audio441193_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a save in progress is not marked cancelled.
        // The expander is cancelled whatever the status.
        if (status != SAVING ) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isQueued()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and the status stays unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist from disk.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(
                        Audio441193_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMilliSecs = intent.getLongExtra(Audio441193_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename gives ERROR_LOADING. With null, the error broadcast
                // carries only the status.
                if (filename == null || "".equals(filename)) {
                    // Invalid filename.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is read from three sources. An expander left over from an
                    // earlier EXPAND that was cancelled also makes this load report
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // If playlist loading is cancelled, get out immediately.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist leaves the status that loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING. The NOT_LOADED broadcast sends that status,
                        // so receivers can tell why the load failed.
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                // Send success broadcast along with the playlist ID.
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is replaced before sendBroadcast is called, so any
                                // reader of getLastPlaylist after that point sees the new
                                // playlist. Status is already FRESH, because loadPlaylist set it.
                                lastPlaylist = newPlaylist;
                                bcIntent.putExtra(EXTRA_FILENAME, filename);
                                bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(bcIntent);
                            }
                        } else {
                            // Couldn't load the playlist; give up.
                            // Send broadcast
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bcIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand lastPlaylist.
                setStatus(EXPANDING);

                // See if we have a playlist to work with.
                Playlist plIn = lastPlaylist;
                Playlist plOut = null;
                String basePlaylistId = null;

                if (plIn != null) {
                    // Get resource IDs for the track arrays from the intent data.
                    basePlaylistId = plIn.id;
                    // Each missing extra becomes 0. Passing 0 to getStringArray throws
                    // Resources.NotFoundException, and nothing catches it here, so all four
                    // resource IDs must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag plus a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If playlist expansion has been cancelled, get out.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, plIn.id);
                    } else if (plIn != null) {
                        // Resources
                        Resources res = getResources();
                        if (res != null) {
                            // Instantiate the expander for this playlist.
                            expander = new Playlist.PlaylistBuilder(plIn.id, plIn.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descResId);
                                final String[] types = res.getStringArray(typesResId);

                                // Populate the track data.
                                // Carry over the metadata of the old playlist.
                                expander.timestamp = plIn.timestamp;
                                expander.albumArtResId = plIn.albumArtResId;
                                expander.albumId = plIn.albumId;
                                expander.category = plIn.category;

                                // Generate the new playlist and store it as the output value.
                                plOut = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after build, because a CANCEL on the main thread can cancel the
                    // expander while addTracks runs here. A cancelled result is neither broadcast
                    // nor saved.
                    if (expander != null && expander.isCancelled()) {
                        // If expansion got cancelled, we won't report success, and we definitely
                        // won't want to save the incomplete data.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (plOut != null) {
                            // Playlist expanded successfully.
                            setStatus(EXPANDED);

                            // This is called with the expanded playlist, before lastPlaylist is
                            // replaced by plOut.
                            AudioService.onPlaylistExpanded(plOut);

                            if (plOut != null) {
                                // Send success broadcast along with the playlist ID.
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is replaced before the broadcast, so receivers
                                // calling getLastPlaylist get the expanded playlist, whose ID
                                // matches the extra.
                                lastPlaylist = plOut;
                                bcIntent.putExtra(EXTRA_PLAYLIST_ID, plOut.id);
                                broadcaster.sendBroadcast(bcIntent);
                            }

                            // The save runs after the EXPANDED broadcast. savePlaylist then
                            // overwrites the status with SAVING and then SAVED or ERROR_SAVING, so
                            // after expand-and-save the persisted status is no longer EXPANDED.
                            if (save) {
                                // Save the new playlist (ie, replace the old one with the new one).
                                savePlaylist(plOut, filename);
                            }
                        } else {
                            // Playlist expansion failed.
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    // No playlist to expand; treat this as an expansion error.
                    setStatus(ERROR_EXPANDING);
                    // Both identifying extras are null, so receivers get only the ERROR_EXPANDING
                    // status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist we have in the lastPlaylist variable to disk.
                // If there is no playlist, we will report a save error.
                setStatus(SAVING);

                // If lastPlaylist or the filename is null, savePlaylist sets ERROR_SAVING and
                // broadcasts the error.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander that is still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns non-null only through loader.read, which also sets FRESH. Every other path returns
     * null and leaves a status that explains the result, except a cancel without error, which
     * leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The age is measured from before open. For example, now 1,000,000 and timestamp
                // 900,000 give an age of 100,000, which is under the default 86,400,000, so the
                // file loads. A timestamp later than now gives a negative age and STALE.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(ERROR_LOADING);
                    }
                    return null;
                }

                final long age = now - loader.timestamp;

                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    // Playlist too old, won't be loaded.
                    setStatus(STALE);
                } else {
                    result = loader.read(this);
                    setStatus(FRESH);
                    // Called before onHandleIntent stores the result in lastPlaylist, so during
                    // this call getLastPlaylist still returns the previous playlist.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Persist the playlist.
        // Filename must be valid.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Invalid filename.
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);

            // The new loader replaces the field, so a CANCEL during the save reaches this loader.
            // The save itself is not checked for cancellation.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Broadcasts SAVED only after save returns without throwing. Any IOException
                    // goes to ERROR_SAVING with the filename.
                    setStatus(SAVED);

                    // Send success broadcast along with the filename.
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bcIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, for broadcasts and onDestroy. The prefs write follows, for
        // readStatus.
        this.status = status;

        // Save state.
        SharedPreferences statPrefs = getSharedPreferences(STAT_PREFS_NAME, Context.MODE_PRIVATE);

        if (statPrefs != null) {
            SharedPreferences.Editor editor =
                    statPrefs.edit();

            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                // commit writes to disk synchronously on the worker thread. Once it returns,
                // readStatus in other components sees the new status.
                editor.commit();
            }
        }
    }

    // Generate a broadcast message for an error of some kind.
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(ACTION_BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status just before calling this method, so the status extra tells
        // receivers which error occurred. The filename and playlist ID are added only when they
        // are non-null.
        bcIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(bcIntent);
    }
}
