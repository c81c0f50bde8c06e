/*
 * Tests Playlist directly, outside any service: the shuffle order, a save and load round trip
 * through PlaylistLoader, and building from a web .m3u. The round trip sets every field to a
 * non-default value before saving, so any field that fails to load back shows up in the
 * comparison. The web test serves the .m3u from a JDK HttpServer on loopback and always stops the
 * server in a finally block.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The playlist rules that can break: shuffling, saving and loading, web playlist files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist playlist = AppTracks.playlist(app);
        playlist.mode = Playlist.PlaylistMode.SHUFFLE;
        // Shuffling builds the order that advance follows in SHUFFLE mode.
        playlist.shuffle();

        List<Integer> played = new ArrayList<>();
        // Without repeat, advance returns false once the shuffled order is used up; the sorted
        // result must be exactly 0, 1, 2, so each of the three tracks is visited once.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        List<Integer> sorted = new ArrayList<>(played);
        Collections.sort(sorted);
        assertEquals(asList(0, 1, 2), sorted);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, one more advance wraps to the first index of the same shuffled order
        // rather than ending.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(played.get(0), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void aSavedPlaylistLoadsBackWhole() throws IOException {
        Playlist playlist = AppTracks.playlist(app);
        // Each field gets a value unlike its default, so a field dropped on save or load shows up
        // below.
        playlist.timestamp = 1234L;
        playlist.albumArtResId = 56;
        playlist.albumId = 78L;
        playlist.category = "Tones";
        playlist.mode = Playlist.PlaylistMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.playerState = AudioService.PlayerState.Paused;
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).year = "2018";
        // save stamps its own time, so the loaded timestamp must be at least this.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open reads the file's header, including the save timestamp, before read builds the
        // playlist.
        loader.open(app, "round.json");
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.read(app);
        assertTrue(loaded.isEqualTo(playlist));
        // Comparing all fields as one list of strings shows every mismatch in a single failure.
        assertEquals(asList(playlist.title, playlist.folder, "1234", "56", "78", "Tones", "SHUFFLE", "ONE_TRACK", "Paused"),
                asList(loaded.title, loaded.folder, "" + loaded.timestamp, "" + loaded.albumArtResId,
                        "" + loaded.albumId, loaded.category, loaded.mode.name(), loaded.repeatMode.name(),
                        loaded.playerState.name()));
        AudioItem item = loaded.getItem(1);
        assertEquals(asList("Tone B", "A short tone at 554 Hz", "tone_b.wav", "ASSET", "Artist", "Album", "2018"),
                asList(item.title, item.description, item.location, item.trackType.name(), item.artist,
                        item.album, item.year));
    }

    /**
     * A web .m3u on a local server: its lines are read relative to its URL; one that can't be
     * fetched fails the build.
     */
    @Test
    public void aWebPlaylistFileExpandsIntoWebFiles() throws IOException {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // One '#' line, one relative path, one blank line and one absolute URL; only the
                // two paths become tracks.
                byte[] body = "#EXTM3U\nsongs/one.mp3\n\nhttp://127.0.0.1/two.mp3\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist playlist = AppTracks.builder(app).addTracks(new String[] {base + "/list.m3u"},
                    new String[] {"Web"}, new String[] {"On the web"}, new String[] {"playlist"}).build();
            // The relative line resolves against the list's URL, base plus "/songs/one.mp3"; the
            // absolute URL is kept as given.
            assertEquals(asList(base + "/songs/one.mp3", "http://127.0.0.1/two.mp3"),
                    asList(playlist.getLocation(0), playlist.getLocation(1)));
            // A track's title comes from its file name, while the description carries over from
            // the playlist row.
            assertEquals(asList("one.mp3", "FILE", "On the web"), asList(playlist.getItem(0).title,
                    playlist.getItem(0).trackType.name(), playlist.getItem(0).description));
            assertFalse(playlist.isValidIndex(2));

            // The server has no context for this path, so it answers 404 and build returns null.
            assertNull(AppTracks.builder(app).addTracks(new String[] {base + "/missing.m3u"},
                    new String[] {"Web"}, new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            // Stopped with no delay, in finally so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
