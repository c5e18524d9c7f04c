package com.brarolio.laguriofebrianoffline;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands the app's bindService and unbindService calls to the host, which binds the real services
 * as Android does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {
    /**
     * Binding goes through the host, so the app gets connected to the same service instances the
     * tests inspect.
     */
    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return AppHost.get().bind(service, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        AppHost.get().unbind(connection);
    }
}
