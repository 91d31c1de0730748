/*
 * Tunes garbage-collector environment variables at process start from the device's total RAM, with
 * optional overrides read from a text file. The content provider exists only for its onCreate,
 * which Android runs as the process starts, before the Application's own onCreate, so the
 * variables are already set when later code in the process reads them. onCreate reads memory info,
 * picks a default divisor, applies "perf-startup.txt" from the app's external files directory,
 * then calls Os.setenv. All data-access methods are empty.
 */
package local.lineage2.gc;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class GcTuningProvider extends ContentProvider {
    static final String TAG = "L2GcTuning";

    @Override
    public boolean onCreate() {
        try {
            Context application = getContext();
            ActivityManager activities = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activities.getMemoryInfo(memory);
            // Shifting right by 20 turns bytes into MiB, so a device reporting 6 GiB gives 6144.
            long megabytes = memory.totalMem >> 20;
            // At 5000 MiB or more the divisor defaults to 2. Below that it stays 0, which means
            // the variable is not set at all.
            int divisor = megabytes >= 5000L ? 2 : 0;
            boolean stats = false;

            File directory = application.getExternalFilesDir(null);
            File profile = directory == null ? null : new File(directory, "perf-startup.txt");
            // Optional overrides, one "key value" pair per line: gcdivisor <n>, gcstats 1
            if (profile != null && profile.isFile()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(profile))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // Splitting on runs of spaces or tabs means a line must have exactly two
                        // fields. Blank lines and lines with extra words are skipped.
                        String[] fields = line.trim().split("[ \t]+");
                        if (fields.length != 2) {
                            continue;
                        }
                        if (fields[0].equals("gcdivisor")) {
                            // A non-numeric value throws NumberFormatException into the outer
                            // catch, so no variable is set, not even values read from earlier
                            // lines.
                            divisor = Integer.parseInt(fields[1]);
                        } else if (fields[0].equals("gcstats")) {
                            stats = fields[1].equals("1");
                        }
                    }
                }
            }

            // A zero or negative divisor, from the default or from the file, leaves the runtime's
            // own setting untouched.
            if (divisor > 0) {
                Os.setenv("GC_FREE_SPACE_DIVISOR", Integer.toString(divisor), true);
            }
            if (stats && directory != null) {
                Os.setenv("GC_PRINT_STATS", "1", true);
                Os.setenv("GC_LOG_FILE", new File(directory, "gc-log.txt").getPath(), true);
            }
            Log.i(TAG, "ram=" + megabytes + "MB divisor=" + (divisor > 0 ? divisor : "default") + " stats=" + stats);
        } catch (Throwable failure) {
            Log.w(TAG, "GC tuning skipped: " + failure);
        }
        // Success is reported even when tuning failed, because every failure is only logged.
        return true;
    }

    /**
     * The provider serves no data. Queries return null and writes change nothing.
     */
    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
