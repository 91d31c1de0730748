/*
 * Runs one GET and hands out its body in bounded pieces under a wall-clock deadline, a size cap
 * and any declared length. execute runs once: it opens the connection through the factory, rejects
 * redirects and bad statuses, keeps a filtered list of framing headers and stores the body stream.
 * read returns arrays of up to 64 KiB, and readInto fills a direct ByteBuffer with up to 1 MiB.
 * Each ends with an empty array or -1. Any failure or timeout closes the response, releasing
 * connection and stream.
 */
package local.lineage2.assets;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/** One bounded native HTTPS response. A timeout or close invalidates the response. */
public final class NativeResponse {
    /**
     * Body caps are 32 MiB for plain requests and 256 MiB for archive requests; the cap passed to
     * the constructor bounds both Content-Length and the bytes read.
     */
    public static final int MAXIMUM_BODY_BYTES = 32 * 1024 * 1024;
    public static final int MAXIMUM_ARCHIVE_BYTES = 256 * 1024 * 1024;
    /**
     * Largest capacity that read accepts, and the starting size of the scratch buffer.
     */
    public static final int MAXIMUM_CHUNK_BYTES = 64 * 1024;
    public static final int MAXIMUM_BLOCK_BYTES = 1024 * 1024;
    /**
     * 100 ms: once a readInto call has spent this long filling its block, it returns what it has.
     */
    static final long BLOCK_LATENCY_NANOS = 100_000_000L;
    private final URL address;
    private final String range, ifRange;
    private final int timeout;
    private final NativeHttps.ConnectionFactory factory;
    private final int maximumBodyBytes;
    private final AtomicBoolean closed = new AtomicBoolean(), started = new AtomicBoolean();
    /**
     * Guards the hand-over of connection and input between execute and close: either close sees
     * the stored resource, or execute sees closed and releases it itself.
     */
    private final Object resources = new Object();
    private volatile HttpURLConnection connection;
    private volatile InputStream input;
    /**
     * Set only after the whole body was read; close then closes the stream without disconnecting.
     */
    private volatile boolean complete;
    private int status; private String[] headers; private long received, declaredLength = -1;
    private long deadline; private boolean ended; private String cipher = "";
    /**
     * One array per thread, reused by readInto across responses; its bytes are copied into the
     * caller's buffer before return.
     */
    private static final ThreadLocal<byte[]> SCRATCH = new ThreadLocal<byte[]>();

    NativeResponse(URL address, String range, String ifRange, int timeout, NativeHttps.ConnectionFactory factory) {
        this(address, range, ifRange, timeout, factory, MAXIMUM_BODY_BYTES);
    }

    NativeResponse(URL address, String range, String ifRange, int timeout, NativeHttps.ConnectionFactory factory,
            int maximumBodyBytes) {
        this.address = address; this.range = range; this.ifRange = ifRange; this.timeout = timeout;
        this.factory = factory; this.maximumBodyBytes = maximumBodyBytes;
    }

    private void check() throws IOException {
        if (closed.get()) throw new IOException("Asset HTTPS response closed");
        if (deadline != 0 && System.nanoTime() >= deadline) throw new SocketTimeoutException(
                "Asset HTTPS deadline exceeded");
    }

