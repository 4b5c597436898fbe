/*
 * Builds the login request for Volley. Its headers carry the user name and password as HTTP Basic
 * authentication, plus the device id and device name. The ADFS cookie header is added only when a
 * cookie is given. The URL, body and callbacks go unchanged to JsonObjectRequest, and Volley calls
 * getHeaders when it sends the request.
 */
package cz.lanrito.octopus.network;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.lanrito.octopus.utils.Utility;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Login request. The credentials are sent with HTTP Basic authentication, together with the
 * device identity.
 */
public class AuthRequest extends JsonObjectRequest {

    private final String mUsername;
    private final String mPassword;
    private final String mDeviceName;
    private final String mDeviceId;
    private final String mCookie;

    public AuthRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            String username, String password, String deviceName, String deviceId, String cookie) {
        super(method, url, jsonRequest, listener, errorListener);
        mUsername = username;
        mPassword = password;
        mDeviceName = deviceName;
        mDeviceId = deviceId;
        mCookie = cookie;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        // For user "a" and password "b" the string "a:b" is encoded as UTF-8 and then Base64,
        // giving "Basic YWI=". NO_WRAP keeps the value on one line, because a line break would
        // split the header.
        String credentials = mUsername + ":" + mPassword;
        headers.put("Authorization", "Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        headers.put("Octopus-Device-Id", mDeviceId);
        headers.put("Octopus-Device-Name", mDeviceName);
        // ADFS cookie, only when logged in through ADFS
        if (!Utility.isEmptyString(mCookie)) {
            headers.put("Cookie", mCookie);
        }
        return headers;
    }
}
