package com.mivorio.dev27966.app207444;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt. The screens call it where they would load
 * and refresh their ads; it shows nothing and leaves the ad layout as it is.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
