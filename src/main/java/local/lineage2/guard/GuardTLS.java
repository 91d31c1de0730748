/*
 * Turns a plain socket into a TLS 1.3 connection that must also agree on one ALPN protocol. Any
 * failure closes the underlying socket before rethrowing.
 */
package local.lineage2.guard;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public final class GuardTLS {
    private GuardTLS() {
    }

    public static SSLSocket open(SSLContext tls, Socket socket, String host, int port, String serverName)
            throws Exception {
        try {
            // Connecting gives up after 10 seconds.
            socket.connect(new InetSocketAddress(host, port), 10_000);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            // autoClose is true, so closing the TLS socket also closes the raw one. serverName,
            // not host, is used for SNI and for the HTTPS-style hostname check.
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, serverName, port, true);
            ssl.setEnabledProtocols(new String[] { "TLSv1.3" });
            // The 30-second read timeout applies only to the handshake. It is reset to 0, meaning
            // reads block indefinitely, once the checks pass.
            ssl.setSoTimeout(30_000);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            parameters.setApplicationProtocols(new String[] { "spherearcadia/1" });
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            // Checks what was actually negotiated, so a server that ignores ALPN or settles on
            // another version is rejected.
            if (!"TLSv1.3".equals(ssl.getSession().getProtocol())
                    || !"spherearcadia/1".equals(ssl.getApplicationProtocol())) {
                throw new SecurityException("Guard TLS version or ALPN mismatch");
            }
            ssl.setSoTimeout(0);
            return ssl;
        } catch (Exception failure) {
            socket.close();
            throw failure;
        }
    }
}
