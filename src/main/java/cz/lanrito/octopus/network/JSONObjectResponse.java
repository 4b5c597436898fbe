package cz.lanrito.octopus.network;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Callback of a JSON request sent by NetworkHandler. It is called on the main thread.
 */
public interface JSONObjectResponse {
    void onResponse(long id, JSONObject response);
    void onError(long id, VolleyError error);
}
