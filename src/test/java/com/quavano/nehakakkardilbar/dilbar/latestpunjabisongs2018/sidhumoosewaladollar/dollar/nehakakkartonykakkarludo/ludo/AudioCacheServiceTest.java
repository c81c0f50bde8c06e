/*
 * Tests the download cache as AudioCacheService drives it: commands go straight into
 * onStartCommand, and runNext then creates and starts each helper service the cache queued, in the
 * order it queued them. Results come back as local broadcasts, which the receiver collects and
 * await picks out by action while it idles the main looper. The HTTP handler sends half of each
 * body, then waits on the release latch (for up to 10 s on /slow paths) before sending the rest,
 * so a test can cancel a download while it is still in flight. Together the tests cover caching,
 * error replies, cancels, saving and loading cache files, and the foreground state.
 */
package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache through AudioCacheService, with the services it starts run as the system would,
 * against an HTTP server on 127.0.0.1: /*.mp3 is audio (/slow*.mp3 stalls halfway until released),
 * other paths are text/html, and /missing answers 404.
 */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
	static final String P = "com.sampleapps.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo.";
	/**
	 * 100000 bytes of audio body; a finished download must be exactly this long.
	 */
	static final byte[] SONG = new byte[ 100000 ];
	final List<Intent> received = new ArrayList<>();
	/**
	 * Released once, either by a test to let a slow reply finish or in tearDown so that no handler
	 * is left waiting.
	 */
	final CountDownLatch release = new CountDownLatch( 1 );
	Application app;
	HttpServer server;
	String base;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context , Intent intent )
		{
			received.add( intent );
		}
	};

	@Before
	public void setUp() throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1" , 0 ) , 0 );
		server.createContext( "/" , new HttpHandler()
		{
			@Override
			public void handle( HttpExchange exchange ) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				// Only paths ending in .mp3 get the audio body and audio/mpeg; anything else,
				// /missing included, gets a short HTML body.
				byte[] body = path.endsWith( ".mp3" ) ? SONG : "<html/>".getBytes();
				exchange.getResponseHeaders().set( "Content-Type" , path.endsWith( ".mp3" ) ? "audio/mpeg" : "text/html; charset=utf-8" );
				// The content length is sent before the body, so the client expects the full
				// length even while the second half is held back.
				exchange.sendResponseHeaders( path.equals( "/missing" ) ? 404 : 200 , body.length );
				OutputStream out = exchange.getResponseBody();
				// Worked split: 100000 bytes go out as 50000 now and 50000 after the wait. The
				// flush lets the first half reach the client, so a progress broadcast can arrive
				// before the end.
				out.write( body , 0 , body.length / 2 );
				out.flush();
				try
				{
					// A wait of 0 returns at once, so only /slow paths stall, and then for at most
					// 10 s.
					release.await( path.startsWith( "/slow" ) ? 10 : 0 , TimeUnit.SECONDS );
				}
				catch( InterruptedException exc )
				{
				}
				out.write( body , body.length / 2 , body.length - body.length / 2 );
				exchange.close();
			}
		} );
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		// Only create is run here; commands are delivered by command rather than by a start.
		controller = Robolectric.buildService( AudioCacheService.class ).create();
		service = controller.get();
		IntentFilter filter = new IntentFilter();
		// The default category is added along with the actions, so the broadcasts that carry it
		// still match the filter.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		for( String action : new String[]{ "DOWNLOADED" , "ALREADY_IN_CACHE" , "DELETED" , "ERROR" , "SAVED" , "LOADED" } )
		{
			filter.addAction( P + "AudioCache.broadcast." + action );
		}
		filter.addAction( P + "FileDownloader.broadcast.PROGRESS" );
		filter.addAction( P + "FileDownloader.broadcast.DOWNLOADED" );
		filter.addAction( P + "FileDownloader.broadcast.CANCELLED" );
		filter.addAction( P + "FileDownloader.broadcast.ERROR" );
		// Registered on the application context, the same one that runNext's services use.
		LocalBroadcastManager.getInstance( app ).registerReceiver( receiver , filter );
	}

	@After
	public void tearDown()
	{
		// The latch is released before destroy, so a stalled handler can finish and server.stop
		// does not wait on it.
		release.countDown();
		controller.destroy();
		LocalBroadcastManager.getInstance( app ).unregisterReceiver( receiver );
		server.stop( 0 );
	}

	void command( String action , String uri )
	{
		// Start id 1 is passed directly, without going through the system; the URI travels in the
		// FROM_URI extra, and for save or load it is null.
		service.onStartCommand( new Intent( P + "AudioCache.action." + action ).putExtra( P + "extra.FROM_URI" , uri ) , 0 , 1 );
	}

	/** Does the system's part for the next service the app started: creates it and delivers the intent. */
	Service runNext() throws ClassNotFoundException
	{
		// Started services queue up in the shadow application, and each call takes the oldest one.
		// Tests must therefore call runNext once for each service the cache starts, in that order.
		Intent intent = shadowOf( app ).getNextStartedService();
		Class<? extends Service> type = Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class );
		// The returned instance is kept by callers that need to send a later command to that same
		// helper.
		return Robolectric.buildService( type , intent ).create().startCommand( 0 , 1 ).get();
	}

	/** Idles the main looper, where LocalBroadcastManager delivers, until action arrives; returns it. */
	Intent await( String action ) throws InterruptedException
	{
		// Up to 1000 passes with a 10 ms sleep each, about 10 s in all, before the test fails.
		for( int i = 0 ; i < 1000 ; i++ )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			for( Intent intent : received )
			{
				if( intent.getAction().equals( P + action ) )
				{
					// The matched intent is removed, so a later wait for the same action needs a
					// new broadcast. Removing and then returning at once keeps the loop from going
					// on over the changed list.
					received.remove( intent );
					return intent;
				}
			}
			Thread.sleep( 10 );
		}
		fail( "no " + action );
		return null;
	}

	@Test
	public void downloadThenAlreadyInCacheThenDeleteAndForget() throws Exception
	{
		String uri = base + "song.mp3";
		command( "DOWNLOAD" , uri );
		runNext();
		File file = new File( await( "AudioCache.broadcast.DOWNLOADED" ).getStringExtra( P + "extra.TO_PATH" ) );
		assertEquals( SONG.length , file.length() );
		assertTrue( service.isCached( uri ) );
		assertEquals( CacheItem.CacheStatus.DOWNLOADED , service.getCacheItem( uri ).status );

		// Once the download has finished, the service has left the foreground.
		assertTrue( shadowOf( service ).isForegroundStopped() );

		command( "DOWNLOAD" , uri );
		assertEquals( file.getPath() , await( "AudioCache.broadcast.ALREADY_IN_CACHE" ).getStringExtra( P + "extra.TO_PATH" ) );
		// A cached URI is answered from the map without starting any downloader service.
		assertNull( shadowOf( app ).getNextStartedService() );
		// No download started, so the service stays out of the foreground.
		assertTrue( shadowOf( service ).isForegroundStopped() );

		command( "DELETE" , uri );
		await( "AudioCache.broadcast.DELETED" );
		assertFalse( file.exists() );
		assertFalse( service.isCached( uri ) );

		command( "DOWNLOAD" , uri );
		runNext();
		await( "AudioCache.broadcast.DOWNLOADED" );
		assertTrue( file.exists() );
		service.forget( uri );
		// forget deletes the file and broadcasts DELETED with the URI; afterwards the URI is not
		// tracked at all.
		assertEquals( uri , await( "AudioCache.broadcast.DELETED" ).getStringExtra( P + "extra.FROM_URI" ) );
		assertFalse( file.exists() );
		assertFalse( service.isTracked( uri ) );
	}

	@Test
	public void htmlReplyAndHttpErrorCacheNothingAndCancelRemovesThePartialFile() throws Exception
	{
		// An HTML reply and a 404 each end in ERROR, with no file left at the cache path.
		for( String uri : new String[]{ base + "page.html" , base + "missing" } )
		{
			command( "DOWNLOAD" , uri );
			runNext();
			await( "AudioCache.broadcast.ERROR" );
			assertFalse( service.isCached( uri ) );
			assertEquals( CacheItem.CacheStatus.ERROR , service.getCacheItem( uri ).status );
			assertFalse( new File( service.getCachePath( uri ) ).exists() );
		}

		String slow = base + "slow.mp3";
		command( "DOWNLOAD" , slow );
		Service downloader = runNext();
		// Progress arrives once the first half is written, while the handler is still waiting, so
		// the partial file already exists.
		await( "FileDownloader.broadcast.PROGRESS" );
		assertTrue( new File( service.getCachePath( slow ) ).exists() );
		// cancelDownload only queues a CANCEL intent; the next line delivers it.
		service.cancelDownload( slow );
		// The CANCEL goes to the downloader instance that has the download in flight.
		downloader.onStartCommand( shadowOf( app ).getNextStartedService() , 0 , 2 );
		release.countDown();
		// Releasing the server lets the blocked transfer return, so the downloader can report the
		// cancel and remove the partial file.
		await( "FileDownloader.broadcast.CANCELLED" );
		assertEquals( CacheItem.CacheStatus.CANCELLED , service.getCacheItem( slow ).status );
		assertFalse( service.isCached( slow ) );
		assertFalse( new File( service.getCachePath( slow ) ).exists() );
	}

	@Test
	public void saveLoadMergeAnOldFileAndRecordADownloadOfAnotherFile() throws Exception
	{
		String a = base + "a.mp3";
		String b = base + "b.mp3";
		String early = base + "early.mp3";
		// Written straight to the files directory, so old.dat already exists when the service
		// chooses it.
		AudioCacheMap saved = new AudioCacheMap( null );
		saved.setCached( early , true );
		saved.save( new File( app.getFilesDir() , "old.dat" ) );
		// a, recorded before the first file is chosen, is merged into that file's map.
		service.setCached( a , true );
		service.setCurrentFile( "old.dat" );
		// Choosing the first file starts a loader service, whose LOADED broadcast shows that early
		// was read from old.dat.
		runNext();
		await( "AudioCache.broadcast.LOADED" );
		assertTrue( service.isCached( a ) && service.isCached( early ) );
		command( "SAVE_CACHE" , null );
		runNext();
		await( "AudioCache.broadcast.SAVED" );
		service.setCached( a , false );
		command( "LOAD_CACHE" , null );
		runNext();
		await( "AudioCache.broadcast.LOADED" );
		assertTrue( service.isCached( a ) );

		// Switching files saves old.dat; new.dat doesn't exist yet, so its map starts empty.
		service.setCurrentFile( "new.dat" );
		// Two helpers follow the switch, in order: the save of old.dat, then the load of new.dat,
		// which fails with ERROR because the file is missing.
		runNext();
		await( "AudioCache.broadcast.SAVED" );
		runNext();
		await( "AudioCache.broadcast.ERROR" );
		assertFalse( service.isTracked( a ) );
		service.mergeAndLoad( "old.dat" );
		runNext();
		assertEquals( "old.dat" , await( "AudioCache.broadcast.LOADED" ).getStringExtra( AudioCacheService.FILENAMETAG ) );
		assertTrue( service.isCached( a ) );
		File old = new File( app.getFilesDir() , "old.dat" );
		// old.dat is deleted off the test thread after the merge; this polls for up to about 5 s.
		for( int i = 0 ; i < 500 && old.exists() ; i++ )
		{
			Thread.sleep( 10 );
		}
		assertFalse( old.exists() );
		// With old.dat already gone, a second merge starts no service.
		service.mergeAndLoad( "old.dat" );
		assertNull( shadowOf( app ).getNextStartedService() );

		// b's download finishes after the switch to third.dat, so the updater records it in new.dat.
		command( "DOWNLOAD" , b );
		service.setCurrentFile( "third.dat" );
		// Queue order after the switch: the downloader, the save of new.dat, the load of third.dat
		// (ERROR), then the updater that records b.
		runNext();
		await( "FileDownloader.broadcast.DOWNLOADED" );
		runNext();
		await( "AudioCache.broadcast.SAVED" );
		runNext();
		await( "AudioCache.broadcast.ERROR" );
		runNext();
		assertEquals( b , await( "AudioCache.broadcast.DOWNLOADED" ).getStringExtra( P + "extra.FROM_URI" ) );
		assertFalse( service.isTracked( b ) );
		assertTrue( AudioCacheMap.load( new File( app.getFilesDir() , "new.dat" ) ).isCached( b ) );

		// With no download left, third.dat is saved.
		runNext();
		await( "AudioCache.broadcast.SAVED" );
		// A download that fails after a switch to fourth.dat still ends the foreground.
		command( "DOWNLOAD" , base + "missing" );
		// Starting a download puts the service into the foreground before any helper runs.
		assertFalse( shadowOf( service ).isForegroundStopped() );
		service.setCurrentFile( "fourth.dat" );
		runNext();
		await( "FileDownloader.broadcast.ERROR" );
		// The failed download's error ends the foreground even though the current file changed
		// while it ran.
		assertTrue( shadowOf( service ).isForegroundStopped() );
	}
}
