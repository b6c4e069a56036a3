/*
 * Lets a bound client reach a local service object of type T without extending the service's
 * lifetime.
 */
package com.syvovia.fernandes;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; they reach the service through serviceRef.
 * The reference is weak so that a client holding the binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service is gone, so callers must check it before each use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
