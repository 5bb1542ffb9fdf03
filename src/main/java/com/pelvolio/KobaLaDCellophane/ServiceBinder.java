/*
 * Holds the service only weakly, so serviceRef.get() can return null once the service is gone, and
 * a client must check for that.
 */
package com.pelvolio.KobaLaDCellophane;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
