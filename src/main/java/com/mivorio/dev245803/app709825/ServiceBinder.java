package com.mivorio.dev245803.app709825;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return from onBind. A bound client takes the service from
 * serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
