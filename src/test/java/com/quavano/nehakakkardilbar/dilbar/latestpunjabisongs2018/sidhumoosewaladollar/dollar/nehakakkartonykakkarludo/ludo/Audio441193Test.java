/*
 * Tests the screen's title, transport controls, row taps and mode toggles, after setUp opens it
 * with no saved playlist, so the manager expands the built-in arrays. Each helper that clicks also
 * drains the harness's pending work, so the assertions see the result.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen as the app joins it: ScreenHarness does only the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio441193Test {
    @Rule
    public final ScreenHarness h = new ScreenHarness();
    private final Application app = h.app;
    private AudioService audio;
    private Audio441193 screen;

    @Before
    public void setUp() {
        // The screen opens with no saved playlist; its rows come from the expanded arrays.
        screen = h.open(null);
        audio = h.audio;
    }

    private void run() {
        h.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // h.run after the click lets the playback service and the screen handle what the click
        // posted.
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Checks the view's own visibility flag only, not whether its parents are shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        return h.row(position);
    }

    @Test
    public void opensWithTitleControlsAndTheExpandedRows() {
        assertEquals("Songs", screen.getSupportActionBar().getTitle());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        // Before any playback, play is visible and pause is hidden.
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        // The saved playlist was not found, so the manager expanded the arrays: two tones and the
        // one the playlist file lists.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio441193_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aTappedRowPlays() {
        row(1).performClick();
        run();

        assertTrue(audio.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        // Tone B lasts about a second, so the total time shows as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
    }

    @Test
    public void playPauseStopPreviousNext() {
        click(R.id.play);
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(audio.isPaused() && shown(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying() && shown(R.id.pause));

        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        // Stop is reached through the options menu, as there is no stop button among the controls.
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
        // After a stop the title is empty, unlike the "No track" shown at opening.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesInThePreferences() {
        // The shuffle and repeat modes are stored in this preferences file, under PLAYLIST_MODE
        // and REPEAT_MODE.
        SharedPreferences prefs = app.getSharedPreferences("com.sampledev.nehakakkardilbar.dilbar."
                + "latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Repeat cycles starting from OFF: ONE_TRACK, then ALL_TRACKS, then OFF. After each click
        // the stored preference and the service's own repeat mode must agree.
        for (String mode : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
            assertEquals(mode, audio.getRepeatMode().name());
        }
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }
}
