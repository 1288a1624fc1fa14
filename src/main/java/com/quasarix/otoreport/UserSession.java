package com.quasarix.otoreport;

import org.json.JSONObject;

/**
 * Receives a server reply once a request task has finished.
 */
public interface UserSession {
    /**
     * Takes the reply together with three strings, cont to cont3.
     */
    void onDataReceived(JSONObject response, String cont, String cont2, String cont3);
}
