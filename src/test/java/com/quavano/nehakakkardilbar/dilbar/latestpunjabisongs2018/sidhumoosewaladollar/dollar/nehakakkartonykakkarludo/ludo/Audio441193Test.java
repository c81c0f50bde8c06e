package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen as the app joins it: the test does only the system's part, handing each started
 * service its intent, binding the two services the screen binds and idling the main looper.
 * ShadowMediaPlayer plays every source for a second.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio441193Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio441193_PlaylistManager manager;
    private Audio441193 screen;
    private ActivityController<Audio441193> controller;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() {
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
        audio = create(AudioService.class);
        manager = create(Audio441193_PlaylistManager.class);
        AudioCacheService cache = create(AudioCacheService.class);
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
        controller = Robolectric.buildActivity(Audio441193.class).setup();
        screen = controller.get();
        run();
    }

    /**
     * The services and the screen are ended, so their receivers leave the app-wide
     * LocalBroadcastManager that the next test finds.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
    }

    private <T extends Service> T create(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    /**
     * The screen's bind intent for the service then gets the service's binder.
     */
    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Hands the started intents to the playback service and the playlist manager until none is
     * left; the cache's own file services are left out.
     */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio441193_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithTitleControlsAndTheExpandedRows() {
        assertEquals("Songs", screen.getSupportActionBar().getTitle());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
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

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesInThePreferences() {
        SharedPreferences prefs = app.getSharedPreferences("com.sampledev.nehakakkardilbar.dilbar."
                + "latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (String mode : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
            assertEquals(mode, audio.getRepeatMode().name());
        }
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }
}
