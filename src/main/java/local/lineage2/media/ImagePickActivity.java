/*
 * Hosts the picker launch for ImagePicker. onCreate tries the system photo picker, falls back to a
 * GET_CONTENT chooser, and reports failure if neither can start. The result either marks the pick
 * cancelled or hands the URI to ImagePicker.decode on a worker thread, which then finishes this
 * activity on the UI thread. The started flag survives recreation through the saved state, so a
 * rebuilt activity waits for the pending result instead of opening a second picker.
 */
package local.lineage2.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;

@SuppressWarnings("deprecation")
public final class ImagePickActivity extends Activity {
    static final int REQUEST = 0x4C32;
    static final String STARTED = "local.lineage2.media.started";
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        started = savedInstanceState != null && savedInstanceState.getBoolean(STARTED);
        if (started) {
            return;
        }
        started = true;
        if (!launch(photoPicker()) && !launch(documentPicker())) {
            ImagePicker.fail("No image picker on this device");
            close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STARTED, started);
    }

    private static Intent photoPicker() {
        // Android 13+ has the Photo Picker built in; 11-12 need the SdkExtensions backport.
        if (Build.VERSION.SDK_INT < 33 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) < 2) {
            // Returning null makes launch report false, so onCreate moves on to the document
            // picker.
            return null;
        }
        Intent intent = new Intent("android.provider.action.PICK_IMAGES");
        intent.setType("image/*");
        return intent;
    }

    private static Intent documentPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(intent, null);
    }

    private boolean launch(Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            startActivityForResult(intent, REQUEST);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST) {
            return;
        }
        // ClipData isn't read; only the single result URI is used.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            // Covers both a user cancel and an OK result without a URI. cancel only changes the
            // state while it is still PICKING.
            ImagePicker.cancel();
            close();
            return;
        }
        // Decode off the UI thread.
        Thread worker = new Thread(() -> {
            ImagePicker.decode(getApplicationContext(), uri);
            // decode catches and records its own failures, so the activity is closed on every
            // path.
            runOnUiThread(this::close);
        }, "L2 image decode");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back is ignored; cancelling happens in the picker itself.
    }

    private void close() {
        finish();
        // A zero transition removes the exit animation.
        overridePendingTransition(0, 0);
    }
}
