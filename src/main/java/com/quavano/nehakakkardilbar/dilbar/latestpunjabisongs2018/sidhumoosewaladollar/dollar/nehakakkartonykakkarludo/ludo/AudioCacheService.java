/*
 * Keeps one in-memory map of cached audio entries as the current cache, registered in a static
 * table under its file name, and drives separate loader, saver, downloader and updater services by
 * intents, then reacts to their local broadcasts through four inner receivers. A download started
 * here marks its entry QUEUED, records the URI as pending, raises the active-download count and
 * shows a foreground notification. The downloader and updater receivers lower that count and leave
 * the foreground state when it reaches zero, saving first if changes came after the last save.
 * Status changes stamp lastChangeTime and SAVED replies stamp lastSaveTime, and comparing the two
 * decides whether a save is needed. One load and one save are tracked by file name, so a repeat
 * request for the same file is ignored until its reply arrives.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Extra key that carries the entry key in status and error broadcasts. broadcastError puts an
	 * empty value under it when no single entry is at fault.
	 */
	protected static final String FILETAG ="com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FILE";
	/**
	 * Extra key that names a cache file in loader and saver intents, in their replies and in this
	 * service's LOADED, SAVED and CANCELLED broadcasts.
	 */
	protected static final String FILENAMETAG ="com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FILENAME";
	/**
	 * Static, so a map outlives the service instance that filled it. The saver is handed only a
	 * file name, so the map to save must be published here before it starts. Created lazily by
	 * putCache and stays null until the first put.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	LocalBroadcastManager broadcastManager;
	/**
	 * Receives each status change after it has been rebroadcast, and only when non-null.
	 */
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Number of downloads counted while the foreground notification is up. Each completion, cancel
	 * or error path lowers it and clamps it back to zero.
	 */
	private int activeDownloads;
	/**
	 * URIs whose downloads are in flight. It is null whenever empty, so every reader checks for
	 * null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Stamped on every forwarded status change and after merges and loads; compared with
	 * lastSaveTime in hasUnsavedChanges.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for the file in savingFile.
	 */
	private long lastSaveTime;
	/**
	 * Name of the file the current map belongs to. An empty value means no file has been chosen
	 * yet.
	 */
	private String currentFile = "";
	/**
	 * File whose save is in flight. Replies naming any other file are ignored by the saver
	 * receiver.
	 */
	private String savingFile;
	/**
	 * File whose load is in flight. Guards loadFile against starting the same load twice.
	 */
	private String loadingFile;
	/**
	 * A load waiting for the current save to finish. It starts from the saver receiver once a save
	 * ends in any way.
	 */
	private String queuedFile = "";
	private AudioCacheSaverReceiver   saverReceiver;
	private AudioCacheLoaderReceiver  loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver    downloaderReceiver;

	/**
	 * Registers value under key, or removes the key when value is null, since a ConcurrentHashMap
	 * cannot hold null values. A null or empty key is ignored, so nothing is ever stored under "".
	 */
	public static void putCache( String key , AudioCacheMap value )
	{
		if( key != null && key.length() > 0 )
		{
			if( cacheMaps == null )
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if( cacheMaps != null )
			{
				if( value != null )
				{
					cacheMaps.put( key , value );
				}
				else
				{
					cacheMaps.remove( key );
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before the table exists, or when nothing is registered
	 * under the key.
	 */
	public static AudioCacheMap getCache( String key )
	{
		AudioCacheMap result = null;
		if( key != null && key.length() > 0 )
		{
			if( cacheMaps != null )
			{
				result = cacheMaps.get( key );
			}
		}
		return result;
	}

	/**
	 * Attached to each map that becomes current. Each status change marks the cache as unsaved, is
	 * rebroadcast locally with the status name and key, and is then passed to statusListener.
	 */
	private AudioCacheApi.StatusListener forwardingListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged( String key , CacheItem.CacheStatus status )
		{
			// Stamped before anything else so that hasUnsavedChanges sees this change even if a
			// later step throws.
			lastChangeTime = System.currentTimeMillis();
			Intent msg = new Intent();
			msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.STATUS_CHANGE" );
			msg.addCategory( Intent.CATEGORY_DEFAULT );
			msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.STATUS" , status.name() );
			msg.putExtra( FILETAG , key );
			broadcastManager.sendBroadcast( msg );
			if( statusListener != null )
			{
				statusListener.onStatusChanged( key , status );
			}
		}
	};

	/**
	 * Starts a save of the current map under currentFile only when a change is newer than the last
	 * confirmed save.
	 */
	private void saveCurrentIfChanged()
	{
		if( hasUnsavedChanges() )
		{
			startSaver( currentFile , cache );
		}
	}

	/**
	 * Records in private preferences, under "notfound_" plus the key, that a file is gone.
	 * mergeAndLoad reads this flag and never asks to merge that file again. apply writes in the
	 * background, so the flag is visible in memory at once.
	 */
	private static void markNotFound( Context context , String key )
	{
		if( key != null && key.length() > 0 )
		{
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService" , Context.MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putBoolean( "notfound_" + key , true );
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips a null or empty name, a null map, and a file whose save is already in flight. A save
	 * of another file replaces savingFile, so a later reply for the earlier file no longer matches
	 * and is dropped.
	 */
	private void startSaver( String file , AudioCacheMap map )
	{
		if( file != null && file.length() > 0 && map != null && !file.equals( savingFile ) )
		{
			Intent intent = new Intent( this , AudioCacheSaver.class );
			// The map must be in the static table before the saver starts, because the intent
			// carries only the file name.
			putCache( file , map );
			intent.putExtra( FILENAMETAG , file );
			savingFile = file;
			// On Android 8 and later a service started this way must call startForeground soon
			// after starting.
			ContextCompat.startForegroundService( this , intent );
		}
	}

	/**
	 * With no map registered under key, a load is started and, unless merge is true, a fresh empty
	 * map becomes current. Its LOADED broadcast calls back here with merge true once the loader has
	 * registered the loaded map. A registered map gets both listeners reattached, since onDestroy
	 * clears them.
	 */
	private void openCacheFor( String key , boolean merge )
	{
		AudioCacheMap newCache = getCache( key );
		if( newCache == null )
		{
			// When merging, the map already current is kept and registered under the new key;
			// otherwise a fresh empty map replaces it.
			if( !merge || cache == null )
			{
				cache = new AudioCacheMap( mapDeleteListener );
			}
			cache.statusListener = forwardingListener;
			// Registering the map now lets a second call for the same key, made before the load
			// ends, find it instead of starting another load.
			putCache( key , cache );
			loadFile( key );
		}
		else
		{
			newCache.entryDeleteListener = mapDeleteListener;
			newCache.statusListener = forwardingListener;
			// The loaded map absorbs the entries of the map that was current while loading. When
			// the same map object is registered, as in the not-yet-replaced case, no merge is
			// done.
			if( merge && cache != null && newCache != cache )
			{
				newCache.merge( cache );
			}
			cache = newCache;
		}
		// Set on both paths, so the downloader receiver treats results tagged with this key as
		// belonging to the current map from now on.
		currentFile = key;
	}

	/**
	 * For example, a change at 1000 ms and a save at 900 ms gives true; a later SAVED reply at
	 * 1200 ms makes it false until the next change.
	 */
	private boolean hasUnsavedChanges()
	{
		return ( lastChangeTime > lastSaveTime );
	}

	/**
	 * Built once and reused, so progress updates change one notification. It uses the
	 * "audio_cache" channel that onCreate creates on Android 8 and later; earlier versions ignore
	 * the channel id.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if( notificationBuilder == null )
		{
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext() , "audio_cache" );
			notificationBuilder.setContentTitle( getString( R.string.status_downloading ) );
			notificationBuilder.setCategory( NotificationCompat.CATEGORY_SERVICE );
			notificationBuilder.setSmallIcon( android.R.drawable.stat_sys_download );
			notificationBuilder.setTicker( "" );
			// Only the first show may sound or vibrate, so frequent progress updates stay silent.
			notificationBuilder.setOnlyAlertOnce( true );
			notificationBuilder.setOngoing( true );
			notificationBuilder.setShowWhen( false );
		}
		return notificationBuilder;
	}

	/**
	 * Drops the set once it is empty, which keeps the null-means-empty rule of pendingDownloads.
	 */
	private void removePending( String key )
	{
		if( pendingDownloads != null )
		{
			pendingDownloads.remove( key );
			if( pendingDownloads.isEmpty() )
			{
				pendingDownloads = null;
			}
		}
	}

	private void addPending( String key )
	{
		if( pendingDownloads == null )
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add( key );
	}

	/**
	 * Saves the current map under file, which may differ from currentFile when a SAVE_CACHE intent
	 * names another file.
	 */
	private void saveCache( String file )
	{
		startSaver( file , cache );
	}

	/**
	 * Error broadcast with an empty key, sent when no single entry can be named, such as a failed
	 * save or load.
	 */
	final void broadcastError()
	{
		Intent msg = new Intent();
		msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.ERROR" );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtra( FILETAG , "" );
		broadcastManager.sendBroadcast( msg );
	}

	/**
	 * These delegates return defaults after onDestroy has set cache to null: false, an empty item,
	 * or an empty path.
	 */
	public final boolean isCached( String key )
	{
		return ( cache != null ? cache.isCached( key ) : false );
	}

	public final boolean isTracked( String key )
	{
		return ( cache != null ? cache.isTracked( key ) : false );
	}

	public final void setCached( String key , boolean cached )
	{
		if( cache != null )
		{
			cache.setCached( key , cached );
		}
	}

	public final CacheItem getCacheItem( String key )
	{
		return ( cache != null ? cache.getItem( key ) : CacheItem.empty() );
	}

	public final void updateProgress( String key , int progress )
	{
		if( cache != null )
		{
			cache.updateProgress( key , progress );
		}
	}

	public final void updateStatus( String key , CacheItem.CacheStatus status )
	{
		if( cache != null )
		{
			cache.updateStatus( key , status );
		}
	}

	public final String getCachePath( String key )
	{
		return ( cache != null ? cache.getPath( key ) : "" );
	}

	/**
	 * Drops the entry of uri from the map, which deletes its file and reports through
	 * mapDeleteListener.
	 */
	public final void forget( String uri )
	{
		if( cache != null )
		{
			cache.forget( uri );
		}
	}

	/**
	 * Creates the notification channel, makes sure a real map is current, and registers the four
	 * receivers, each only once.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		IntentFilter filter;
		NotificationChannel channel;

		broadcastManager = LocalBroadcastManager.getInstance( this );
		notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );

		// Notification channels exist only from Android 8; the channel is low importance, hidden
		// on the lock screen, and has no badge, light or vibration.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			channel = new NotificationChannel(
					  "audio_cache" ,
			          getString( R.string.audio_manager_notification_channel ) ,
			          NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}
		
		// The field is already set at construction, so a new map is made only when it is null or
		// the shared EMPTY_MAP.
		if( cache == null || cache == AudioCacheMap.EMPTY_MAP )
		{
			cache = new AudioCacheMap( mapDeleteListener );
		}
		// Without this listener, status changes would neither be broadcast nor mark the cache as
		// unsaved.
		cache.statusListener = forwardingListener;
		
		if( downloaderReceiver == null )
		{
			filter = new IntentFilter( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null )
			{
				broadcastManager.registerReceiver( downloaderReceiver , filter );
			}
		}
		
		if( saverReceiver == null )
		{
			filter = new IntentFilter( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null )
			{
				broadcastManager.registerReceiver( saverReceiver , filter );
				// Starts with no save in flight, so the first startSaver for any non-empty name
				// goes ahead.
				savingFile = "";
			}
		}
		
		if( loaderReceiver == null )
		{
			filter = new IntentFilter( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null )
			{
				broadcastManager.registerReceiver( loaderReceiver , filter );
				// Starts with no load in flight, so the first loadFile for any non-empty name goes
				// ahead.
				loadingFile = "";
			}
		}
		
		if( updaterReceiver == null )
		{
			IntentFilter updaterFilter = new IntentFilter( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheUpdater.broadcast.SAVED" );
			updaterFilter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheUpdater.broadcast.CANCELLED" );
			updaterFilter.addAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheUpdater.broadcast.ERROR" );
			updaterFilter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null )
			{
				broadcastManager.registerReceiver( updaterReceiver , updaterFilter );
			}
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		// Each bind gets a new ServiceBinder holding this service, through which clients reach the
		// AudioCacheApi methods.
		return new ServiceBinder<AudioCacheService>( this );
	}

	/**
	 * Unregisters the receivers, starts a save if needed, then detaches the map. Replies from that
	 * save are no longer received by this instance.
	 */
	@Override
	public void onDestroy()
	{
		if( downloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if( saverReceiver != null )
		{
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFile = "";
		}

		if( loaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFile = "";
		}

		if( updaterReceiver != null )
		{
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}
		
		saveCurrentIfChanged();

		// The map may stay in the static table, so its listeners are cleared so that it no longer
		// calls into this destroyed service; openCacheFor attaches them again later.
		if( cache != null )
		{
			cache.statusListener = null;
			cache.entryDeleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing here. START_NOT_STICKY means
	 * the system does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand( Intent intent , int flags , int startId )
	{
		String action = intent.getAction();
		if( action.equals( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.action.START" ) )
		{
		}
		else if( action.equals( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.action.SAVE_CACHE" ) )
		{
			String filename = intent.getStringExtra( FILENAMETAG );
			boolean saveOnlyIfChanged = intent.getBooleanExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.ONLY_IF_CHANGED" , false );
			// A SAVE_CACHE without a file name saves under the current file.
			if( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
			{
				filename = currentFile;
			}
		    // With ONLY_IF_CHANGED set, the save is skipped when no change is newer than the last
		    // save.
		    if( !saveOnlyIfChanged || hasUnsavedChanges() )
			{
				saveCache( filename );
			}
		}
		else if( action.equals( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.action.LOAD_CACHE" ) )
		{
			String filename = intent.getStringExtra( FILENAMETAG );
			// A LOAD_CACHE without a file name reloads the current file.
			if( ( filename == null || filename.length() == 0 ) && currentFile != null && currentFile.length() > 0 )
			{
				filename = currentFile;
			}
			loadFile( filename );

		}
		else if( action.equals( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.action.SET_ITEM" ) )
		{
		}
		else if( action.equals( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.action.DOWNLOAD" ) )
		{
			String uri = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" );
			// OVERWRITE maps to download's overwrite flag, which forces a new download even when
			// the entry is already cached.
			boolean force = intent.getBooleanExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.OVERWRITE" , false );
			boolean autoPlay = intent.getBooleanExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY" , false );
			PendingIntent autoPlayIntent = intent.getParcelableExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY_INTENT" );
			download( uri , force , autoPlay , autoPlayIntent );
		}
		else if( action.equals( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.action.DELETE" ) )
		{
			String uri = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" );
			deleteCachedFile( uri );
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}

	/**
	 * Reports file deletions done by the map: success becomes a DELETED broadcast and failure an
	 * ERROR broadcast with a message that includes the path.
	 */
	private AudioCacheMap.EntryDeleteListener mapDeleteListener = new AudioCacheMap.EntryDeleteListener()
	{
		@Override
		public void onDelete( String key , String path , boolean success )
		{
			if( success )
			{
				broadcastDeleted( key , path );
			}
			else
			{
				broadcastErrorFor( key , getString( R.string.unable_to_delete_file , path ) );
			}
		}
	};

	/**
	 * Instance fields start in source order, so mapDeleteListener above is already set when this
	 * map is built; moving this line above it would pass null.
	 */
	AudioCacheMap cache = new AudioCacheMap( mapDeleteListener );

	/**
	 * These helpers send local broadcasts only, so they reach receivers registered with
	 * LocalBroadcastManager inside this app.
	 */
	final void broadcastDownloaded( String key , String path )
	{
		Intent msg = new Intent();
		msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.DOWNLOADED" );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" , key );
		msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TO_PATH" , path );
		broadcastManager.sendBroadcast( msg );
	}

	final void broadcastDeleted( String key , String path )
	{
		Intent msg = new Intent();
		msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.DELETED" );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" , key );
		msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TO_PATH" , path );
		broadcastManager.sendBroadcast( msg );
	}

	final void broadcastErrorFor( String key , String message )
	{
		Intent msg = new Intent();
		msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.ERROR" );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.ERROR_MESSAGE" , message );
		msg.putExtra( FILETAG , key );
		broadcastManager.sendBroadcast( msg );
	}

	final void broadcastLoaded( String file )
	{
		Intent msg = new Intent();
		msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.LOADED" );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtra( FILENAMETAG , file );
		broadcastManager.sendBroadcast( msg );
	}

	final void broadcastCancelled( String file )
	{
		Intent msg = new Intent();
		msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.CANCELLED" );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtra( FILENAMETAG , file );
		broadcastManager.sendBroadcast( msg );
	}

	/**
	 * True only for a non-null key with a download in flight.
	 */
	final boolean isPending( String key )
	{
		return ( pendingDownloads != null && key != null && pendingDownloads.contains( key ) );
	}

	/**
	 * Plain download: the cached copy is reused, autoplay is off and no autoplay intent is given.
	 */
	public final boolean downloadFile( String uri )
	{
		return download( uri , false , false , null );
	}

	/**
	 * Returns true when the URI is already pending, is cached with its file present, or a download
	 * was started. It returns false when cache is null, the URI is null or empty, or caching is
	 * disabled in CacheSettings.
	 */
	public final boolean download( String uri , boolean overwrite , boolean autoPlay , PendingIntent autoPlayIntent )
	{
		Notification notification;
		boolean result = false;
		if( isPending( uri ) )
		{
			result = true;
		}
		else
		{
			if( cache != null && uri != null && uri.length() > 0 )
			{
			    boolean proceedWithDownload = true;
				// An entry marked cached whose file has vanished from disk falls through to a new
				// download instead of answering ALREADY_IN_CACHE.
				if( !overwrite && cache.isCached( uri ) )
				{
					String path = cache.getPath( uri );
					File downloadedFile = new File( path );
					if( downloadedFile.exists() )
					{
						proceedWithDownload = false;
						// The entry goes back to READY and the caller gets ALREADY_IN_CACHE with
						// the existing path, with no notification or count change.
						cache.updateStatus( uri , CacheItem.CacheStatus.READY );
						Intent msg = new Intent();
						msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.ALREADY_IN_CACHE" );
						msg.addCategory( Intent.CATEGORY_DEFAULT );
						msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" , uri );
						msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TO_PATH" , path );
						broadcastManager.sendBroadcast( msg );
						result = true;
					}
				}
				if( proceedWithDownload )
				{
					if( CacheSettings.isEnabled() )
					{
						notification = getNotificationBuilder().setContentText( "" ).build();
						// The count rises before startForeground; every download shares one
						// notification id, so there is one notification however many run.
						activeDownloads++;
						startForeground( R.id.audio_download_notification , notification );
						cache.updateStatus( uri , CacheItem.CacheStatus.QUEUED );
						File dir = new File( cache.getDirectory() );
						// The cache directory is created before the path is built, so the
						// downloader can write into it.
						dir.mkdirs();
						String path = cache.buildPath( uri );
						// The path is stored in the map first and then read back for the intent,
						// so both hold the same value.
						cache.setPath( uri , path );
						ArrayList<String> unacceptableMimeTypes;
						Intent downloadIntent = new Intent( this , FileDownloader.class );
						downloadIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" , uri );
						downloadIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TO_PATH" , cache.getPath( uri ) );
						downloadIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.ACCEPT_HEADER" , "audio/*" );
						downloadIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY" , autoPlay );
						// The current file name travels with the download, so the receiver can
						// tell whether the result belongs to the map current at that time.
						downloadIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUDIO_CACHE_FILENAME" , currentFile );
						downloadIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TIMESTAMP" , System.currentTimeMillis() );
						if( autoPlayIntent != null )
						{
							downloadIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY_INTENT" , autoPlayIntent );
						}
						// The overwrite decision was already made above, so the downloader is
						// always told false.
						downloadIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.OVERWRITE" , false );
						unacceptableMimeTypes = new ArrayList<>();
						// text/html is refused, such as a web page returned in place of audio.
						unacceptableMimeTypes.add( "text/html" );
						downloadIntent.putStringArrayListExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.UNACCEPTABLE_MIME_TYPES" , unacceptableMimeTypes );
						startService( downloadIntent );
						// Recorded as pending only after the downloader is started, so isPending
						// is false for a download that was never sent.
						addPending( uri );
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true as soon as a cached entry under the URI is found, before any deletion finishes.
	 * The outcome arrives later as DELETED or ERROR. It returns false when caching is disabled or
	 * the entry is not cached.
	 */
	public final boolean deleteCachedFile( String uri )
	{
		boolean result = false;
		if( cache != null && uri != null && uri.length() > 0 && CacheSettings.isEnabled() && cache.isCached( uri ) )
		{
			String path = cache.getPath( uri );
			if( path != null && path.length() > 0 )
			{
				File f = new File( path );
				if( f.exists() )
				{
					// The callback updates the same map object captured through the field at run
					// time and reports with the URI and path captured here.
					new FileDeleteTask( new FileDeleteTask.DeleteResultListener()
					{
						@Override
						public void onResult( boolean success )
						{
							if( success )
							{
								cache.setCached( uri , false );
								cache.updateStatus( uri , CacheItem.CacheStatus.READY );
								broadcastDeleted( uri , path );
							}
							else
							{
								broadcastErrorFor( uri , getString( R.string.unable_to_delete_file , path ) );
							}
						}
					} ).execute( path );
				}
				else
				{
					// The file is already gone, so the entry is reset without deleting anything
					// and without a broadcast.
					cache.setCached( uri , false );
					cache.updateStatus( uri , CacheItem.CacheStatus.READY );
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Only a QUEUED or DOWNLOADING entry is cancelled. The count and pending set change only when
	 * a CANCELLED broadcast later reaches the downloader receiver.
	 */
	public final void cancelDownload( String uri )
	{
		if( cache != null && uri != null && uri.length() > 0 )
		{
			CacheItem.CacheStatus status = cache.getStatus( uri );
			if( status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING )
			{
				Intent cancelIntent = new Intent( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.action.CANCEL" , null , getApplicationContext() , FileDownloader.class );
				cancelIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" , uri );
				cancelIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TIMESTAMP" , System.currentTimeMillis() );
				cancelIntent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUDIO_CACHE_FILENAME" , currentFile );
				startService( cancelIntent );
			}
		}
	}

	/**
	 * A key equal to currentFile changes nothing. When no file was current, the map in use is kept
	 * and merged into the new file. Otherwise the old map is published and saved under its own
	 * name before the new one is opened without merging. With cache null, the new file is opened
	 * directly.
	 */
	public final void setCurrentFile( String key )
	{
		if( key.length() > 0 )
		{
			if( cache != null )
			{
				if( key.equals( currentFile ) )
				{
					return;
				}
				if( currentFile == null || currentFile.length() <= 0 )
				{
					openCacheFor( key , true );
					return;
				}
				// Publishing first makes sure the saver, and later getCache calls, find this map
				// under the old name.
				putCache( currentFile , cache );
				saveCache( currentFile );
			}
			openCacheFor( key , false );
		}
	}

	/**
	 * Asks the loader to read the file named by key and merge it into the current map, skipping
	 * keys flagged as not found and the current file. The reply is handled by the MERGE_AND_DELETE
	 * branch of the loader receiver.
	 */
	public final void mergeAndLoad( String key )
	{
		if( key.length() > 0 )
		{
			boolean notFound = false;
			if( key != null && key.length() > 0 )
			{
				SharedPreferences prefs = getSharedPreferences( "AudioCacheService" , MODE_PRIVATE );
				if( prefs != null )
				{
					notFound = prefs.getBoolean( "notfound_" + key , false );
				}
			}
			if( !notFound && !key.equals( currentFile ) )
			{
				Intent intent = new Intent( this , AudioCacheLoader.class );
				intent.putExtra( FILENAMETAG , key );
				intent.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.MERGE_AND_DELETE" , true );
				startService( intent );
			}
		}
	}

	/**
	 * Starts a load unless the name is null or empty or the same file is already loading. A queued
	 * request for this file is cleared, since it is now running.
	 */
	final void loadFile( String file )
	{
		if( file != null && file.length() > 0 && !file.equals( loadingFile ) )
		{
			Intent loadIntent = new Intent( this , AudioCacheLoader.class );
			loadIntent.putExtra( FILENAMETAG , file );
			loadingFile = file;
			startService( loadIntent );
			if( file.equals( queuedFile ) )
			{
				queuedFile = "";
			}
		}
	}

	/**
	 * Handles saver replies for the file in savingFile only. Success, cancel and error each clear
	 * savingFile and start any queued load, so a waiting load never stays blocked by a finished
	 * save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context , Intent intent )
		{
			String savedFile;
			String action = intent.getAction();
			if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				savedFile = intent.getStringExtra( FILENAMETAG );
				if( savedFile != null && savedFile.equals( savingFile ) )
				{
					// This stamp is what makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					Intent msg = new Intent();
					msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.SAVED" );
					msg.addCategory( Intent.CATEGORY_DEFAULT );
					msg.putExtra( FILENAMETAG , savedFile );
					broadcastManager.sendBroadcast( msg );
					savingFile = "";
					if( queuedFile != null && queuedFile.length() > 0 )
					{
						loadFile( queuedFile );
						queuedFile = "";
					}
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
			{
				String cancelledFile = intent.getStringExtra( FILENAMETAG );
				if( cancelledFile != null && cancelledFile.equals( savingFile ) )
				{
					broadcastCancelled( cancelledFile );
					savingFile = "";
					if( queuedFile != null && queuedFile.length() > 0 )
					{
						loadFile( queuedFile );
						queuedFile = "";
					}
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheSaver.broadcast.ERROR".equals( action ) )
			{
				String errorFile = intent.getStringExtra( FILENAMETAG );
				if( errorFile != null && errorFile.equals( savingFile ) )
				{
					broadcastError();
					savingFile = "";
					if( queuedFile != null && queuedFile.length() > 0 )
					{
						loadFile( queuedFile );
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. Plain loads are applied only when the file is still current. Merge
	 * loads are applied only for a file other than the current one, and then delete that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context , Intent intent )
		{
			String loadedFile;
			String action = intent.getAction();
			if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheLoader.broadcast.LOADED".equals( action ) )
			{
				loadedFile = intent.getStringExtra( FILENAMETAG );
				if( loadedFile != null && loadedFile.length() > 0 )
				{
					if( intent.getBooleanExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.MERGE_AND_DELETE" , false ) )
					{
						// merge the loaded map into the current one, then drop its file
						if( loadedFile != null && loadedFile.length() > 0 && !loadedFile.equals( currentFile ) )
						{
							// The map the loader registered under the merged file name is the
							// target: it absorbs the current entries and becomes current under
							// currentFile.
							AudioCacheMap oldCache = getCache( loadedFile );
							if( oldCache != null )
							{
								oldCache.entryDeleteListener = mapDeleteListener;
								oldCache.statusListener = forwardingListener;
								if( oldCache != cache && cache != null )
								{
									oldCache.merge( cache );
								}
								cache = oldCache;
								putCache( currentFile , cache );
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the merged file is deleted without
								// waiting for or checking the result.
								File deletedFile = getFileStreamPath( loadedFile );
								String deletedPath = deletedFile.getAbsolutePath();
								if( deletedFile.exists() )
								{
									new FileDeleteTask( new FileDeleteTask.DeleteResultListener()
									{
										@Override
										public void onResult( boolean success )
										{
										}
									} ).execute( deletedPath );
								}
								// Flagging the file as not found and dropping its table entry
								// keeps mergeAndLoad from requesting the same merge again.
								markNotFound( AudioCacheService.this , loadedFile );
								if( loadedFile != null && loadedFile.length() > 0 && cacheMaps != null )
								{
									cacheMaps.remove( loadedFile );
								}
								// Marks the merged map as unsaved, so the next save writes the
								// combined entries under the current file.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded( loadedFile );
							}
						}
					}
					else
					{
						// A reply for a file that stopped being current is ignored.
						if( loadedFile.equals( currentFile ) )
						{
							// Reattaches the listeners and merges whatever was recorded while the
							// load ran into the loaded map.
							openCacheFor( loadedFile , true );
							if( loadedFile.equals( queuedFile ) )
							{
								queuedFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( loadedFile );
							loadingFile = "";
						}
					}
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
			{
				String cancelledFile = intent.getStringExtra( FILENAMETAG );
				if( cancelledFile != null && cancelledFile.equals( loadingFile ) )
				{
					broadcastCancelled( cancelledFile );
					loadingFile = "";
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
			{
				String notFoundKey = intent.getStringExtra( FILENAMETAG );
				// A missing file during a merge is only recorded; a missing file for a plain load
				// in flight becomes an error broadcast.
				if( intent.getBooleanExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.MERGE_AND_DELETE" , false ) )
				{
					markNotFound( AudioCacheService.this , notFoundKey );
				}
				else if( notFoundKey != null && notFoundKey.equals( loadingFile ) )
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheLoader.broadcast.ERROR".equals( action ) )
			{
				String errorFile = intent.getStringExtra( FILENAMETAG );
				// Errors from merge loads are not reported; errors from the plain load in flight
				// are broadcast and clear loadingFile.
				if( !intent.getBooleanExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.MERGE_AND_DELETE" , false ) )
				{
					if( errorFile != null && errorFile.equals( loadingFile ) )
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from the updater, which records downloads made for a cache file that was not
	 * current. The autoplay intent is sent before the bookkeeping.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context , Intent intent )
		{
			String action = intent.getAction();
			if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.KEY" );
				if( key != null && key.length() > 0 )
				{
					String path = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PATH" );
					if( intent.getBooleanExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY" , false ) )
					{
						PendingIntent autoplay = intent.getParcelableExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY_INTENT" );
						if( autoplay != null )
						{
							try
							{
								// A PendingIntent whose sender has cancelled it throws here, and
								// autoplay is then skipped.
								autoplay.send();
							}
							catch( PendingIntent.CanceledException exc )
							{
							}
						}
					}
					// Only a pending key lowers the count. A key already removed by the downloader
					// receiver just gets a second DOWNLOADED broadcast.
					if( isPending( key ) )
					{
						removePending( key );
						broadcastDownloaded( key , path );
						activeDownloads--;
						// Clamping to zero keeps extra completions from driving the count
						// negative. Any needed save starts before the notification is removed.
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground( true );
						}
					}
					else
					{
						broadcastDownloaded( key , path );
					}
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.KEY" );
				if( key != null && key.length() > 0 )
				{
					if( isPending( key ) )
					{
						removePending( key );
						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground( true );
						}
					}
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
			{
				String key = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.KEY" );
				if( key != null && key.length() > 0 )
				{
					if( isPending( key ) )
					{
						removePending( key );
						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts. isCurrent is true when the download was started for the
	 * current file. Results also update the map when the key is tracked there, and results for
	 * other files are handed to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context , Intent intent )
		{
			boolean isCurrent;
			String action = intent.getAction();
			String filename = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUDIO_CACHE_FILENAME" );
			isCurrent = filename != null && filename.equals( currentFile );
			if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				String key = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" );
				if( key != null && key.length() > 0 )
				{
					// Entries not tracked by the current map and not tagged with the current file
					// are left alone.
					if( isCurrent || cache.isTracked( key ) )
					{
						String path = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TO_PATH" );
						cache.updateStatus( key , CacheItem.CacheStatus.DOWNLOADING );
						// A download started elsewhere becomes pending here too, so its completion
						// is counted.
						addPending( key );
						Intent msg = new Intent();
						msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.DOWNLOADING" );
						msg.addCategory( Intent.CATEGORY_DEFAULT );
						msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" , key );
						msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TO_PATH" , path );
						broadcastManager.sendBroadcast( msg );
					}
				}
			}
			if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" );
				if( key != null && key.length() > 0 )
				{
					if( isCurrent || cache.isTracked( key ) )
					{
						String path = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TO_PATH" );
						// The entry is marked cached before its status changes, so listeners
						// notified of DOWNLOADED already see it as cached.
						cache.setCached( key , true );
						cache.updateStatus( key , CacheItem.CacheStatus.DOWNLOADED );
						if( intent.getBooleanExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY" , false ) )
						{
							PendingIntent autoplay = intent.getParcelableExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUTOPLAY_INTENT" );
							if( autoplay != null )
							{
								try
								{
									autoplay.send();
								}
								catch( PendingIntent.CanceledException exc )
								{
								}
							}
						}
						// Read before removePending, because removing the key would make isPending
						// false.
						boolean decrementDownloads = isCurrent || isPending( key );
						removePending( key );
						broadcastDownloaded( key , path );
						if( decrementDownloads )
						{
							activeDownloads--;
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground( true );
							}
						}
					}
					// downloads for another cache file are recorded through the updater service
					if( !isCurrent )
					{
						String path = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TO_PATH" );
						if( filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0 )
						{
							Intent msg = new Intent( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheUpdater.action.SET_DOWNLOADED" , null , getApplicationContext() , AudioCacheUpdater.class );
							if( intent != null )
							{
								// All original extras are copied first; the three put after them
								// replace any same-named values.
								msg.putExtras( intent.getExtras() );
							}
							msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.AUDIO_CACHE_FILENAME" , filename );
							msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.KEY" , key );
							msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PATH" , path );
							// Started as a foreground service, so on Android 8 and later the
							// updater must call startForeground promptly.
							ContextCompat.startForegroundService( AudioCacheService.this , msg );
						}
					}
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String key = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" );
				if( key != null && key.length() > 0 )
				{
					if( isCurrent || cache.isTracked( key ) )
					{
						long progress = intent.getLongExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.PROGRESS_BYTES" , 0L );
						long total = intent.getLongExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TOTAL_BYTES" , 0L );
						String path = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.TO_PATH" );
						String displayName = "";
						if( path != null )
						{
							// Keeps the text after the last slash, or after the last backslash
							// when there is no slash: "/a/b/song.mp3" shows "song.mp3"; a path
							// with neither shows whole.
							int pos = path.lastIndexOf( '/' );
							if( pos < 0 )
							{
								pos = path.lastIndexOf( '\\' );
							}
							if( pos >= 0 )
							{
								displayName = path.substring( pos + 1 );
							}
							else
							{
								displayName = path;
							}
						}
						// Reuses the shared builder, so the text and bar show the latest progress
						// update to arrive from any download.
						Notification notification = getNotificationBuilder().setContentText( displayName )
								                                .setProgress( (int)total , (int)progress , false )
								                                .build();
						// Same id as startForeground, so this replaces the foreground notification
						// instead of adding one.
						notificationManager.notify( R.id.audio_download_notification , notification );
					}
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String key = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" );
				if( key != null && key.length() > 0 )
				{
					// The status is set only for entries this map knows, while the count changes
					// for any download of the current file or any pending key.
					if( isCurrent || cache.isTracked( key ) )
					{
						cache.updateStatus( key , CacheItem.CacheStatus.CANCELLED );
					}
					if( isCurrent || isPending( key ) )
					{
						removePending( key );
						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground( true );
						}
					}
				}
			}
			else if( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String key = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.FROM_URI" );
				if( key != null && key.length() > 0 )
				{
					if( isCurrent || cache.isTracked( key ) )
					{
						cache.updateStatus( key , CacheItem.CacheStatus.ERROR );
						String message = intent.getStringExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.ERROR_MESSAGE" );
						// A supplied message is forwarded with the key; without one the generic
						// error with an empty key is sent.
						if( message != null && message.length() > 0 )
						{
							Intent msg = new Intent();
							msg.setAction( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCache.broadcast.ERROR" );
							msg.addCategory( Intent.CATEGORY_DEFAULT );
							msg.putExtra( "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.ERROR_MESSAGE" , message );
							msg.putExtra( FILETAG , key );
							broadcastManager.sendBroadcast( msg );
						}
						else
						{
							broadcastError();
						}
					}
					// Same clean-up as a cancel: the key stops being pending and the service
					// leaves the foreground state once no downloads remain.
					if( isCurrent || isPending( key ) )
					{
						removePending( key );
						activeDownloads--;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground( true );
						}
					}
				}
			}
		}
	}
}
