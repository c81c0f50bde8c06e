/*
 * Shows a playlist of audio tracks and controls their playback through a bound audio service,
 * while a second bound cache service keeps each track's download state. onCreate builds the
 * playlist from resource arrays or, for an expandable playlist, asks the playlist manager service
 * to load or expand it; PlaylistManagerReceiver then adopts the result and hands it to the audio
 * service. onStart binds both services and registers three local broadcast receivers, and onStop
 * releases each of them. Service broadcasts keep the seek bar, times, title and play/pause buttons
 * current, and menus add sharing, ringtone setting, caching, repeat/shuffle and a track-info
 * dialog.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the list adapter, so every control routes back into methods of this
 * class.
 */
public class Audio441193 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone action stored in pendingType and pendingIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each id, and removeDialog discards the progress one so the next showDialog builds and
     * prepares it afresh.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Ringtone types sent to SetRingtoneService; getTypeLabel maps exactly these three values to a
     * label string and throws IllegalArgumentException for any other.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Context menu group ids: the group picks the action while the item id carries the playlist
     * position. The first three also serve as permission request codes, because setWithPermission
     * passes its type as the request code and onRequestPermissionsResult switches on it.
     */
    private static final int OPTION_GROUP_RINGTONE = 1;
    private static final int OPTION_GROUP_NOTIFICATION = 2;
    private static final int OPTION_GROUP_ALARM = 3;
    private static final int OPTION_GROUP_SHARE = 4;
    private static final int OPTION_GROUP_TRACK_INFO = 6;
    /**
     * These groups are handled by the inner switch of onContextItemSelected; onCreateContextMenu
     * only adds the ringtone, notification, alarm, share and track-info groups.
     */
    private static final int OPTION_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int OPTION_GROUP_DOWNLOAD = 12;
    private static final int OPTION_GROUP_FORGET_CACHED = 13;
    private static final int OPTION_GROUP_PLAY = 14;
    private static final int OPTION_GROUP_ENQUEUE = 15;
    private static final int OPTION_GROUP_PAUSE = 16;
    private static final int OPTION_GROUP_STOP = 17;
    private static final int OPTION_GROUP_RESET_POSITION = 18;
    private static final int OPTION_GROUP_DELETE = 19;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentActivityHelper parentHelper = new AndromoActivity.ParentActivityHelper();


    /**
     * The list shown on screen; null until onCreate builds it from resources or
     * PlaylistManagerReceiver adopts the manager's playlist, which is why most methods check it
     * first.
     */
    private Playlist playlist;
    /**
     * -1 marks an id not yet resolved; onCreate resolves it once through AppInfo, and the share
     * actions use it to name the app when no track text exists.
     */
    int appNameId = -1;
    /**
     * Menu item whose action view becomes a progress spinner during a refresh; null before the
     * options menu exists or when the refresh action was removed.
     */
    private MenuItem refreshItem;

    /**
     * Background lookup feeding the track-info dialog; cancelled by the progress dialog's cancel
     * listener and in onDestroy, and cleared once showTrackInfo receives a result.
     */
    LoadTask loadTask;
    /**
     * Track whose info is being looked up; saved under "GettingTrackInfo" so a recreated activity
     * reopens the lookup, and onPrepareDialog starts the lookup from it.
     */
    AudioItem pendingItem;

    /**
     * Group and playlist position of a ringtone action waiting on a permission; -1 means none.
     * Every outcome of the permission and write-settings flows resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept so showToast can reuse one toast and replace its text instead of queuing a new toast
     * for each message.
     */
    private Toast toast = null;
    /**
     * Tint colors for the player controls; they start at a fixed default and applyThemeColors
     * replaces them once the theme or toolbar swatch is known.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Status bar color from the toolbar swatch, applied as the background of the music controls.
     */
    private int swatchColor;
    /**
     * True from onServiceConnected until a disconnect or onStop; playTrack binds anew when it is
     * false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop unbinds even when the connection never completed.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches checked both when the context menu is built and again when one of its items
     * is chosen.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareItem = true;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a title may be overwritten, and it is saved under "StatusText".
     */
    private String statusText;
    /**
     * Visibility the next blink tick applies to the current time; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected and refreshList first sees both a playlist and the service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Created in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * it must exist before they run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog is open; its OK button and cancel both clear it.
     * onPrepareDialog fills the dialog only while it is true, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track-info dialog: fillTrackInfo sets them, onPrepareDialog shows each
     * non-empty one, and onSaveInstanceState stores them. clearPreviousTrack also empties genre
     * and url.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    String genre;
    String url;
    String errorMessage;
    /**
     * Vertical scroll of the track-info text, read from the live view on save and applied again
     * after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Compared with an item's location by isNewLastHtml to decide whether stream metadata is
     * fetched; volatile makes a write on one thread visible to reads on another. It is saved and
     * restored with the instance state.
     */
    volatile String lastHtml;
    /**
     * View inflated once in onCreateDialog and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Set when a refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
     * the spinner once the refresh item is found.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track arrays; onStop and onRestart save, reload or
     * expand the playlist only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Asks refreshList or onServiceConnected to play track 0 once both the playlist and the
     * service are ready.
     */
    private boolean autoStartPending;

    /**
     * Created first in onCreate, because onStart registers the three receivers with it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver reference is non-null exactly while it is registered, which lets onStart and
     * onStop pair registration with removal.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingConfig;

    /**
     * Cache service taken from its binder; onStop clears it on unbind, and the download, delete
     * and progress actions fall back to starting the service by intent while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    /**
     * Holds the return of bindService from onStart, so it is true while a bind is pending or
     * connected; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Reconciliation task started after the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Views found lazily on first use; onStop clears titleView and seekBar so they are looked up
     * again after the activity restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;
    /**
     * On connection, adopts the service's playlist when it is the same one this screen shows, or
     * hands the service this screen's playlist when the service has none, then starts any
     * requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its reference dereferenced; the result can
            // still be null, which the following checks guard against.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls from the service before the playlists are reconciled, so a
            // track already playing shows its position at once.
            updatePlaybackUi();

            // When reconnecting to a paused service, blink the current time.
            if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlink();
            }

            // Both playlist and service must exist; if the playlist has not arrived yet,
            // PlaylistManagerReceiver does this syncing when it does.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service holds a non-empty playlist that is not this screen's one,
                    // nothing is changed here: the screen keeps its own list and the service keeps
                    // its own.
                    if (Audio441193.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        // sync tracks
                        Audio441193.this.playlist = servicePlaylist;
                        // Starting position 0 and auto-play off are applied in both branches, so
                        // the service does not resume or start on its own because of this
                        // connection.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced with this screen's one so
                    // the play controls have something to act on.
                    audioService.setPlaylist(Audio441193.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over a plain auto-start; both
                // flags are cleared so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    // Auto-start without a chosen track begins with the first item, index 0.
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Icons are read from the stored preferences, so they show the saved modes whatever
            // the service's playlist carries.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at its records file, merges in this screen's own
     * file, and then reconciles those records with the files on disk and the current playback in a
     * background task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current file is set before mergeAndLoad so the merge loads into that file's
            // records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndLoad("Audio441193_cache.dat");

            // The records now in the service are checked against the files and the playback.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist, both services and the list view through this field, so
            // it has to be set before execute.
            cacheSyncTask.activity = Audio441193.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService itself stays set until onStop unbinds.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the current time and then flips it, so the label
     * alternates between shown and hidden; stopBlink stops the ticks and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second while it plays and reschedules itself only while
     * isPlaying is true, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // -1 stands for no known position; the label then falls back to "0:00" instead
                    // of a formatted time.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeUtils.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int index)
    {
        // A negative index stands for no valid row and is ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "title (album, artist, year)" leaving out empty parts, and drops the brackets when
     * all three are empty; web URLs get their location appended. Example: title "Song", artist
     * "X", no album or year gives "Song (X)". An item without a title falls back to its location,
     * and the text is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem)
    {
        String trackDescription = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                trackDescription = title;

                // The first non-empty part opens the brackets and every later part is joined with
                // ", ", so no leading comma can appear.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackDescription += " (";

                    if (hasAlbum)
                    {
                        trackDescription += album;

                        if (hasArtist)
                            trackDescription += ", " + artist;

                        if (hasYear)
                            trackDescription += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackDescription += artist;

                        if (hasYear)
                            trackDescription += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackDescription += year;
                    }

                    trackDescription += ")";
                }

                if (audioItem.isWebUrl())
                    trackDescription += (trackDescription.length() > 0 ? " " : "") + audioItem.location;
            }
            else
            {
                // Untitled items are described by their location alone; when that is empty too,
                // the wrapped text is empty.
                String location = audioItem.location;
                if (location != null && location.length() > 0)
                    trackDescription = audioItem.location;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Fills the dialog fields from the item and, when present, the stream metadata. With metadata,
     * the title gets a blank line and the current song title, and the stream section lists status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always emptied, so those dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        String shoutcastInfo;
        // Compared by reference with what StreamMetadata.empty() returns, so only that exact
        // instance counts as having no metadata.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = (metadata.getSongTitle().length() > 0 ?
                audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title);
            shoutcastInfo = new StringBuilder()
                .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else
        {
            trackTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * Empties the track info fields before a lookup's result fills them.
     */
    static void clearPreviousTrack(Audio441193 activity)
    {
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = "";
        activity.genre = "";
        activity.url = "";
    }

    /**
     * Ends the pending lookup, as showTrackInfo does.
     */
    static void updateTrackState(Audio441193 activity)
    {
        activity.loadTask = null;
        activity.pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to the top, as after showTrackInfo.
     */
    static void refreshTrackView(Audio441193 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // The pending lookup is ended at once, so a dialog cancel arriving after this point no
        // longer finds a task to cancel.
        loadTask = null;
        pendingItem = null;

        // The dialog swap is posted to the main-thread handler, so it runs on the main thread
        // whatever thread delivers the result.
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog, so the next track-info request
                    // builds it again and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The fields must be filled before showDialog, because showDialog runs
                    // onPrepareDialog, which copies them into the view.
                    fillTrackInfo(audioItem, metadata);
                    // Reset so the new text opens at the top instead of the scroll position of the
                    // previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastHtml(audioItem.location);
                }
            });
    }

    /**
     * False when the cache service isn't bound or the path is null or empty. Otherwise it checks
     * for the cached file at that path.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
            && new File(path).exists();
    }

    /**
     * Each item carries the row position as its id and the action as its group;
     * onContextItemSelected decodes both. An invalid position or missing playlist adds nothing,
     * and the ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(OPTION_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && hasTelephony())
            menu.add(OPTION_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (canSetNotification)
            menu.add(OPTION_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

        if (canSetAlarm)
            menu.add(OPTION_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

        if (canShare)
            menu.add(OPTION_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }


    /**
     * Stores the action first, because the storage permission result arrives later in
     * onRequestPermissionsResult with the type as request code. If the permission is missing, it
     * asks for it, showing an explanation first when the platform says one is due; if granted, it
     * sets the sound at once.
     */
    private void setWithPermission(int type, int position)
    {
        pendingType = type;
        pendingIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // This branch runs when the user has already denied once. showConfirmDialog wires the
            // same listener to both buttons, so the switch on which tells OK from Cancel, and only
            // OK requests the permission again with pendingType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // We've been denied once before. Explain why we need the permission, then ask again.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio441193.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // Ask for permission.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Group to ringtone type: group 1 gives type 1, group 2 gives type 2, and group 3
            // gives type 4. Any other type sets nothing, but the pending values are still cleared.
            switch (type)
            {
                case OPTION_GROUP_RINGTONE:
                    setRingtone(position, RINGTONE_TYPE_RINGTONE);
                    break;

                case OPTION_GROUP_NOTIFICATION:
                    setRingtone(position, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case OPTION_GROUP_ALARM:
                    setRingtone(position, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }


    /**
     * The group id picks the action and the item id is the playlist position set by
     * onCreateContextMenu. An id of -1 goes to the base class, and every group handled here
     * returns true even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case OPTION_GROUP_RINGTONE:
                if (canSetRingtone)
                {
                    // The write-settings check comes first; on API 23 and above the user may be
                    // sent to the system screen, and onActivityResult then continues into the
                    // storage permission check in setWithPermission.
                    if (canWriteSettings())
                    {
                        setWithPermission(OPTION_GROUP_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettings(OPTION_GROUP_RINGTONE, itemId);
                    }
                }

                break;

            case OPTION_GROUP_NOTIFICATION:
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        setWithPermission(OPTION_GROUP_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettings(OPTION_GROUP_NOTIFICATION, itemId);
                    }
                }

                break;

            case OPTION_GROUP_ALARM:
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        setWithPermission(OPTION_GROUP_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettings(OPTION_GROUP_ALARM, itemId);
                    }
                }

                break;

            case OPTION_GROUP_SHARE:
                // intent stays null when the playlist or item is missing, and errorMessage then
                // holds the string to toast.
                if (canShare)
                {
                    int errorMessage = 0;
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String trackDescription = describeItem(audioItem);
                            if (trackDescription.length() == 0)
                                trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorMessage = R.string.error_no_playlist;
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                    else
                    {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case OPTION_GROUP_TRACK_INFO:
                // The lookup itself starts in onPrepareDialog, which reads pendingItem when the
                // progress dialog is shown.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            default:
                switch (item.getGroupId())
                {
                    // Downloads the track and plays it once cached. A PendingIntent to the audio
                    // service carries the track index, player type 0, playlist id, manager prefix,
                    // an optional title and a pending load intent for the saved playlist file.
                    // Streams and items that are not downloadable are skipped.
                    case Audio441193.OPTION_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream())
                            {
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // from matching an earlier one for the same service and action,
                                // whose extras would otherwise be reused.
                                int requestCode = IdGenerator.nextId();

                                String title = audioItem.title;

                                // Intent that starts playback once the track has been downloaded.
                                Intent autoplayIntent = new Intent("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.audio.action.PLAY",
                                    null, this, AudioService.class);
                                autoplayIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TRACK_INDEX",
                                    itemId);
                                autoplayIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PLAYER_TYPE",
                                    0);
                                if (playlist != null)
                                    autoplayIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PLAYLIST_ID",
                                        playlist.id);

                                autoplayIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio441193_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                    autoplayIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TITLE",
                                        title);

                                Intent loadIntent = Audio441193_PlaylistManager.createLoadIntent(this, "Audio441193_playlist.json");
                                autoplayIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent autoplay = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                                // The action counts as handled even when the service intent cannot
                                // be built; the user only sees the toast.
                                if (autoplay == null)
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the URI, the
                                // auto-play flag and the PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.location,
                                        false, true, autoplay);
                                }
                                else
                                {
                                    // Cache the file and start playing when it is downloaded.
                                    Intent cacheIntent = new Intent("com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI",
                                        audioItem.location);
                                    cacheIntent.putExtra("com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY",
                                        true);
                                    cacheIntent.putExtra("com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY_INTENT",
                                        autoplay);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    break;

                    // Same download path as above but without auto-play: the bound service gets
                    // downloadFile, and the unbound fallback sends AUTOPLAY false.
                    case Audio441193.OPTION_GROUP_DOWNLOAD:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.location);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI",
                                        audioItem.location);
                                    cacheIntent.putExtra("com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY",
                                        false);

                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;

                    case Audio441193.OPTION_GROUP_FORGET_CACHED:
                        // Forgetting needs a bound cache service; unlike download and delete there
                        // is no intent fallback.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                cacheService.forget(audioItem.location);
                            }
                        }
                        break;

                    // Play and enqueue share one path here: both start playback of the chosen
                    // track.
                    case Audio441193.OPTION_GROUP_PLAY:
                    case Audio441193.OPTION_GROUP_ENQUEUE:
                        playTrack(itemId);

                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case Audio441193.OPTION_GROUP_PAUSE:
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen item is playable; the intent carries no index, so the service
                        // acts on whatever it is currently playing.
                        if (audioService != null && playlist != null)
                        {
                            boolean canPlay = false;
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                            if (samePlaylist && playlist.isPlayable(itemId))
                                canPlay = true;

                            if (canPlay)
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;

                    case Audio441193.OPTION_GROUP_STOP:
                        if (audioService != null && playlist != null)
                        {
                            boolean canPlay = false;
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                            if (samePlaylist && playlist.isPlayable(itemId))
                                canPlay = true;

                            if (canPlay)
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;

                    case Audio441193.OPTION_GROUP_RESET_POSITION:
                        // When the service is on this playlist and the item is playable, the
                        // service seeks to 0 and the cached progress is zeroed; otherwise only the
                        // cached progress is zeroed, and only with a bound cache service. The rows
                        // are refreshed only if one of these happened.
                        if (audioService != null && playlist != null)
                        {
                            boolean updated = false;
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                            if (samePlaylist && playlist.isPlayable(itemId))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                    cacheService.updateProgress(playlist.getLocation(itemId), 0);

                                updated = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.updateProgress(playlist.getLocation(itemId), 0);
                                updated = true;
                            }

                            if (updated)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;

                    case Audio441193.OPTION_GROUP_DELETE:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // Deletion goes to the bound cache service, or else a DELETE
                                // intent starts the service with the item's URI.
                                if (cacheService != null)
                                {
                                    cacheService.deleteCachedFile(audioItem.location);
                                }
                                else
                                {
                                    Intent deleteIntent = new Intent("com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    deleteIntent.putExtra("com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI",
                                        audioItem.location);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;

                    default:
                        // Unknown groups are left to the base class, and its answer is returned.
                        return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }


    @Override
    protected void onDestroy()
    {
        // cancel(true) may interrupt the lookup's thread; clearing the fields keeps a late result
        // from touching a destroyed activity through them.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The layout is inflated without a parent and kept in trackInfoView, where
            // onPrepareDialog fills it and onSaveInstanceState reads its scroll. The OK button and
            // cancel both clear showingTrackInfo so a recreated activity does not reopen the
            // dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView  = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the lookup gives no progress. Cancelling it stops a
                // running lookup and discards the dialog; when no task is running, the cancel does
                // nothing further.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including when a managed dialog is restored after recreation. For
     * the info dialog it fills each section; for the progress dialog it starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be open and its view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title)));

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the text has been laid out;
                            // scrolling earlier would use the old content height.
                            if (scrollview != null)
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local because the listeners below capture it after pendingItem
                // may have changed.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Streams fetch server metadata only when their location differs from
                    // lastHtml, and otherwise show an empty info dialog at once. Non-stream assets
                    // are probed through their asset file, and any other location through a stream
                    // probe.
                    if (item.trackType.isStream())
                    {
                        // Only download info if the HTML is new; otherwise show empty info.
                        if (isNewLastHtml(item.location))
                        {
                            pendingItem = item;
                            TrackInfoListener metadataListener = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            // loadTask is set before execute so a cancel on the progress dialog
                            // can reach the task as soon as it exists.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            loadTask = metadataTask;
                            metadataTask.execute(new String[] {item.location});
                        }
                        else
                        {
                            // Empty metadata makes fillTrackInfo show only the item's title and
                            // description.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoListener probeListener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetProbeTask assetTask = new AssetProbeTask(probeListener);
                            loadTask = assetTask;

                            try
                            {
                                // Asset paths are relative to the playlist folder when it is set.
                                // Example: folder "tracks" and location "a.mp3" give
                                // "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
                                String location = item.location;
                                // After a recreation the manager's load may not have delivered
                                // the playlist yet; the manager's last playlist is the one it
                                // will deliver.
                                Playlist shown = (playlist != null ? playlist : Audio441193_PlaylistManager.getLastPlaylist());
                                String folder = (shown != null ? shown.folder : null);

                                String path = (folder != null && !"".equals(folder) ? folder + "/" + location : location);

                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is absent; the catch below then ends the lookup.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // The failed lookup is cleared and the progress dialog removed in
                                // a posted runnable, which runs after the current showDialog call
                                // has returned.
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            StreamProbeTask streamTask = new StreamProbeTask(probeListener);
                            loadTask = streamTask;
                            streamTask.execute(new String[] {item.location});
                        }
                    }
                }
                else
                {
                    // With no pending item, for instance after a restore that saved none, the
                    // dialog has nothing to show and is removed.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
                break;
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * screen's list, a failed load triggers an expansion from resources, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list; a service holding no playlist also counts as equal.
                boolean equalService = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                // Reapply the repeat and shuffle settings to the playlist received from the playlist manager.
                Playlist.RepeatMode repeatMode = getRepeatSetting();
                Playlist.PlaylistMode shuffleMode = getModeSetting();

                // The manager's last playlist; on the load path it is the one just loaded.
                Playlist loadedPlaylist = Audio441193_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio441193.this.playlist = loadedPlaylist;
                    Audio441193.this.playlist.repeatMode = repeatMode;
                    Audio441193.this.playlist.mode = shuffleMode;

                    // Order matters: loadSync moves the current track and player state into the
                    // new list and hands it to the service, refreshList binds it and may
                    // auto-play, and the save then stores it through the manager.
                    loadSync(Audio441193.this.playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylistToService();

                    // If the service was already tuned into to the same playlist we need to sync its tracks.
                    if (equalService)
                    {
                        // The service gets the new list even if loadSync left it alone, and its
                        // start position is reset to 0.
                        audioService.setPlaylist(Audio441193.this.playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls now that the service may be playing this list, and
                    // blinks the time if playback is paused.
                    updatePlaybackUi();

                    if (audioService != null && isPlaybackActive()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The expansion's reply comes back to this receiver as PLAYLIST_EXPANDED or an
                // error.
                expandPlaylist();
                return;
            }

            if ("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded playlist, except nothing is saved here;
                // expandPlaylist already asked the manager to save after expanding.
                boolean equalService = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                // Reapply the repeat and shuffle settings to the playlist received from the playlist manager.
                Playlist.RepeatMode repeatMode = getRepeatSetting();
                Playlist.PlaylistMode shuffleMode = getModeSetting();

                Playlist loadedPlaylist = Audio441193_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio441193.this.playlist = loadedPlaylist;
                    Audio441193.this.playlist.repeatMode = repeatMode;
                    Audio441193.this.playlist.mode = shuffleMode;

                    loadSync(Audio441193.this.playlist);
                    refreshList();
                    updateModeIcons();

                    // If the service was already tuned into to the same playlist we need to sync its tracks.
                    if (equalService)
                    {
                        audioService.setPlaylist(Audio441193.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefresh();
                return;
            }

            if (!"com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus does not
                    // define; only ERROR_EXPANDING is acted on, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefresh();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }


    /**
     * Registers a placeholder playlist with the manager, built without withResources but with this
     * screen's source, id and saved modes, and then asks the manager to expand the track arrays
     * into a playlist and save it to the playlist file. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an expansion error stops it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio441193_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio441193.this);
        builder.source = "Audio441193/playlist_866627_681005_441193";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.mode = getModeSetting();
        builder.repeatMode = getRepeatSetting();
        builder.id = getClass().getName();
        Audio441193_PlaylistManager.setLastPlaylist(builder.build());

        expandIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio441193_track_files);
        expandIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio441193_track_titles);
        expandIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio441193_track_descriptions);
        expandIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio441193_track_types);
        expandIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.FILENAME",
            "Audio441193_playlist.json");
        expandIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(expandIntent);
        startRefresh();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age it accepts;
     * onCreate passes 0 while the info dialog is open or a lookup is pending. The reply reaches
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSeconds)
    {
        Intent loadIntent = new Intent("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.action.LOAD",
            null, this, Audio441193_PlaylistManager.class);

        loadIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.FILENAME",
            "Audio441193_playlist.json");
        loadIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSeconds);

        startService(loadIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Keeps the controls in step with the audio service's broadcasts. Every broadcast is ignored
     * unless the service is on this screen's playlist, so another playlist's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;

            if ("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.STATE");
                intent.getIntExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws for any other
                // name.
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // While preparing, the title comes from the service, the pause button is
                    // shown, blinking stops and progress returns to "0:00".
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updateControls(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // On stop the title is cleared unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlink();
                        break;

                    case Paused:
                        updateControls(false);

                        // While paused the current time blinks.
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change refreshes the rows so their per-track indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if ("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra reads as 0, which moves the bar to the start.
                    int trackSeekPosition = intent.getIntExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackSeekPosition);

                    setCurrentTime(TimeUtils.formatTime(trackSeekPosition));
                }
                return;
            }

            if ("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String statusText = intent.getStringExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. When the service is stopped and the title shows
                // anything but no_track, the new text is blanked, so a stopped player keeps an
                // empty title.
                if (statusText == null || statusText.length() == 0)
                    statusText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    if (Audio441193.this.statusText != null && !Audio441193.this.statusText.equals(getString(R.string.no_track)))
                        statusText = "";

                setTrackTitle(statusText);
                return;
            }

            if (!"com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.TRACK_CHANGED".equals(action)
                && "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.ERROR_MESSAGE");
                // The error is shown in the track title.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * Finds the view on first use and does nothing if the layout has none; the same holds for the
     * total-time and title setters below.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even when no title view exists, so later comparisons with no_track
        // still see it.
        this.statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Puts both the bar and the time label back to the start.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }


    /**
     * Checks, in order, that external storage is mounted, the playlist exists, the position holds
     * an item, the item is not a live stream and, for a ringtone, the device has telephony. Each
     * failed check shows its own toast; passing all starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        AudioItem audioItem = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (audioItem != null)
                {
                    if (audioItem.trackType.isStream())
                    {
                        // Live streams can't be used as a ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            setRingtoneIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            setRingtoneIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                            startService(setRingtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // External storage not found.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // turned off.
        if (showShareItem)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item is found.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefresh();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist and count as handled only when one exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            // Reports that there is no current track without checking the playlist.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so the scroll position survives the reload
                // that the expansion triggers.
                savePrefs();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // Shares the service's current track as "listening to" text, unless the title reads
            // no_track, plus its URL for web tracks. Without a service track it describes the
            // playlist's current item, and with neither it shares the app name.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl())
                    {
                        if (title.length() > 0)
                            title = title + " ";
                        title = title + currentItem.location;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describeItem already wraps its text in listening_to, so the two branches
                    // produce the same style of message.
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;

            default: handled = false;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        else
            return true;
    }


    /**
     * Moves the current track and player state from the service's playlist into a newly loaded
     * one, then hands the new one to the service. When the service's list differs and
     * isSamePlaylist rejects the new one, it returns before the handover. Callers pass
     * this.playlist, which is what isEqualTo compares against.
     */
    private void loadSync(Playlist playlist)
    {
        // Sync the current track and player state of the loaded playlist with the service's playlist.
        if (audioService != null && playlist != null)
        {
            // With no service playlist there is nothing to sync and the new list is handed over as
            // is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verifyState();
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by its location.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOf(currentItem.location);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not valid in the new list, such as -1, leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }

                playlist.playerState = audioService.getPlayerState();
            }

            // Start position 0 keeps the handover from resuming mid-track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One private preferences file holding PLAYLIST_MODE and REPEAT_MODE; savePrefs uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; a stored name that PlaylistMode
     * does not define makes valueOf throw.
     */
    private Playlist.PlaylistMode getModeSetting()
    {
        Playlist.PlaylistMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.PlaylistMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.mode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, stores it and updates
     * the icon. The local playlist is reshuffled whenever shuffle is chosen, but the service's
     * only when its track set differs from the local one.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.mode = mode;
            boolean setsAreEqual = (playlist != null ? servicePlaylist.hasSameTracks(playlist) : false);

            if (mode == Playlist.PlaylistMode.SHUFFLE && !setsAreEqual)
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so getModeSetting reads the new value straight away.
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Toasts appear only for button presses, which pass a message; menu choices pass null.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sequential and unknown modes get the plain shuffle icon in the secondary tint; shuffle keeps
     * the current drawable and switches only the tint to primary.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
    {
        // Update the shuffle icon and color to match the current mode setting.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; as with the shuffle mode, valueOf throws
     * for a name RepeatMode does not define.
     */
    private Playlist.RepeatMode getRepeatSetting()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies the mode to the service and to the playlist, updates the icon and stores it, so the
     * three agree after the call.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Update the repeat icon and color to match the current mode setting.
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons()
    {
        // Both icons follow the stored preferences, not the playlist or service.
        updateShuffleIcon(getModeSetting());
        updateRepeatIcon(getRepeatSetting());
    }

    /**
     * Stores the list scroll position and, with a playlist, its player state and current index in
     * the activity's own preferences; refreshList reads "listIndex" back. Nothing is saved before
     * the layout manager exists.
     */
    private void savePrefs()
    {
        if (layoutManager != null)
        {
            // Save the list position and the playlist state.
            int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as an empty list, and is stored as 0.
            if (startPosition == -1)
                startPosition = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", startPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager's last playlist is set first, because the SAVE intent carries only the filename
     * and the manager saves that stored playlist.
     */
    private void savePlaylistToService()
    {
        Intent saveIntent = new Intent("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.action.SAVE",
            null, this, Audio441193_PlaylistManager.class);
        saveIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.FILENAME",
            "Audio441193_playlist.json");

        Audio441193_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on pause keeps the list position even if the process is killed in the background.
        savePrefs();
        retainingConfig = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The request code is the menu group given to setWithPermission. Only the first result is
     * checked since one permission was requested, and the pending action is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case OPTION_GROUP_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RINGTONE_TYPE_RINGTONE);
                }

                break;
            }

            case OPTION_GROUP_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RINGTONE_TYPE_NOTIFICATION);
                }

                break;
            }

            case OPTION_GROUP_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RINGTONE_TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio441193_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() { }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatchTextColor)
    {
        // -1 means no swatch color; the background stays as it is, but the text colors are still
        // applied.
        if (statusBarColor != -1)
        {
            swatchColor = statusBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * A text color of -1 is resolved from the toolbar theme; if the theme attribute is missing,
     * primaryColor keeps its previous value. The secondary color is derived from the primary
     * through the toolbar theme, and both tint the controls.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int theme_id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme_id != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme_id));
                primaryColor = textColor;
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // Without a toolbar theme the secondary color stays equal to the primary one.
        secondaryColor = primaryColor;
        int theme_id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme_id != 0)
        {
            secondaryColor = ThemeUtils.applyTheme(ThemeUtils.resolveTheme(this, theme_id), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands the service this playlist and asks it to play the current index, or 0
            // without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PLAYER_TYPE",
                        0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, skipping is left to the service;
                // otherwise only the local current track moves and the rows refresh to show it.
                if (isPlaybackActive())
                {
                    Intent skipIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaybackActive())
                {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes with a toast.
                Playlist.PlaylistMode shuffleMode = getModeSetting();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatSetting();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE,
     * so only devices that report no phone radio count as lacking telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * The same click listener serves both buttons, so it must check which button was pressed;
     * dismissing the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                DialogInterface.OnClickListener okListener,
                                DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Turns a RINGTONE_TYPE value into its display label for toast messages.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int  type = 0;
        switch (ringtoneType)
        {
            case RINGTONE_TYPE_RINGTONE:
                type = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                type = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(type);
    }


    /**
     * Before API 23 the write-settings permission comes with installation; from then on
     * Settings.System.canWrite reports whether the user granted it.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true :
            Settings.System.canWrite(this));
    }

    /**
     * Stores the action and, after the user confirms, opens the system write-settings screen for
     * this package; onActivityResult picks the action up again when the screen closes. Declining
     * or cancelling clears it.
     */
    private void requestWriteSettings(final int type, final int  position)
    {
        this.pendingType = type;
        this.pendingIndex = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:" + getPackageName()));
                            // The screen's result code is not used; onActivityResult checks
                            // canWriteSettings again instead.
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Continue the pending action once the write settings permission has been granted.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            // The result code is ignored and the permission rechecked; when granted, the stored
            // action continues through setWithPermission, which may still ask for the storage
            // permission.
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                    setWithPermission(pendingType, pendingIndex);
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores null and empty messages; one toast is created once and reused, so a quick second
     * message replaces the first.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time, and restores the saved
     * scroll position. With a playlist and a service it then handles a pending auto-play, but only
     * while the service is loading or paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio441193));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start playing the requested item after the list is refreshed (or loaded initially).
        if (playlist != null && audioService != null)
        {
            // A pending track index is consumed even when the service state prevents playing it,
            // so it is tried at most once here.
            if (autoPlayTrack >= 0)
            {
                boolean equalService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isLoading() || (audioService.isPaused() && !equalService))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-start the flag is left as it is.
                if (!autoStartPending)
                    return;

                boolean equalService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isLoading() || (audioService.isPaused() && !equalService))
                    playTrack(0);
            }

            autoStartPending = false;
        }
    }

    /**
     * Starts the blinking used while paused; stopBlink needs the time view, and when stopping it
     * leaves the label visible.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the control state from the service. With no service or another playlist in it,
     * everything is reset and the title reads no_track. Otherwise the bar gets the duration as its
     * maximum, the current position and times are shown, polling starts while playing, and the
     * seek listener is attached.
     */
    private void updatePlaybackUi()
    {
        // Update the amount that has loaded so far, and the current playback position.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The early return also skips attaching the seek listener, so the disabled bar has no
            // listener set here.
            if (audioService == null || !isPlaybackActive())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the current one only when there is no title view or
                // the title reads no_track, so an error or status text is not overwritten.
                if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int seekPosition = audioService.getPosition();
                String time = "0:00";

                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    time = TimeUtils.formatTime(seekPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                setCurrentTime(time);

                int maximum = audioService.getDuration();
                time = "0:00";

                // A duration of -1 means unknown and shows "0:00".
                if (maximum != -1)
                {
                    time = TimeUtils.formatTime(maximum);
                }

                setTotalTime(time);

                // Starts the once-a-second polling loop; progressRunnable keeps it going while the
                // service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act: the service seeks only while it plays this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackActive())
                                audioService.seekTo(progress);

                            // Update the mm:ss time to match the new progress.
                            setCurrentTime(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                }
            );

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * A true argument still becomes false unless the service plays this playlist; when playing,
     * pause is shown and play hidden, otherwise the reverse.
     */
    private void updateControls(boolean playing)
    {
        playing = (playing && isPlaybackActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the service exists and holds a playlist that this screen's playlist reports
     * as the same.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Makes the index current in the local playlist, then, when the adapter has an item at that
     * index and the service exists, hands the service the playlist and asks it to play that index.
     * The title view is cleared so it is looked up again.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The adapter supplies the item; without an adapter nothing is played, although the local
        // index has already changed.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TRACK_INDEX",
                index);
            startService(playIntent);

            titleView = null;

            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the controls once the connection arrives.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service once; bindRequested blocks a second bind while the first is
        // pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PLAYER_TYPE",
                0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; cacheBound also marks a bind still pending.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.STATE_CHANGED");
            filter.addAction("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to the three filters alike.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the playback ui if the service is currently playing.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is still
        // saving or expanding it.
        if (playlistExpandable && !Audio441193_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToService();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when the connection exists or is still pending; the audio service reference
        // itself is kept until onDestroy.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after a restart.
        titleView = null;
        seekBar = null;

        // Stopping the spinner here clears startProgressPending as well.
        stopRefresh();
    }

    /**
     * Shows the progress layout on the refresh item, or remembers the request until
     * onCreateOptionsMenu finds the item.
     */
    private void startRefresh()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else
        {
            // The refresh item isn't available yet; start when the menu is created.
            startProgressPending = true;
        }
    }

    /**
     * Removes the spinner and drops any pending request for one.
     */
    private void stopRefresh()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressPending = false;
    }

    /**
     * A null location is never new, so a stream without a location shows empty info instead of
     * fetching metadata.
     */
    private boolean isNewLastHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is running, so onCreate can tell from its
        // presence whether to reopen the lookup.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view, so the saved value follows the user's scrolling,
        // not the value at the last prepare.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Order matters: the broadcast manager must exist before onStart registers receivers, the
        // controls stub is inflated before the buttons are looked up, and the recycler needs its
        // layout manager before refreshList binds an adapter.
        setToolbarTitle(R.string.Audio441193_activity_title);

        // Inflate controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a view stub; setInflatedId(View.NO_ID) gives the inflated layout
        // no id of its own, and the stub is hidden when inflation returns nothing.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View layout = musicControls.inflate();

            if (layout == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton) findViewById(R.id.next);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setOnClickListener(this);

        // Layout manager must be set for recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the recycler that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the saved state holds a track being looked up; it and showingTrackInfo decide
        // the maximum age passed to loadPlaylist.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; onServiceConnected or refreshList starts it once
            // both sides are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built straight from the resource arrays and shown.
        if (!Audio441193_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability depends on the track type and file arrays only.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio441193_track_types, R.array.Audio441193_track_files);
            if (playlistExpandable)
            {
                this.needRefreshAction = true;

                // Reload a saved playlist if it is younger than a day.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A playlist that cannot expand is built here without the manager, with the saved
                // modes and this class's name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.source = "Audio441193/playlist_866627_681005_441193";
                builder = builder.withResources(this, R.array.Audio441193_track_files, R.array.Audio441193_track_titles,
                    R.array.Audio441193_track_descriptions, R.array.Audio441193_track_types);

                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.mode = getModeSetting();
                builder.repeatMode = getRepeatSetting();
                builder.id = getClass().getName();
                this.playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, the playlist arrives later through
            // PlaylistManagerReceiver. Only a fresh start recomputes the flags, since a restored
            // state already carried them, and a running expansion shows the spinner.
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio441193_track_types, R.array.Audio441193_track_files);

            if (Audio441193_PlaylistManager.isExpanding(this))
                startRefresh();
        }

        // The volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, parentLayout);

        // The display rotation is recorded when the activity is created.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply default theme colors (to be overriden later if possible)
        applyThemeColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle/repeat items matching the preferences
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        // The submenus are checked from the stored preferences each time the menu is shown, so
        // they follow changes made with the buttons.
        if (modeMenuItem != null)
        {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.PlaylistMode shuffleMode = getModeSetting();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int modeItemId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem shuffleItem = submenu.findItem(modeItemId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null)
        {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatSetting();

                // Defaults to the off item, so a mode outside the two cases below checks repeat
                // off.
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = submenu.findItem(modeItemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a restart an expandable playlist is refreshed from the manager's last status:
        // EXPANDED expands again, and SAVED reloads the file within the one-day age limit.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio441193_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Reconciles the cache records with the files on disk and the current playback on a background
     * thread, then refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute; doInBackground reads the activity's fields through it.
         */
        Audio441193 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Sync the cache status of the playlist's tracks.
            boolean changed = false;
            // Nothing is synced without both a playlist and a bound cache service; the result is
            // then false and the list is not refreshed.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // The settings are read once before the loop, so one pass sees the same values
                // throughout.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                // With an audio service present, playing state is synced as well; the branch below
                // only reconciles cached flags.
                if (activity.audioService != null)
                {
                    // When the service is on another playlist, an empty item stands in for the
                    // current one so that no track here matches it.
                    boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop end a long pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.location;

                            boolean isCurrentItem = audioItem.isSameItem(currentItem);

                            // Only tracks the cache service already records are reconciled.
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Sync cached status
                                if (cacheItem.cached)
                                {
                                    // A track marked cached counts as missing when caching is
                                    // disabled or its file is gone, and is then unmarked.
                                    boolean exists = (cachingEnabled && activity.cachedFileExists(cacheItem.path));

                                    if (!exists)
                                    {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A track whose download finished but is not yet marked cached
                                    // becomes cached if its file exists; otherwise its status
                                    // returns to NONE.
                                    boolean exists = (cachingEnabled && activity.cachedFileExists(cacheItem.path));

                                    if (exists)
                                    {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                // Start queued downloads, or clear the playing status of non-current tracks.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued tracks start downloading only when auto-download is on,
                                // and never for streams or items that are not downloadable. A
                                // track still marked playing or streaming that is not the
                                // service's current one is set to STOPPED.
                                if (queueEnabled && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isStream())
                                        activity.cacheService.downloadFile(audioItem.location);
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!inPlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (inPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.updateStatus(url, CacheItem.CacheStatus.STREAMING);
                                    else
                                        activity.cacheService.updateStatus(url, CacheItem.CacheStatus.PLAYING);
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // status, and changed is not set for it.
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    activity.cacheService.updateStatus(url, CacheItem.CacheStatus.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached flags are reconciled; the continue
                    // statements skip tracks that need no change, so changed is set only when a
                    // record was altered.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.location;

                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Sync cached status
                                if (cacheItem.cached)
                                {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.path))
                                        continue;

                                    activity.cacheService.setCached(url, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;

                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.path))
                                    {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is refreshed only when the task was not cancelled and changed a record.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }
}
