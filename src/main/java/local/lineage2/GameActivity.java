/*
 * The app's launcher: its content is the game's SurfaceView, which keeps one input connection
 * whose text SoftKeyEdits edits.
 */
package local.lineage2;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import local.lineage2.accounts.SoftKeyEdits;

/**
 * The activity's whole content is one anonymous SurfaceView that acts as its own text editor, and
 * nothing else is placed in the window.
 */
public final class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surface = new SurfaceView(this) {
            // One connection is created per view and returned on every call, so its text lasts
            // across calls; true makes it a full editor with its own Editable.
            private final BaseInputConnection connection = new BaseInputConnection(this, true);
            // Reporting itself as a text editor lets an input method attach to the surface.
            @Override public boolean onCheckIsTextEditor() { return true; }
            @Override public InputConnection onCreateInputConnection(EditorInfo info) { return connection; }
        };
        // Lets the surface take focus, and with it key events, in touch mode.
        surface.setFocusableInTouchMode(true);
        setContentView(surface);
        // Runs after setContentView, so the surface is already the content when SoftKeyEdits is
        // installed.
        SoftKeyEdits.install(this);
    }
}
