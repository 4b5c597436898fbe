package cz.lanrito.octopus.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for the https scheme of the Apache HTTP client. It makes its sockets with the
 * given SSL context (the client certificate or the platform's default trust store).
 */
public class EasySSLSocketFactory implements SchemeLayeredSocketFactory {

    private final SSLContext mSSLContext;

    public EasySSLSocketFactory(SSLContext sslContext) {
        mSSLContext = sslContext;
    }

    @Override
    public Socket createSocket(HttpParams params) throws IOException {
        return mSSLContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress,
            InetSocketAddress localAddress, HttpParams params) throws IOException {
        SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket(params));
        if (localAddress != null) {
            sslSocket.bind(localAddress);
        }
        sslSocket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
        sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return true;
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
            throws IOException {
        return mSSLContext.getSocketFactory().createSocket(socket, target, port, true);
    }
}
