package cz.lanrito.octopus.network;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * HTTP client whose https scheme uses the given socket factory on the given port.
 */
public class SslHttpClient extends DefaultHttpClient {

    private final int mHttpsPort;
    private final EasySSLSocketFactory mSSLSocketFactory;

    public SslHttpClient(int httpsPort, EasySSLSocketFactory sslSocketFactory) {
        super();
        mHttpsPort = httpsPort;
        mSSLSocketFactory = sslSocketFactory;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", mHttpsPort, mSSLSocketFactory));
        // thread safe, the Volley queue runs several requests at once
        return new PoolingClientConnectionManager(registry);
    }
}
