/*
 * Tests the screen's context menu and toolbar options menu against a six-track saved playlist, in
 * which the tracks carry different mixes of artist, album and year. The ringtone entries lead
 * either straight to an intent for SetRingtoneService, to a storage permission request, or to a
 * write-settings confirm dialog, depending on the permission state and the app-op mode that each
 * test sets. Intents for that service are caught in started and checked in order by
 * assertRingtone. Other tests check the share text in each of its forms, refresh, go to current
 * track, the shuffle and repeat checks, and the manager's error path.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's context and options menus. The screen loads a saved playlist of an asset with
 * album and year, a live stream, an untitled asset and assets with other tags; ScreenHarness does
 * the system's part and the test keeps the intents started for SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio441193MenusTest {
    /**
     * Prefix for the extra keys of the ringtone intent; assertRingtone appends AUDIO_ITEM and
     * RINGTONE_TYPE to it.
     */
    private static final String RINGTONE = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018."
            + "sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.";
    /**
     * Filled by the harness override below, oldest first; assertRingtone takes from the front.
     */
    private final List<Intent> started = new ArrayList<>();
    @Rule
    public final ScreenHarness h = new ScreenHarness() {
        @Override
        void other(Intent intent) {
            // Only intents aimed at SetRingtoneService are kept. Any other intent passed to other
            // is ignored, so a non-empty list can only mean a ringtone request.
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                started.add(intent);
            }
        }
    };
    private final Application app = h.app;
    private AudioService audio;
    private Audio441193 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Worked layout: 0 Tone A asset, 1 Radio stream, 2 untitled tone_b.wav, 3 Tone B, 4 Tone
        // C, 5 Tone D. The descriptions are all empty.
        Playlist playlist = AppTracks.builder(app).addTracks(
                new String[] {"tone_a.wav", "http://127.0.0.1:9/live", "tone_b.wav", "tone_b.wav", "tone_c.wav", "tone_c.wav"},
                new String[] {"Tone A", "Radio", "", "Tone B", "Tone C", "Tone D"}, new String[] {"", "", "", "", "", ""},
                new String[] {"asset", "stream", "asset", "asset", "asset", "asset"}).build();
        tag(playlist.getItem(0), "", "Live", "1999");
        tag(playlist.getItem(3), "Band", "", "2001");
        tag(playlist.getItem(4), "Band", "Hits", "2002");
        tag(playlist.getItem(5), "", "", "2003");
        // The playlist is handed to the manager before the SAVE intent, since the save writes this
        // playlist to the file the screen loads next.
        Audio441193_PlaylistManager.setLastPlaylist(playlist);
        h.manager.onHandleIntent(new Intent(Audio441193_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio441193_PlaylistManager.EXTRA_FILENAME, AppTracks.FILE));
        screen = h.open(null);
        audio = h.audio;
    }

    private static void tag(AudioItem item, String artist, String album, String year) {
        item.artist = artist;
        item.album = album;
        item.year = year;
    }

    private void run() {
        h.run();
    }

    /**
     * The entry of the given group in the context menu that a long press on the row builds.
     */
    private MenuItem entry(int position, int group) {
        // The menu is rebuilt on each call, so a change to the device state, such as the phone
        // type, shows up in the entries it holds.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        h.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // null when the row's menu has no entry in that group, as for the ringtone entry on a
        // device without telephony.
        return null;
    }

    private void select(int position, int group) {
        screen.onContextItemSelected(entry(position, group));
        run();
    }

    private void assertRingtone(String title, int type) {
        // Fails with IndexOutOfBoundsException when no intent was started; each call consumes
        // exactly one intent.
        Intent intent = started.remove(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(type, intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    private void canWrite(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package, which is what the screen
        // checks before writing a sound.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private String shared() {
        // Takes the next started activity, the share chooser or send intent, and returns its text
        // extra.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void withAccessEachSoundReachesTheRingtoneServiceWithItsType() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Worked mapping with storage granted: group 1 gives type 1, group 2 gives type 2, and
        // group 3 gives type 4.
        select(0, 1);
        assertRingtone("Tone A", 1);
        select(0, 2);
        assertRingtone("Tone A", 2);
        select(0, 3);
        assertRingtone("Tone A", 4);
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensSettingsAndTheActionResumes() {
        // MODE_ERRORED stops the screen writing the sound directly, so it asks first.
        canWrite(AppOpsManager.MODE_ERRORED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        select(3, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertTrue(started.isEmpty());

        canWrite(AppOpsManager.MODE_ALLOWED);
        // The result comes back with code 0, yet the action still goes on to Tone B with type 2,
        // now that the mode allows writing.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        run();
        assertRingtone("Tone B", 2);
    }

    @Test
    public void theStoragePermissionIsAskedAndADenialDropsTheAction() {
        String[] storage = {WRITE_EXTERNAL_STORAGE};
        select(0, 3);
        // Without the storage grant, the screen asks for it, using the chosen entry's group as the
        // request code: group 3 gives code 3.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertRingtone("Tone A", 4);

        select(0, 2);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A denial for request 2 drops the pending notification-sound action; no ringtone intent
        // follows.
        screen.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
        run();
        assertTrue(started.isEmpty());
    }

    @Test
    public void aLiveStreamAndARingtoneWithoutTelephonyGiveTheirToasts() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 1 is the live stream, so group 2 (the notification sound) is refused with a toast.
        select(1, 2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // Kept while the device still reports a phone, so the same item can be selected after the
        // entry has gone from newly built menus.
        MenuItem ringtone = entry(0, 1);
        assertNotNull(ringtone);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With PHONE_TYPE_NONE the ringtone entry is left out of the menu.
        assertNull(entry(0, 1));
        // Selecting the old item still reaches the handler, which checks for telephony again and
        // shows a toast instead of starting the service.
        screen.onContextItemSelected(ringtone);
        run();
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(started.isEmpty());
    }

    @Test
    public void aContextShareSendsTheTracksDescriptionInEachForm() {
        // Worked forms: the title plus a bracket of album, artist and year, skipping empty parts
        // (Tone C gives "Hits, Band, 2002"); a stream gives its title and URL; an untitled asset
        // gives its file name.
        String[] texts = {"Tone A (Live, 1999)", "Radio http://127.0.0.1:9/live", "tone_b.wav",
            "Tone B (Band, 2001)", "Tone C (Hits, Band, 2002)", "Tone D (2003)"};
        for (int i = 0; i < texts.length; i++) {
            select(i, 4);
            assertEquals("Listening to " + texts[i], shared());
        }
    }

    @Test
    public void theOptionsShareTakesThePlayingTrackThenAfterStopTheCurrentOneElseTheAppName() {
        // With nothing played yet, the share text falls back to "Audio".
        optionsMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Audio", shared());

        screen.onItemClick(0);
        run();
        optionsMenu().performIdentifierAction(R.id.share, 0);
        // While a track plays, the share text is the bare title.
        assertEquals("Listening to Tone A", shared());

        optionsMenu().performIdentifierAction(R.id.stop, 0);
        run();
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
        optionsMenu().performIdentifierAction(R.id.share, 0);
        // After stop, the current track is shared with its full bracketed description.
        assertEquals("Listening to Tone A (Live, 1999)", shared());
    }

    @Test
    public void refreshGoToCurrentTrackAndTheTickedModes() {
        Menu menu = optionsMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        // An action view is set on the refresh item while the refresh is in flight, and it is
        // cleared once the queued work has run.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The refreshed list has three rows, not the six saved in setUp.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked() && menu.findItem(R.id.repeat_mode_off).isChecked());
        // Shuffle is clicked once and repeat twice: shuffle goes from off to on, and repeat goes
        // from off to one track to all.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat}) {
            screen.findViewById(id).performClick();
        }
        // The checks are only brought up to date when onPrepareOptionsMenu runs, so it is called
        // before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theManagersErrorEndsTheRefreshAndAnUnknownSoundTypeIsRefused() throws Exception {
        Menu menu = optionsMenu();
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // The skeleton playlist is gone when the manager takes the EXPAND: it answers ERROR_EXPANDING.
        Audio441193_PlaylistManager.setLastPlaylist(null);
        run();
        // The error status also ends the refresh, so the action view is cleared here too.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio441193_PlaylistManager.readStatus(screen));
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // getTypeLabel is private, so it is reached by reflection and called with an unknown type,
        // 3.
        Method label = Audio441193.class.getDeclaredMethod("getTypeLabel", int.class);
        label.setAccessible(true);
        try {
            label.invoke(screen, 3);
            // Thrown outside the catch below, so an accepted type fails the test instead of being
            // swallowed.
            throw new AssertionError("type 3 was accepted");
        } catch (InvocationTargetException e) {
            // Reflection wraps the method's exception, so the cause is what gets checked.
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }
}
