/*
 * Hands a local service to bound clients through a weak reference, so the binder alone never keeps
 * the service alive.
 */
package com.mivorio.dev455392.app938495;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's local services return from onBind. A client reads the service through
 * serviceReference; get() returns null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
