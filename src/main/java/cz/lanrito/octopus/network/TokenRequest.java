/*
 * Builds the Volley JSON request for calls made after login. Its headers carry the session token
 * and the device id and device name, plus the ADFS cookie when one is set. Unlike AuthRequest, it
 * sends no user name or password; the token replaces the Basic credentials.
 */
package cz.lanrito.octopus.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.lanrito.octopus.utils.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON request that identifies the session and the device to the server by its headers.
 */
public class TokenRequest extends JsonObjectRequest {

    private final String mToken;
    private final String mDeviceName;
    private final String mDeviceId;
    private final String mCookie;

    public TokenRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            String token, String deviceName, String deviceId, String cookie) {
        super(method, url, jsonRequest, listener, errorListener);
        mToken = token;
        mDeviceName = deviceName;
        mDeviceId = deviceId;
        mCookie = cookie;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Builds a new map on each call, so Volley gets a new header set each time it asks.
        Map<String, String> headers = new HashMap<>();
        headers.put("Octopus-Token", mToken);
        headers.put("Octopus-Device-Id", mDeviceId);
        headers.put("Octopus-Device-Name", mDeviceName);
        // ADFS cookie, only when logged in through ADFS
        if (!Utility.isEmptyString(mCookie)) {
            headers.put("Cookie", mCookie);
        }
        return headers;
    }
}
