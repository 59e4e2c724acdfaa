/*
 * Adds nothing to ServiceBinder; it only passes the service on.
 */
package com.garvevik.carcrash;

import android.app.Service;

public class LocalBinder<T extends Service> extends ServiceBinder<T> {

    public LocalBinder(T s) {
        super(s);
    }
}
