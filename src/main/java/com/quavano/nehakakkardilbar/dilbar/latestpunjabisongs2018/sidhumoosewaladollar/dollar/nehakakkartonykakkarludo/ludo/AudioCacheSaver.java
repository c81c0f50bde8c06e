package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under FILENAMETAG to that file in the app's files folder and
 * broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST = "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheSaver.broadcast.";

	public AudioCacheSaver()
	{
		super( "AudioCacheSaver" );
	}

	/**
	 * startForegroundService starts the saver and the updater, so both go to the foreground as each
	 * request arrives, on the cache service's "audio_cache" channel. The id differs from the cache
	 * service's download notification, which must outlive them.
	 */
	static void goForeground( IntentService service , int id )
	{
		service.startForeground( id , new NotificationCompat.Builder( service , "audio_cache" )
				.setContentTitle( service.getString( R.string.status_downloading ) )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.build() );
	}

	@Override
	public int onStartCommand( Intent intent , int flags , int startId )
	{
		goForeground( this , 2 );
		return super.onStartCommand( intent , flags , startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String file = intent.getStringExtra( AudioCacheService.FILENAMETAG );
		AudioCacheMap map = AudioCacheService.getCache( file );
		String result = "ERROR";
		if( map != null )
		{
			try
			{
				map.save( new File( getFilesDir() , file ) );
				result = "SAVED";
			}
			catch( IOException exc )
			{
			}
		}
		Intent msg = new Intent( BROADCAST + result );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtra( AudioCacheService.FILENAMETAG , file );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( msg );
	}
}
