package com.mivorio.dev27966.app207444;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's local services hand to their clients (AudioService, AudioCacheService).
 * The client takes the service itself from serviceReference. The reference is weak so a binder the
 * system still holds after unbinding does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
