package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

final class Audio441193TrackInfoCallback implements TrackInfoCallback {

	final Audio441193 activity;

	final AudioItem item;

	Audio441193TrackInfoCallback(final Audio441193 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before the fields change, and dialog 2 is shown last, after
		// trackLoaded is set.
		activity.removeDialog(3);

		Audio441193.clearPreviousTrack(activity);
		activity.title = item.title;
		// A null trackInfo leaves artist, album and genre empty rather than null; year is always
		// cleared.
		if (trackInfo != null) {
			activity.artist = trackInfo.artist;
			activity.album = trackInfo.album;
			activity.genre = trackInfo.genre;
		} else {
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}
		activity.year = "";
		activity.url = item.url;

		Audio441193.refreshTrackView(activity);

		activity.trackLoaded = true;

		Audio441193.updateTrackState(activity);

		activity.showDialog(2);
	}
}
