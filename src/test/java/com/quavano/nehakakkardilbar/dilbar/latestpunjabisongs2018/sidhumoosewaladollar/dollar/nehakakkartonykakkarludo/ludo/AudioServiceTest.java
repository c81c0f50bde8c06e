/*
 * Drives the playback service under Robolectric by calling onStartCommand with play, pause, next
 * and previous intents and idling the main looper, as a screen would. The checks read the state
 * and error broadcasts it sends through LocalBroadcastManager, plus its track title, duration and
 * streaming flag. setUp gives every media source a 1000 ms length and records each source asked
 * for, so advancing the clock one second ends a track. The cache test and the manager tests set
 * static state (the cache map, the managers' playlists), so the cache test clears its map in a
 * finally block.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service started as the screen starts it; ShadowMediaPlayer plays every source for
 * one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The STATE_CHANGED states and ERROR messages, in order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every DataSource the shadow media player was asked about, in order; the cache test expects
     * exactly the URL and then the cached file.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * The tests read its three tracks as "Tone A", "Tone B" and index 2 titled "tone_c.wav";
     * several tests assert on this object's fields because the service writes state back onto it.
     */
    private final Playlist playlist = AppTracks.playlist(app);
    /**
     * Built fresh in setUp for each test; only created, never started by the system, so every
     * command arrives through send or a direct onStartCommand.
     */
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                sources.add(source);
                // Duration 1000 ms and no preparation delay, so a track is prepared as soon as the
                // looper idles and ends when playToEnd advances the clock 1000 ms.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Asset tracks play from a file descriptor, which ShadowMediaPlayer names by its offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "fd@" + offset;
            }
        });
        IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
        filter.addAction(BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state change carries EXTRA_STATE; any other matched intent is taken as an
                // error and its message is stored, so both kinds land in one list in arrival
                // order.
                events.add(intent.hasExtra(EXTRA_STATE) ? intent.getStringExtra(EXTRA_STATE)
                        : intent.getStringExtra(EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private void send(String action, int index) {
        // The track index rides on every action, and startId 1 is reused; idling afterwards lets
        // posted preparation and broadcasts run before a test asserts.
        service.onStartCommand(new Intent(action, null, app, AudioService.class)
                .putExtra(EXTRA_TRACK_INDEX, index), 0, 1);
        idle();
    }

    private void idle() {
        // Runs only what is due now without moving the clock, so a started one-second track is
        // never finished by this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the current track to its end.
     */
    private void playToEnd() {
        // 1000 ms matches the duration from setUp, so the completion callback fires and the
        // service applies the repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsABundledTrack() {
        service.setPlaylist(playlist);
        // Index 1 is "Tone B"; the asset plays locally, so no streaming, and its duration is the
        // provider's 1000.
        send(service.getPlayAction(), 1);

        assertEquals(asList("Preparing", "Playing"), events);
        assertEquals("Tone B", service.getTrackTitle());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pausesAndResumes() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertEquals(PlayerState.Paused, playlist.playerState);

        // Playing again after a pause resumes rather than re-preparing: no second "Preparing" in
        // the events.
        send(service.getPlayAction(), 0);
        assertEquals(asList("Preparing", "Playing", "Paused", "Playing"), events);
        assertEquals(PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        service.setPlaylist(playlist);
        // Starts on index 2, the last of three tracks, so next and previous hit both ends of the
        // list.
        send(service.getPlayAction(), 2);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, next at the last track stays on index 2.
        send(service.getNextAction(), 0);
        assertEquals("tone_c.wav", service.getTrackTitle());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, next wraps 2 to 0 ("Tone A"), and previous wraps 0 back to 2.
        send(service.getNextAction(), 0);
        assertEquals("Tone A", service.getTrackTitle());
        send(service.getPrevAction(), 0);
        assertEquals("tone_c.wav", service.getTrackTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK doesn't hold a manual previous in place: it moves from 2 to 1 ("Tone B").
        send(service.getPrevAction(), 0);
        assertEquals("Tone B", service.getTrackTitle());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPrevAction(), 0);
        // With OFF, previous goes 1 to 0, and a second previous at index 0 stays there.
        send(service.getPrevAction(), 0);
        assertEquals("Tone A", service.getTrackTitle());
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        // At a track's end, ONE_TRACK replays index 2, ALL_TRACKS then wraps it to 0, and OFF
        // moves 0 to 1 ("Tone B").
        playToEnd();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playToEnd();
        assertEquals("Tone B", service.getTrackTitle());
        send(service.getPlayAction(), 2);
        playToEnd();
        // Ending the last track with OFF stops playback, and the duration then reads -1.
        assertEquals(PlayerState.Stopped, service.getPlayerState());
        assertEquals(-1, service.getDuration());
    }

    /**
     * A web file plays from its URL until the screen's current cache holds it, then from its file.
     */
    @Test
    public void playsACachedWebFileFromItsFile() {
        String url = "http://127.0.0.1/tone.wav";
        // addTracks takes parallel arrays of locations, titles, descriptions and types; the empty
        // description is never checked.
        service.setPlaylist(AppTracks.builder(app).addTracks(new String[] {url}, new String[] {"Web tone"},
                new String[] {""}, new String[] {"file"}).build());
        AudioCacheMap map = new AudioCacheMap(null);
        // Registered under the name the service consults, with an empty map, so the first play
        // finds nothing cached and streams.
        AudioCacheService.putCache("audio_cache.dat", map);
        try {
            send(service.getPlayAction(), 0);
            assertTrue(service.isStreaming());

            // Once the map gives the URL a local path and marks it cached, a new play switches to
            // the file; the map is the same object the service holds.
            map.setPath(url, "/cache/tone.wav");
            map.setCached(url, true);
            send(service.getPlayAction(), 0);
            assertFalse(service.isStreaming());
            assertEquals(asList(DataSource.toDataSource(url), DataSource.toDataSource("/cache/tone.wav")), sources);
        } finally {
            // The map is static, so it is cleared even when an assertion fails, keeping it away
            // from later tests.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    /**
     * The autoplay intent of the screen's download-and-play, for a playlist the service doesn't
     * hold: the manager loads it first, or reports that it can't.
     */
    @Test
    public void downloadAndPlayLoadsItsPlaylistFirst() {
        // The service was given no playlist, so this intent must carry the playlist id, the
        // manager's action prefix, a title for error messages and a PendingIntent wrapping the
        // manager's load intent for AppTracks.FILE.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA_TRACK_INDEX, 1).putExtra(EXTRA_PLAYER_TYPE, 0)
                .putExtra(EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio441193_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA_TITLE, "Tone B")
                .putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                        Audio441193_PlaylistManager.createLoadIntent(app, AppTracks.FILE), 0));
        Audio441193_PlaylistManager manager =
                Robolectric.buildService(Audio441193_PlaylistManager.class).create().get();

        service.onStartCommand(play, 0, 1);
        // The service sends the load intent; the test hands the next started intent to the manager
        // itself.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        idle();
        // Nothing has been saved yet, so the load fails and the service reports it with the title
        // from EXTRA_TITLE.
        assertEquals(asList("Unable to play Tone B"), events);

        // Saving the playlist to AppTracks.FILE lets the second load find it.
        Audio441193_PlaylistManager.setLastPlaylist(playlist);
        manager.onHandleIntent(new Intent(Audio441193_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio441193_PlaylistManager.EXTRA_FILENAME, AppTracks.FILE));
        events.clear();
        // startId 2 marks a second command; the events were cleared so only this attempt's
        // broadcasts are compared.
        service.onStartCommand(play, 0, 2);
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        idle();
        assertEquals(asList("Preparing", "Playing"), events);
        assertEquals("Tone B", service.getTrackTitle());
        // The service adopts the loaded playlist, identified by the same id.
        assertEquals(playlist.id, service.getPlaylist().id);
    }

    /**
     * A PLAY waiting for its playlist while a manager expands it plays from the expanded list: the
     * .m3u row's track, which the skeleton doesn't have.
     */
    @Test
    public void eachManagerHandsAWaitingPlayTheExpandedPlaylist() {
        Audio441193_PlaylistManager manager =
                Robolectric.buildService(Audio441193_PlaylistManager.class).create().get();
        Audio441174_PlaylistManager copy = Robolectric.buildService(Audio441174_PlaylistManager.class).create().get();
        for (String prefix : asList(Audio441193_PlaylistManager.getActionPrefix(), Audio441174_PlaylistManager.getActionPrefix())) {
            // For each manager, a skeleton with the app's arrays unexpanded and that manager's
            // prefix as its id; it lacks the track at index 2.
            Playlist.PlaylistBuilder skeleton = AppTracks.builder(app);
            skeleton.id = prefix;
            // The PLAY asks for index 2 and names the manager by prefix, so it must wait for that
            // manager's expanded playlist.
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA_TRACK_INDEX, 2)
                    .putExtra(EXTRA_PLAYLIST_ID, prefix).putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, prefix)
                    .putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                            Audio441193_PlaylistManager.createLoadIntent(app, AppTracks.FILE), 0)), 0, 1);
            if (prefix.equals(Audio441193_PlaylistManager.getActionPrefix())) {
                Audio441193_PlaylistManager.setLastPlaylist(skeleton.build());
                // Each manager keeps its playlist under its own static name (last versus current),
                // and the expand intent carries the app's arrays under that manager's own extra
                // key.
                manager.onHandleIntent(AppTracks.expand(new Intent(Audio441193_PlaylistManager.ACTION_EXPAND),
                        Audio441193_PlaylistManager.EXTRA_FILES_RES_ID));
            } else {
                Audio441174_PlaylistManager.setCurrentPlaylist(skeleton.build());
                copy.onHandleIntent(AppTracks.expand(new Intent(Audio441174_PlaylistManager.ACTION_EXPAND),
                        Audio441174_PlaylistManager.EXTRA_FILES_RES_ID));
            }
            idle();
            assertEquals(prefix, service.getPlaylist().id);
            // Index 2 now resolves to the .m3u row's track, which only exists after the expansion.
            assertEquals("tone_c.wav", service.getTrackTitle());
        }
    }
}