    public void execute() throws Exception {
        if (!started.compareAndSet(false, true))
            throw new IOException("Asset HTTPS response already started");
        // Milliseconds to nanoseconds, e.g. 30000 becomes 30,000,000,000; the long factor avoids
        // int overflow, since 600000 times a million exceeds the int range.
        deadline = System.nanoTime() + timeout * 1_000_000L;
        try {
            check();
            HttpURLConnection created = factory.open(address);
            synchronized (resources) {
                if (closed.get()) { created.disconnect(); throw new IOException("Asset HTTPS response closed"); }
                connection = created;
            }
            check();
            created.setRequestMethod("GET"); created.setInstanceFollowRedirects(false);
            // Each connect or read may take at most 30 s, while the overall deadline is checked
            // after each blocking step.
            created.setUseCaches(false); created.setConnectTimeout(Math.min(timeout, 30000));
            created.setReadTimeout(Math.min(timeout, 30000));
            created.setRequestProperty("Accept-Encoding", "identity");
            if (!range.isEmpty()) {
                created.setRequestProperty("Range", range);
                if (!ifRange.isEmpty()) created.setRequestProperty("If-Range", ifRange);
            }
            status = created.getResponseCode();
            check();
            // A changed final URL or any 3xx status means a redirect, which is never followed; 4xx
            // and 5xx responses are kept so their bodies can be read.
            if (!created.getURL().toExternalForm().equals(address.toExternalForm()) ||
                    status < 200 || status > 599 || (status >= 300 && status < 400))
                throw new IOException("Asset HTTPS redirect or invalid status");
            cipher = created instanceof HttpsURLConnection
                    ? ((HttpsURLConnection) created).getCipherSuite() : "";
            java.util.List<String> clean = new java.util.ArrayList<String>();
            java.util.HashSet<String> names = new java.util.HashSet<String>();
            String chunked = null;
            // Only five framing headers are examined, by case-insensitive name. Each must appear
            // once, with one value of at most 512 characters and no CR or LF.
            for (java.util.Map.Entry<String, java.util.List<String>> field : created
                    .getHeaderFields().entrySet()) {
                String name = field.getKey();
                if (name == null || (!name.equalsIgnoreCase("Content-Length") &&
                        !name.equalsIgnoreCase("Content-Range") &&
                        !name.equalsIgnoreCase("Content-Encoding") &&
                        !name.equalsIgnoreCase("ETag") &&
                        !name.equalsIgnoreCase("Transfer-Encoding"))) continue;
                if (!names.add(name.toLowerCase(java.util.Locale.ROOT)))
                    throw new IOException("Duplicate asset HTTPS header");
                if (field.getValue() == null || field.getValue().size() != 1)
                    throw new IOException("Ambiguous asset HTTPS header");
                String value = field.getValue().get(0);
                if (value == null || value.length() > 512 || value.indexOf('\r') >= 0 ||
                        value.indexOf('\n') >= 0) throw new IOException("Invalid asset HTTPS header");
                if (name.equalsIgnoreCase("Content-Length")) {
                    // Accepts 0 or up to ten digits without a leading zero, so parseLong cannot
                    // overflow.
                    if (!value.matches("0|[1-9][0-9]{0,9}"))
                        throw new IOException("Invalid asset HTTPS length");
                    declaredLength = Long.parseLong(value);
                    if (declaredLength > maximumBodyBytes)
                        throw new IOException("Asset HTTPS body exceeds limit");
                }
                if (name.equalsIgnoreCase("Content-Encoding"))
                    throw new IOException("Encoded asset HTTPS response forbidden");
                if (name.equalsIgnoreCase("Transfer-Encoding")) chunked = value; else {
                    clean.add(name); clean.add(value); }
            }
            // The body may be framed by Content-Length or by chunked coding, never both, and never
            // by another coding.
            if (chunked != null && (declaredLength >= 0 ||
                    !chunked.equalsIgnoreCase("chunked")))
                throw new IOException("Ambiguous asset HTTPS transfer framing");
            headers = clean.toArray(new String[0]);
            // getErrorStream may return null for an error without a body; the read methods treat
            // that as an empty body.
            InputStream stream = status >= 400 ? created.getErrorStream() : created.getInputStream();
            synchronized (resources) {
                if (closed.get()) { if (stream != null) stream.close(); throw new IOException("Asset HTTPS response closed"); }
                input = stream;
            }
            check();
        } catch (Exception error) { close(); throw error; }
    }

    public int status() { return status; }

    public String[] headers() { return headers == null ? null : headers.clone(); }

    public String cipherSuite() { return cipher; }

