/*
 * Returned from a service's onBind, so that a client in the same process can cast the IBinder and
 * reach the instance through getService().
 */
package com.syvivio.apps;

import android.os.Binder;

// Binder that hands a service to the clients bound to it in the same process
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
