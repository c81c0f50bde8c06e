package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The screen's cache actions (context groups 11 to 19) and its cache sync task. The saved playlist
 * holds a web file on a server on 127.0.0.1 and a bundled tone; the test does the system's part
 * (binding, handing started intents to the services, running each download in its downloader)
 * and runs AsyncTasks at once, their results on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio441193CacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private HttpServer server;
    private String song;
    private AudioService audio;
    private Audio441193_PlaylistManager manager;
    private AudioCacheService cache;
    private ActivityController<Audio441193> controller;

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
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "fd@" + offset;
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        audio = create(AudioService.class);
        manager = create(Audio441193_PlaylistManager.class);
        cache = create(AudioCacheService.class);
        Intent intent = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), audio.onBind(intent));
    }

    /**
     * Ends the screen and the services, so their receivers leave the app-wide LocalBroadcastManager.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop(0);
    }

    private <T extends Service> T create(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    /**
     * Opens the screen with the cache service bound, or with its bind refused.
     */
    private void open(boolean bound) {
        Intent intent = new Intent(app, AudioCacheService.class);
        if (bound) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), cache.onBind(intent));
        } else {
            shadowOf(app).declareComponentUnbindable(intent.getComponent());
        }
        controller = Robolectric.buildActivity(Audio441193.class).setup();
        run();
    }

    /**
     * Hands the started intents to their services until none is left; the cache's bind intent
     * (Robolectric queues it too) and the cache files' loaders and savers are left out.
     */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio441193_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class).get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void select(int group, int position) {
        controller.get().onContextItemSelected(new RoboMenu(app).add(group, position, 0, ""));
        run();
    }

    /**
     * The user leaves the screen and comes back: the cache service connects again.
     */
    private void reconnect() {
        controller.pause().stop().restart().resume();
        run();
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
