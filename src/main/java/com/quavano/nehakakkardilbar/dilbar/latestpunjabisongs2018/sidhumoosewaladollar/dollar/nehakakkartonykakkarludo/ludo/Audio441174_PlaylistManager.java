/*
 * Loads, saves and expands a playlist on the IntentService worker thread. The current Playlist is
 * kept in a static field, and each step is recorded as a PlaylistStatus name in private
 * SharedPreferences so other components can poll it through the static is...() helpers.
 * onHandleIntent dispatches on the action: LOAD calls loadPlaylist, SAVE writes currentPlaylist
 * through savePlaylist, and EXPAND builds a new playlist from four string-array resources,
 * replaces currentPlaylist and can save it. Results go out as local broadcasts carrying
 * EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID. Cancellation arrives through onStartCommand
 * on the main thread, before the intent is queued, and sets volatile state that the worker thread
 * checks.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio441174_PlaylistManager extends IntentService {

	/**
	 * Every action, broadcast and preference name below is built on this string, so changing it
	 * changes the names that senders and receivers must match.
	 */
	private static final String PACKAGE_PREFIX = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.Audio441174";

	public static final String ACTION_PREFIX = PACKAGE_PREFIX + ".PlaylistManager";

	/**
	 * getStatus and setStatus both use this preference file, with the single key "STATUS".
	 */
	public static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX;

	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

	/**
	 * Private, so other classes start a load through createLoadIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

	static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them.
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

	static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

	/**
	 * NOT_LOADED is sent when a load ran without being cancelled but returned no playlist, as with
	 * STALE, NOT_FOUND or ERROR_LOADING. An empty filename or a cancel sends BROADCAST_ERROR
	 * instead.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

	//
	// Extra identifiers for intents and broadcasts relating to this service
	//

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplestudio.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it is shared by every instance and reader in the process. It is replaced only by
	 * a successful load or expand, and it is not persisted by itself.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio441174_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
	 * gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Construct our Intent specifying the Service
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio441174_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", status.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each of these helpers reads the persisted status afresh, so each one sees the last value
	 * that setStatus committed, from any instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every action and broadcast name here starts with ACTION_PREFIX followed by a dot, so this
	 * prefix matches all of them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread, or the other way round for status.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each EXPAND and kept afterwards, so later intents in the same instance still see
	 * the last builder and its cancel state.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private volatile Playlist.PlaylistLoader loader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio441174_PlaylistManager() {
		super(Audio441174_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any intent is handled, because every result path in onHandleIntent sends
		// through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a loader that is loading or saving is
		// marked CANCELLED, and a running or queued expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isQueued()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file opens without error or cancel and its age passes the
	 * check. Status ends as FRESH, STALE, ERROR_LOADING or NOT_FOUND, or stays LOADING if the
	 * loader was cancelled without an error. The age is measured from attemptedAt, taken before
	 * open, against the timestamp the loader reports.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long attemptedAt = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.hasError() && !loader.isCancelled()) {
					long age = attemptedAt - loader.timestamp;
					// A non-positive maxAge accepts any age. Otherwise the age must lie in
					// 0..maxAge. With maxAge 86400000 (one day), a file saved 90000000 ms
					// earlier is STALE. A save time later than attemptedAt gives a negative age
					// and is also STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// A stale file is never read and yields null. AudioService is told of the
						// load here, before onHandleIntent checks for a cancel, so it hears of it
						// even when the load is then reported as cancelled.
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// *** Load the specified playlist, then broadcast an Intent that the playlist has been loaded ***
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Both null and "" are rejected before any loader is created. The error broadcast
				// then carries ERROR_LOADING and, for "", the filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// If we've been cancelled while loading then abort
					final boolean isCancelledLoading = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
					if (isCancelledLoading) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Null here means STALE, NOT_FOUND or ERROR_LOADING, and EXTRA_STATUS
						// tells the receiver which one.
						if (newPlaylist == null) {
							// Broadcast a failure to load playlist
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						} else {
							if (newPlaylist != null) {
								// Broadcast to any listeners that we've loaded the Playlist
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before the broadcast, so a receiver
								// that reads getCurrentPlaylist gets the new playlist.
								currentPlaylist = newPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(loadedIntent);
								newPlaylist = null;
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// *** Save the current playlist, then broadcast an Intent that the playlist has been saved ***
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. A null playlist or a null or empty
				// filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				// *** Expand the current playlist into the specified playlist. ***
				// ***   Optionally save to the specified file. ***
				// ***   Kick off a broadcast once finished. *** 
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// A resource id left out stays 0. getStringArray cannot resolve 0 and throws
					// Resources.NotFoundException, so a sender must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "" turns saving off whatever the extra says. A null filename still reads the
					// extra, and if that is true, savePlaylist rejects the null filename and
					// reports ERROR_SAVING.
					final boolean isSaveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;

					// The cancelled flag is checked only once, before building. A cancel that
					// lands during the build is caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The new builder keeps the source's id and title, and the lines
								// after it copy the timestamp, album art, album id and category,
								// so only the track list comes from the resources.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									String[] fileNames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.timestamp = playlist.timestamp;
									expander.albumArtResId = playlist.albumArtResId;
									expander.albumId = playlist.albumId;
									expander.category = playlist.category;
									newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel wins even when build returned a playlist: the result is dropped and
					// currentPlaylist keeps the old one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before currentPlaylist is replaced
						// and before the broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							// Broadcast to any listeners that we've built the Playlist
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
							newPlaylist = null;
						}

						// The save runs after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then SAVED or an error, as status moves from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (isSaveAfterExpanding) {
							savePlaylist(currentPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// *** Check if someone's asked for us to cancel the current operation ***
			final String action = intent.getAction();
			// Runs on the main thread, so it can flag an operation that is still running on the
			// worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id leads to onDestroy, which cancels again unless the
				// status is SAVING.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, but onHandleIntent matches no branch for it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Swaps in a new loader wrapping the playlist, so a later cancel or onDestroy acts on this
	 * save loader rather than on an earlier load loader.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		boolean savedOk = false;

		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					savedOk = true;
				} catch (final IOException e) {
					savedOk = false;
					e.printStackTrace();
				}
			}
		}

		// savedOk stays false for a null playlist, a null or empty filename, or an IOException,
		// and each of these becomes ERROR_SAVING plus an error broadcast.
		if (savedOk) {
			setStatus(PlaylistStatus.SAVED);

			// Broadcast to any listeners that we've saved the Playlist
			final Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(savedIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * getStatus anywhere sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers call setStatus first, as every call site here
	 * does. A null filename or playlist id is left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast an intent containing the error
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
