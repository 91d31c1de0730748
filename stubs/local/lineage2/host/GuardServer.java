/*
 * Stand-in for the game's guard server, which is not here: it listens on localhost only, speaks
 * TLS 1.3 under the certificate it is given and, when a protocol is named, agrees on that ALPN
 * protocol (the client asks for spherearcadia/1). It sends back every byte it receives, so data
 * goes both ways through GuardAndroid.Channel. The guard tests start it.
 */
package local.lineage2.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class GuardServer implements AutoCloseable {
    private final SSLServerSocket server;
    private final String protocol;

    public GuardServer(HeldCertificate certificate, HeldCertificate authority, String protocol) throws Exception {
        HandshakeCertificates handshake = new HandshakeCertificates.Builder()
                .heldCertificate(certificate, authority.certificate()).build();
        // The JDK's TLS, which honours ALPN set through SSLParameters as Android's does.
        SSLContext tls = SSLContext.getInstance("TLSv1.3", "SunJSSE");
        tls.init(new KeyManager[] {handshake.keyManager()}, null, null);
        server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(0, 8, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] {"TLSv1.3"});
        this.protocol = protocol;
        Thread acceptor = new Thread(this::accept, "guard-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() { return server.getLocalPort(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                SSLSocket client = (SSLSocket) server.accept();
                if (protocol != null) {
                    SSLParameters parameters = client.getSSLParameters();
                    parameters.setApplicationProtocols(new String[] {protocol});
                    client.setSSLParameters(parameters);
                }
                Thread echo = new Thread(() -> echo(client), "guard-server-echo");
                echo.setDaemon(true);
                echo.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void echo(Socket client) {
        try (Socket socket = client) {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
                output.flush();
            }
        } catch (IOException ignored) {
            // The client went away or the handshake failed; the client reports which.
        }
    }

    @Override public void close() throws IOException { server.close(); }
}
