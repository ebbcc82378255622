package com.gardedex.celinedionallsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a local service: it only holds the service.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service)
    {
        this.serviceReference = new WeakReference<>(service);
    }
} // class ServiceBinder
