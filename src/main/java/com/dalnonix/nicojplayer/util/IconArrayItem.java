/*
 * One row of the app list. It is built once and read through getters only.
 */
package com.dalnonix.nicojplayer.util;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: the app's icon, its label and its package name.
 */
public class IconArrayItem {
    /**
     * Holds the Drawable itself rather than a resource number.
     */
    private Drawable iconResource;
    private String text;
    private String packageName;

    public IconArrayItem(Drawable iconResource, String text, String packageName) {
        this.iconResource = iconResource;
        this.text = text;
        this.packageName = packageName;
    }

    public Drawable getIconResource() {
        return iconResource;
    }

    public String getText() {
        return text;
    }

    public String getPackageName() {
        return packageName;
    }
}
