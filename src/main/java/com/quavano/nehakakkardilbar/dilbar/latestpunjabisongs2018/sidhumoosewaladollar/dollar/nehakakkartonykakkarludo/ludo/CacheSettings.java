package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

/**
 * The cache settings, with their defaults: the cache is enabled, cached files are used, and queued
 * downloads are started by the screen's sync task.
 */
public class CacheSettings
{
	static boolean enabled = true;
	static boolean cachingEnabled = true;
	static boolean autoDownloadEnabled = true;

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static boolean isCachingEnabled()
	{
		return cachingEnabled;
	}

	public static boolean isAutoDownloadEnabled()
	{
		return autoDownloadEnabled;
	}
}
