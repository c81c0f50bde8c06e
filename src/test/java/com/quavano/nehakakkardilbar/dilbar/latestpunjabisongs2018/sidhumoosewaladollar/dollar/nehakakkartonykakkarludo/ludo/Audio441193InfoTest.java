/*
 * Tests the track-info dialog, which a row's context menu opens through a progress dialog and a
 * lookup task, and how the screen comes back after a recreate or a stop and restart. trackInfo
 * picks the menu entry and returns the progress dialog. shown then runs the queued lookup, brings
 * the screen up to date and reads the rows of dialog 2. save writes the playlist file the screen
 * loads when the test calls h.open. Each test gets its own ScreenHarness through the JUnit rule.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Track info from the context menu, and the screen coming back after a configuration change or a
 * restart. Robolectric's activity keeps the dialogs of showDialog apart from the activity's own
 * list: removeDialog leaves a dialog on screen, and a recreated activity gets none back, so the
 * test shows again the dialog the old screen showed, as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio441193InfoTest {
    /**
     * A new harness for each test; all the helpers below reach the app, the screen, the rows and
     * the task queue through it.
     */
    @Rule
    public final ScreenHarness h = new ScreenHarness();

    /**
     * Picks "Track info" from the row's context menu; answers the progress dialog.
     */
    private Dialog trackInfo(int position) {
        // The menu is filled by the row's own createContextMenu, as a long press would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(h.app);
        h.row(position).createContextMenu(menu);
        // Checking the title before selecting makes a reordered menu fail here rather than quietly
        // trigger some other action.
        assertEquals("Track info", menu.getItem(0).getTitle());
        // The item goes to the screen directly, so this runs the same handler the system would
        // call on a menu pick.
        h.screen().onContextItemSelected(menu.getItem(0));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the lookup; answers the text of a row of the dialog then shown, or null for a hidden row.
     */
    private String[] shown(int... ids) {
        // Queued tasks run before h.run so the lookup's result exists by the time the screen's
        // pending work is drained. If the lookup was cancelled, no dialog 2 follows and the loop
        // below would fail on a null dialog.
        h.tasks.runAll();
        h.run();
        Dialog dialog = shadowOf(h.screen()).getDialogById(2);
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView text = (TextView) dialog.findViewById(ids[i]);
            // A hidden row gives null, so a caller can tell "not shown" apart from an empty text.
            texts[i] = (text.isShown() ? text.getText().toString() : null);
        }
        return texts;
    }

    /**
     * Saves the playlist the screen then loads; the titles serve as descriptions.
     */
    private void save(String[] files, String[] titles, String[] types) throws IOException {
        // The titles array is passed twice, as the second and third arguments, so each track's
        // description equals its title.
        new Playlist.PlaylistLoader(AppTracks.builder(h.app).addTracks(files, titles, titles, types).build())
                .save(h.app, AppTracks.FILE);
    }

    @Test
    public void aStreamRowShowsItsServersStatusListenersAndBitrate() throws Exception {
        // Port 0 lets the system pick a free port; the stream URL below reads the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Worked case, traced from the expected dialog text: 12 shows as listeners, 40 as
                // peak, 100 as max, 9 as unique listeners, 128 as the kbit/s bitrate and Song as
                // the song under the title.
                byte[] body = "<html><body>12,1,40,100,9,128,Song</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            // The saved playlist, which the screen loads, has a stream on that server.
            save(new String[] {"tone_a.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                    new String[] {"Tone A", "Radio"}, new String[] {"asset", "stream"});
            // The screen loads the playlist saved above, so row 0 is Tone A and row 1 is the Radio
            // stream.
            h.open(null);
            assertTrue(trackInfo(1).isShowing());

            // String.join writes each null as the text "null". The artist, album and year rows
            // must therefore be hidden to match, while the description row shows the track's
            // title, "Radio".
            assertEquals(String.join("|", "Radio\n\nSong", null, null, null, "Server is online\nListeners: 12 (9 unique)\n"
                    + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbit/s", "Radio"), String.join("|", shown(R.id.title_text,
                    R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text)));
            View dialog = shadowOf(h.screen()).getDialogById(2).getWindow().getDecorView();
            // The artist heading and the year line have to be hidden as well, not only their text
            // views.
            assertFalse(dialog.findViewById(R.id.artist_heading).isShown() || dialog.findViewById(R.id.year_line).isShown());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it listening.
            server.stop(0);
        }
    }

    @Test
    public void anAssetRowIsProbedAndCancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audio441193 screen = h.open(null);
        Dialog progress = trackInfo(0);
        // The task is read before the cancel so that its state can still be checked after the
        // dialog is gone.
        LoadTask<?> lookup = screen.loadTask;
        // Cancelled before the probe runs: no info follows.
        progress.cancel();
        h.run();
        assertTrue(lookup.isCancelled() && !progress.isShowing());
        // Running the queued tasks after the cancel still yields no dialog 2, so the cancelled
        // lookup publishes nothing.
        h.tasks.runAll();
        h.run();
        assertNull(shadowOf(screen).getDialogById(2));

        AssetFileDescriptor fd = h.app.getAssets().openFd("Audio441193/tone_b.wav");
        // The fake metadata is keyed by the same descriptor, offset and length that opening the
        // asset gives. 64000 bits per second then shows as 64 kbit/s.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength()), MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        fd.close();
        // Row 1 of the default playlist is Tone B, the asset whose metadata was just registered.
        trackInfo(1);
        String[] texts = shown(R.id.title_text, R.id.shoutcast_text, R.id.description_text);
        assertEquals("Tone B", texts[0]);
        assertTrue(texts[1].endsWith("Bitrate: 64 kbit/s"));
        assertEquals("A short tone at 554 Hz", texts[2]);
    }

    @Test
    public void theLaunchTrackPlaysAndTheDialogTitleAndListPositionComeBack() throws Exception {
        // Twenty rows give the list enough length to scroll so that row 10 sits at the top.
        String[] files = new String[20], titles = new String[20], types = new String[20];
        Arrays.fill(files, "tone_a.wav");
        Arrays.fill(types, "asset");
        for (int i = 0; i < 20; i++) {
            titles[i] = "Track " + i;
        }
        save(files, titles, types);
        // The AutoPlayTrack extra of 1 starts track 1 at launch, which is why "Track 1" is the
        // current title both before and after the recreate.
        Audio441193 screen = h.open(new Intent(h.app, Audio441193.class).putExtra("AutoPlayTrack", 1));
        assertTrue(h.audio.isPlaying());
        trackInfo(1);
        assertEquals("Track 1", shown(R.id.title_text)[0]);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(10, 0);
        h.run();

        // recreate drops the old screen instance; h.screen() afterwards returns the new one.
        h.controller.recreate();
        h.run();
        Audio441193 again = h.screen();
        // The system's part: the dialog the old screen showed is shown again.
        again.showDialog(shadowOf(screen).getLastShownDialogId());
        assertEquals("Track 1", shown(R.id.title_text)[0]);
        assertEquals("Track 1", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
        list = (RecyclerView) again.findViewById(R.id.recycler);
        // The list comes back at the same scroll position: row 10 is first in view again.
        assertEquals(10, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void onRestartReloadsAfterSavedAndExpandsAfterExpanded() {
        h.open(null);
        // The first restart, with no status changed by the test, starts the manager's load action.
        h.controller.stop().restart();
        List<String> actions = AppTracks.actions(shadowOf(h.app).getAllStartedServices());
        assertTrue(actions.contains(Audio441193_PlaylistManager.ACTION_LOAD));
        h.run();

        // The manager's kept status says EXPANDED.
        h.app.getSharedPreferences("com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar."
                + "nehakakkartonykakkarludo.ludo.Audio441193.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        h.controller.stop().restart();
        actions = AppTracks.actions(shadowOf(h.app).getAllStartedServices());
        assertTrue(actions.contains(Audio441193_PlaylistManager.ACTION_EXPAND) && !actions.contains(Audio441193_PlaylistManager.ACTION_LOAD));
    }

    @Test
    public void anAssetLookupComesBackBeforeTheExpandablePlaylistIsLoadedAgain() {
        Audio441193 screen = h.open(null);
        trackInfo(0);
        // No h.run between the pick and the recreate, so the lookup is still queued when the new
        // screen starts.
        h.controller.recreate();
        // The system's part, before the manager has answered the new screen's load.
        h.screen().showDialog(shadowOf(screen).getLastShownDialogId());
        assertEquals("Tone A", shown(R.id.title_text)[0]);
    }

    @Test
    public void aStopAfterTheServiceDisconnectsUnbindsItAndTheNextStartBindsAgain() {
        h.open(null);
        // The screen binds the playback service first, then the cache service.
        ServiceConnection audio = shadowOf(h.app).getBoundServiceConnections().get(0);
        // A disconnect on the kept connection object, as the system reports when the service's
        // process goes away.
        audio.onServiceDisconnected(null);
        h.controller.stop();
        assertTrue(shadowOf(h.app).getUnboundServiceConnections().contains(audio));
        // After the restart the same connection object is bound again.
        h.controller.restart();
        assertTrue(shadowOf(h.app).getBoundServiceConnections().contains(audio));
    }
}
