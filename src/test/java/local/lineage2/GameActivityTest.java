/*
 * Checks under Robolectric that the package's launch intent names GameActivity, and that a key
 * typed on the activity's content surface lands in the text of the surface's input connection.
 * launch() builds and sets up GameActivity from that launch intent.
 */
package local.lineage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    static Activity launch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // content view exists when the test looks it up.
        return Robolectric.buildActivity(GameActivity.class, launch).setup().get();
    }

    @Test public void launchIntentShowsTheGameSurfaceWithSoftKeyEdits() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = launch();
        // setContentView places the surface as the first child of the content frame.
        View content = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof SurfaceView);
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // The view hands back the same connection on every call, so a fresh call still holds what
        // the key produced: one A key down gives "a".
        BaseInputConnection connection = (BaseInputConnection) content.onCreateInputConnection(new EditorInfo());
        assertEquals("a", connection.getEditable().toString());
    }
}
