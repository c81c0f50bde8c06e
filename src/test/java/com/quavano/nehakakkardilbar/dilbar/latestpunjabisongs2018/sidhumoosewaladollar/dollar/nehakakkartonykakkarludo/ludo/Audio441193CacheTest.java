package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executor;

/**
 * The screen's cache actions (context groups 11 to 19) and its cache sync task. The saved playlist
 * holds a web file on a server on 127.0.0.1 and a bundled tone; ScreenHarness does the system's
 * part, and the test runs AsyncTasks at once, their results on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio441193CacheTest {
    /**
     * Also hands the cache service its intents and runs each download in its downloader; the
     * cache's bind intent (Robolectric queues it too) and the cache files' loaders and savers are
     * left out.
     */
    @Rule
    public final ScreenHarness h = new ScreenHarness() {
        @Override
        void other(Intent intent) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class).get().onHandleIntent(intent);
            }
        }
    };
    private final Application app = h.app;
    private HttpServer server;
    private String song;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 1000);
                exchange.getResponseBody().write(new byte[1000]);
                exchange.close();
            }
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        new Playlist.PlaylistLoader(AppTracks.builder(app).addTracks(new String[] {song, "tone_a.wav"},
                new String[] {"Song", "Tone A"}, new String[] {"", ""}, new String[] {"file", "asset"}).build())
                .save(app, AppTracks.FILE);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        audio = h.audio;
        cache = h.cache;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Opens the screen with the cache service bound, or with its bind refused.
     */
    private void open(boolean bound) {
        if (!bound) {
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        }
        h.open(null);
    }

    private void select(int group, int position) {
        h.screen().onContextItemSelected(new RoboMenu(app).add(group, position, 0, ""));
        h.run();
    }

    /**
     * The user leaves the screen and comes back: the cache service connects again.
     */
    private void reconnect() {
        h.controller.pause().stop().restart().resume();
        h.run();
    }

    @Test
    public void boundDownloadAndPlayDeleteDownloadForget() {
        open(true);
        select(11, 0);
        File file = new File(cache.getCachePath(song));
        assertEquals(1000, file.length());
        assertTrue(audio.isPlaying() && !audio.isStreaming());
        assertEquals("Song", audio.getTrackTitle());

        select(19, 0);
        assertFalse(file.exists() || cache.isCached(song));
        select(12, 0);
        assertTrue(file.exists() && cache.isCached(song));
        select(13, 0);
        assertFalse(file.exists() || cache.isTracked(song));
    }

    @Test
    public void unboundTheIntentsReachTheCacheService() {
        open(false);
        select(12, 1);
        assertFalse(cache.isTracked("tone_a.wav"));

        select(11, 0);
        File file = new File(cache.getCachePath(song));
        assertTrue(file.exists() && cache.isCached(song));
        assertEquals("Song", audio.getTrackTitle());
        select(19, 0);
        assertFalse(file.exists() || cache.isCached(song));
        // Forgetting has no intent: the entry stays.
        select(13, 0);
        assertTrue(cache.isTracked(song));
        select(12, 0);
        assertTrue(file.exists() && cache.isCached(song));
    }

    @Test
    public void playEnqueuePauseResetPositionStop() {
        open(true);
        select(14, 1);
        assertEquals("Tone A", audio.getTrackTitle());
        select(16, 1);
        assertTrue(audio.isPaused());

        select(15, 0);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        cache.updateProgress(song, 500);
        assertTrue(audio.getPosition() >= 500);
        select(18, 0);
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getCacheItem(song).progress);

        select(17, 0);
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
    }

    /**
     * Each time the cache service connects, the sync task checks the cached flags against the files.
     */
    @Test
    public void theSyncTaskFollowsTheCachedFiles() {
        open(true);
        select(12, 0);
        File file = new File(cache.getCachePath(song));
        reconnect();
        assertTrue(cache.isCached(song));

        // Downloaded but not flagged: the flag comes back while the file is there.
        cache.setCached(song, false);
        reconnect();
        assertTrue(cache.isCached(song));

        assertTrue(file.delete());
        reconnect();
        assertFalse(cache.isCached(song));
    }
}
