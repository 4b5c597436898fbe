package cz.lanrito.octopus.network;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.client.HttpClient;

/**
 * Volley stack that sends the requests through the given HTTP client (an SslHttpClient).
 */
public class SslHttpStack extends HttpClientStack {

    public SslHttpStack(HttpClient client) {
        super(client);
    }
}
