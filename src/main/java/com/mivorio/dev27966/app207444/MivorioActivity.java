package com.mivorio.dev27966.app207444;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the audio screens. onCreate lets the screen set its layout through the setContentView()
 * hook and makes the layout's toolbar the support action bar; once the screen's own onCreate has
 * run, the toolbar's colours are handed to onToolbarSwatchReady, and a while after the first start
 * onDelayedAdLoad is called.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The ads are loaded this long after the first start, so the list and the controls come first.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Answers for the screens whether "up" has somewhere to go.
     */
    public static class MivorioActivityHelper {

        /**
         * True when one of the activity's parent classes (getParentClassNamesArray) is an activity
         * this package declares. Every screen passes the style "material", the only navigation
         * style the app has, so the style does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            for (String parent : ((MivorioActivity)activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, parent);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    private final Handler adHandler = new Handler();
    private boolean adLoadPosted;
    private final Runnable adLoadRunnable = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The parent classes of R.array.activity_000_classes decide whether "up" shows.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate, so the views onToolbarSwatchReady colours exist by then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(getToolbarBackgroundColor(), getToolbarTitleColor());
        }
    }

    /**
     * The toolbar's background colour, or -1 when its background is not a plain colour.
     */
    private int getToolbarBackgroundColor() {
        Drawable background = toolbar.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable)background).getColor();
        }
        return -1;
    }

    /**
     * The colour of the toolbar's title view, or -1 when the toolbar shows no title. Toolbar has
     * no getter for it, so the title view is found among its children by its text.
     */
    private int getToolbarTitleColor() {
        CharSequence title = toolbar.getTitle();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView)child).getText(), title)) {
                return ((TextView)child).getCurrentTextColor();
            }
        }
        return -1;
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /**
     * The screens inflate their own items first and then hand the menu here. The base has no items
     * of its own to add, and every screen passes false for extraItems.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted once per activity instance, however often it is started.
        if (!adLoadPosted) {
            adLoadPosted = true;
            adHandler.postDelayed(adLoadRunnable, AD_LOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(adLoadRunnable);
        super.onDestroy();
    }

    /**
     * Called once, a while after the first start. The screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * swatch is the toolbar's background colour and titleTextColor the colour of its title, each
     * -1 when the toolbar has none.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int titleTextColor);

    /**
     * Class names of the screens "up" leads to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
