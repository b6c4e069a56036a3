// Stand-in for the ad service: it shows no ad.
package com.syvovia.fernandes;

import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Keeps a screen's content ad area empty and hidden. Like the ad service, it remembers the last
 * screen that asked for an ad, and reset, which the screens call when they come back into view,
 * asks that screen to load its ad again through onDelayedAdLoad.
 */
public final class AdsHelper {

    private static WeakReference<AndromoActivity> lastActivity;

    private AdsHelper() {
    }

    public static void showContentAd(AndromoActivity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
        lastActivity = new WeakReference<>(activity);
    }

    public static void reset() {
        AndromoActivity activity = (lastActivity != null) ? lastActivity.get() : null;
        lastActivity = null;
        if ((activity != null) && !activity.isFinishing()) {
            activity.onDelayedAdLoad();
        }
    }
}
