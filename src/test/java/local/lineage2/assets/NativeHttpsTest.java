/*
 * Tests NativeHttps, which creates NativeResponse requests only for URLs under one https origin,
 * against the local HTTPS server from LocalHttps. It covers which response headers are kept, the
 * Range and If-Range headers of an archive resume, and error bodies. It also covers refused
 * redirects and content encodings, and the origin, path, range and timeout rules that must fail
 * before anything is sent. Each test builds its own server and closes it afterwards.
 */
package local.lineage2.assets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import local.lineage2.host.LocalHttps;
import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;

import org.junit.After;
import org.junit.Test;

public class NativeHttpsTest {
    private final LocalHttps https;
    private final NativeHttps assets;

    public NativeHttpsTest() throws Exception {
        https = new LocalHttps();
        // The origin ends with a slash; the same origin without one is refused below.
        assets = new NativeHttps(https.url("/assets/"));
    }

    @After public void stop() { https.close(); }

    @Test public void getsHeadersAndBody() throws Exception {
        https.server.enqueue(new MockResponse.Builder().addHeader("ETag", "\"v1\"").addHeader("X-Other", "dropped")
                .body("asset bytes").build());
        // Empty range and If-Range strings mean neither header is sent, as the recorded request
        // shows; a 30000 timeout is accepted.
        NativeResponse response = assets.create(https.url("/assets/data.bin"), "", "", 30000);
        response.execute();
        assertEquals(200, response.status());
        List<String> headers = Arrays.asList(response.headers());
        // Headers come back as a flat name, value array, and only ETag and Content-Length are
        // kept: four entries for two headers, with X-Other dropped and 11 being the length of
        // "asset bytes".
        assertTrue(headers.containsAll(List.of("ETag", "\"v1\"", "Content-Length", "11")));
        assertEquals(4, headers.size());
        assertArrayEquals("asset bytes".getBytes(), response.read(65536));
        // Reading past the end of the body gives an empty array, not an error.
        assertEquals(0, response.read(65536).length);
        RecordedRequest request = https.server.takeRequest();
        // Every request asks for identity encoding.
        assertEquals("identity", request.getHeaders().get("Accept-Encoding"));
        assertNull(request.getHeaders().get("Range"));
    }

    @Test public void resumesAnArchiveIntoABuffer() throws Exception {
        https.server.enqueue(new MockResponse.Builder().code(206).addHeader("Content-Range", "bytes 4-10/11")
                .body("t bytes").build());
        // Resumes at byte 4 of an 11-byte archive under If-Range; the 206 reply holds bytes 4 to
        // 10, which is 7 bytes.
        NativeResponse response = assets.createArchive(https.url("/assets/client-0007.zip"), "bytes=4-", "\"v1\"", 30000);
        response.execute();
        ByteBuffer block = ByteBuffer.allocateDirect(NativeResponse.MAXIMUM_BLOCK_BYTES);
        // readInto fills the direct buffer and returns the count, 7 here, then -1 at the end,
        // where read gives an empty array instead.
        assertEquals(7, response.readInto(block, block.capacity()));
        assertEquals(-1, response.readInto(block, block.capacity()));
        RecordedRequest request = https.server.takeRequest();
        assertEquals("bytes=4-", request.getHeaders().get("Range"));
        assertEquals("\"v1\"", request.getHeaders().get("If-Range"));
    }

    /**
     * A 404 still yields its body, while a 302 and a gzip-encoded reply both make execute throw,
     * and any read after that throws too.
     */
    @Test public void keepsErrorBodiesButRefusesRedirectsAndEncodings() throws Exception {
        https.server.enqueue(new MockResponse.Builder().code(404).body("missing").build());
        https.server.enqueue(new MockResponse.Builder().code(302).addHeader("Location", https.url("/assets/b.bin")).build());
        https.server.enqueue(new MockResponse.Builder().addHeader("Content-Encoding", "gzip").body("x").build());
        NativeResponse missing = assets.create(https.url("/assets/a.bin"), "", "", 30000);
        missing.execute();
        assertEquals(404, missing.status());
        assertArrayEquals("missing".getBytes(), missing.read(100));
        for (int i = 0; i < 2; i++) {
            NativeResponse refused = assets.create(https.url("/assets/a.bin"), "", "", 30000);
            try { refused.execute(); fail(); } catch (IOException expected) { }
            try { refused.read(100); fail(); } catch (IOException closed) { }
        }
    }

    @Test public void refusesRequestsOutsideTheOriginOrItsRules() throws Exception {
        String file = https.url("/assets/a.bin");
        // Each of these origins is refused: one without a trailing slash, one over plain http, and
        // one with another scheme.
        String[] origins = {https.url("/assets"), "http://localhost:" + https.server.getPort() + "/assets/", "ftp://localhost/assets/"};
        for (String origin : origins) {
            try { new NativeHttps(origin); fail(origin); } catch (IOException expected) { }
        }
        // Refused in turn: a path outside the origin, another port, a raw and a percent-encoded
        // dot segment, a range from 0, a range without If-Range, an If-Range without a range, an
        // unquoted If-Range, and a range starting at MAXIMUM_BODY_BYTES.
        String[][] requests = {
            {https.url("/other/a.bin"), "", ""}, {"https://localhost:1/assets/a.bin", "", ""},
            {https.url("/assets/../a.bin"), "", ""}, {https.url("/assets/a%2e.bin"), "", ""},
            {file, "bytes=0-", "\"v1\""}, {file, "bytes=4-", ""}, {file, "", "\"v1\""}, {file, "bytes=4-", "v1"},
            {file, "bytes=" + NativeResponse.MAXIMUM_BODY_BYTES + "-", "\"v1\""},
        };
        for (String[] request : requests) {
            try { assets.create(request[0], request[1], request[2], 30000); fail(Arrays.toString(request)); }
            catch (IOException expected) { }
        }
        // A 999 timeout is refused where 30000 passes.
        try { assets.create(file, "", "", 999); fail(); } catch (IOException expected) { }
        // client-0000.zip and a plain file are refused as archives, while a pack named by 64
        // digits may resume without an If-Range.
        try { assets.createArchive(https.url("/assets/client-0000.zip"), "", "", 30000); fail(); } catch (IOException expected) { }
        try { assets.createArchive(file, "", "", 30000); fail(); } catch (IOException expected) { }
        assets.createArchive(https.url("/assets/packs/" + "0".repeat(64) + ".zip"), "bytes=4-", "", 30000);
        // No create or createArchive call reaches the network: only execute sends, so the server
        // saw nothing.
        assertEquals(0, https.server.getRequestCount());
    }
}
