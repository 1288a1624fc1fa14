package com.quasarix.otoreport.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The application object: holds the screen that dialogs are built on, and whether the app lock
 * has been checked in this run.
 */
public class GlobalVariables extends Application {
    /**
     * Static, so every caller sees the last screen set. Both setCurrentContext and
     * setCurrentActivity write it.
     */
    private static Context currentContext;
    /**
     * Kept in the application object, so it lasts for the process and starts false again after a
     * restart.
     */
    private boolean lockChecked = false;

    public static Context getCurrentContext() {
        return currentContext;
    }

    public void setCurrentContext(Context context) {
        currentContext = context;
    }

    public void setCurrentActivity(Activity activity) {
        currentContext = activity;
    }

    public boolean isLockChecked() {
        return lockChecked;
    }

    public void setLockChecked(boolean lockChecked) {
        this.lockChecked = lockChecked;
    }
}
