/*
 * Reads the screen size in pixels from the display metrics, and looks up the status bar height,
 * navigation bar height and navigation bar flag as framework resources by name. When the platform
 * defines no such resource, the lookups give 0 or false.
 */
package com.cytanor.supersurvey.utils;

import android.content.Context;
import android.content.res.Resources;

public class ScreenUtil {
    /**
     * 屏幕宽度，像素
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高度，像素
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * 是否有虚拟导航栏
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier gives 0 when no such resource exists, so the id check comes first and
        // getBoolean is never asked for a missing id.
        return id > 0 && resources.getBoolean(id);
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getDimensionPixelSize turns the dimension into whole pixels at the current density; an
        // undefined name gives 0, not an exception.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
