package com.mivorio.dev27966.app207444;

import android.content.Context;

/**
 * The app's label, which the share text names when there is no track to name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label (android:label in the manifest).
     */
    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelResId) {
        return context.getString(labelResId);
    }
}
