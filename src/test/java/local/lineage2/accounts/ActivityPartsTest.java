/*
 * Runs AndroidAuthViewport and the surface's key handling on a set-up GameActivity. The viewport
 * test activates the viewport and feeds a simulated 200 px keyboard through the view root's
 * InsetsController. It then checks the bounds array, and checks that the window's adjust mode is
 * ADJUST_NOTHING while the viewport is active and ADJUST_PAN again after close. The key test
 * presses keys on the surface and reads the result back from the surface's input connection.
 */
package local.lineage2.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Selection;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import java.util.concurrent.TimeUnit;

import local.lineage2.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityPartsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity and
     * surface.
     */
    private final Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final View surface = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    /**
     * Advances the main looper by 60 ms and runs anything that falls due, before each check of the
     * bounds.
     */
    private static void ticks() { ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS); }

    @Test public void viewportMeasuresTheSurfaceAboveTheKeyboard() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        AndroidAuthViewport viewport = new AndroidAuthViewport(activity);
        viewport.setActive(true);
        ticks();
        float height = surface.getHeight();
        assertTrue(height > 0);
        // With no keyboard, bounds reads {surface height, visible height, flag}, and both heights
        // are the full surface height with the flag 0.
        assertArrayEquals(new float[] {height, height, 0f}, viewport.bounds(), 0f);
        // Only the adjust bits are compared: activation sets them to ADJUST_NOTHING and leaves the
        // other mode bits alone.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        // The keyboard's 200 px at the bottom of the window, as the system would report it.
        InsetsController insets = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // Copies the current insets state, sources included, so the keyboard is added on top of
        // whatever is already reported.
        InsetsState keyboard = new InsetsState(insets.getState(), true);
        Rect window = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        keyboard.addSource(new InsetsSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
                .setFrame(window.left, window.bottom - 200, window.right, window.bottom).setVisible(true));
        insets.onStateChanged(keyboard);
        ticks();
        int[] location = new int[2];
        surface.getLocationOnScreen(location);
        // The visible height is the surface height cut off at the keyboard's top edge, measured
        // from the surface's top on screen. For example, a window bottom of 800 and a surface top
        // of 50 give 800 - 200 - 50 = 550, then min(height, 550). The flag turns to 1 while the
        // keyboard shows.
        assertArrayEquals(new float[] {height, Math.min(height, window.bottom - 200 - location[1]), 1f}, viewport.bounds(), 0f);

        viewport.close();
        ticks();
        // After close the bounds read all zeros and the whole soft input mode is back to
        // ADJUST_PAN.
        assertArrayEquals(new float[] {0f, 0f, 0f}, viewport.bounds(), 0f);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.getWindow().getAttributes().softInputMode);
        viewport.setActive(true);
        ticks();
        // A closed viewport stays closed: activating it again leaves the bounds at zero.
        assertArrayEquals(new float[] {0f, 0f, 0f}, viewport.bounds(), 0f);
    }

    /**
     * Both events are always dispatched, down first; the press counts as handled only when both
     * were.
     */
    private boolean press(int keyCode) {
        boolean down = surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)) && down;
    }

    @Test public void keysBecomeEditsOfTheSurfaceText() {
        BaseInputConnection connection = (BaseInputConnection) surface.onCreateInputConnection(new EditorInfo());
        for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_D}) assertTrue(press(key));
        assertEquals("abcd", connection.getEditable().toString());
        assertTrue(press(KeyEvent.KEYCODE_DEL));
        assertEquals("abc", connection.getEditable().toString());
        // A forward delete at the end of "abc" changes nothing but is still reported as handled.
        assertTrue(press(KeyEvent.KEYCODE_FORWARD_DEL));
        Selection.setSelection(connection.getEditable(), 1);
        // With the cursor after 'a' in "abc", a forward delete removes 'b'.
        assertTrue(press(KeyEvent.KEYCODE_FORWARD_DEL));
        assertEquals("ac", connection.getEditable().toString());
        Selection.setSelection(connection.getEditable(), 0, 2);
        // A selection over all of "ac" goes with a single backspace.
        assertTrue(press(KeyEvent.KEYCODE_DEL));
        assertEquals("", connection.getEditable().toString());
        // Backspace on empty text is still consumed.
        assertTrue(press(KeyEvent.KEYCODE_DEL));
        // Enter and shift are left unhandled and do not touch the text.
        assertFalse(press(KeyEvent.KEYCODE_ENTER));
        assertFalse(press(KeyEvent.KEYCODE_SHIFT_LEFT));
        assertEquals("", connection.getEditable().toString());
    }
}
