/*
 * Exercises the APK updater under Robolectric in four areas. It downloads from a local HTTPS
 * server with resume, restart and reuse, and it rejects a wrong hash or HTTP status. It commits an
 * install session and follows the status broadcasts, and it serves the finished file through the
 * app's content provider. The download tests pre-fill the .part and .etag files beside the target
 * to imitate an interrupted transfer, queue server responses, then check the resulting file and
 * the headers the updater sent. Download and install progress is read through static calls on
 * ApkUpdater, so the After method resets the download state and closes the server between tests.
 */
package local.lineage2.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import local.lineage2.GameActivity;
import local.lineage2.host.LocalHttps;
import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 5,000 random bytes from the fixed seed 7, so every run serves the same content with the same
     * hash.
     */
    private final byte[] apk = new byte[5000];
    private final LocalHttps https;
    /**
     * The destination the updater resolves for the name update.apk; the .part and .etag files sit
     * beside it under the same name.
     */
    private final String path = ApkUpdater.path(context, "update.apk");

    public ApkUpdaterTest() throws Exception {
        new Random(7).nextBytes(apk);
        https = new LocalHttps();
    }

    /**
     * Resetting returns the download state to IDLE, so a DONE or FAILED result does not carry into
     * the next test.
     */
    @After public void stop() { https.close(); ApkUpdater.resetDownload(); }

    /**
     * Queues one response; the Content-Range header is added only for a partial reply.
     */
    private void serve(int code, String etag, byte[] body, String range) {
        MockResponse.Builder response = new MockResponse.Builder().code(code).addHeader("ETag", etag)
                .body(new Buffer().write(body));
        if (range != null) response.addHeader("Content-Range", range);
        https.server.enqueue(response.build());
    }

    private int download(String sha256) throws Exception {
        // Passes the expected length of 5,000 bytes and the hash, then polls every 50 ms for up to
        // 10 seconds until the state leaves RUNNING.
        ApkUpdater.download(https.url("/update.apk"), path, apk.length, sha256);
        for (int i = 0; i < 200 && ApkUpdater.downloadState() == ApkUpdater.RUNNING; i++) Thread.sleep(50);
        return ApkUpdater.downloadState();
    }

    /**
     * Removes any finished file and leaves the given first bytes in .part with the server's ETag
     * in .etag.
     */
    private void partial(byte[] head, String etag) throws Exception {
        new File(path).delete();
        Files.write(new File(path + ".part").toPath(), head);
        Files.writeString(new File(path + ".etag").toPath(), etag);
    }

    @Test public void downloadsResumesRestartsAndReuses() throws Exception {
        // The expected hash is built with the updater's own digest and hex helpers, so it has the
        // form download compares against.
        String sha = ApkUpdater.hex(ApkUpdater.digest().digest(apk));
        serve(200, "\"v1\"", apk, null);
        assertEquals(ApkUpdater.DONE, download(sha));
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        assertEquals(apk.length, ApkUpdater.received());
        assertFalse(new File(path + ".part").exists() || new File(path + ".etag").exists());
        // Removes the first request from the server's log, so the next takeRequest returns the
        // resumed one.
        https.server.takeRequest();

        partial(Arrays.copyOf(apk, 1000), "\"v1\"");
        // The server answers 206 with bytes 1000 to 4999 of 5000, which completes the 1000 bytes
        // already in .part.
        serve(206, "\"v1\"", Arrays.copyOfRange(apk, 1000, apk.length), "bytes 1000-4999/5000");
        assertEquals(ApkUpdater.DONE, download(sha));
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        RecordedRequest resumed = https.server.takeRequest();
        // The resume asks for everything from byte 1000 on, and If-Range with the saved ETag lets
        // the server send the whole file instead if it changed.
        assertEquals("bytes=1000-", resumed.getHeaders().get("Range"));
        assertEquals("\"v1\"", resumed.getHeaders().get("If-Range"));

        // 1,000 zero bytes under ETag v1, while the server now answers 200 with ETag v2 and the
        // full body; the stale part must be dropped, not extended, for the hash to match.
        partial(new byte[1000], "\"v1\"");
        serve(200, "\"v2\"", apk, null);
        assertEquals(ApkUpdater.DONE, download(sha));
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));

        // With the finished file in place, another call is DONE without any request: four calls,
        // three requests.
        assertEquals(ApkUpdater.DONE, download(sha));
        assertEquals(3, https.server.getRequestCount());
    }

    @Test public void wrongHashOrStatusFailsWithoutKeepingTheFile() throws Exception {
        serve(200, "\"v1\"", apk, null);
        // Sixty-four zeros do not match the digest, so the download fails with "hash" and the
        // file, the .part and the .etag are all removed.
        assertEquals(ApkUpdater.FAILED, download("0".repeat(64)));
        assertEquals("hash", ApkUpdater.downloadError());
        assertFalse(new File(path).exists() || new File(path + ".part").exists() || new File(path + ".etag").exists());
        // A bare 404 gives the error "http:" followed by the status code.
        https.server.enqueue(new MockResponse.Builder().code(404).build());
        assertEquals(ApkUpdater.FAILED, download("0".repeat(64)));
        assertEquals("http:404", ApkUpdater.downloadError());
        ApkUpdater.resetDownload();
        assertEquals(ApkUpdater.IDLE, ApkUpdater.downloadState());
    }

    @Test public void installCommitsASessionAndReadsItsStatus() throws Exception {
        Files.write(new File(path).toPath(), apk);
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ApkUpdater.install(activity, path);
        // Install runs off the test thread; polls every 50 ms for up to 10 seconds until it waits
        // on the session's status, with installError as the failure message.
        for (int i = 0; i < 200 && ApkUpdater.installState() != ApkUpdater.INSTALL_WAITING; i++) Thread.sleep(50);
        assertEquals(ApkUpdater.installError(), ApkUpdater.INSTALL_WAITING, ApkUpdater.installState());
        // Robolectric's session answers its commit at once, without the status extras a device
        // adds, which reads as a failure.
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int session = installer.getAllSessions().get(0).getSessionId();
        // Sleeps while the main looper has nothing queued, until the session's answer is posted,
        // then runs it.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("status:1", ApkUpdater.installError());
        // A broadcast with the right action and package, sent directly rather than through the
        // session's PendingIntent, leaves the failed state unchanged.
        context.sendBroadcast(new Intent(ApkUpdater.ACTION).setPackage(context.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApkUpdater.INSTALL_FAILED, ApkUpdater.installState());

        // FLAG_NO_CREATE only returns the PendingIntent the updater already registered with the
        // session id as request code and this ACTION intent, or null if there is none.
        PendingIntent status = PendingIntent.getBroadcast(context, session, new Intent(ApkUpdater.ACTION)
                .setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Asks for user action with a confirm intent that carries a read URI grant flag; the
        // updater must start that intent from the activity.
        status.send(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(ApkUpdater.CONFIRM_INSTALL).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApkUpdater.INSTALL_CONFIRM, ApkUpdater.installState());
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApkUpdater.CONFIRM_INSTALL, confirm.getAction());
        // The grant flag is gone from the started intent, so starting it grants no read access to
        // a URI.
        assertEquals(0, confirm.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Success sent through the session's own PendingIntent moves the state on; each send is
        // delivered only when the main looper is idled.
        status.send(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApkUpdater.INSTALL_SUCCESS, ApkUpdater.installState());
    }

    @Test public void providerServesTheDownloadedApkByItsName() throws Exception {
        Files.write(new File(path).toPath(), apk);
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The started view intent carries a content URI from ApkFileProvider and the provider's
        // MIME type.
        ApkUpdater.installWithSystem(activity, "update.apk");
        Intent view = shadowOf(activity).getNextStartedActivity();
        ContentResolver resolver = context.getContentResolver();
        assertEquals(ApkFileProvider.TYPE, view.getType());
        try (InputStream input = resolver.openInputStream(view.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        // The single row holds the display name in column 0 and the size in bytes in column 1.
        try (Cursor row = resolver.query(view.getData(), null, null, null, null)) {
            row.moveToFirst();
            assertEquals("update.apk", row.getString(0));
            assertEquals(apk.length, row.getLong(1));
        }
        Uri base = Uri.parse("content://" + context.getPackageName() + ApkFileProvider.SUFFIX);
        // A path with a directory segment before the name gets no row.
        assertNull(resolver.query(Uri.withAppendedPath(base, "apk-update/update.apk"), null, null, null, null));
        // A name with no file behind it throws FileNotFoundException, and opening the real file
        // for writing throws SecurityException, so only reading an existing name succeeds here.
        try { resolver.openInputStream(Uri.withAppendedPath(base, "other.apk")); fail(); } catch (FileNotFoundException expected) { }
        try { resolver.openFileDescriptor(view.getData(), "rw"); fail(); } catch (SecurityException expected) { }
    }
}
