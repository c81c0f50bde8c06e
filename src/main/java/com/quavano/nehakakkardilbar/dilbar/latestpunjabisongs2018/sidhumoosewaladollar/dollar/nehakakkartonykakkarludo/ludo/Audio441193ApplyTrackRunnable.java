/*
 * Runnable that shows the track info dialog for one AudioItem with only its title and location
 * filled in. It closes the getting-info dialog, calls clearPreviousTrack and updateTrackState,
 * blanks artist, album, genre and year, refreshes the view, and then opens the dialog.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

final class Audio441193ApplyTrackRunnable implements Runnable {

	final Audio441193 activity;

	final AudioItem item;

	Audio441193ApplyTrackRunnable(final Audio441193 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio441193.DIALOG_GETTING_TRACK_INFO);
		Audio441193.clearPreviousTrack(activity);
		Audio441193.updateTrackState(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.genre = "";
		activity.trackYear = "";
		activity.url = item.location;
		Audio441193.refreshTrackView(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio441193.DIALOG_TRACK_INFO);
	}
}
