package com.quasarix.otoreport.library;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the member's product list from the server.
 */
public class ProductRequest {
    private final RequestHelper requestHelper = new RequestHelper();

    /**
     * The context is unused. The URL comes from setting.serverUrl, which a setting object must
     * have set first.
     */
    public ProductRequest(Context context) {
    }

    public JSONObject getProducts(String memberId, String regId) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("idmem", memberId);
        fields.put("regid", regId);
        // Null when the server can't be reached or replies no JSON object, as with postForm.
        return requestHelper.postForm(setting.serverUrl + "products", fields);
    }

    /** True when the data is a JSON array of products. */
    public boolean isValidData(String data) {
        // Only an array counts. An object, "" or plain text gives false, while "[]" gives true.
        try {
            new JSONArray(data);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
