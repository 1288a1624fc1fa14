/*
 * Stores and reads the member id, sender and key as strings in the private preference file
 * "OtoReportSession". getInstance builds a new wrapper on every call, so there is no shared
 * instance. Every wrapper reads the same file.
 */
package com.quasarix.otoreport.library;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Keeps the member's session (member id, sender and key) in SharedPreferences.
 */
public class SessionManager {
    public static final String KEY_ID_MEMBER = "idmem";
    public static final String KEY_SENDER = "pengirim";
    public static final String KEY_KEY = "kunci";
    private static final String PREF_NAME = "OtoReportSession";

    private final SharedPreferences pref;

    private SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    /**
     * apply writes in the background, but a getUserDetails call on any wrapper sees the new values
     * straight away.
     */
    public void createSession(String idMember, String sender, String key) {
        pref.edit()
                .putString(KEY_ID_MEMBER, idMember)
                .putString(KEY_SENDER, sender)
                .putString(KEY_KEY, key)
                .apply();
    }

    /**
     * A missing key comes back as "", never as null. MainActivity relies on this when it calls
     * toString on each value.
     */
    public HashMap<String, Object> getUserDetails() {
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put(KEY_ID_MEMBER, pref.getString(KEY_ID_MEMBER, ""));
        user.put(KEY_SENDER, pref.getString(KEY_SENDER, ""));
        user.put(KEY_KEY, pref.getString(KEY_KEY, ""));
        return user;
    }
}
