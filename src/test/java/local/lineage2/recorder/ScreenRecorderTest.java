/*
 * Drives the screen recorder under Robolectric from the consent prompt to a saved video, and
 * checks that a refused prompt is reported once. A local content provider plays the media store,
 * and a proxy binder answers as a granted capture token. Reflection reaches the running service's
 * video codec so that frames can be fed to it by hand. The recorder's progress is read through
 * static calls on ScreenRecorder. The saving test polls those calls with short sleeps while the
 * work runs off the test thread.
 */
package local.lineage2.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import local.lineage2.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    /** The device's media store for the run: rows in memory, files in the cache directory. */
    public static final class Media extends ContentProvider {
        /**
         * Static, so the rows outlive a single provider instance and the test can read them
         * directly; nothing here clears them, and ids come from the row count, so the first insert
         * of a run gets id 1, the row and file the saving test checks.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            long id = rows.size() + 1;
            // Copies the values so that later changes by the caller leave the stored row as it
            // was.
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the stored row, so an update that only sets IS_PENDING
            // keeps the name and path given at insert.
            rows.get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Backs each row with a real file in the cache directory so the recorder can write
            // through a descriptor; parseMode turns a mode string such as "w" or "rw" into open
            // flags.
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
        File file(long id) { return new File(getContext().getCacheDir(), "video-" + id); }
        @Override public int delete(Uri uri, String selection, String[] args) { return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1; }
        /**
         * No cursor is offered, so any query gets null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
    }

    /**
     * A fully set-up game activity, made anew for each test because JUnit builds a new test
     * instance per method.
     */
    private final Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();

    /** Starts the recorder and answers the consent dialog as the system would. */
    private Activity consent(int resultCode, Intent data) {
        // The call must return true and leave the recorder ASKING, with the consent screen started
        // from the game.
        assertTrue(ScreenRecorder.start(game, 0, 30, 1, false, ScreenRecorder.AUDIO_NONE, 0));
        assertEquals(ScreenRecorder.ASKING, ScreenRecorder.state());
        // Builds the consent screen from the intent the game just started, so it runs with the
        // extras the recorder put there.
        Activity consent = Robolectric.buildActivity(RecordConsentActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // Answers the request the consent screen made, as the system's capture prompt would; for
        // both results used here the screen must then finish.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, resultCode, data);
        assertTrue(consent.isFinishing());
        return consent;
    }

    /** A capture token whose projection answers as a granted one. */
    private static Intent token() {
        Binder binder = new Binder();
        // Each call on the proxy is answered by return type: booleans give true, ints give 0
        // except applyVirtualDisplayFlags, which hands back its first argument unchanged, asBinder
        // gives the binder, and everything else gives null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return true;
                    if (type == int.class) return method.getName().equals("applyVirtualDisplayFlags") ? args[0] : 0;
                    return method.getName().equals("asBinder") ? binder : null;
                });
        // Attaching the proxy makes queryLocalInterface return it, so
        // IMediaProjection.Stub.asInterface on the extra's binder yields the proxy itself.
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /**
     * Looks only at fields declared on the object's own class; a field inherited from a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test public void grantedConsentRecordsAPartIntoMediaStore() throws Exception {
        // Registers the in-memory provider under the media store authority, so the recorder's
        // inserts, updates and file opens land in Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Reports 1,000,000 blocks total, free and available for external storage, so any
        // free-space reading there sees a large volume.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
        consent(Activity.RESULT_OK, token());
        assertEquals(ScreenRecorder.STARTING, ScreenRecorder.state());
        // Robolectric only records the started service, so the test creates it and gives it one
        // start command by hand, with flags 0 and start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(RecordingService.class, service).create().startCommand(0, 1);
        // ScreenRecorder.error() serves as the failure message if the state is not RECORDING.
        assertEquals(ScreenRecorder.error(), ScreenRecorder.RECORDING, ScreenRecorder.state());
        assertTrue(ScreenRecorder.details().contains("H.264"));

        // The notification's open action brings the game back with an open request.
        Notification ongoing = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(21067790);
        Activity open = Robolectric.buildActivity(OpenGameActivity.class,
                shadowOf(ongoing.contentIntent).getSavedIntent()).setup().get();
        assertTrue(open.isFinishing());
        assertEquals(GameActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
        // The open request is consumed by the first read: true once, then false.
        assertTrue(ScreenRecorder.takeOpenRequest());
        assertFalse(ScreenRecorder.takeOpenRequest());

        // Frames as the encoder would give them from the virtual display, a key frame first.
        MediaCodec video = (MediaCodec) field(field(RecordingService.running, "engine"), "video");
        for (int frame = 0; frame < 3; frame++) {
            int input = video.dequeueInputBuffer(100_000);
            video.getInputBuffer(input).put(new byte[100]);
            // Three 100-byte buffers at 0, 33,333 and 66,666 microseconds, about 30 frames a
            // second, with the first flagged as a key frame: 300 bytes in all.
            video.queueInputBuffer(input, 0, 100, frame * 33_333L, frame == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
        // Waits up to 2 seconds in 10 ms steps for all 300 bytes to be counted, then stops and
        // waits up to 3 seconds for IDLE before reading results.
        for (int wait = 0; wait < 200 && ScreenRecorder.bytes() < 300; wait++) Thread.sleep(10);
        ScreenRecorder.stopNow();
        for (int wait = 0; wait < 300 && ScreenRecorder.state() != ScreenRecorder.IDLE; wait++) Thread.sleep(10);

        assertEquals(ScreenRecorder.error(), ScreenRecorder.RESULT_SAVED, ScreenRecorder.result());
        assertEquals(1, ScreenRecorder.parts());
        // The count equals the 300 bytes fed in, while the file is only checked to be at least
        // that long, leaving room for the MP4 container's own data.
        assertEquals(300, ScreenRecorder.bytes());
        assertTrue(ScreenRecorder.lastName().startsWith("L2Sphere ") && ScreenRecorder.lastName().endsWith(".mp4"));
        ContentValues row = Media.rows.get(1L);
        // IS_PENDING back at 0 shows the row was updated after writing, which is what lets the
        // media store list the video.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        assertEquals("Movies/L2Sphere", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals(ScreenRecorder.lastName(), row.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertTrue(new File(game.getCacheDir(), "video-1").length() >= 300);
        // The finished notification uses its own id, next to the ongoing one, with the saved text
        // as its title.
        Notification done = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(21067791);
        assertEquals(ScreenRecorder.texts[ScreenRecorder.T_SAVED], done.extras.getString(Notification.EXTRA_TITLE));

        // The viewer is started on the row the recording was saved to, which is id 1 here.
        assertTrue(ScreenRecorder.openLast(game));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(1L, ContentUris.parseId(view.getData()));
    }

    @Test public void refusedConsentIsReportedAndAcknowledged() {
        // A cancelled result with no data intent; no media store provider is registered for this
        // test.
        consent(Activity.RESULT_CANCELED, null);
        assertEquals(ScreenRecorder.IDLE, ScreenRecorder.state());
        assertEquals(ScreenRecorder.RESULT_DENIED, ScreenRecorder.result());
        // Acknowledging clears the reported result, so a later read no longer sees the denial.
        ScreenRecorder.acknowledge();
        assertEquals(ScreenRecorder.RESULT_NONE, ScreenRecorder.result());
    }
}
