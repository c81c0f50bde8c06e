/*
 * Receives the result of a metadata fetch for one AudioItem. Metadata is passed with the item to
 * the activity's showTrackInfo, while an error only stores its message.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

final class Audio441193MetadataListener implements MetadataFetchTask.Listener {

	final Audio441193 activity;

	final AudioItem item;

	Audio441193MetadataListener(final Audio441193 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @see MetadataFetchTask.Listener#onMetadata(StreamMetadata)
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String errMsg, int errCode) {
		// Only error codes -3 and -1 keep the message
		switch (errCode) {
			case -3:
			case -1:
				activity.errorMessage = errMsg;
				break;
			// Any other code leaves errorMessage as it was, and this method shows nothing to the
			// user for any code.
			default:
		}
	}
}
