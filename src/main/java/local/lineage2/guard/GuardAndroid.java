/*
 * Provides the client's device identity and its TLS connections to the guard server. The
 * constructor pins a single CA from a DER certificate whose SHA-256 must match the expected hex
 * value, and builds a TLS 1.3 context that trusts only that CA. prepare then checks the APK
 * signer, loads or creates a P-256 signing key in the Android keystore, keeps an installation
 * UUID, and hashes the installed APK. Only after prepare succeeds do the getters, sign and connect
 * work. close may run on another thread at any time: it aborts a running prepare, sockets still
 * connecting and open channels, and releases the background session.
 */
package local.lineage2.guard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class GuardAndroid implements AutoCloseable {
    /**
     * The key lives in the Android keystore under this alias, so it persists across launches until
     * the app data is cleared.
     */
    private static final String ALIAS = "l2-mobile-guard-p256-v1";

    private final KeyStore keyStore;
    private final SSLContext tls;
    private final String signerHash;
    private final Context context;
    /**
     * Volatile because prepare and connect check it outside any shared lock while close sets it
     * from another thread.
     */
    private volatile boolean closed;
    private final CopyOnWriteArrayList<Channel> channels = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Socket> pendingSockets = new CopyOnWriteArrayList<>();
    /**
     * Serializes retainSession with close, so a retain can never register after close has already
     * released.
     */
    private final Object sessionGate = new Object();
    /**
     * Set only as the last step of prepare, so a partial failure leaves every getter throwing.
     */
    private volatile boolean ready;
    private String version;
    private String deviceId;
    private String buildHash;
    private String publicKey;

    public GuardAndroid(
            Context application, String trustCertificateDer, String trustCertificateSha256, String signerSha256)
            throws Exception {
        context = application.getApplicationContext();
        signerHash = signerSha256;
        byte[] derBytes = Base64.decode(trustCertificateDer, Base64.DEFAULT);
        String fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(derBytes));
        // Compared against lowercase hex from hex(), so the expected fingerprint must also be
        // lowercase with no separators.
        if (!fingerprint.equals(trustCertificateSha256)) {
            throw new SecurityException("Guard trust anchor identity mismatch");
        }
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(derBytes));
        certificate.checkValidity();
        // getBasicConstraints returns -1 for a non-CA certificate, so a leaf certificate is
        // rejected here.
        if (certificate.getBasicConstraints() < 0) {
            throw new SecurityException("Guard CA required");
        }
        // The trust store holds only this one certificate, so server chains must lead back to it.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null);
        trustStore.setCertificateEntry("operator-ca", certificate);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        tls = SSLContext.getInstance("TLSv1.3");
        // No key managers are given, so the client presents no certificate of its own.
        tls.init(null, trustManagerFactory.getTrustManagers(), null);
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    public void retainSession() {
        synchronized (sessionGate) {
            if (closed) {
                throw new IllegalStateException("Android Guard identity closed");
            }
            GameConnectionService.retain(context, this);
        }
    }

    public synchronized void prepare() throws Exception {
        if (closed) {
            throw new IOException("Guard identity closed");
        }
        // The signer check runs before anything else is read or created. A mismatch aborts prepare
        // with ready still false.
        verifyPackageSignature();
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        version = packageInfo.versionName;
        // The version name must be present and at most 64 characters.
        if (version == null || version.length() > 64) {
            throw new SecurityException("Invalid Android client version");
        }
        // A key is generated only on first use. Later calls reuse the existing key pair.
        if (!keyStore.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).setUserAuthenticationRequired(false).build());
            generator.generateKeyPair();
        }
        ECPublicKey key = (ECPublicKey) keyStore.getCertificate(ALIAS).getPublicKey();
        // The order bit length confirms that the stored key is on a 256-bit curve, whatever
        // created it.
        if (key.getParams().getOrder().bitLength() != 256) {
            throw new SecurityException("P-256 identity required");
        }
        publicKey = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
        SharedPreferences preferences = context.getSharedPreferences("l2-guard-installation", Context.MODE_PRIVATE);
        deviceId = preferences.getString("device-id", null);
        // The id is created once per installation and written with commit rather than apply, so a
        // failed write aborts prepare instead of leaving an id that would change on the next
        // launch.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            if (!preferences.edit().putString("device-id", deviceId).commit()) {
                throw new IOException("Cannot retain installation identity");
            }
        }
        // Build id is the SHA-256 of the installed APK
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The APK is read in 128 KiB blocks, and the closed flag is checked before each block, so
        // a close from another thread stops a long hash.
        byte[] block = new byte[128 * 1024]; try (InputStream input = new FileInputStream(context.getApplicationInfo().sourceDir)) {
            for (int read = input.read(block); read != -1; read = input.read(block)) { if (closed) {
                throw new IOException("Guard prepare cancelled"); } digest.update(block, 0, read); }
            Arrays.fill(block, (byte) 0);
        }
        buildHash = hex(digest.digest());
        ready = true;
    }

    private void verifyPackageSignature() throws Exception {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (packageInfo.signingInfo == null) {
            throw new SecurityException("APK signing identity unavailable");
        }
        Signature[] signers = packageInfo.signingInfo.getApkContentsSigners();
        // Exactly one signer is accepted. Multiple signers fail even if one of them matches.
        if (signers.length != 1
                || !hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())).equals(signerHash)) {
            throw new SecurityException("APK signing identity mismatch");
        }
    }

    public String getBuildId() {
        requireReady();
        return buildHash;
    }

    public String getDeviceId() {
        requireReady();
        return deviceId;
    }

    public String getVersion() {
        requireReady();
        return version;
    }

    public String getPublicKeySpki() {
        requireReady();
        return publicKey;
    }

    /**
     * Synchronized with prepare, so signing never sees a half-initialized identity. Input that is
     * null or over 1024 bytes is refused. After signing, the caller's array is zeroed whether
     * signing succeeded or not. The result is the DER-encoded ECDSA signature over the SHA-256
     * digest.
     */
    public synchronized byte[] sign(byte[] data) throws Exception {
        requireReady();
        java.security.Signature signature = java.security.Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) keyStore.getKey(ALIAS, null));
        if (data == null || data.length > 1024) {
            throw new SecurityException("Guard signing input exceeds limit");
        }
        try { signature.update(data); return signature.sign(); } finally { Arrays.fill(data, (byte) 0); }
    }

    /**
     * Re-checks the APK signer and that the keystore key still matches the public key published by
     * prepare. Any exception counts as unhealthy rather than being thrown.
     */
    public boolean isHealthy() {
        if (!ready || closed) { return false; } try { verifyPackageSignature();
            if (!keyStore.containsAlias(ALIAS) || !publicKey.equals(
                    Base64.encodeToString(keyStore.getCertificate(ALIAS).getPublicKey().getEncoded(), Base64.NO_WRAP))) {
                return false; } return true; } catch (Exception ignored) { return false; }
    }

    public Channel connect(String host, int port, String serverName) throws Exception {
        // The bare socket is tracked during connect and handshake, so close can abort it while
        // connecting. It is untracked in finally on every path.
        requireReady(); Socket socket = new Socket(); pendingSockets.add(socket); try {
            SSLSocket ssl = GuardTLS.open(tls, socket, host, port, serverName); Channel channel = new Channel(ssl);
            // The channel is added to the list before checking closed. A close that races with
            // this either finds the channel in the list or is seen by this check, so no channel
            // outlives close.
            channels.add(channel); try { if (closed) { throw new IOException("Guard connect cancelled"); } }
            catch (Exception failure) { channel.close(); channels.remove(channel); throw failure; } return channel;
        } catch (Exception failure) { socket.close(); throw failure; } finally { pendingSockets.remove(socket); }
    }

    private void requireReady() { if (!ready || closed) {
        throw new IllegalStateException("Android Guard identity unavailable");
    } }

    /**
     * closed is set and the service released under the gate. Sockets and channels are then closed
     * outside it, ignoring errors. On a second call the owner is already gone and the lists are
     * empty.
     */
    @Override public void close() { synchronized (sessionGate) { closed = true; GameConnectionService.release(context, this); }
        for (Socket pending : pendingSockets) { try { pending.close(); } catch (IOException ignored) { } }
        pendingSockets.clear(); for (Channel channel : channels) { try { channel.close(); } catch (IOException ignored) { } } channels.clear();
    }

    /**
     * Two lowercase hex digits per byte, high nibble first, so byte 0x0f becomes "0f".
     */
    private static String hex(byte[] value) { char[] out = new char[value.length * 2]; char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < value.length; i++) { out[i * 2] = digits[(value[i] & 255) >> 4]; out[i * 2 + 1] = digits[value[i] & 15]; }
        return new String(out);
    }

    /**
     * Moves socket data through fixed direct buffers. Incoming bytes are copied into
     * receiveBuffer, and outgoing bytes are taken from sendBuffer. Buffers and arrays are reused
     * on every call, so a channel cannot be used by concurrent senders or receivers.
     */
    public static final class Channel implements AutoCloseable {
        public static final int RECEIVE = 65536; public static final int SEND = 65540;
        private final SSLSocket socket; private final InputStream input; private final OutputStream output;
        private final ByteBuffer receiveBuffer = ByteBuffer.allocateDirect(RECEIVE);
        private final ByteBuffer sendBuffer = ByteBuffer.allocateDirect(SEND);
        private final byte[] receiveBytes = new byte[RECEIVE]; private final byte[] sendBytes = new byte[SEND];

        Channel(SSLSocket tls) throws IOException { socket = tls; input = tls.getInputStream(); output = tls.getOutputStream(); }
        public ByteBuffer getReceiveBuffer() { return receiveBuffer; } public ByteBuffer getSendBuffer() { return sendBuffer; }

        public int receive() throws IOException {
            // Reads up to 64 KiB. When data arrives the buffer is cleared and filled from index 0,
            // so the bytes occupy 0 to count-1 and the position ends at count. At end of stream -1
            // is returned and the buffer is left unchanged. The Buffer cast keeps the call on the
            // base-class method.
            int count = input.read(receiveBytes, 0, RECEIVE); if (count > 0) { ((Buffer) receiveBuffer).clear(); receiveBuffer.put(receiveBytes, 0, count); }
            return count;
        }

        public void send(int count) throws IOException {
            // The caller writes the payload at index 0 of the send buffer. Clearing first makes
            // the copy start at 0 whatever position the caller left, so send(10) writes bytes 0 to
            // 9. Counts below 1 or above SEND are refused.
            if (count < 1 || count > SEND) { throw new IllegalArgumentException("Guard native write limit"); } ((Buffer) sendBuffer).clear();
            sendBuffer.get(sendBytes, 0, count); output.write(sendBytes, 0, count);
        }

        @Override public void close() throws IOException { socket.close(); }
    }
}
