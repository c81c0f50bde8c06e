package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a long toast; the track fields and
 * showingTrackInfo stay unchanged.
 */
final class Audio441193MetadataErrorRunnable implements Runnable {

	final Audio441193 activity;

	Audio441193MetadataErrorRunnable(final Audio441193 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio441193.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
