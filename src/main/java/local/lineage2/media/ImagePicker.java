/*
 * Bridges the picker activity and the game through static volatile fields. pick clears the result
 * and launches ImagePickActivity, which later calls cancel, fail or decode, while the game reads
 * state, size, path and error by polling. decode scales the image so its long side is at most
 * maxSide, turns it into straight-alpha RGBA bytes and writes them to a cache file.
 */
package local.lineage2.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Static state of the image picker: start with {@link #pick}, poll {@link #state}, then read the
 * result. {@link ImagePickActivity} hosts the launch and the result.
 *
 * <p>States walk IDLE -> PICKING -> DECODING -> DONE (or CANCELLED / FAILED); the game polls and
 * calls {@link #reset} to delete the pixel file and return to IDLE.
 */
public final class ImagePicker {

    public static final int IDLE = 0;
    public static final int PICKING = 1;
    public static final int DECODING = 2;
    public static final int DONE = 3;
    public static final int CANCELLED = 4;
    public static final int FAILED = 5;

    /** The handoff file in the client's cache dir; {@link #reset} removes it. */
    static final String FILE_NAME = "picked-image.rgba";

    private ImagePicker() {
    }

    /**
     * Volatile because the worker thread writes these while the game thread polls them without a
     * lock.
     */
    private static volatile int state = IDLE;
    private static volatile int maxSide = 1024;
    private static volatile int width;
    private static volatile int height;
    private static volatile String path = "";
    private static volatile String error = "";

    /**
     * Opens the system picker. Refused while one is already in flight.
     */
    public static synchronized boolean pick(Activity client, int requestedMaxSide) {
        // Refusing here keeps a second launch from clearing fields that a running decode is still
        // about to fill.
        if (state == PICKING || state == DECODING) {
            return false;
        }
        // Clamped to 64..4096: 10000 gives 4096, and 10 gives 64.
        maxSide = Math.max(64, Math.min(4096, requestedMaxSide));
        width = height = 0;
        path = "";
        error = "";
        state = PICKING;
        try {
            Intent launcher = new Intent(client, ImagePickActivity.class);
            launcher.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            client.startActivity(launcher);
            client.overridePendingTransition(0, 0);
        } catch (RuntimeException e) {
            // The method still returns true here; the caller sees the failure as state FAILED with
            // this message.
            fail("Picker unavailable: " + e.getMessage());
        }
        return true;
    }

    public static int state() {
        return state;
    }

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    public static String path() {
        return path;
    }

    public static String error() {
        return error;
    }

    /** Takes the result away: back to IDLE, handoff file deleted. */
    public static synchronized void reset(Context appContext) {
        // Refused mid-pick so the in-flight result is not wiped before the worker publishes it.
        if (state == PICKING || state == DECODING) {
            return;
        }
        state = IDLE;
        width = height = 0;
        path = "";
        error = "";
        File file = new File(appContext.getCacheDir(), FILE_NAME);
        // If the file cannot be removed now, deleteOnExit schedules it for when the VM exits.
        if (file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    static void cancel() {
        if (state == PICKING) {
            state = CANCELLED;
        }
    }

    static void fail(String message) {
        error = message == null ? "" : message;
        state = FAILED;
    }

    /** Runs on a worker thread; publishes DONE when the file has landed. */
    static void decode(Context appContext, Uri uri) {
        state = DECODING;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(appContext.getContentResolver(), uri);
            int limit = maxSide;
            Bitmap bitmap = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                @Override
                public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info,
                        ImageDecoder.Source src) {
                    int w = info.getSize().getWidth(), h = info.getSize().getHeight();
                    if (w <= 0 || h <= 0) {
                        throw new IllegalArgumentException("Empty image");
                    }
                    int longSide = Math.max(w, h);
                    if (longSide > limit) {
                        // For example, 3000x2000 with limit 1024 gives a factor of 0.3413 and a
                        // target of 1024x683. The max with 1 keeps a thin strip such as 5000x2
                        // from rounding to zero height.
                        double factor = limit / (double) longSide;
                        decoder.setTargetSize(Math.max(1, (int) Math.round(w * factor)),
                                Math.max(1, (int) Math.round(h * factor)));
                    } else {
                        // The decoder cannot scale straight alpha, so only an unscaled image asks
                        // for it; a scaled one comes back premultiplied.
                        decoder.setUnpremultipliedRequired(true);
                    }
                    // Software bitmap, sRGB: the file holds raw RGBA bytes.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                    decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_DEFAULT);
                }
            });
            // Any other config is copied to ARGB_8888 so every pixel is four bytes. A null copy
            // means the format cannot be converted.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                if (converted == null) {
                    throw new IOException("Unsupported pixel format");
                }
                bitmap = converted;
            }
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
            bitmap.copyPixelsToBuffer(buffer);
            boolean premultiplied = bitmap.isPremultiplied();
            bitmap.recycle();
            byte[] pixels = buffer.array();
            // The listener asks for straight alpha only when it does not scale; the flag is read
            // from the bitmap itself, and any premultiplied result is undone here.
            if (premultiplied) {
                unpremultiply(pixels);
            }
            // Rows are written bottom-up, i.e. vertically mirrored.
            File out = new File(appContext.getCacheDir(), FILE_NAME);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                int stride = w * 4;
                // Starting at y = h - 1 writes the last row first. With w = 2 the stride is 8, and
                // the first write starts at offset 8*(h-1).
                for (int y = h - 1; y >= 0; y--) {
                    stream.write(pixels, y * stride, stride);
                }
            }
            // Size and path are published before state becomes DONE, so a poller never sees DONE
            // with stale fields.
            width = w;
            height = h;
            path = out.getAbsolutePath();
            state = DONE;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            String message = e.getMessage();
            // For example, a failed conversion becomes "IOException: Unsupported pixel format".
            fail(e.getClass().getSimpleName() + (message == null ? "" : ": " + message));
        }
    }

    /** Reverses premultiplication in place, with rounding. */
    static void unpremultiply(byte[] pixels) {
        for (int i = 0; i < pixels.length; i += 4) {
            int alpha = pixels[i + 3] & 0xFF;
            // Fully transparent and fully opaque pixels are left as they are; zero alpha would
            // divide by zero.
            if (alpha == 0 || alpha == 255) {
                continue;
            }
            for (int c = 0; c < 3; c++) {
                int value = pixels[i + c] & 0xFF;
                // Adding alpha/2 rounds to nearest: value 64 at alpha 128 gives (16320 + 64) / 128
                // = 128. The min caps any result above 255.
                pixels[i + c] = (byte) Math.min(255, (value * 255 + alpha / 2) / alpha);
            }
        }
    }
}
