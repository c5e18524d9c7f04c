package com.brarolio.laguriofebrianoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs: Robolectric's showDialog does not prepare a dialog shown again,
 * and its removeDialog does not dismiss the dialog.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // Going through the reflector runs Activity's real showDialog instead of calling back into
        // this shadow.
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }
}
