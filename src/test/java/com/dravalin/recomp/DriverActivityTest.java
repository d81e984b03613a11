/*
 * Drives DriverActivity only through the text it shows. A zip is handed over as the document
 * picker would return it, rows are clicked by their label, and then both the screen text and the
 * files under files/gpu_drivers are checked. The helpers texts and click walk the view tree, and
 * the other tests reuse them to read and press any screen.
 */
package com.dravalin.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DriverActivityTest {
    /**
     * Each test gets a fresh folder for its zips, and the folder is removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Every text on the screen, one a line. */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth-first with children in index order, so the lines follow the tree,
            // and callers can use contains to test for a label.
            for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        }
        return all.toString();
    }

    /** Clicks the view showing the given text; false when there is none. */
    static boolean click(View view, String text) {
        // The match is on the whole text, so "Remove" never matches a longer label. The first
        // match in depth-first order is clicked, and its performClick result is returned.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** A zip holding meta.json and, when machine is not 0, an ELF library for that machine. */
    private Uri zip(int machine) throws IOException {
        File file = temp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write(("{\"name\":\"Turnip\",\"driverVersion\":\"v24.1\","
                    + "\"libraryName\":\"libvulkan_freedreno.so\"}").getBytes("UTF-8"));
            if (machine != 0) {
                zip.putNextEntry(new ZipEntry("lib/libvulkan_freedreno.so"));
                // Only a 64-byte header is written: the ELF magic, byte 4 set to 2, and the low
                // byte of machine at offset 18. The cast keeps only that low byte. The tests pass
                // 0xb7, which installs, and 0x3e, which is refused as not 64-bit ARM.
                byte[] elf = new byte[64];
                elf[0] = 0x7f; elf[1] = 'E'; elf[2] = 'L'; elf[3] = 'F'; elf[4] = 2;
                elf[18] = (byte) machine;
                zip.write(elf);
            }
        }
        return Uri.fromFile(file);
    }

    /** Adds the zip as the document picker would hand it, and waits for the install. */
    private static String add(DriverActivity drivers, Uri zip) throws InterruptedException {
        // The picker is never really opened. Its request is taken from the shadow and answered
        // with RESULT_OK and the zip's file Uri.
        click(drivers.getWindow().getDecorView(), "Add a driver");
        ShadowActivity.IntentForResult pick = shadowOf(drivers).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(drivers).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(zip));
        // This polls up to 250 times, 20 ms apart (about 5 s). Each pass idles the main looper so
        // that updates posted to it reach the screen, and the loop stops as soon as "Installing"
        // is gone.
        for (int i = 0; i < 250 && screen(drivers).contains("Installing"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen(drivers);
    }

    @Test
    public void installChooseRestartAndRemove() throws Exception {
        DriverActivity drivers = Robolectric.setupActivity(DriverActivity.class);
        File root = new File(drivers.getFilesDir(), "gpu_drivers");
        // The folder name joins meta.json's name and driverVersion with an underscore. The library
        // is kept under its libraryName, without the lib/ path it had inside the zip.
        assertTrue(add(drivers, zip(0xb7)).contains("Installed: Turnip v24.1"));
        assertTrue(new File(root, "Turnip_v24.1/libvulkan_freedreno.so").isFile());

        assertTrue(click(drivers.getWindow().getDecorView(), "Turnip v24.1"));
        // Choosing a row writes its folder name as the first line of gpu_drivers/selected, and the
        // mark moves to that row.
        assertEquals("Turnip_v24.1", DriverActivity.firstLine(new File(root, "selected")));
        assertTrue(screen(drivers).contains("● Turnip v24.1"));

        assertTrue(click(drivers.getWindow().getDecorView(), "Restart the game"));
        Intent next = shadowOf(drivers).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), next.getComponent().getClassName());
        // The restart hands this process's pid to PhoenixActivity, which kills that pid.
        assertEquals(android.os.Process.myPid(), next.getIntExtra("com.dravalin.recomp.PID", 0));

        assertTrue(click(drivers.getWindow().getDecorView(), "Remove"));
        // Removing the selected driver deletes both the selection record and the driver's folder,
        // and the system's driver becomes the marked one.
        assertFalse(new File(root, "selected").exists());
        assertFalse(new File(root, "Turnip_v24.1").exists());
        assertTrue(screen(drivers).contains("● The system's driver"));
    }

    @Test
    public void refusesAZipWithoutAnArmLibrary() throws Exception {
        DriverActivity drivers = Robolectric.setupActivity(DriverActivity.class);
        assertTrue(add(drivers, zip(0)).contains("Could not install it: the zip has no .so library"));
        assertTrue(add(drivers, zip(0x3e)).contains("Could not install it: not a 64-bit ARM library"));
        // Neither refused zip leaves a folder behind under gpu_drivers.
        assertEquals(0, new File(drivers.getFilesDir(), "gpu_drivers").listFiles(File::isDirectory).length);
    }

    @Test
    public void aRecordedFailureIsShownOnce() throws Exception {
        // A plain Activity is set up only to reach the app's files dir, so the failure record is
        // in place before DriverActivity is first created.
        File root = new File(Robolectric.setupActivity(Activity.class).getFilesDir(), "gpu_drivers");
        root.mkdirs();
        try (FileWriter out = new FileWriter(new File(root, "failed"))) {
            out.write("vkCreateInstance failed\n");
        }
        String shown = screen(Robolectric.setupActivity(DriverActivity.class));
        // The recorded line appears without its newline, followed by the note that the system's
        // driver is in use.
        assertTrue(shown.contains("It didn't work: vkCreateInstance failed. The system's is in use."));
        // A second start no longer shows the failure, so showing it once consumes the record.
        assertFalse(screen(Robolectric.setupActivity(DriverActivity.class)).contains("didn't work"));
    }
}
