/*
 * Binder that returns the local Service instance it wraps, so clients in the same process can call
 * the service directly after binding.
 */
package com.talrotra.lib.utils;

import android.app.Service;
import android.os.Binder;

public class GenericBinder<T extends Service> extends Binder {

    private final T service;

    public GenericBinder(final T service) {
       super();

       if (service == null) {
           throw new IllegalArgumentException("'service' must be non-null reference");
       }
       this.service = service;
    }

    public T getService() {
        return service;
    }
}
