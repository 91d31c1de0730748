package local.lineage2.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import local.lineage2.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /** Serves files of the cache directory by name, as a gallery's content provider would. */
    public static final class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Opens the cache file named by the URI's last path segment, read-only; a missing name
         * throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();

    /** Picks through ImagePickActivity and answers the picker as Android would. */
    private Activity pick(int resultCode, String name) throws Exception {
        // Registered under the authority that the content URIs built below use.
        Robolectric.setupContentProvider(Gallery.class, "local.lineage2.test.gallery");
        ImagePicker.reset(game);
        assertTrue(ImagePicker.pick(game, 2));
        assertEquals(ImagePicker.PICKING, ImagePicker.state());
        Intent launch = shadowOf(game).getNextStartedActivity();
        Activity host = Robolectric.buildActivity(ImagePickActivity.class, launch).setup().get();
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        Intent data = name == null ? null : new Intent().setData(Uri.parse("content://local.lineage2.test.gallery/" + name));
        shadowOf(host).receiveResult(picker, resultCode, data);
        // Polls for up to about 5 s, sleeping 10 ms and running main-looper tasks each round,
        // until the host is finishing.
        for (int wait = 0; wait < 500 && !host.isFinishing(); wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(host.isFinishing());
        return host;
    }

    @Test public void pickedImageComesBackScaledAndBottomUp() throws Exception {
        // 96x48: the top half green, the bottom half magenta (colours that read the same in RGBA
        // and in the host's BGRA); pick(..., 2) clamps the side to 64, a scale of 2/3.
        Bitmap image = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        for (int y = 24; y < 48; y++) for (int x = 0; x < 96; x++) image.setPixel(x, y, Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(new File(game.getCacheDir(), "two.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(Activity.RESULT_OK, "two.png");
        // On failure the assertion message is the picker's error text.
        assertEquals(ImagePicker.error(), ImagePicker.DONE, ImagePicker.state());
        // 96x48 scaled by 2/3 gives 64x32.
        assertEquals(64, ImagePicker.width());
        assertEquals(32, ImagePicker.height());
        byte[] pixels = Files.readAllBytes(new File(ImagePicker.path()).toPath());
        // Four bytes per pixel: 64 * 32 * 4 = 8192.
        assertEquals(64 * 32 * 4, pixels.length);
        // The first pixel is magenta because the bottom row is written first; the last pixel is
        // green, from the top row.
        assertArrayEquals(new byte[] {(byte) 255, 0, (byte) 255, (byte) 255}, Arrays.copyOfRange(pixels, 0, 4));
        assertArrayEquals(new byte[] {0, (byte) 255, 0, (byte) 255}, Arrays.copyOfRange(pixels, pixels.length - 4, pixels.length));

        ImagePicker.reset(game);
        assertEquals(ImagePicker.IDLE, ImagePicker.state());
        // Resetting also deletes the output file.
        assertTrue(!new File(game.getCacheDir(), ImagePicker.FILE_NAME).exists());
    }

    @Test public void cancelledAndUndecodablePicksGiveTheirStates() throws Exception {
        pick(Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the CANCELLED state.
        assertEquals(ImagePicker.CANCELLED, ImagePicker.state());

        Files.write(new File(game.getCacheDir(), "text.png").toPath(), "not an image".getBytes("UTF-8"));
        pick(Activity.RESULT_OK, "text.png");
        // Content that does not decode as an image gives FAILED with a non-empty error.
        assertEquals(ImagePicker.FAILED, ImagePicker.state());
        assertTrue(ImagePicker.error().length() > 0);
    }

    @Test public void unpremultiplyRoundsCapsAndKeepsEdgeAlphas() {
        // Pixel one has alpha 128: 64 * 255 / 128 = 127.5 rounds to 128, and 200 * 255 / 128 = 398
        // is capped at 255. The pixels with alpha 0 and 255 come back unchanged.
        byte[] pixels = {64, 0, (byte) 200, (byte) 128, 10, 20, 30, 0, 1, 2, 3, (byte) 255};
        ImagePicker.unpremultiply(pixels);
        assertArrayEquals(new byte[] {(byte) 128, 0, (byte) 255, (byte) 128, 10, 20, 30, 0, 1, 2, 3, (byte) 255}, pixels);
    }
}
