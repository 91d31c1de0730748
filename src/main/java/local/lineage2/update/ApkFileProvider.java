/*
 * Serves a downloaded update APK to other apps as read-only content, so the system package
 * installer can open it from a content URI. The URI path must be exactly one segment that passes
 * ApkUpdater.validName, and that name is resolved only inside ApkUpdater.directory. openFile and
 * query share this lookup, and every write operation throws.
 */
package local.lineage2.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkFileProvider extends ContentProvider {
	static final String SUFFIX = ".l2apkupdate";
	static final String TYPE = "application/vnd.android.package-archive";

	@Override
	public boolean onCreate() { return true; }

	/**
	 * For example, a path of "/update.apk" maps to apk-update/update.apk. Two or more segments, a
	 * name that fails validName, or a name that is not an existing regular file all raise
	 * FileNotFoundException, which query turns into a null cursor.
	 */
	File file(Uri uri) throws FileNotFoundException {
		final var segments = uri.getPathSegments();
		if (segments.size() != 1 || !ApkUpdater.validName(segments.get(0))) throw new FileNotFoundException("Unknown update file");
		final var file = new File(ApkUpdater.directory(getContext()), segments.get(0));
		if (!file.isFile()) throw new FileNotFoundException("Update file absent");
		return file;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the exact mode "r" is accepted; "rw" or "w" throws before any file lookup happens.
		if (!"r".equals(mode)) throw new SecurityException("Update APK is read-only");
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) { return TYPE; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		try {
			final var file = file(uri);
			// The cursor is sized for one row and holds the file name and its length in bytes.
			final var cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, 1);
			cursor.addRow(new Object[] { file.getName(), file.length() });
			return cursor;
		} catch (FileNotFoundException ignored) {
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

	@Override
	public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