    /**
     * Synchronized with readInto, so received and ended change under one lock; after the end it
     * keeps returning an empty array.
     */
    public synchronized byte[] read(int capacity) throws Exception {
        try {
            if (ended) return new byte[0];
            check();
            if (headers == null || capacity < 1 || capacity > MAXIMUM_CHUNK_BYTES)
                throw new IOException("Invalid asset HTTPS read");
            InputStream stream = input;
            if (stream == null) {
                ended = true;
                if (declaredLength > 0) throw new IOException("Truncated asset HTTPS body");
                complete = true; close(); return new byte[0];
            }
            // The +1 lets one byte past the cap show. With the cap reached, requested is 1, and an
            // arriving byte exceeds the 0 bytes remaining, which fails.
            int requested = (int) Math.min(capacity, maximumBodyBytes - received + 1L);
            byte[] buffer = new byte[requested];
            int count = stream.read(buffer);
            check();
            if (count < 0) {
                ended = true;
                // For example, 1000 bytes declared but 900 received at end of stream counts as
                // truncated.
                if (declaredLength >= 0 && received != declaredLength)
                    throw new IOException("Truncated asset HTTPS body");
                complete = true;
                close();
                return new byte[0];
            }
            // A zero count for a non-empty buffer breaks the InputStream contract and is treated
            // as an error.
            if (count == 0 || count > maximumBodyBytes - received ||
                    (declaredLength >= 0 && count > declaredLength - received))
                throw new IOException("Invalid or oversized asset HTTPS body");
            received += count;
            return count == buffer.length ? buffer : Arrays.copyOf(buffer, count);
        } catch (Exception error) { close(); throw error; }
    }

    /**
     * Doubles from 64 KiB until large enough, e.g. 1 MiB goes 64, 128, 256, 512 KiB, then 1 MiB;
     * the larger array is kept for later calls on this thread.
     */
    private static byte[] scratch(int requested) {
        byte[] buffer = SCRATCH.get();
        if (buffer == null || buffer.length < requested) {
            int size = MAXIMUM_CHUNK_BYTES;
            while (size < requested) size <<= 1;
            buffer = new byte[size];
            SCRATCH.set(buffer);
        }
        return buffer;
    }

    /**
     * Fills output from position 0 and returns the byte count, or -1 once the body is done; output
     * must be direct and hold at least capacity bytes.
     */
    public synchronized int readInto(ByteBuffer output, int capacity) throws Exception {
        try {
            if (ended) return -1;
            check();
            if (headers == null || output == null || !output.isDirect() ||
                    capacity < 1 || capacity > MAXIMUM_BLOCK_BYTES || capacity > output.capacity())
                throw new IOException("Invalid asset HTTPS read");
            InputStream stream = input;
            if (stream == null) {
                ended = true;
                if (declaredLength > 0) throw new IOException("Truncated asset HTTPS body");
                complete = true; close(); return -1;
            }
            int target = (int) Math.min(capacity, maximumBodyBytes - received + 1L);
            byte[] buffer = scratch(target); int offset = 0;
            long blockDeadline = System.nanoTime() + BLOCK_LATENCY_NANOS;
            // Stops when the block is full, the stream ends, the declared length is reached or 100
            // ms have passed, so slow streams still yield partial blocks.
            while (offset < target) {
                int count = stream.read(buffer, offset, target - offset);
                check();
                if (count < 0) break;
                if (count == 0 || count > maximumBodyBytes - received - offset ||
                        (declaredLength >= 0 && count > declaredLength - received - offset))
                    throw new IOException("Invalid or oversized asset HTTPS body");
                offset += count;
                if (declaredLength >= 0 && received + offset == declaredLength) break;
                if (System.nanoTime() - blockDeadline >= 0) break;
            }
            // A block cut short by end of stream is returned first; the end is reported on the
            // next call, when nothing is read.
            if (offset <= 0) {
                ended = true;
                if (declaredLength >= 0 && received != declaredLength)
                    throw new IOException("Truncated asset HTTPS body");
                complete = true; close(); return -1;
            }
            received += offset; ((Buffer) output).clear(); output.put(buffer, 0, offset); return offset;
        } catch (Exception error) { close(); throw error; }
    }

    public void close() {
        // Only the first call releases resources; later calls, including those from the catch
        // blocks, return at once.
        if (!closed.compareAndSet(false, true)) return;
        HttpURLConnection pendingConnection;
        InputStream pendingInput;
        synchronized (resources) {
            pendingConnection = connection; connection = null;
            pendingInput = input; input = null;
        }
        if (pendingConnection != null && !complete) pendingConnection.disconnect();
        if (pendingInput != null) try { pendingInput.close(); } catch (IOException ignored) {}
    }
}
