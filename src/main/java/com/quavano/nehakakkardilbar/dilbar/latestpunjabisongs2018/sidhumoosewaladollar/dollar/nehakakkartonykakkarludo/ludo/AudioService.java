/*
 * Plays the tracks with MediaPlayer through the states Stopped, Preparing, Playing and Paused, and
 * announces each change as a local broadcast. Playback starts in play(), which makes a new player,
 * chooses an asset, a cached file or the URL as its source, and prepares it asynchronously; the
 * listeners then start the track or advance to the next one. A PLAY for a playlist the service
 * doesn't hold is parked in the pending fields while a load intent goes to the playlist manager.
 * The manager reports back through the static running reference, and the result is posted to the
 * main thread, or a failure broadcast drops the wait.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. The screen binds it, hands it its playlist
 * and sends it PLAY, PAUSE, STOP, PREV and NEXT; the service answers with local broadcasts. At a
 * track's end it moves on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service
{
    /**
     * play() moves to Preparing, the prepared listener to Playing, pause and resume switch between
     * Playing and Paused, and stop, fail or the end of the list return to Stopped.
     */
    public enum PlayerState
    {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Starts every action, extra and broadcast name; the broadcasts go through
     * LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String PREFIX = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.";

    /**
     * The action of the intent the screen binds with.
     */
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The running service, for the playlist managers' static calls; null when none runs.
     */
    private static volatile AudioService running;

    /**
     * Where the next prepared track starts, in milliseconds. Used once.
     */
    public int startPosition;

    /**
     * Bound to the main looper, so playlists delivered from a manager's worker thread are handled
     * on the same thread as the player callbacks and the commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Null when stopped; play() sets it before any player exists, so fail() can read its title.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Taken from the bind or PLAY intent, kept when the intent has none, and sent with every state
     * broadcast.
     */
    private int playerType;
    /**
     * True only when setDataSource fell through to the item's URL.
     */
    private boolean streaming;

    /**
     * Set while a PLAY waits for its playlist to be loaded; the screen clears it when it takes
     * playback over.
     */
    private boolean autoPlay;
    /**
     * The PLAY that waits for a load: the playlist id it names, the index to start at, and a title
     * to show while loading and to put in the error message.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    /**
     * The manager could not load the playlist a PLAY waits for.
     */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            dropPendingPlay();
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // A one-shot start offset: with 30000 the track begins at 30 s, and being reset to 0
            // makes the next track begin at 0.
            if (startPosition > 0)
                mp.seekTo(startPosition);
            startPosition = 0;

            mp.start();
            setState(PlayerState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // The playlist decides the next track from its repeat and shuffle modes; false means
            // nothing follows, so playback stops.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
                play(playlist.getCurrentIndex());
            else
                stop();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            fail();
            // Returning true marks the error as handled, so MediaPlayer doesn't also call the
            // completion listener.
            return true;
        }
    };

    /**
     * The managers call this on their worker thread with a playlist they loaded; a PLAY waiting
     * for it plays on the main thread.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        // The same delivery path as onPlaylistExpanded; the pending PLAY's checks decide whether
        // it plays.
        deliver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist)
    {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist)
    {
        // running is read once into a local, so a service that is destroyed meanwhile doesn't turn
        // the check and the post into two different reads.
        final AudioService service = running;
        // Deliveries with no running service or no playlist are dropped.
        if (service != null && playlist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playLoaded(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published only after the broadcaster exists, since a delivered playlist leads to
        // broadcasts.
        running = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so managers stop posting playlists to a service that is going away.
        running = null;
        // Unregistering a receiver that was never registered does nothing in
        // LocalBroadcastManager, so this works whether or not a PLAY was waiting.
        broadcaster.unregisterReceiver(loadFailedReceiver);
        release();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A bind intent without the extra keeps the earlier player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * A PLAY without a track index plays the first track; one for the paused track resumes it;
     * one naming a playlist this service doesn't hold loads that playlist first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null ? intent.getAction() : null);

        if (ACTION_PLAY.equals(action))
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // A negative index is clamped: -3 becomes 0.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A different playlist id takes precedence over everything else. A PLAY while paused
            // resumes only if the requested index is the current track: paused on track 2, PLAY 2
            // resumes, while PLAY 3 starts track 3 from the beginning.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                waitForPlaylist(intent, playlistId, index);
            else if (state == PlayerState.Paused && playlist != null && currentItem.isSameItem(playlist.getItem(index)))
                resume();
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREV.equals(action))
        {
            // previous() returns false when there is no earlier track; nothing changes then.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action))
        {
            // MANUAL tells the playlist that a user skipped, as opposed to TRACK_ENDED from the
            // completion listener.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }

        // A command service that is killed is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Sends the PLAY's load intent to the playlist manager and listens, under the manager's
     * prefix, for its failure; the manager hands a loaded playlist to onPlaylistLoaded.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index)
    {
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        // The screen shows the requested title while the playlist loads.
        sendNowPlaying(pendingTitle);

        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first means a second waiting PLAY replaces the earlier filter instead of
        // adding to it.
        broadcaster.unregisterReceiver(loadFailedReceiver);
        broadcaster.registerReceiver(loadFailedReceiver, filter);

        try
        {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled load intent is handled like a failed load.
            dropPendingPlay();
        }
    }

    private void playLoaded(Playlist loaded)
    {
        // The playlist is taken only while the wait is still open, for the id asked for, and if
        // the index can be played. A playlist "a" that arrives while "b" is awaited is ignored,
        // and the failure receiver stays registered.
        if (autoPlay && pendingPlaylistId.equals(loaded.id) && loaded.isPlayable(pendingIndex))
        {
            autoPlay = false;
            broadcaster.unregisterReceiver(loadFailedReceiver);
            // Replaces whatever playlist the service held.
            playlist = loaded;
            play(pendingIndex);
        }
    }

    private void dropPendingPlay()
    {
        // Always unregistered, but the error is sent only if still waiting, so a failure after the
        // screen took over stays silent.
        broadcaster.unregisterReceiver(loadFailedReceiver);
        if (autoPlay)
        {
            autoPlay = false;
            sendError(pendingTitle);
        }
    }

    /**
     * Nothing happens without a playlist or for an index it can't play.
     */
    private void play(int index)
    {
        // An unplayable request leaves the current player as it is.
        if (playlist == null || !playlist.isPlayable(index))
            return;

        // The old player is released before its replacement is built, so at most one exists.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Reset here; setDataSource sets it again only for the URL case.
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        try
        {
            setDataSource(currentItem);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // fail() reports the item set above and leaves the service Stopped.
            fail();
            return;
        }

        // TRACK_CHANGED goes out before the Preparing state, and the prepared listener later moves
        // to Playing.
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        sendNowPlaying(currentItem.title);
        // Preparing asynchronously keeps a network source from blocking the main thread; the
        // prepared listener starts playback.
        player.prepareAsync();
    }

    /**
     * A bundled track plays from the playlist's asset folder, a URI that the screen's current
     * cache holds from its cached file, anything else from its URL.
     */
    private void setDataSource(AudioItem item) throws IOException
    {
        // Only the map registered as "audio_cache.dat" is consulted; it is null when no such map
        // is registered, and every non-asset then plays from its URL.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");

        if (item.isAsset())
        {
            AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.location));
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Closed as soon as the player has been given the descriptor, offset and length.
            afd.close();
        }
        else if (map != null && map.isCached(item.location))
        {
            // The location is the cache key, and the cached copy plays from its local path.
            player.setDataSource(map.getPath(item.location));
        }
        else
        {
            player.setDataSource(item.location);
            streaming = true;
        }
    }

    private void resume()
    {
        // Reached only from a Paused PLAY, so a player exists.
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause()
    {
        // A pause while Preparing or Stopped is ignored.
        if (state == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        // Stopped is broadcast even when the service was already stopped.
        release();
        currentItem = null;
        streaming = false;
        setState(PlayerState.Stopped);
    }

    private void fail()
    {
        // The title is read before stop() clears currentItem.
        String title = currentItem.title;
        stop();
        sendError(title);
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            // Null marks "no player", which release() and the next play() rely on.
            player = null;
        }
    }

    /**
     * The playlist's player state follows the service's.
     */
    private void setState(PlayerState newState)
    {
        state = newState;
        // Kept on the playlist too, so whoever holds the playlist sees the same state.
        if (playlist != null)
            playlist.playerState = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void sendNowPlaying(String text)
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String title)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message is the formatted string resource with the track title filled in.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, title));
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        // Swapping the playlist neither stops the current track nor changes currentItem.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        // The screen clears this to take playback over; a playlist that arrives later is then
        // ignored, and a failed load reports no error.
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    /**
     * No track is under way yet: the service is stopped or still preparing one. The screen starts a
     * requested track only then, so a playing one is not restarted.
     */
    public boolean isLoading()
    {
        return state == PlayerState.Stopped || state == PlayerState.Preparing;
    }

    /**
     * The track plays from its URL, not from assets or the cache.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * A prepared track, playing or paused.
     */
    public boolean hasTrack()
    {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public String getTrackTitle()
    {
        return (currentItem != null ? currentItem.title : "");
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public int getPosition()
    {
        // -1 while stopped or preparing, when there is no prepared track to ask.
        return (hasTrack() ? player.getCurrentPosition() : -1);
    }

    public int getDuration()
    {
        return (hasTrack() ? player.getDuration() : -1);
    }

    public void seekTo(int position)
    {
        if (hasTrack())
        {
            player.seekTo(position);

            // POSITION_CHANGED goes out only when a seek actually happened.
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist.PlaylistMode getPlaylistMode()
    {
        // Without a playlist, sequential order and no repeat are reported.
        return (playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL);
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Ignored without a playlist.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /**
     * The screen builds its command intents from these action names.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
