/*
 * Routes key events that reach the activity's first SurfaceView into edits on the Editable behind
 * that view's own BaseInputConnection. install finds the view on the UI thread and attaches one
 * listener. For each key the listener asks the view for a connection, and handle applies
 * Backspace, forward Delete or one printable code point in a batch edit, then reports the new
 * selection to the InputMethodManager. Keys that handle declines go to the connection when it is
 * itself a key listener.
 */
package local.lineage2.accounts;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Intercepts key events on the first SurfaceView of the activity and applies
 * Backspace, Delete and printable characters directly to the editable buffer of
 * the input connection that view supplies, as one batch edit.
 */
public final class SoftKeyEdits implements View.OnKeyListener {
    private final EditorInfo probe = new EditorInfo();

    public static void install(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                View content = activity.getWindow().getDecorView();
                View surface = renderView(content);
                if (surface != null) surface.setOnKeyListener(new SoftKeyEdits());
            }
        });
    }

    /**
     * Depth-first, pre-order search, so a SurfaceView nested in an earlier child wins over a later
     * sibling; returns null when the tree holds none.
     */
    private static View renderView(View view) {
        if (view instanceof SurfaceView) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View result = renderView(group.getChildAt(i));
                if (result != null) return result;
            }
        }
        return null;
    }

    @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
        InputConnection connection = view.onCreateInputConnection(probe);
        if (connection == null) return false;
        if (handle(view, connection, keyCode, event)) return true;
        // Fallback for keys that handle declines, such as modifiers, dead keys and control
        // characters.
        return connection instanceof View.OnKeyListener
                && ((View.OnKeyListener) connection).onKey(view, keyCode, event);
    }

    private static boolean handle(View view, InputConnection connection, int keyCode,
            KeyEvent event) {
        // Only a BaseInputConnection exposes its Editable, so other connection types go to the
        // fallback in onKey.
        if (!(connection instanceof BaseInputConnection) || event == null) return false;
        Editable text = ((BaseInputConnection) connection).getEditable();
        if (text == null) return false;
        boolean control = keyCode == KeyEvent.KEYCODE_DEL
                || keyCode == KeyEvent.KEYCODE_FORWARD_DEL;
        int unicode = control ? 0 : event.getUnicodeChar();
        // Rejects keys with no character, dead keys flagged with COMBINING_ACCENT, and control
        // characters such as Enter or Tab.
        if (!control && (unicode == 0 || (unicode & KeyCharacterMap.COMBINING_ACCENT) != 0
                || Character.isISOControl(unicode))) return false;
        // The key-up of an accepted key is consumed without editing, so each press edits once; any
        // other action falls through unhandled.
        if (event.getAction() == KeyEvent.ACTION_UP) return true;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);
        // A buffer without selection spans gets a caret at its end, e.g. 5..5 for a 5-character
        // text.
        if (start < 0 || end < 0) {
            int length = text.length();
            connection.setSelection(length, length);
            start = end = length;
        }
        connection.beginBatchEdit();
        try {
            if (control) {
                // A range, e.g. 1..3 in "abcd", is replaced by nothing, leaving "ad"; Backspace at
                // 0 or forward Delete at the end changes nothing yet still counts as handled.
                if (start != end) {
                    connection.commitText("", 1);
                } else if (keyCode == KeyEvent.KEYCODE_DEL && start > 0) {
                    // Never divide a surrogate pair.
                    connection.finishComposingText();
                    connection.deleteSurroundingTextInCodePoints(1, 0);
                } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL &&
                        end < text.length()) {
                    connection.finishComposingText();
                    connection.deleteSurroundingTextInCodePoints(0, 1);
                }
            } else {
                connection.finishComposingText();
                connection.commitText(new String(Character.toChars(unicode)), 1);
            }
        } finally {
            connection.endBatchEdit();
        }
        // Report the new selection and composing span to the IME.
        InputMethodManager manager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs after endBatchEdit so the IME gets the positions of the finished edit.
        if (manager != null) {
            manager.updateSelection(view, Selection.getSelectionStart(text),
                    Selection.getSelectionEnd(text),
                    BaseInputConnection.getComposingSpanStart(text),
                    BaseInputConnection.getComposingSpanEnd(text));
        }
        return true;
    }
}
