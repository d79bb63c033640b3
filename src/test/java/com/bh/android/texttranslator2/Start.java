/*
 * Runs the app under Robolectric from a plain main method. main hands this class to JUnitCore,
 * which runs the single start test and then exits with a status that reflects the outcome. The
 * test resolves the package's launch intent to an activity class and drives that activity through
 * its lifecycle. It then prints the activity's title and walks the content view tree depth-first
 * through print, writing one line per view with two more spaces of indent at each level.
 */
package com.bh.android.texttranslator2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: runs the app's launcher activity on Robolectric, the Android host here,
 * and prints what its screen shows. mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Running through JUnitCore lets the RobolectricTestRunner set up the Android environment
        // that start needs; calling start directly would skip that setup.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 1 if any failure was reported, for example a null launch intent, so a calling
        // script can tell the run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when the manifest declares no launcher activity, which would end the test
        // with a NullPointerException on the next statement.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible, so the layout is inflated
        // and attached before anything is printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Title: " + activity.getTitle());
        // android.R.id.content is the frame that holds the activity's own layout, so the window
        // decor views are not printed.
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // A TextView with id title and text Hi, one level deep, prints as two spaces, then
        // TextView #title "Hi".
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only views that carry an id get the # part, which is the entry name looked up from the
        // resources.
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // The checks are exclusive and run in order: a Button is a TextView, so it shows its text,
        // while any other widget prints only its class and id.
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            // The drawable shadow records the resource id the drawable was created from, or 0 if
            // it did not come from a resource, so both a null drawable and 0 print none.
            int resId = image == null ? 0 : shadowOf(image).getCreatedFromResId();
            line.append(" image=").append(resId == 0 ? "none" : view.getResources().getResourceEntryName(resId));
        } else if (view instanceof AdapterView) {
            // getSelectedItem gives null when nothing is selected or there is no adapter, and that
            // prints as null.
            line.append(" selected=").append(((AdapterView<?>) view).getSelectedItem());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
