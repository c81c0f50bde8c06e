package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's playlist as the screen makes it, for the tests.
 */
final class AppTracks {
    static final String FILE = "Audio441193_playlist.json";

    /**
     * The screen's skeleton builder (expandPlaylist): source, origin and id.
     */
    static Playlist.PlaylistBuilder builder(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.source = "Audio441193/playlist_866627_681005_441193";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.id = "Audio441193";
        return builder;
    }

    /**
     * The app's arrays built into tracks, as the screen's fixed playlist is.
     */
    static Playlist playlist(Context context) {
        return builder(context).withResources(context, R.array.Audio441193_track_files,
                R.array.Audio441193_track_titles, R.array.Audio441193_track_descriptions,
                R.array.Audio441193_track_types).build();
    }

    /**
     * The screen's expandPlaylist extras, under the manager's extra prefix (that of FILES_RES_ID).
     */
    static Intent expand(Intent intent, String filesExtra) {
        String prefix = filesExtra.replace("FILES_RES_ID", "");
        return intent.putExtra(prefix + "FILES_RES_ID", R.array.Audio441193_track_files)
                .putExtra(prefix + "TITLES_RES_ID", R.array.Audio441193_track_titles)
                .putExtra(prefix + "DESCRIPTIONS_RES_ID", R.array.Audio441193_track_descriptions)
                .putExtra(prefix + "TRACK_TYPES_RES_ID", R.array.Audio441193_track_types)
                .putExtra(prefix + "SAVE_AFTER_EXPANDING", true);
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
