/*
 * Looks up the host app's own package info by its package name, with no extra flags, and turns an
 * unknown-package failure into a null result.
 */
package com.jalvotec.android.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * @return the host app's package info, or null if the package manager does not know it
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
