package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a bound service returns from onBind: clients read the service through
 * serviceReference, which does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder( T service )
	{
		serviceReference = new WeakReference<>( service );
	}
}
