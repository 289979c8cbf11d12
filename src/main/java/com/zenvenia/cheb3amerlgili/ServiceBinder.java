/*
 * Holds one service reference for an in-process client, which casts the binder and calls
 * getService.
 */
package com.zenvenia.cheb3amerlgili;

import android.os.Binder;

/**
 * Returned by onBind: hands the service to the client that bound it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
