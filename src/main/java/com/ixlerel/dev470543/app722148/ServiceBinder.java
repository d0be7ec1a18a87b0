/*
 * The binder holds only a weak reference, so it does not keep the service alive, and
 * serviceRef.get() can return null.
 */
package com.ixlerel.dev470543.app722148;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: its clients reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
