package com.renmeria.liberta;

import android.graphics.drawable.Drawable;

/**
 * One launchable app offered in the settings spinners: its label, package name and icon.
 */
public class AppItem {

    private String appName;
    private String appPack;
    private Drawable icon;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPack() {
        return appPack;
    }

    public void setAppPack(String appPack) {
        this.appPack = appPack;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
