package com.mivorio.dev230101.app279704;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's layout and its action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {
        /**
         * True when the manifest names a parent activity for this one. The navigation style is
         * the same for every style the app uses.
         */
        public boolean isParentReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /**
     * Sets the screen's layout; called by onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void onToolbarSwatchReady(int swatchIndex, int swatchSubIndex);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar, so an action bar set up while the layout is set is the
        // one that gets the up button.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and the up button is then skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the options menu the subclass has inflated with the given inflater.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflated) {
        // The returned value decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
