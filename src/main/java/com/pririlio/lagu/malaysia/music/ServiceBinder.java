/*
 * Holds the service only through a weak reference, so a client has to check get() for null once
 * the service may have been collected.
 */
package com.pririlio.lagu.malaysia.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands out from onBind; a bound client reads the service from it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
