package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the map written to the file FILENAMETAG in the app's files folder and registers it under
 * that name with AudioCacheService.putCache. It broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras, so FILENAMETAG and MERGE_AND_DELETE come back to the service.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST = "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String file = intent.getStringExtra( AudioCacheService.FILENAMETAG );
		File source = new File( getFilesDir() , file );
		String result = "FILE_NOT_FOUND";
		if( source.exists() )
		{
			try
			{
				AudioCacheService.putCache( file , AudioCacheMap.load( source ) );
				result = "LOADED";
			}
			catch( IOException | ClassNotFoundException exc )
			{
				result = "ERROR";
			}
		}
		Intent msg = new Intent( BROADCAST + result );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtras( intent );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( msg );
	}
}
