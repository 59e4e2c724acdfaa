/*
 * Binder that hands clients its service by weak reference, so holding the binder doesn't keep the
 * service reachable.
 */
package com.garvevik.carcrash;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T s) {
        service = new WeakReference<>(s);
    }
}
