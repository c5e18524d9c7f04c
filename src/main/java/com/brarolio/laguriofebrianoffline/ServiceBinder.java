package com.brarolio.laguriofebrianoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak, so a client that outlives the
 * service gets null from serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The binder does not keep the service from being collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
