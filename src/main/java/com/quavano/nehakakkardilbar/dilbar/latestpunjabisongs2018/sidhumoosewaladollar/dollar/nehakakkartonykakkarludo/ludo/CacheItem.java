package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import java.io.Serializable;

/**
 * One URI tracked by AudioCacheMap: whether its file is in the cache, where, its download or
 * playback status, and the stored playback progress.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheStatus
	{
		NONE , READY , QUEUED , DOWNLOADING , DOWNLOADED , CANCELLED , ERROR , PLAYING , STREAMING , STOPPED , PAUSED
	}

	public boolean cached;
	public String path = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress;

	/**
	 * What the map answers for a URI it does not track: not cached, no path, NONE.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
