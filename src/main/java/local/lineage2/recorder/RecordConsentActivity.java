/*
 * Asks the user for screen-capture consent and passes the outcome to ScreenRecorder. On approval
 * it sets STARTING and starts RecordingService in the foreground with the result code and data
 * Intent as extras; on refusal or failure it calls ScreenRecorder.finished. The started flag is
 * saved across recreation, and every path ends by finishing without an exit animation.
 */
package local.lineage2.recorder;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

public final class RecordConsentActivity extends Activity {
    static final int REQUEST = 0x4C33;
    static final String STARTED = "local.lineage2.recorder.started";
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        started = savedInstanceState != null && savedInstanceState.getBoolean(STARTED);
        if (started) { // recreated while the system dialog was up — don't stack a second one
            return;
        }
        started = true;
        try {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST);
        } catch (RuntimeException e) {
            // A missing service or a refused intent ends the attempt with RESULT_FAILED and the
            // exception message.
            ScreenRecorder.finished(ScreenRecorder.RESULT_FAILED, "Screen capture unavailable: " + e.getMessage());
            close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STARTED, started);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST) {
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            try {
                ScreenRecorder.setState(ScreenRecorder.STARTING);
                startForegroundService(new Intent(this, RecordingService.class)
                        .putExtra(RecordingService.EXTRA_CODE, resultCode)
                        .putExtra(RecordingService.EXTRA_DATA, data));
            } catch (RuntimeException e) {
                ScreenRecorder.finished(ScreenRecorder.RESULT_FAILED, "Recording service failed: " + e.getMessage());
            }
        } else {
            // A refused dialog or missing data is reported as RESULT_DENIED with an empty message.
            ScreenRecorder.finished(ScreenRecorder.RESULT_DENIED, "");
        }
        close();
    }

    private void close() {
        finish();
        overridePendingTransition(0, 0);
    }
}
