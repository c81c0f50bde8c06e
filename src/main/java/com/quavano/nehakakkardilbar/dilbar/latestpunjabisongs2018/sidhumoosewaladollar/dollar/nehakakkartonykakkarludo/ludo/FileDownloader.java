package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast. Every broadcast carries the
 * request's extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to the sender.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.FileDownloader.broadcast.";
	private static final String EXTRA = "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.extra.";
	/**
	 * URI to the TIMESTAMP of its last CANCEL. A download requested at or before that time is
	 * cancelled, whether it is in flight or still queued; a later request for the URI is not.
	 */
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super( "FileDownloader" );
	}

	@Override
	public int onStartCommand( Intent intent , int flags , int startId )
	{
		// CANCEL is acted on here, as it arrives: onHandleIntent would only see it after the
		// download in flight. The CANCEL intent still reaches onHandleIntent, which ignores it.
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelTimes.put( intent.getStringExtra( EXTRA + "FROM_URI" ) , intent.getLongExtra( EXTRA + "TIMESTAMP" , System.currentTimeMillis() ) );
		}
		return super.onStartCommand( intent , flags , startId );
	}

	private boolean isCancelled( String uri , long timestamp )
	{
		Long cancelTime = cancelTimes.get( uri );
		return ( cancelTime != null && cancelTime >= timestamp );
	}

	private void send( Intent msg )
	{
		LocalBroadcastManager.getInstance( this ).sendBroadcast( msg );
	}

	private Intent result( Intent request , String name )
	{
		Intent msg = new Intent( BROADCAST + name );
		msg.addCategory( Intent.CATEGORY_DEFAULT );
		msg.putExtras( request );
		return msg;
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent == null || ACTION_CANCEL.equals( intent.getAction() ) )
		{
			return;
		}
		String uri = intent.getStringExtra( EXTRA + "FROM_URI" );
		long timestamp = intent.getLongExtra( EXTRA + "TIMESTAMP" , 0L );
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra( EXTRA + "UNACCEPTABLE_MIME_TYPES" );
		File file = new File( intent.getStringExtra( EXTRA + "TO_PATH" ) );
		boolean cancelled = isCancelled( uri , timestamp );
		boolean written = false;
		String error = null;
		HttpURLConnection connection = null;
		send( result( intent , "DOWNLOADING" ) );
		try
		{
			if( !cancelled )
			{
				connection = (HttpURLConnection)new URL( uri ).openConnection();
				connection.setRequestProperty( "Accept" , intent.getStringExtra( EXTRA + "ACCEPT_HEADER" ) );
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				if( code < 200 || code > 299 )
				{
					error = "HTTP " + code + " " + connection.getResponseMessage();
				}
				else if( type != null && unacceptableMimeTypes != null
						&& unacceptableMimeTypes.contains( type.split( ";" )[0].trim().toLowerCase( Locale.US ) ) )
				{
					error = "Unacceptable content type " + type;
				}
				else
				{
					long total = connection.getContentLength();
					long done = 0;
					long lastReport = 0;
					byte[] buffer = new byte[8192];
					int count;
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream( file );
					written = true;
					try
					{
						while( !( cancelled = isCancelled( uri , timestamp ) ) && ( count = in.read( buffer ) ) >= 0 )
						{
							out.write( buffer , 0 , count );
							done += count;
							// At most four progress reports a second: the system drops faster notification updates.
							if( System.currentTimeMillis() - lastReport >= 250 )
							{
								lastReport = System.currentTimeMillis();
								send( result( intent , "PROGRESS" ).putExtra( EXTRA + "PROGRESS_BYTES" , done ).putExtra( EXTRA + "TOTAL_BYTES" , total ) );
							}
						}
					}
					finally
					{
						out.close();
						in.close();
					}
					if( !cancelled )
					{
						send( result( intent , "PROGRESS" ).putExtra( EXTRA + "PROGRESS_BYTES" , done ).putExtra( EXTRA + "TOTAL_BYTES" , total ) );
					}
				}
			}
		}
		catch( IOException exc )
		{
			error = exc.toString();
		}
		finally
		{
			if( connection != null )
			{
				connection.disconnect();
			}
		}
		// The file is removed only when this request opened it.
		if( written && ( error != null || cancelled ) )
		{
			file.delete();
		}
		if( error != null )
		{
			send( result( intent , "ERROR" ).putExtra( EXTRA + "ERROR_MESSAGE" , error ) );
		}
		else
		{
			send( result( intent , cancelled ? "CANCELLED" : "DOWNLOADED" ) );
		}
	}
}
