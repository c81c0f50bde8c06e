package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: SET_DOWNLOADED
 * marks KEY as cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one
 * in that file, else a new one), writes that file and broadcasts SAVED, or ERROR, with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String BROADCAST = "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.";

	public AudioCacheUpdater()
	{
		super( "AudioCacheUpdater" );
	}

	@Override
	public int onStartCommand( Intent intent , int flags , int startId )
	{
		AudioCacheSaver.goForeground( this , 3 );
		return super.onStartCommand( intent , flags , startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( !"com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) )
		{
			return;
		}
		String file = intent.getStringExtra( EXTRA + "AUDIO_CACHE_FILENAME" );
		String key = intent.getStringExtra( EXTRA + "KEY" );
		File target = new File( getFilesDir() , file );
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache( file );
			if( map == null )
			{
				map = ( target.exists() ? AudioCacheMap.load( target ) : new AudioCacheMap( null ) );
			}
			map.setPath( key , intent.getStringExtra( EXTRA + "PATH" ) );
			map.setCached( key , true );
			map.updateStatus( key , CacheItem.CacheStatus.DOWNLOADED );
			map.save( target );
			result = "SAVED";
		}
		catch( IOException | ClassNotFoundException exc )
		{
		}
		Intent msg = new Intent( BROADCAST + result );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtras( intent );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( msg );
	}
}
