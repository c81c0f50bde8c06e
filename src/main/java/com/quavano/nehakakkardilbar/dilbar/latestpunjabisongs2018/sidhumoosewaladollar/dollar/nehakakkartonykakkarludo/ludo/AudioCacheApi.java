package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

/**
 * What AudioCacheService offers to its clients besides its public methods: the status listener.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged( String key , CacheItem.CacheStatus status );
	}
}
