/*
 * Starts the launcher resolved from the manifest and prints its visible text as a flat outline. It
 * asserts nothing, so it passes whenever the launcher starts.
 */
package com.cylerio.deepselfie;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README): does the host's part as Android does, resolving the launcher from
 * the manifest and starting it, then prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + ", title \"" + activity.getTitle() + "\"; its screen shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden panels
        // print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested first because it extends TextView; with the order reversed, a
        // checkbox would print as plain "[text]" instead of "(x) text".
        if (view instanceof CompoundButton) {
            System.out.println("  (" + (((CompoundButton) view).isChecked() ? "x" : " ") + ") " + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        // Children are visited depth-first in index order, so the printed lines follow the layout
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
