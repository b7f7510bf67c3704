package com.ea.android.eadroid.core;

import android.os.Binder;

/**
 * The binder EaService hands to the application that binds it; binding keeps the service, and so
 * the process, alive.
 */
final class EaBinder extends Binder {
    /**
     * The service this binder was created by.
     */
    private final EaService service;

    EaBinder(EaService service) {
        this.service = service;
    }
}
