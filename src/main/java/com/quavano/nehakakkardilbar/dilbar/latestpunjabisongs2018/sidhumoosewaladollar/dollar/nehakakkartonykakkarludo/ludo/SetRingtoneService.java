/*
 * Runs once per start intent on the IntentService worker thread, so the copy and the download it
 * may start happen off the main thread. The chosen type drives the whole path: it picks the public
 * folder, the MediaStore flags and which default the inserted row becomes. open() picks where the
 * bytes come from, and copy() writes them into that folder before the row is inserted, so the
 * row's DATA path names a finished file.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * as that kind of sound and makes it the default one. Broadcasts RINGTONE_SET, or ERROR when a step
 * fails.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing item extra leaves item null; the NullPointerException at the file-name step is
        // caught below and ERROR is sent.
        AudioItem item = intent.getParcelableExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.AUDIO_FOLDER");
        // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
        int type = intent.getIntExtra("com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.RINGTONE_TYPE",
            RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and changes only after MediaStore returns a row, so every
        // earlier failure reports ERROR.
        String action = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.ERROR";

        try
        {
            // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; any other int,
            // including the default TYPE_RINGTONE, goes to Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES));
            // The result of mkdirs is not checked; a folder that can't be made makes the
            // FileOutputStream in copy throw IOException, which ends in ERROR.
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.location).getLastPathSegment());
            copy(open(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName gives null for an extension it doesn't know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null uri means no row was added: no default is set and ERROR is broadcast.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.sampledev.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        // The broadcast is local to this app and is sent in every case.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A bundled track is read from the playlist's asset folder, a URI that the screen's current
     * cache holds from its cached file, anything else is downloaded from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // Sources are tried in this order: bundled asset, then cached file, then the network.
        if (item.isAsset())
            return getAssets().open(Playlist.assetPath(folder, item.location));
        // The lookup can give null, and then the track is downloaded again.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        if (map != null && map.isCached(item.location))
            return new FileInputStream(map.getPath(item.location));
        return new URL(item.location).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException
    {
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int count; (count = in.read(buffer)) > 0; )
                out.write(buffer, 0, count);
        }
        finally
        {
            // The input is closed even when the output file could not be opened, so the stream
            // from open() is always released.
            in.close();
            if (out != null)
                out.close();
        }
    }
}
