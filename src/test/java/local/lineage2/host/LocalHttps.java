/*
 * Starts a MockWebServer that serves HTTPS on localhost under a freshly made CA. It also swaps the
 * JVM-wide default HttpsURLConnection socket factory for one that trusts only that CA. close puts
 * the earlier factory back and stops the server, and url builds addresses on the server's chosen
 * port.
 */
package local.lineage2.host;

import java.net.InetAddress;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** An HTTPS MockWebServer on localhost whose CA the default HttpsURLConnection trusts until close. */
public final class LocalHttps implements AutoCloseable {
    public final MockWebServer server = new MockWebServer();
    /**
     * Taken as a field initializer, before the constructor body replaces the default.
     */
    private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();

    public LocalHttps() throws Exception {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        // The localhost subject name matches the host that url() puts in every address.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                .signedBy(ca).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate, ca.certificate())
                .build().sslSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(ca.certificate()).build().sslSocketFactory());
        // Port 0 lets the server pick a free port, which url reads back.
        server.start(InetAddress.getByName("localhost"), 0);
    }

    public String url(String path) { return "https://localhost:" + server.getPort() + path; }

    @Override public void close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.close();
    }
}
