/*
 * Tests the Audio441193 playlist manager and its Audio441174 copy by calling onHandleIntent and
 * onStartCommand directly, doing the system's part. Broadcasts matched by listen pile up in
 * received, and delivered idles the main looper and drains them. The tests cover load statuses
 * (not found, fresh, stale), expanding then saving, saving with no playlist, cancellation, and the
 * copy's own action names. Static playlists set through setLastPlaylist and setCurrentPlaylist
 * carry between calls, along with the saved file in the app's files directory.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441193_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Both playlist managers, driven with the screen's intents; the test does the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast matched by listen's filters, held until delivered hands them over.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * JUnit makes a new instance per test, so each test gets a freshly created manager.
     */
    private final Audio441193_PlaylistManager manager =
            Robolectric.buildService(Audio441193_PlaylistManager.class).create().get();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // A broadcast carrying the default category matches only if the filter lists it;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Delivers the broadcasts so far and hands them over.
     */
    private List<Intent> delivered() {
        // LocalBroadcastManager delivers through the main looper, so nothing reaches received
        // until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing makes each call return only the broadcasts since the previous
        // one.
        List<Intent> intents = new ArrayList<>(received);
        received.clear();
        return intents;
    }

    private void listen441193() {
        listen(ACTION_BROADCAST_PLAYLIST_LOADED, ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
                ACTION_BROADCAST_PLAYLIST_EXPANDED, ACTION_BROADCAST_PLAYLIST_SAVED, ACTION_BROADCAST_ERROR);
    }

    private Intent intent(String action) {
        // Every action targets the manager explicitly and names AppTracks.FILE as the playlist
        // file.
        return new Intent(action, null, app, Audio441193_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, AppTracks.FILE);
    }

    private Intent load(long maxAge) {
        // Maximum age in milliseconds; a saved file older than this loads as stale.
        return intent(ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    @Test
    public void loadIsFreshStaleOrNotFound() throws InterruptedException {
        listen441193();
        // 86400000 ms is one day; with no saved file the load reports NOT_FOUND.
        manager.onHandleIntent(load(86400000L));
        Intent notFound = delivered().get(0);
        assertEquals(ACTION_BROADCAST_PLAYLIST_NOT_LOADED, notFound.getAction());
        assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA_STATUS));

        setLastPlaylist(AppTracks.playlist(app));
        manager.onHandleIntent(intent(ACTION_SAVE));
        // Clearing the static playlist after saving makes the next load read it back from the
        // file; the following delivered() discards the save broadcast.
        setLastPlaylist(null);
        delivered();
        manager.onHandleIntent(load(86400000L));
        Intent loaded = delivered().get(0);
        assertEquals(ACTION_BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("Audio441193", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(3, getLastPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, readStatus(app));

        Thread.sleep(5);
        // After sleeping 5 ms, a 1 ms limit is already exceeded, so the same file is now reported
        // STALE.
        manager.onHandleIntent(load(1L));
        Intent stale = delivered().get(0);
        assertEquals(ACTION_BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandsTheAppArraysThenSaves() {
        listen441193();
        // An empty skeleton: the tracks come only from the arrays on the expand intent.
        setLastPlaylist(AppTracks.builder(app).build());
        manager.onHandleIntent(AppTracks.expand(intent(ACTION_EXPAND), EXTRA_FILES_RES_ID));

        // Expanding also saves, and the two broadcasts come in this order.
        assertEquals(asList(ACTION_BROADCAST_PLAYLIST_EXPANDED, ACTION_BROADCAST_PLAYLIST_SAVED),
                AppTracks.actions(delivered()));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertTrue(new File(app.getFilesDir(), AppTracks.FILE).exists());
        // The .m3u row became the one track it lists; its '#' lines were skipped.
        Playlist expanded = getLastPlaylist();
        assertEquals(asList("Tone A", "Tone B", "tone_c.wav"),
                asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getItem(2).title));
        assertEquals(TrackType.ASSET, expanded.getItem(2).trackType);
        assertEquals("Audio441193", expanded.folder);
    }

    @Test
    public void savesTheLastPlaylistOrReportsThatThereIsNone() {
        listen441193();
        setLastPlaylist(null);
        manager.onHandleIntent(intent(ACTION_SAVE));
        Intent error = delivered().get(0);
        assertEquals(ACTION_BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_STATUS));

        setLastPlaylist(AppTracks.playlist(app));
        manager.onHandleIntent(intent(ACTION_SAVE));
        Intent saved = delivered().get(0);
        assertEquals(ACTION_BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals(AppTracks.FILE, saved.getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void cancelStopsTheQueuedExpandAndLoad() {
        listen441193();
        Playlist skeleton = AppTracks.builder(app).build();
        setLastPlaylist(skeleton);
        // Cancel goes through onStartCommand, before any queued work is handled, and stays in
        // effect for both intents handled after it.
        manager.onStartCommand(intent(ACTION_CANCEL), 0, 1);

        manager.onHandleIntent(AppTracks.expand(intent(ACTION_EXPAND), EXTRA_FILES_RES_ID));
        assertEquals("CANCELLED_EXPANDING", delivered().get(0).getStringExtra(EXTRA_STATUS));
        // A cancelled expand leaves the very same skeleton object in place.
        assertSame(skeleton, getLastPlaylist());

        manager.onHandleIntent(load(0L));
        assertEquals("CANCELLED_LOADING", delivered().get(0).getStringExtra(EXTRA_STATUS));
        // The cancelled load is also written as the persisted status.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
    }

    @Test
    public void theAudio441174CopyExpandsSavesAndLoadsUnderItsOwnNames() {
        listen(Audio441174_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio441174_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio441174_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Audio441174_PlaylistManager.BROADCAST_ERROR);
        // The copy broadcasts under its own action names, so only those are listened for here.
        Audio441174_PlaylistManager copy = Robolectric.buildService(Audio441174_PlaylistManager.class).create().get();
        Audio441174_PlaylistManager.setCurrentPlaylist(AppTracks.builder(app).build());

        copy.onHandleIntent(AppTracks.expand(new Intent(Audio441174_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio441174_PlaylistManager.EXTRA_FILENAME, "Audio441174_playlist.json"),
                Audio441174_PlaylistManager.EXTRA_FILES_RES_ID));
        assertEquals(asList(Audio441174_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio441174_PlaylistManager.BROADCAST_PLAYLIST_SAVED), AppTracks.actions(delivered()));

        // Clearing the copy's playlist makes the load read the file its expand just saved: three
        // tracks, FRESH.
        Audio441174_PlaylistManager.setCurrentPlaylist(null);
        copy.onHandleIntent(Audio441174_PlaylistManager.createLoadIntent(app, "Audio441174_playlist.json"));
        assertEquals(asList(Audio441174_PlaylistManager.BROADCAST_PLAYLIST_LOADED), AppTracks.actions(delivered()));
        assertEquals(3, Audio441174_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio441174_PlaylistManager.getStatus(app));
    }
}
