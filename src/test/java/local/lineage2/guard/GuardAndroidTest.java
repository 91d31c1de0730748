/*
 * Tests GuardAndroid against a local GuardServer. prepare compares the app's signing certificate
 * with an expected SHA-256, and only then do the device id, saved in shared preferences, and an EC
 * key that signs challenges become available. connect opens a TLS channel that must chain to the
 * given CA and agree on an ALPN protocol, and bytes then travel through its send and receive
 * buffers. close ends the channel and clears the healthy state.
 */
package local.lineage2.guard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.SSLHandshakeException;

import local.lineage2.host.GuardServer;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

// Robolectric's Conscrypt for the JVM ignores ALPN asked through SSLParameters, which Android's
// own does not; the JDK's TLS honours it as Android does.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class GuardAndroidTest {
    /**
     * guard() passes the SHA-256 of these bytes as the expected signer, so any other signer fails
     * prepare.
     */
    private static final byte[] SIGNER = "app signing certificate".getBytes();
    private final Application context = RuntimeEnvironment.getApplication();
    private final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
    private GuardServer server;

    @After public void stop() throws Exception { if (server != null) server.close(); }

    /**
     * Makes signer the package's only signature and builds the guard from the CA's DER in base64,
     * the SHA-256 hex of that DER, and the SHA-256 hex of SIGNER.
     */
    private GuardAndroid guard(byte[] signer) throws Exception {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(signer)});
        byte[] der = ca.certificate().getEncoded();
        return new GuardAndroid(context, Base64.encodeToString(der, Base64.NO_WRAP), hex(der), hex(SIGNER));
    }

    /**
     * Starts a GuardServer with a localhost certificate signed by authority that offers the given
     * ALPN protocol, or none for null, and keeps it so stop() can close it.
     */
    private int serve(HeldCertificate authority, String protocol) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
                .signedBy(authority).build();
        server = new GuardServer(certificate, authority, protocol);
        return server.port();
    }

    @Test public void preparesSignsAndTalksToTheGuardServer() throws Exception {
        GuardAndroid guard = guard(SIGNER);
        guard.prepare();
        assertEquals("1.0", guard.getVersion());
        // The test fixes the build id at 64 characters.
        assertEquals(64, guard.getBuildId().length());
        // The device id the guard reports is the one saved under "device-id" in the
        // "l2-guard-installation" preferences.
        assertEquals(guard.getDeviceId(), context.getSharedPreferences("l2-guard-installation", 0).getString("device-id", null));

        byte[] challenge = "challenge".getBytes();
        // sign gets a copy, so challenge still holds the original bytes when the signature is
        // checked.
        byte[] signature = guard.sign(challenge.clone());
        // The public key comes as base64 SPKI and must verify the signature as SHA256withECDSA.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(guard.getPublicKeySpki(), Base64.DEFAULT)));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(challenge);
        assertTrue(verifier.verify(signature));
        assertTrue(guard.isHealthy());

        // The server here uses the trusted CA and offers the protocol the guard expects.
        GuardAndroid.Channel channel = guard.connect("127.0.0.1", serve(ca, "spherearcadia/1"), "localhost");
        channel.getSendBuffer().put(challenge);
        // send takes a byte count for data already put in the send buffer; receive returns how
        // many bytes arrived in the receive buffer, which is flipped before it is read.
        channel.send(challenge.length);
        assertEquals(challenge.length, channel.receive());
        byte[] echoed = new byte[challenge.length];
        channel.getReceiveBuffer().flip();
        channel.getReceiveBuffer().get(echoed);
        assertArrayEquals(challenge, echoed);
        guard.close();
        // After close the channel reports end of stream and the guard is no longer healthy.
        assertEquals(-1, channel.receive());
        assertFalse(guard.isHealthy());
    }

    @Test public void refusesAnotherSignerAndAServerWithoutAlpnOrTheCa() throws Exception {
        GuardAndroid stranger = guard("another signer".getBytes());
        // With the wrong signer prepare throws SecurityException, and the device id stays
        // unavailable with IllegalStateException.
        try { stranger.prepare(); fail(); } catch (SecurityException expected) { }
        try { stranger.getDeviceId(); fail(); } catch (IllegalStateException expected) { }
        assertFalse(stranger.isHealthy());

        GuardAndroid guard = guard(SIGNER);
        guard.prepare();
        // A server that offers no ALPN protocol is refused with SecurityException, and one under a
        // different CA fails the TLS handshake itself.
        try { guard.connect("127.0.0.1", serve(ca, null), "localhost"); fail(); } catch (SecurityException expected) { }
        server.close();
        HeldCertificate other = new HeldCertificate.Builder().certificateAuthority(0).build();
        try { guard.connect("127.0.0.1", serve(other, "spherearcadia/1"), "localhost"); fail(); } catch (SSLHandshakeException expected) { }
        guard.close();
    }

    private static String hex(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format("%02x", b));
        return out.toString();
    }
}
