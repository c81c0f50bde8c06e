package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's part for the screen's tests, as a rule: the playback service, the playlist manager
 * and the cache service are made and bound as the screen binds them, started intents reach them,
 * and the main looper is idled. ShadowMediaPlayer plays every source for a second. AsyncTasks wait
 * in tasks until a test runs them. Afterwards the screen and the services are destroyed, so their
 * receivers leave the app-wide LocalBroadcastManager that the next test finds.
 */
public class ScreenHarness extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    AudioService audio;
    Audio441193_PlaylistManager manager;
    AudioCacheService cache;
    ActivityController<Audio441193> controller;
    final PausedExecutorService tasks = new PausedExecutorService();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Override
    protected void before() {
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
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        audio = create(AudioService.class);
        manager = create(Audio441193_PlaylistManager.class);
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache = create(AudioCacheService.class));
    }

    @Override
    protected void after() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        tasks.shutdown();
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
     * Opens the screen with its launch intent (null: the launcher's) and runs what it starts.
     */
    Audio441193 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio441193.class, intent).setup();
        run();
        return screen();
    }

    Audio441193 screen() {
        return controller.get();
    }

    /**
     * Hands the started intents to the playback service and the playlist manager until none is
     * left; any other goes to other.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio441193_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else {
                other(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A started intent for another service (the cache's bind intent, its file services): left out
     * unless a test takes it here.
     */
    void other(Intent intent) {
    }

    /**
     * The row at the position once the list is laid out on a 480 by 800 screen.
     */
    View row(int position) {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
