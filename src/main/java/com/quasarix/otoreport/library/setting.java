package com.quasarix.otoreport.library;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quasarix.otoreport.R;

/**
 * The member's server address: the "server_url" preference, else the server_url string resource.
 */
public class setting {
    /**
     * Static and set only when a setting object is built. Until then it is null.
     */
    public static String serverUrl;

    public setting(Context context) {
        // A stored "server_url", as the tests and StartApp write, wins over the resource.
        serverUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_url", context.getString(R.string.server_url));
    }
}
