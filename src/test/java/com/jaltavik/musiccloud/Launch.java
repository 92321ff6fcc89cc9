/*
 * Drives the app from its launcher activity the way a device would. A StandInServer is started,
 * the app is pointed at it through a system property, and then each activity's next started intent
 * is resolved in the manifest and built. Each screen's looper runs until its texts settle, and the
 * visible texts are printed. The chain ends when an activity starts nothing or names a class the
 * manifest does not declare.
 */
package com.jaltavik.musiccloud;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README "Start"): starts the stand-in servers, points the app at them with the setting
 * musiccloud.server, launches the launcher activity as Android would, follows each activity it starts
 * and prints the visible texts of each screen. It does the host's part only. Its name keeps
 * `mvn test` from running it: `mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, and baseUrl reports the chosen one.
        StandInServer server = StandInServer.start(0);
        System.setProperty("musiccloud.server", server.baseUrl());
        // As on a device, a bound service is created and its binder handed to the caller.
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Each pass handles one activity; intent becomes the next one that activity started, or
        // null.
        while (intent != null) {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null) {
                System.out.println("(" + intent + " is not declared in the manifest: not followed)");
                break;
            }
            // Setting the resolved class makes the intent explicit, so the Class.forName below
            // builds exactly the declared activity.
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
            // setup runs the create, start and resume steps, as on a device.
            Activity activity = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            List<String> shown = settle(activity);
            System.out.println("== " + activity.getClass().getSimpleName());
            for (String line : shown) {
                System.out.println(line);
            }
            // Only the first activity started by this screen is followed; any others are ignored.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Not reached if an earlier step throws.
        server.stop();
    }

    /** Runs the main looper until the screen finishes or has not changed for 2 s (30 s at most). */
    private static List<String> settle(Activity activity) throws InterruptedException {
        // The texts shown before any idling are the first snapshot to compare against.
        List<String> shown = texts(activity);
        // stable marks the last change; end caps the whole wait at 30 s from the start.
        long stable = System.currentTimeMillis();
        long end = stable + 30000;
        // For example, texts that change at 0.5 s and then stay put end the loop at about 2.5 s;
        // texts that keep changing end it at 30 s.
        while (!activity.isFinishing() && System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 2000) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> now = texts(activity);
            // A change restarts the 2 s quiet period.
            if (!now.equals(shown)) {
                shown = now;
                stable = System.currentTimeMillis();
            }
            Thread.sleep(100);
        }
        return shown;
    }

    /**
     * Collects texts from the activity window and then from each showing dialog owned by this
     * activity, with the dialog's texts indented one level deeper.
     */
    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), "  ", out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                out.add("  [dialog]");
                texts(dialog.getWindow().getDecorView(), "    ", out);
            }
        }
        return out;
    }

    /**
     * Walks the view tree depth-first, so texts come out in layout order.
     */
    private static void texts(View view, String indent, List<String> out) {
        // A pager's page beside the current one is shown but off the screen.
        if (!view.isShown() || view.getParent() instanceof ViewPager && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only views that hold text are printed; empty labels are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }
}
