/*
 * Sets ScreenRecorder.openWindowRequested, then reopens the app from its launch intent and
 * finishes without an exit animation.
 */
package local.lineage2.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Brings the app's launch activity back to the front, then finishes. */
public final class OpenGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenRecorder.openWindowRequested = true;

        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                // REORDER_TO_FRONT brings an already running instance forward instead of stacking
                // a new one. A null intent or a thrown runtime exception skips the launch but
                // still reaches finish.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (RuntimeException ignored) {
        }

        finish();
        overridePendingTransition(0, 0);
    }
}
