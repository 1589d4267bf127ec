package com.mivorio.dev230101.app279704;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client keeping the binder does not keep the service alive; get() may then give
     * null.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
