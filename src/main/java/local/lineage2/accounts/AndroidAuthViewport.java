/*
 * Measures how much of the first SurfaceView, or else the content view, stays above the soft
 * keyboard. While active, a tick on the main looper re-measures about every 50 ms and publishes a
 * three-float array: full height, visible height, and 1 or 0 for keyboard shown. bounds returns a
 * copy and may be called from any thread. setActive and close post their work to the main thread;
 * they switch the window to adjust-nothing soft input while active and restore the saved mode and
 * field IME options afterwards.
 */
package local.lineage2.accounts;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/** Tracks how much of the render view stays visible above the soft keyboard. */
public final class AndroidAuthViewport implements AutoCloseable {
	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Always replaced, never mutated, so a reader on another thread sees one whole measurement.
	 */
	private volatile float[] snapshot = new float[] {0f, 0f, 0f};
	/**
	 * Weak keys let fields of destroyed views drop out without blocking their collection.
	 */
	private final Map<TextView, Integer> inputOptions = new WeakHashMap<>();
	/**
	 * Read and written only on the main thread through the handler.
	 */
	private int originalMode; private boolean active, closed;
	/**
	 * Runs only while active and not closed. setActive removes any pending tick before restarting
	 * it, so at most one chain runs.
	 */
	private final Runnable tick = new Runnable() { @Override public void run() {
		if (closed || !active) return; measure(); handler.postDelayed(this, 50);
	}};

	public AndroidAuthViewport(Activity activity) { this.activity = activity; }

	public void setActive(boolean value) {
		handler.post(new Runnable() { @Override public void run() {
			if (closed || active == value) return; active = value;
			handler.removeCallbacks(tick);
			// The adjust bits are cleared before adjust-nothing is set, so the window neither
			// resizes nor pans and measure sees the keyboard overlap.
			if (value) { originalMode = activity.getWindow().getAttributes().softInputMode; activity.getWindow().setSoftInputMode((originalMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING); tick.run(); }
			else { activity.getWindow().setSoftInputMode(originalMode); restoreInputOptions(); snapshot = new float[] {0f, 0f, 0f}; }
		}});
	}

	public float[] bounds() { return snapshot.clone(); }

	/**
	 * Depth-first search that returns the first SurfaceView found, or null.
	 */
	private static View renderView(View view) {
		if (view instanceof SurfaceView) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int index = 0; index < group.getChildCount(); ++index) {
				View child = renderView(group.getChildAt(index));
				if (child != null) return child;
			}
		}
		return null;
	}

	private void measure() {
		View focus = activity.getCurrentFocus();
		if (focus instanceof TextView) {
			TextView field = (TextView) focus;
			// No extract UI and no fullscreen keyboard, so the field stays in place.
			int options = field.getImeOptions(), desired = options | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
			if (options != desired) {
				// Only the value seen before the first change is kept, so restore returns the
				// field to its original options.
				if (!inputOptions.containsKey(field)) inputOptions.put(field, options);
				field.setImeOptions(desired);
				InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (manager != null) manager.restartInput(field);
			}
		}
		View decor = activity.getWindow().getDecorView();
		View rendered = renderView(decor);
		View content = rendered != null ? rendered : activity.findViewById(android.R.id.content);
		if (content == null || content.getHeight() <= 0) return;
		WindowInsets insets = decor.getRootWindowInsets();
		// Without a visible keyboard the whole view is usable.
		if (insets == null || !insets.isVisible(WindowInsets.Type.ime())) {
			snapshot = new float[] {content.getHeight(), content.getHeight(), 0f};
			return;
		}
		Rect visible = new Rect(); decor.getWindowVisibleDisplayFrame(visible);
		int[] location = new int[2]; content.getLocationOnScreen(location);
		Rect currentBounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
		// Uses the lower of two limits. For example, a visible frame ending at 1800 and a window
		// bottom of 2400 minus an 800 keyboard inset gives 1600.
		int imeLimit = Math.min(visible.bottom,
			currentBounds.bottom - insets.getInsets(WindowInsets.Type.ime()).bottom);
		// Clamped to 0..height. With the view top at 200, a limit of 1600 and a height of 2000,
		// the result is 1400.
		float visibleHeight = Math.max(0, Math.min(content.getHeight(), imeLimit - location[1]));
		snapshot = new float[] {content.getHeight(), visibleHeight, 1f};
	}

	private void restoreInputOptions() {
		for (Map.Entry<TextView, Integer> entry : inputOptions.entrySet()) {
			if (entry.getKey() != null) entry.getKey().setImeOptions(entry.getValue());
		}
		inputOptions.clear();
	}

	@Override public void close() {
		handler.post(new Runnable() { @Override public void run() {
			if (closed) return;
			// The soft-input mode is only restored if activation had changed it.
			if (active) activity.getWindow().setSoftInputMode(originalMode);
			restoreInputOptions();
			active = false; closed = true; handler.removeCallbacks(tick);
			snapshot = new float[] {0f, 0f, 0f};
		}});
	}
}
