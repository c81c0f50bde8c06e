/*
 * Runs three background parts of the app under Robolectric: the stream metadata fetch against a
 * local HTTP server, the asset tag probe against shadow-registered metadata, and the ringtone
 * service fed by an intent. Every outcome flows into the shared results list, through the two
 * listeners or through a local broadcast receiver. Each check removes the oldest entry, so each
 * call must record exactly one entry before it is read. Waiting on the task and then idling the
 * main looper lets callbacks posted to the main thread run before that read.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Every extra key and expected broadcast action is built from this prefix, so it must match
     * the names the service uses.
     */
    private static final String PREFIX = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.";

    /**
     * A first-in, first-out queue of outcomes, filled by callbacks and by the receiver and drained
     * by result and setRingtone.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * The body the HTTP handler serves, read at request time, so setting it between fetches
     * changes the next answer.
     */
    private String reply;

    /**
     * A success adds the StreamMetadata and a failure adds only the boxed Integer code, so a test
     * can tell the two apart by type.
     */
    private final MetadataFetchTask.Listener recorder = new MetadataFetchTask.Listener()
    {
        @Override
        public void onMetadata(StreamMetadata metadata)
        {
            results.add(metadata);
        }

        @Override
        public void onError(String message, int code)
        {
            results.add(code);
        }
    };

    /**
     * This listener has no error callback, so a failure can only arrive as metadata; the test
     * expects the very instance StreamMetadata.empty().
     */
    private final TrackInfoListener trackInfo = new TrackInfoListener()
    {
        @Override
        public void onTrackInfo(StreamMetadata metadata)
        {
            results.add(metadata);
        }
    };

    /**
     * get throws TimeoutException after 5 seconds, and remove(0) throws IndexOutOfBoundsException
     * if no callback recorded anything.
     */
    private Object result(AsyncTask<?, ?, ?> task) throws Exception
    {
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return results.remove(0);
    }

    @Test
    public void metadataFetchReadsSevenFieldsAndReportsFailures() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the task is given the /stream URL, so the test relies on
        // the task asking for /7.html on the same host and port.
        server.createContext("/7.html", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                byte[] body = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try
        {
            // The text after the sixth comma is the title, so its own comma is kept: 12 is current
            // listeners, 1 server status, 40 peak, 100 max, 9 unique, and 128 bitrate.
            reply = "<html><body>12,1,40,100,9,128,Artist, the Band - Song</body></html>";
            StreamMetadata m = (StreamMetadata) result(new MetadataFetchTask(recorder).execute(stream));
            assertEquals("Artist, the Band - Song", m.getSongTitle());
            assertEquals("12 1 40 100 9 128", m.currentListeners + " " + m.serverStatus + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);

            // With only three fields the fetch fails with code -3.
            reply = "<html><body>12,1,40</body></html>";
            assertEquals(-3, result(new MetadataFetchTask(recorder).execute(stream)));
            // Through a TrackInfoListener a failure still reports, with no metadata.
            assertSame(StreamMetadata.empty(), result(new MetadataFetchTask(trackInfo).execute(stream)));
        }
        finally
        {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }

        // Binding and then closing frees a port that nothing listens on, so the connection is
        // refused and the task reports -1.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();
        assertEquals(-1, result(new MetadataFetchTask(recorder).execute("http://127.0.0.1:" + closedPort + "/")));
    }

    @Test
    public void assetProbeReadsTheTrackTags() throws Exception
    {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetFileDescriptor fd = assets.openFd("Audio441193/tone_a.wav");
        // The shadow finds metadata by data source, so this one is built from the same descriptor,
        // offset and length the task receives.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        // The raw bitrate of 64000 is expected back as 64, which is 64000 divided by 1000.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        StreamMetadata m = (StreamMetadata) result(new AssetProbeTask(trackInfo).execute(fd));
        assertEquals("Tone 64", m.getSongTitle() + " " + m.bitrate);

        // A track without tags
        assertSame(StreamMetadata.empty(), result(new AssetProbeTask(trackInfo).execute(assets.openFd("Audio441193/tone_b.wav"))));
    }

    @Test
    public void setRingtoneCopiesTheTrackAndMakesItTheDefault() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The app targets SDK 28, whose MediaStore takes the file path; Robolectric's fake media
        // provider takes only scoped storage inserts, so it is left out and the resolver records.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver records only the action name, so setRingtone returns either the
        // RINGTONE_SET action or the ERROR action.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getAction());
            }
        }, filter);

        Playlist playlist = AppTracks.playlist(app);
        assertEquals(PREFIX + "RINGTONE_SET", setRingtone(playlist.getItem(0), playlist.folder));
        // The copy goes to the public notifications folder because the intent asks for
        // TYPE_NOTIFICATION; for an asset stream available() gives its full size.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.wav");
        assertEquals(app.getAssets().open("Audio441193/tone_a.wav").available(), copy.length());
        // The first insert the resolver recorded must carry the copy's path and be flagged as a
        // notification, not as a ringtone.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getPath() + " true false", values.getAsString(MediaStore.MediaColumns.DATA) + " "
            + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) + " " + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // An asset that does not exist must produce the ERROR broadcast, not an exception.
        assertEquals(PREFIX + "ERROR", setRingtone(new AudioItem("Gone", "", "missing.wav", TrackType.ASSET), playlist.folder));
    }

    private Object setRingtone(AudioItem item, String folder)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", item)
            .putExtra(PREFIX + "AUDIO_FOLDER", folder)
            .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Calling onHandleIntent directly runs the work on the test thread; idling afterwards
        // delivers the local broadcast, which LocalBroadcastManager posts to the main looper.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return results.remove(0);
    }
}
