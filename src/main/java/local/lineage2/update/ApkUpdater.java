/*
 * Downloads an update APK over HTTP with resume and SHA-256 verification, then installs it through
 * a PackageInstaller session. Progress is published in static volatile fields that callers poll
 * from any thread. download runs runDownload on a daemon thread, which retries transfer into
 * "<path>.part", keeps the resume validator in "<path>.etag", then hashes and renames the result.
 * install registers one receiver, copies the file into a session on another thread and commits
 * with a random token, which onStatus matches before it updates installState.
 */
package local.lineage2.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class ApkUpdater {
	public static final int IDLE = 0;
	public static final int RUNNING = 1;
	public static final int DONE = 2;
	public static final int FAILED = 3;
	public static final int CANCELLED = 4;

	public static final int INSTALL_NONE = 0;
	public static final int INSTALL_COPYING = 1;
	public static final int INSTALL_WAITING = 2;
	public static final int INSTALL_CONFIRM = 3;
	public static final int INSTALL_SUCCESS = 4;
	public static final int INSTALL_FAILED = 5;
	public static final int INSTALL_ABORTED = 6;

	/**
	 * 64 MiB, or 67,108,864 bytes, of free space is kept in reserve by the space check in
	 * runDownload.
	 */
	static final long SPACE_RESERVE = 64L * 1024L * 1024L;
	static final String ACTION = "local.lineage2.update.INSTALL_STATUS";
	static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";

	/**
	 * Cancellation is only a flag: the worker checks it after each read and during backoff sleeps,
	 * and the thread is never interrupted.
	 */
	private static volatile boolean cancelled;
	/**
	 * These fields are written by worker threads and the receiver and read by pollers; volatile
	 * makes the latest value visible without locking.
	 */
	private static volatile int downloadState = IDLE;
	private static volatile long received;
	private static volatile String downloadError = "";
	private static volatile int installState = INSTALL_NONE;
	private static volatile String installError = "";
	/**
	 * A new random value is set for each commit and travels in the callback intent; while it is 0,
	 * onStatus ignores every broadcast.
	 */
	private static volatile long token;
	/**
	 * The receiver is registered once on the application context and is never unregistered in this
	 * class.
	 */
	private static BroadcastReceiver receiver;
	/**
	 * The reference is weak so that a closed Activity can be collected; onStatus falls back to the
	 * application context when it is gone.
	 */
	private static WeakReference<Activity> owner = new WeakReference<>(null);

	private ApkUpdater() { }

	/**
	 * The directory is created on first use; if it can neither be found nor created,
	 * IllegalStateException is thrown.
	 */
	public static File directory(Context context) {
		final var directory = new File(context.getFilesDir(), "apk-update");
		if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("Update directory unavailable");
		return directory;
	}

	/**
	 * For example, "a.apk" (5 chars) passes, while ".apk" fails both on length and on its leading
	 * dot. "../x.apk" fails because '/' is outside the character class. "x.apk.part" and
	 * "x.apk.etag" fail the ".apk" ending, so side files are never valid names.
	 */
	static boolean validName(String name) {
		return name != null && name.length() >= 5 && name.length() <= 96 && name.endsWith(".apk")
				&& name.charAt(0) != '.' && name.matches("[A-Za-z0-9._-]+");
	}

	public static String path(Context context, String name) {
		if (!validName(name)) throw new IllegalArgumentException("Invalid update file name");
		return new File(directory(context), name).getAbsolutePath();
	}

	@SuppressWarnings("deprecation")
	public static long versionCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
	}

	/**
	 * Each certificate becomes a comma-joined SHA-256 hex digest. With several signers, the APK
	 * content signers are used; otherwise the signing certificate history is used. The result is
	 * "" when signingInfo is null.
	 */
	public static String signers(Context context) throws PackageManager.NameNotFoundException {
		final var info = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
		if (info == null) return "";
		final var signatures = info.hasMultipleSigners() ? info.getApkContentsSigners() : info.getSigningCertificateHistory();
		return join(signatures);
	}

	/**
	 * Returns "package\nversionCode\nsigners" for an APK file, or "" when the archive cannot be
	 * parsed. If signingInfo yields no signers, a second parse with GET_SIGNATURES fills that last
	 * line.
	 */
	@SuppressWarnings("deprecation")
	public static String archive(Context context, String path) {
		final var manager = context.getPackageManager();
		final var info = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
		if (info == null) return "";
		var signers = info.signingInfo != null ? join(info.signingInfo.getApkContentsSigners()) : "";
		if (signers.isEmpty()) {
			final var legacy = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if (legacy != null) signers = join(legacy.signatures);
		}
		return info.packageName + '\n' + info.getLongVersionCode() + '\n' + signers;
	}

	/**
	 * Null entries are skipped, and commas go only between digests. For example, two certificates
	 * give "<64 hex>,<64 hex>".
	 */
	static String join(Signature[] signatures) {
		if (signatures == null) return "";
		final var out = new StringBuilder();
		for (final var signature : signatures) {
			if (signature == null) continue;
			if (out.length() > 0) out.append(',');
			out.append(hex(digest().digest(signature.toByteArray())));
		}
		return out.toString();
	}

	/**
	 * Because the method is synchronized and checks RUNNING, a second call during a download does
	 * nothing. sha256 must be 64 characters and must match the lowercase output of hash() exactly.
	 * The counters are reset before RUNNING is set, so pollers never see stale progress for the
	 * new run.
	 */
	public static synchronized void download(String url, String path, long bytes, String sha256) {
		if (downloadState == RUNNING) return;
		if (bytes < 1L || sha256 == null || sha256.length() != 64) throw new IllegalArgumentException("Invalid update identity");
		cancelled = false;
		received = 0L;
		downloadError = "";
		downloadState = RUNNING;
		final var thread = new Thread(() -> runDownload(url, path, bytes, sha256), "L2 APK update");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The worker sees the flag after its current read or within one 250 ms sleep slice.
	 */
	public static void cancel() { cancelled = true; }
	public static int downloadState() { return downloadState; }
	public static long received() { return received; }
	public static String downloadError() { return downloadError; }

	/**
	 * This is ignored while a download runs, so it cannot wipe the state the worker is still
	 * writing; it is synchronized with download, so a download starting meanwhile is not reset.
	 */
	public static synchronized void resetDownload() {
		if (downloadState == RUNNING) return;
		downloadState = IDLE;
		downloadError = "";
		received = 0L;
	}

	static void runDownload(String url, String path, long bytes, String sha256) {
		final var target = new File(path);
		final var part = new File(path + ".part");
		final var etag = new File(path + ".etag");
		try {
			// A complete file with the right size and hash is reused without any network request;
			// any other file at the target path is deleted first.
			if (target.isFile()) {
				if (target.length() == bytes && sha256.equals(hash(target))) {
					received = bytes;
					downloadState = DONE;
					return;
				}
				if (!target.delete()) throw new Fatal("io");
			}
			// A partial file longer than the expected size cannot belong to this download, so it
			// is discarded along with its validator.
			var have = part.isFile() ? part.length() : 0L;
			if (have > bytes) {
				reset(part, etag);
				have = 0L;
			}
			// The check needs the bytes still to fetch, plus a further full-size copy, plus the
			// reserve. For example, bytes = 100 MB and have = 40 MB require 60 + 100 + 64 = 224 MB
			// free.
			if (target.getParentFile().getUsableSpace() < (bytes - have) + bytes + SPACE_RESERVE) throw new Fatal("space");

			// Fatal extends IOException, so it must be caught and rethrown first; otherwise it
			// would be retried. Other IOExceptions allow 6 attempts in all, with waits of 2, 4, 6,
			// 8 and 10 s between them, so the 30 s cap is never reached.
			var attempt = 0;
			while (!cancelled) {
				try {
					transfer(url, part, etag, bytes);
				} catch (Fatal e) {
					throw e;
				} catch (IOException e) {
					if (cancelled) {
						downloadState = CANCELLED;
						return;
					}
					if (++attempt >= 6) throw new Fatal("network");
					final var delay = Math.min(30_000L, 2_000L * attempt);
					for (var left = delay; left > 0 && !cancelled; left -= 250L) Thread.sleep(250L);
					continue;
				}
				// On a hash mismatch, the partial file and its validator are discarded so that a
				// later download starts from zero.
				if (!sha256.equals(hash(part))) {
					reset(part, etag);
					throw new Fatal("hash");
				}
				if (!part.renameTo(target)) throw new Fatal("io");
				etag.delete();
				downloadState = DONE;
				return;
			}
			// The loop ends without returning only when cancelled is set.
			downloadState = CANCELLED;
		} catch (Throwable e) {
			// This also catches InterruptedException and runtime errors; anything that is not
			// Fatal is reported as "io". A set cancel flag takes priority over failure.
			downloadError = e instanceof Fatal fatal ? fatal.getMessage() : "io";
			downloadState = cancelled ? CANCELLED : FAILED;
		}
	}

	/**
	 * Makes one HTTP attempt that appends to or rewrites the part file. A failure that throws a
	 * plain IOException leaves the file in place for the next attempt.
	 */
	static void transfer(String url, File part, File etag, long bytes) throws IOException {
		var offset = part.isFile() ? part.length() : 0L;
		var validator = offset > 0L && etag.isFile() ? read(etag) : "";
		// A partial file with no stored validator cannot be resumed with If-Range. A partial that
		// is already full length is fetched again from zero rather than reused.
		if (offset >= bytes || offset > 0L && validator.isEmpty()) {
			reset(part, etag);
			offset = 0L;
			validator = "";
		}
		received = offset;
		final var connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Redirects are not followed, so a 3xx response reaches the final Fatal branch and
			// stops the download.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15_000);
			connection.setReadTimeout(30_000);
			connection.setUseCaches(false);
			// Identity encoding keeps the transferred byte count equal to the file size that
			// Content-Range and the size checks expect.
			connection.setRequestProperty("Accept-Encoding", "identity");
			// With If-Range, the server should send 206 only if the validator still matches;
			// otherwise it sends 200 with the whole file.
			if (offset > 0L) {
				connection.setRequestProperty("Range", "bytes=" + offset + '-');
				connection.setRequestProperty("If-Range", validator);
			}
			final var status = connection.getResponseCode();
			final long remaining;
			// A 200 restarts from zero, and the output stream below then opens without append,
			// which truncates the part file.
			if (status == HttpURLConnection.HTTP_OK) {
				offset = 0L;
				remaining = bytes;
			} else if (status == HttpURLConnection.HTTP_PARTIAL) {
				// For example, offset 1000 and bytes 5000 require exactly "bytes 1000-4999/5000".
				// A mismatch discards the part and throws a plain IOException, so the retry starts
				// fresh.
				if (offset == 0L || !("bytes " + offset + '-' + (bytes - 1L) + '/' + bytes).equals(connection.getHeaderField("Content-Range"))) {
					reset(part, etag);
					throw new IOException("range");
				}
				remaining = bytes - offset;
			} else if (status == 416) {
				reset(part, etag);
				throw new IOException("range");
			} else if (status >= 500) throw new IOException("http:" + status);
			else throw new Fatal("http:" + status);

			// A value of -1 (unknown length) passes; any declared length must equal the bytes
			// still expected.
			final var declared = connection.getContentLengthLong();
			if (declared >= 0L && declared != remaining) throw new Fatal("size");
			final var strong = connection.getHeaderField("ETag");
			final var lastModified = connection.getHeaderField("Last-Modified");
			// A strong ETag is preferred. A weak "W/" ETag falls back to Last-Modified, and if
			// neither is present the validator is empty.
			validator = strong != null && !strong.startsWith("W/") ? strong : (lastModified != null ? lastModified : "");
			try (var input = connection.getInputStream();
			     var output = new FileOutputStream(part, offset > 0L)) {
				// The validator is stored before any body bytes arrive. An empty validator, or one
				// longer than the 512 characters read() can return, deletes the file, so a later
				// resume restarts from zero.
				if (validator.isEmpty() || validator.length() > 512) etag.delete();
				else write(etag, validator);
				final var buffer = new byte[65_536];
				while (true) {
					final var count = input.read(buffer);
					if (count <= 0) break;
					// The thrown IOException reaches runDownload, which sees the flag and reports
					// CANCELLED.
					if (cancelled) throw new IOException("cancelled");
					// More data than the expected size is a Fatal "size" error, and the partial
					// file is discarded.
					if (count > bytes - offset) {
						reset(part, etag);
						throw new Fatal("size");
					}
					output.write(buffer, 0, count);
					offset += count;
					received = offset;
				}
				// A short body keeps the partial file and its validator, so the next attempt
				// resumes from the current offset.
				if (offset != bytes) throw new IOException("short");
			}
		} finally {
			connection.disconnect();
		}
	}

	public static boolean canInstall(Context context) {
		return context.getPackageManager().canRequestPackageInstalls();
	}

	public static void openInstallSettings(Activity activity) {
		activity.startActivity(
				new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + activity.getPackageName())));
	}

	public static int installState() { return installState; }
	public static String installError() { return installError; }

	/**
	 * A call made while copying or waiting does nothing. From any other state, a new install may
	 * start. The receiver is registered on the application context so that it outlives the
	 * Activity.
	 */
	public static synchronized void install(Activity activity, String path) {
		if (installState == INSTALL_COPYING || installState == INSTALL_WAITING) return;
		owner = new WeakReference<>(activity);
		final var context = activity.getApplicationContext();
		register(context);
		installError = "";
		start(context, path);
	}

	static void start(Context context, String path) {
		// COPYING is set before the thread starts, so a concurrent install call already sees it.
		installState = INSTALL_COPYING;
		final var thread = new Thread(() -> commit(context, path), "L2 APK install");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The APK is written into the session as "base.apk". On API 31 and later, user confirmation is
	 * required. The PendingIntent uses the session id as its request code and is mutable on API 31
	 * and later, so the installer can add its status extras.
	 */
	static void commit(Context context, String path) {
		PackageInstaller.Session session = null;
		try {
			final var apk = new File(path);
			final var installer = context.getPackageManager().getPackageInstaller();
			final var parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			parameters.setAppPackageName(context.getPackageName());
			parameters.setSize(apk.length());
			if (Build.VERSION.SDK_INT >= 31)
				parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
			final var id = installer.createSession(parameters);
			session = installer.openSession(id);
			try (var input = new FileInputStream(apk);
			     var output = session.openWrite("base.apk", 0L, apk.length())) {
				final var buffer = new byte[65_536];
				while (true) {
					final var count = input.read(buffer);
					if (count <= 0) break;
					output.write(buffer, 0, count);
				}
				session.fsync(output);
			}
			token = new SecureRandom().nextLong();
			final var callback = new Intent(ACTION).setPackage(context.getPackageName())
					.putExtra("token", token);
			var flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
			// WAITING is set before commit, so a fast callback on another thread cannot have its
			// result overwritten afterwards.
			installState = INSTALL_WAITING;
			session.commit(PendingIntent.getBroadcast(context, id, callback, flags).getIntentSender());
		} catch (Throwable e) {
			// Any failure abandons the session and records the exception class name, for example
			// "session:IOException".
			if (session != null) try { session.abandon(); } catch (Throwable ignored) { }
			installError = "session:" + e.getClass().getSimpleName();
			installState = INSTALL_FAILED;
		} finally {
			if (session != null) try { session.close(); } catch (Throwable ignored) { }
		}
	}

	static synchronized void register(Context context) {
		if (receiver != null) return;
		receiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				ApkUpdater.onStatus(context, intent);
			}
		};
		final var filter = new IntentFilter(ACTION);
		// On API 33 and later, the receiver is registered as not exported, so only this app's
		// broadcasts reach it.
		if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else context.registerReceiver(receiver, filter);
	}

	static void onStatus(Context context, Intent intent) {
		// A broadcast with a missing token (read as 0) or a token from an earlier commit is
		// ignored.
		if (intent.getLongExtra("token", 0L) != token || token == 0L) return;
		// A missing status is treated as a generic failure.
		final var status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		switch (status) {
			case PackageInstaller.STATUS_SUCCESS -> installState = INSTALL_SUCCESS;
			case PackageInstaller.STATUS_FAILURE_ABORTED -> installState = INSTALL_ABORTED;
			case PackageInstaller.STATUS_PENDING_USER_ACTION -> {
				final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				// Only an intent with the CONFIRM_INSTALL action is launched; anything else marks
				// the install as failed.
				if (confirm == null || !CONFIRM_INSTALL.equals(confirm.getAction())) {
					installError = "confirm";
					installState = INSTALL_FAILED;
					return;
				}
				// Strip URI grant flags before launching the installer's intent.
				confirm.setFlags(confirm.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
				try {
					// A live Activity launches the intent in its own task; the application context
					// needs NEW_TASK to start an activity.
					final var active = owner.get();
					if (active != null && !active.isFinishing()) active.startActivity(confirm);
					else context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					installState = INSTALL_CONFIRM;
				} catch (RuntimeException ignored) {
					installError = "confirm";
					installState = INSTALL_FAILED;
				}
			}
			default -> {
				final var detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
				// For example, this gives "status:1" or "status:1:<installer message>".
				installError = "status:" + status + (detail != null ? (':' + detail) : "");
				installState = INSTALL_FAILED;
			}
		}
	}

	/**
	 * The authority is the package name plus ApkFileProvider.SUFFIX. The single path segment is
	 * the name that ApkFileProvider.file checks again. The read grant lets the receiving app open
	 * the URI.
	 */
	public static void installWithSystem(Activity activity, String name) {
		if (!validName(name)) throw new IllegalArgumentException("Invalid update file name");
		final var uri = Uri.parse("content://" + activity.getPackageName() + ApkFileProvider.SUFFIX + '/' + name);
		activity.startActivity(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, ApkFileProvider.TYPE)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}

	/**
	 * This is skipped during a download. Everything in the directory is deleted except keep and
	 * its ".part" and ".etag" files; a null or empty keep deletes everything. Failed deletes are
	 * ignored.
	 */
	public static void cleanup(Context context, String keep) {
		if (downloadState == RUNNING) return;
		if (keep != null && keep.isEmpty()) keep = null;
		final var directory = directory(context);
		final var files = directory.listFiles();
		if (files == null) return;
		for (final var file : files) {
			final var name = file.getName();
			if (keep == null || (!name.equals(keep) && !name.equals(keep + ".part") && !name.equals(keep + ".etag")))
				file.delete();
		}
	}

	/**
	 * SHA-256 is required on every Java platform, so the wrapped exception is not expected in
	 * practice.
	 */
	static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The file is read in 1 MiB chunks, and the result is 64 lowercase hex characters.
	 */
	static String hash(File file) throws IOException {
		final var digest = digest();
		try (var input = new FileInputStream(file)) {
			final var buffer = new byte[1_048_576];
			while (true) {
				final var count = input.read(buffer);
				if (count <= 0) break;
				digest.update(buffer, 0, count);
			}
		}
		return hex(digest.digest());
	}

	/**
	 * The high nibble comes first. For example, the byte 0xAB (-85) becomes "ab"; masking with 0xF
	 * removes the sign bits left by the shift.
	 */
	static String hex(byte[] bytes) {
		final var chars = "0123456789abcdef".toCharArray();
		final var out = new char[bytes.length * 2];
		for (var i = 0; i < bytes.length; i++) {
			out[i * 2] = chars[(bytes[i] >> 4) & 0xF];
			out[i * 2 + 1] = chars[bytes[i] & 0xF];
		}
		return new String(out);
	}

	/**
	 * Both deletes ignore their results, so missing files are fine.
	 */
	static void reset(File part, File etag) {
		part.delete();
		etag.delete();
	}

	/**
	 * Reads at most 512 bytes in a single read, then trims the text; an empty or unreadable result
	 * means there is nothing to resume with.
	 */
	static String read(File file) throws IOException {
		try (var input = new FileInputStream(file)) {
			final var bytes = new byte[(int) Math.min(512L, file.length())];
			final var count = input.read(bytes);
			return count <= 0 ? "" : new String(bytes, 0, count, StandardCharsets.UTF_8).trim();
		}
	}

	/**
	 * Writes the value over any earlier content.
	 */
	static void write(File file, String value) throws IOException {
		try (var output = new FileOutputStream(file)) {
			output.write(value.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Marks errors that end a download without retry; its message becomes downloadError, such as
	 * "space", "hash" or "size".
	 */
	static final class Fatal extends IOException {
		Fatal(String message) { super(message); }
	}
}
