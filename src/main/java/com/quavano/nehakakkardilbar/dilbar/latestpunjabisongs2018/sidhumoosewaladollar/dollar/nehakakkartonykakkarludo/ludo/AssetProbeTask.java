package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's own tags. The task closes the descriptor it is given.
 */
public class AssetProbeTask extends LoadTask<AssetFileDescriptor>
{
    public AssetProbeTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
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
            try
            {
                params[0].close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
