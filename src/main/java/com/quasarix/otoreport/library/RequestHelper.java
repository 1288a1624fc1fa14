/*
 * Encodes the fields as an application/x-www-form-urlencoded body and posts it over
 * HttpURLConnection. It then reads the whole reply into memory and parses it as one JSON object.
 * An IOException or JSONException ends in a null return instead of a thrown exception.
 */
package com.quasarix.otoreport.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs form fields to the server and reads its JSON reply.
 */
public class RequestHelper {

    /** Returns the reply as JSON, or null when the server can't be reached or replies no JSON. */
    public JSONObject postForm(String url, Map<String, String> fields) {
        try {
            StringBuilder body = new StringBuilder();
            // Entries are joined with & in the map's iteration order, and a null value is sent as
            // empty. For example, {"idmem":"M 1","regid":null} gives idmem=M+1&regid=.
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = field.getValue() == null ? "" : field.getValue();
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // getInputStream throws an IOException when the status is an HTTP error, so a 4xx or
            // 5xx reply also returns null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // A reply that is valid JSON but not an object, such as an array, raises a
            // JSONException and returns null.
            return new JSONObject(reply.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
