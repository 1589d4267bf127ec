package com.mivorio.dev230101.app279704;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's screens, by their index in the activity_000_classes array.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The screen's label from the manifest; the app's label for an index outside the array.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // The array holds names relative to the package, so the package name is prefixed
                // to build the full class name.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        // Also reached when the activity is not declared in the manifest.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
