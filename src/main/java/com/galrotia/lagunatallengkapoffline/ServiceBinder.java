/*
 * Wraps a service in a Binder; a bound client unwraps it with serviceRef.get(), which returns null
 * once the service has been collected.
 */
package com.galrotia.lagunatallengkapoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by AudioService and AudioCacheService; it holds the service
 * weakly, so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
