/*
 * Sends the PIN-change request. changePin adds the five fields to a LinkedHashMap in a fixed order
 * and posts them to "changepin" under setting.serverUrl, which is filled only once a setting
 * object has been built. It returns RequestHelper's parsed JSON reply, or null.
 */
package com.quasarix.otoreport.library;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The member requests sent to the server: changing the PIN.
 */
public class RequestHandler {
    private final RequestHelper requestHelper = new RequestHelper();

    public RequestHandler(Context context) {
    }

    public JSONObject changePin(String idMember, String regId, String oldPin, String newPin,
                                String confirmPin) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("idmem", idMember);
        fields.put("regid", regId);
        fields.put("oldpin", oldPin);
        fields.put("newpin", newPin);
        fields.put("confirmpin", confirmPin);
        return requestHelper.postForm(setting.serverUrl + "changepin", fields);
    }
}
