// Stand-in for the ad service: a plain stand-in that shows no ad.
package com.syvovia.fernandes;

import android.view.View;
import android.widget.LinearLayout;

/**
 * showContentAd hides the screen's content ad area; reset does nothing.
 */
public final class AdsHelper {

    private AdsHelper() {
    }

    public static void showContentAd(AndromoActivity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
