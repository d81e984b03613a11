/*
 * Walks the app's screens one after another: each intent is built into a live activity, its toasts
 * and on-screen texts are printed, and the intent it starts becomes the next screen. A screen that
 * asks for a folder through an implicit picker intent is answered with the given folder before its
 * next intent is read. The walk stops when a screen starts nothing, starts an intent with no
 * component, or asks for a folder when none was given.
 */
package com.dravalin.recomp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as the Android host: launches the manifest's launcher and
 * prints what each screen shows and what it opens next. With -Dfolder=DIR the folder picker is
 * answered with DIR, as the system's picker would, so the game starts. Not in the test run:
 * mvn -q test -Dtest=Start [-Dfolder=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String folder = System.getProperty("folder");
        // A package with no launcher activity gives null here, so the loop never runs.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== " + screen.getSimpleName());
            // Clearing toasts first keeps a previous screen's toast from being printed again.
            ShadowToast.reset();
            // setup drives the activity through create, start and resume, so anything started in
            // those steps is already queued.
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            String texts = DriverActivityTest.texts(activity.getWindow().getDecorView()).trim();
            if (!texts.isEmpty()) System.out.println(texts);
            if (activity instanceof GameActivity) {
                File base = activity.getExternalFilesDir(null);
                System.out.println("Files base " + base + ":");
                for (String name : new String[] {"", "cheats"}) {
                    String[] files = new File(base, name).list();
                    Arrays.sort(files);
                    System.out.println("  " + name + "/ " + String.join(" ", files));
                }
                System.out.print("  cheats/_off.txt:" + new String(java.nio.file.Files.readAllBytes(
                        new File(base, "cheats/_off.txt").toPath()), "UTF-8"));
            }
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            // A null component marks an implicit intent that the system would resolve, not a
            // screen of this app.
            if (picker != null && picker.intent.getComponent() == null) {
                System.out.println("Opens the system's picker: " + picker.intent.getAction());
                if (folder == null) {
                    System.out.println("(run with -Dfolder=DIR to answer it)");
                    return;
                }
                Uri tree = Uri.fromFile(new File(folder).getAbsoluteFile());
                System.out.println("Picked: " + tree);
                // receiveResult passes the result back to the activity with the request code it
                // used to start the picker.
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                        new Intent().setData(tree));
            }
            next = shadowOf(activity).getNextStartedActivity();
            // Dropping implicit intents here keeps forName from reading a missing component.
            if (next != null && next.getComponent() == null) next = null;
            System.out.println(next != null ? "Opens " + next.getComponent().getShortClassName()
                    : "Opens nothing next");
        }
    }
}
