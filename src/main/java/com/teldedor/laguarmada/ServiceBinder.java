package com.teldedor.laguarmada;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {

        this.service = service;
    }

    public T getService() {

        // Works only in the same process; a remote client gets a proxy instead of this Binder.
        return service;
    }
}
