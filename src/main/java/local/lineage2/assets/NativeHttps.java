/*
 * Vets asset download requests before any network traffic. The constructor fixes an origin whose
 * raw path ends in '/'. create and createArchive accept only URLs with the same scheme, host and
 * effective port below that path, a timeout of 1 to 600 seconds and a strict Range/If-Range pair.
 * They refuse any request for which the default CookieHandler would add cookies. The result is an
 * unexecuted NativeResponse whose body limit is set by the request kind.
 */
package local.lineage2.assets;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Creates bounded asset GET responses below a fixed origin.
 *
 * Only HTTPS origins, or plain HTTP to the approved asset host and ports, are
 * accepted. Requests must stay under the origin path, use a strict path
 * alphabet, carry well-formed resume headers and must not pick up cookies.
 */
public final class NativeHttps {
    interface ConnectionFactory { HttpURLConnection open(URL url) throws IOException; }
    final URI origin;
    private final ConnectionFactory factory;

    public NativeHttps(String origin) throws Exception { this(origin, new ConnectionFactory() {
        @Override public HttpURLConnection open(URL url) throws IOException {
            // Every default connection bypasses any configured proxy.
            return (HttpURLConnection) url.openConnection(Proxy.NO_PROXY); }});
    }

    NativeHttps(String origin, ConnectionFactory factory) throws Exception {
        this.origin = new URI(origin);
        // The trailing slash keeps the prefix test on segment boundaries: with origin path "/a/",
        // a request for "/ab/x" fails startsWith.
        if (!valid(this.origin) || !this.origin.getRawPath().endsWith("/"))
            throw new IOException("Invalid asset HTTPS origin");
        this.factory = factory;
    }

    static int port(URI uri) { return uri.getPort() < 0 ? "https".equals(uri.getScheme()) ? 443 : 80
            : uri.getPort(); }

    /**
     * && binds tighter than ||, so any https URI passes, while http needs the fixed host, one of
     * two fixed ports and a raw path under "/android/".
     */
    static boolean allowedTransport(URI uri) {
        return "https".equals(uri.getScheme()) || "http".equals(uri.getScheme())
                && "203.0.113.10".equals(uri.getHost())
                && (port(uri) == 8182 || port(uri) == 8082)
                && uri.getRawPath() != null && uri.getRawPath().startsWith("/android/");
    }

    static boolean valid(URI uri) {
        if (!allowedTransport(uri) || uri.getHost() == null || uri.getRawUserInfo() != null ||
                uri.getRawQuery() != null || uri.getRawFragment() != null ||
                port(uri) < 1 || port(uri) > 65535) return false;
        String path = uri.getRawPath();
        // The raw path is checked, so percent escapes fail the alphabet ('%' is excluded) and
        // cannot hide a ".." segment.
        if (path == null || !path.startsWith("/") || path.length() > 4096 ||
                path.contains("//")) return false;
        // The -1 limit keeps trailing empty segments: "/a/" gives "", "a", "". These pass, and
        // "//" was already refused above.
        for (String part : path.split("/", -1)) {
            if (part.equals(".") || part.equals("..")) return false;
            for (int i = 0; i < part.length(); ++i) {
                char c = part.charAt(i);
                if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')
                        && c != '-' && c != '_' && c != '.') return false;
            }
        }
        return true;
    }

    /**
     * True only if the process-wide handler would send a non-blank Cookie or Cookie2 value for
     * this URI, given no request headers.
     */
    static boolean cookiesFor(URI uri) throws IOException {
        CookieHandler handler = CookieHandler.getDefault();
        if (handler == null) return false;
        Map<String, List<String>> cookies = handler.get(uri, Collections.<String,
                List<String>>emptyMap());
        if (cookies == null) return false;
        for (Map.Entry<String, List<String>> field : cookies.entrySet()) {
            if (field.getKey() == null || field.getValue() == null) continue;
            if (!field.getKey().equalsIgnoreCase("Cookie") && !field.getKey().equalsIgnoreCase("Cookie2")) continue;
            for (String value : field.getValue()) {
                if (value != null && !value.trim().isEmpty()) return true;
            }
        }
        return false;
    }

    public NativeResponse create(String url,String range,String etag,int timeout) throws Exception {
        return create(url,range,etag,timeout,false);
    }

    public NativeResponse createArchive(String url,String range,String etag,int timeout) throws Exception {
        return create(url,range,etag,timeout,true);
    }

    private NativeResponse create(String url,String range,String etag,int timeout,boolean archive) throws Exception {
        URI uri = new URI(url);
        if (!valid(uri) || !origin.getScheme().equals(uri.getScheme()) ||
                !origin.getHost().equalsIgnoreCase(uri.getHost()) ||
                port(origin) != port(uri) || !uri.getRawPath().startsWith(origin.getRawPath()))
            throw new IOException("Asset HTTPS origin mismatch");
        if (timeout < 1000 || timeout > 600000) throw new IOException("Invalid asset HTTPS timeout");
        // With origin path "/assets/", "/assets/client-0007.zip" leaves "client-0007.zip";
        // characters 7 to 11 then give 7, while "client-0000.zip" fails the 1 to 4096 range.
        String encodedRemainder = uri.getRawPath().substring(origin.getRawPath().length());
        boolean archivePath=encodedRemainder.matches("client-[0-9]{4}\\.zip");
        if(archivePath){int n=Integer.parseInt(encodedRemainder.substring(7,11));archivePath=n>=1&&n<=4096;}
        if(archive&&!archivePath&&!encodedRemainder.matches("packs/[0-9a-f]{64}\\.zip"))
            throw new IOException("Archive HTTPS requires an approved archive path");
        int bodyLimit = archive ? NativeResponse.MAXIMUM_ARCHIVE_BYTES : NativeResponse.MAXIMUM_BODY_BYTES;
        if (range == null || etag == null || range.length() > 64 || etag.length() > 512)
            throw new IOException("Invalid asset HTTPS resume headers");
        // An empty range is a fresh download and needs an empty etag. A resume needs "bytes=N-"
        // with N positive and no leading zero, plus a quoted validator of 1 to 510 characters
        // without spaces or inner quotes; only archives may leave the validator empty.
        if (!range.isEmpty()) {
            if (!range.matches("bytes=[1-9][0-9]{0,18}-") || ((!archive || !etag.isEmpty()) &&
                    !etag.matches("\"[\\x21\\x23-\\x7e]{1,510}\"")))
                throw new IOException("Invalid asset HTTPS resume headers");
            long offset;
            try {
                // "bytes=1024-" yields 1024; nineteen digits can exceed the long range, hence the
                // catch.
                offset = Long.parseLong(range.substring(6, range.length() - 1));
            } catch (NumberFormatException malformed) {
                throw new IOException("Invalid asset HTTPS resume offset");
            }
            // The resume offset must lie inside the body limit of this request kind.
            if (offset >= bodyLimit)
                throw new IOException("Asset HTTPS resume offset exceeds limit");
        } else if (!etag.isEmpty()) throw new IOException("Asset HTTPS validator without range");
        if (cookiesFor(uri)) throw new IOException("Asset HTTPS cookie handler would send cookies");
        return new NativeResponse(uri.toURL(), range, etag, timeout, factory, bodyLimit);
    }
}
