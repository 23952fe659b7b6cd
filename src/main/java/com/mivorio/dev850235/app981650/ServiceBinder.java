/*
 * Gives a bound service's clients a weak handle to it.
 */
package com.mivorio.dev850235.app981650;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind. It hands the service to its clients through a
 * weak reference, so a client that outlives the service does not keep it alive; clients check
 * serviceRef.get() for null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The service may be collected at any time, so each get() can return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
