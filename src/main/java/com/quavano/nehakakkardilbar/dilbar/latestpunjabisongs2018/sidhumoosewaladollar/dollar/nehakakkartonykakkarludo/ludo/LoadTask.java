package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the track info tasks. A task that returns null from doInBackground reports
 * errorMessage and errorCode; a cancelled task reports nothing.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, StreamMetadata>
{
    private final MetadataFetchTask.Listener listener;
    String errorMessage;
    int errorCode;

    LoadTask(MetadataFetchTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata result)
    {
        if (result != null)
            listener.onMetadata(result);
        else
            listener.onError(errorMessage, errorCode);
    }

    /**
     * Reads the title and the bitrate (in bit/s, reported in kbit/s) of the retriever's track. A
     * track with neither gives StreamMetadata.empty().
     */
    static StreamMetadata readTags(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null)
            return StreamMetadata.empty();
        return new StreamMetadata(0, 0, 0, 0, 0, (bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0), title);
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
