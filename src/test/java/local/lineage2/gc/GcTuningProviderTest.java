/*
 * Checks that GcTuningProvider, once set up as a content provider, sets GC environment variables.
 * The values come from the device's total RAM and from an optional perf-startup.txt profile in the
 * app's external files directory. start fakes the total memory and writes or deletes the profile
 * before setting up the provider. unset clears the three variables between the runs inside one
 * test and after each test.
 */
package local.lineage2.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.system.Os;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Robolectric leaves the process environment behind android.system.Os untouched, so the
// variables the provider sets are kept here.
@Config(shadows = GcTuningProviderTest.Environment.class)
@RunWith(RobolectricTestRunner.class)
public class GcTuningProviderTest {
    @Implements(Os.class)
    public static class Environment {
        /**
         * Static, so it outlives each test instance; unset is what empties it.
         */
        static final Map<String, String> variables = new HashMap<>();
        @Implementation protected static void setenv(String name, String value, boolean overwrite) { variables.put(name, value); }
        @Implementation protected static String getenv(String name) { return variables.get(name); }
        @Implementation protected static void unsetenv(String name) { variables.remove(name); }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final File profile = new File(context.getExternalFilesDir(null), "perf-startup.txt");

    @After public void unset() throws Exception {
        for (String name : new String[] {"GC_FREE_SPACE_DIVISOR", "GC_PRINT_STATS", "GC_LOG_FILE"}) Os.unsetenv(name);
    }

    private void start(long megabytes, String file) throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Megabytes to bytes: 6144 << 20 is 6 GiB.
        memory.totalMem = megabytes << 20;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        if (file != null) Files.writeString(profile.toPath(), file); else profile.delete();
        Robolectric.setupContentProvider(GcTuningProvider.class);
    }

    @Test public void largeRamHalvesTheFreeSpaceAndSmallLeavesTheDefault() throws Exception {
        // 6144 MB gets a divisor of 2, while 4096 MB leaves the variable unset and sets no stats
        // either.
        start(6144, null);
        assertEquals("2", Os.getenv("GC_FREE_SPACE_DIVISOR"));
        unset();
        start(4096, null);
        assertNull(Os.getenv("GC_FREE_SPACE_DIVISOR"));
        assertNull(Os.getenv("GC_PRINT_STATS"));
    }

    @Test public void profileOverridesAndAMalformedOneSetsNothing() throws Exception {
        // "gcdivisor 4" overrides the RAM rule, blank and unknown lines are skipped, and leading
        // spaces and a tab are accepted in "gcstats 1". That line also points GC_LOG_FILE at
        // gc-log.txt beside the profile.
        start(4096, "gcdivisor 4\n\nignored line here\n  gcstats\t1\n");
        assertEquals("4", Os.getenv("GC_FREE_SPACE_DIVISOR"));
        assertEquals("1", Os.getenv("GC_PRINT_STATS"));
        assertEquals(new File(profile.getParentFile(), "gc-log.txt").getPath(), Os.getenv("GC_LOG_FILE"));
        unset();
        // A non-numeric value makes the whole profile set nothing: the valid gcstats line is
        // dropped, and so is the divisor 6144 MB would otherwise get.
        start(6144, "gcstats 1\ngcdivisor many\n");
        assertNull(Os.getenv("GC_FREE_SPACE_DIVISOR"));
        assertNull(Os.getenv("GC_PRINT_STATS"));
    }
}
