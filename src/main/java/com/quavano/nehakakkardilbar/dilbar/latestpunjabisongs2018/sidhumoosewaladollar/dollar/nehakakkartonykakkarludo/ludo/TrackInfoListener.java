package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

/**
 * Lets one listener serve the metadata fetch and the probe tasks: fetched metadata goes to
 * onTrackInfo, and a failure to onTrackInfo(StreamMetadata.empty()), so the caller still hears back.
 */
public abstract class TrackInfoListener implements MetadataFetchTask.Listener
{
    public abstract void onTrackInfo(StreamMetadata metadata);

    @Override
    public void onMetadata(StreamMetadata metadata)
    {
        onTrackInfo(metadata);
    }

    @Override
    public void onError(String message, int code)
    {
        onTrackInfo(StreamMetadata.empty());
    }
}
