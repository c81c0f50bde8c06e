package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the own tags of a track on the web, given its URL.
 */
public class StreamProbeTask extends LoadTask<String>
{
    public StreamProbeTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A track the retriever can't read has no tags to show.
            return StreamMetadata.empty();
        }
        finally
        {
            release(retriever);
        }
    }
}
