/*
 * Fills the activity's track fields from one AudioItem plus an optional TrackInfo and opens the
 * track info dialog. Artist, album and genre come from the TrackInfo when one is given.
 */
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

		// The getting-track-info dialog is removed before the fields change, and the track info
		// dialog is shown last, after showingTrackInfo is set.
		activity.removeDialog(Audio441193.DIALOG_GETTING_TRACK_INFO);

		Audio441193.clearPreviousTrack(activity);
		activity.trackTitle = item.title;
		// A null TrackInfo blanks artist, album and genre. The year is always blanked and is never
		// taken from the TrackInfo.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.genre = trackInfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.genre = "";
		}
		activity.trackYear = "";
		activity.url = item.location;

		Audio441193.refreshTrackView(activity);

		activity.showingTrackInfo = true;

		// Here updateTrackState runs after the fields are set, while Audio441193ApplyTrackRunnable
		// calls it before setting them.
		Audio441193.updateTrackState(activity);

		activity.showDialog(Audio441193.DIALOG_TRACK_INFO);
	}
}
