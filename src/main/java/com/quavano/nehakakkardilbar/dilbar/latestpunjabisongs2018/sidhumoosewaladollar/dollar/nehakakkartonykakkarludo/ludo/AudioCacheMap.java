package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a URI to its CacheItem. The items are read and changed from the main thread, the screen's
 * sync task and the saver and updater threads, so the map is synchronized. It is written to a file
 * with Java serialization; the listeners are transient and are not written.
 */
public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	public interface EntryDeleteListener
	{
		void onDelete( String key , String path , boolean success );
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap( null );
	public transient AudioCacheApi.StatusListener statusListener;
	public transient EntryDeleteListener entryDeleteListener;
	private final Map<String,CacheItem> items = Collections.synchronizedMap( new HashMap<String,CacheItem>() );

	public AudioCacheMap( EntryDeleteListener entryDeleteListener )
	{
		this.entryDeleteListener = entryDeleteListener;
	}

	/**
	 * The item of key, added to the map if it is not tracked yet.
	 */
	private CacheItem itemFor( String key )
	{
		synchronized( items )
		{
			CacheItem item = items.get( key );
			if( item == null )
			{
				item = new CacheItem();
				items.put( key , item );
			}
			return item;
		}
	}

	public boolean isCached( String key )
	{
		return getItem( key ).cached;
	}

	public boolean isTracked( String key )
	{
		return items.containsKey( key );
	}

	public void setCached( String key , boolean cached )
	{
		itemFor( key ).cached = cached;
	}

	public CacheItem getItem( String key )
	{
		CacheItem item = items.get( key );
		return ( item != null ? item : CacheItem.empty() );
	}

	public CacheItem.CacheStatus getStatus( String key )
	{
		return getItem( key ).status;
	}

	public void updateStatus( String key , CacheItem.CacheStatus status )
	{
		itemFor( key ).status = status;
		if( statusListener != null )
		{
			statusListener.onStatusChanged( key , status );
		}
	}

	public void updateProgress( String key , int progress )
	{
		itemFor( key ).progress = progress;
	}

	public String getPath( String key )
	{
		return getItem( key ).path;
	}

	public void setPath( String key , String path )
	{
		itemFor( key ).path = path;
	}

	/**
	 * The map has no Context, so the cache folder is a fixed folder on external storage.
	 */
	public String getDirectory()
	{
		return new File( Environment.getExternalStorageDirectory() , "AudioCache" ).getAbsolutePath();
	}

	/**
	 * A name-based UUID of the whole URI keeps paths distinct per URI; the URI's last path segment
	 * follows it, so the file keeps its name and extension.
	 */
	public String buildPath( String uri )
	{
		String name = UUID.nameUUIDFromBytes( uri.getBytes() ).toString();
		String segment = Uri.parse( uri ).getLastPathSegment();
		if( segment != null && segment.length() > 0 )
		{
			name = name + "_" + segment.replace( '/' , '_' );
		}
		return new File( getDirectory() , name ).getAbsolutePath();
	}

	/**
	 * Takes in the entries of other. For a key in both maps, the cached item wins; when both or
	 * neither are cached, this map's item stays.
	 */
	public void merge( AudioCacheMap other )
	{
		synchronized( other.items )
		{
			for( Map.Entry<String,CacheItem> entry : other.items.entrySet() )
			{
				CacheItem mine = items.get( entry.getKey() );
				if( mine == null || ( !mine.cached && entry.getValue().cached ) )
				{
					items.put( entry.getKey() , entry.getValue() );
				}
			}
		}
	}

	/**
	 * Drops the entry of key. An existing file of it is deleted off the main thread, and the
	 * outcome goes to entryDeleteListener.
	 */
	public void forget( final String key )
	{
		CacheItem item = items.remove( key );
		if( item != null && item.path != null && item.path.length() > 0 && new File( item.path ).exists() )
		{
			final String path = item.path;
			new FileDeleteTask( new FileDeleteTask.DeleteResultListener()
			{
				@Override
				public void onResult( boolean success )
				{
					if( entryDeleteListener != null )
					{
						entryDeleteListener.onDelete( key , path , success );
					}
				}
			} ).execute( path );
		}
	}

	void save( File file ) throws IOException
	{
		ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( file ) );
		try
		{
			out.writeObject( this );
		}
		finally
		{
			out.close();
		}
	}

	static AudioCacheMap load( File file ) throws IOException , ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream( new FileInputStream( file ) );
		try
		{
			return (AudioCacheMap)in.readObject();
		}
		finally
		{
			in.close();
		}
	}
}
