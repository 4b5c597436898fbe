/*
 * Connects the Apache HTTP client's https scheme to an SSLContext. Sockets come from the context's
 * socket factory and are connected with the timeouts held in the connection params. Each socket
 * then goes through the TLS handshake and a host name check before it is returned. The plain
 * connect path and the layered path, which puts TLS over an existing socket, both end in
 * verifyHostname. That method closes the socket and rethrows on any IOException, so a socket that
 * failed the check is never handed back.
 */
package cz.lanrito.octopus.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for the https scheme of the Apache HTTP client. It makes its sockets with the
 * given SSL context (the client certificate or the platform's default trust store).
 */
public class EasySSLSocketFactory implements SchemeLayeredSocketFactory {

    /**
     * Static, so every socket this factory returns is checked by the same verifier.
     */
    private static final X509HostnameVerifier HOSTNAME_VERIFIER = new BrowserCompatHostnameVerifier();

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
        // Uses the socket the connection manager already got from createSocket when one is passed.
        // The cast holds because createSocket returns a socket from the SSL context.
        SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket(params));
        if (localAddress != null) {
            sslSocket.bind(localAddress);
        }
        // Both timeouts come from the client's params. A value of zero means no timeout in the
        // socket API.
        sslSocket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
        sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // HttpInetSocketAddress keeps the host name as the request gave it. The certificate is
        // therefore checked against that name, not against a reverse lookup of the IP address.
        String hostname = remoteAddress instanceof HttpInetSocketAddress
                ? ((HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName()
                : remoteAddress.getHostName();
        return verifyHostname(sslSocket, hostname);
    }

    private static SSLSocket verifyHostname(SSLSocket sslSocket, String hostname) throws IOException {
        try {
            // The handshake runs first, so a refused certificate still fails with the
            // SSLHandshakeException that the error logger reports as a secure-connection error.
            sslSocket.startHandshake();
            HOSTNAME_VERIFIER.verify(hostname, sslSocket);
        } catch (IOException e) {
            try {
                sslSocket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        // Every socket from this factory is TLS, whatever socket is passed in.
        return true;
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
            throws IOException {
        // autoClose is true, so closing the TLS socket also closes the wrapped socket.
        return verifyHostname(
                (SSLSocket) mSSLContext.getSocketFactory().createSocket(socket, target, port, true),
                target);
    }
}
