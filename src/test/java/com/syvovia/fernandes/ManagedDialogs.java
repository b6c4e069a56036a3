/*
 * Shadows Activity so that showDialog and removeDialog skip Robolectric's versions and call the
 * Activity's own methods directly through a reflector. Everything else comes unchanged from
 * ShadowActivity.
 */
package com.syvovia.fernandes;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog prepares a dialog only when it creates it and leaves it out of the
 * saved state; Android's own showDialog/removeDialog, run here, do both as a device does.
 * robolectric.properties applies it to every test, so all run in the same sandbox.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) { return reflector(Real.class, real).showDialog(id, args); }

    @Implementation
    protected void removeDialog(int id) { reflector(Real.class, real).removeDialog(id); }

    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);
        @Direct void removeDialog(int id);
    }
}
