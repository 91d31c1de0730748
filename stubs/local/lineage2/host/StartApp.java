/*
 * Stand-in for the device's launcher: the README's start command. Under Robolectric it asks the
 * package manager for the app's launch intent, starts that activity as Android does, and prints
 * what it shows. Its name keeps it out of the test run; `-Dtest=StartApp` runs it.
 */
package local.lineage2.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Started " + activity.getClass().getName() + " ("
                + context.getPackageManager().getApplicationLabel(context.getApplicationInfo()) + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + (view.hasFocus() ? " focused" : "")
                + (view.onCheckIsTextEditor() ? " text-editor" : ""));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
