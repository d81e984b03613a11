/*
 * Tests the screens GameActivity opens and the launcher. Each test answers the system picker
 * through the activity's shadow, then checks toasts, started activities and files. Paths are built
 * the way the app builds them: base is the external files dir, which holds saves, the log and a
 * pending import, and record is files/game_folder.
 */
package com.dravalin.recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The screens GameActivity opens, and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File base = app.getExternalFilesDir(null);
    private final File record = new File(app.getFilesDir(), "game_folder");

    /**
     * Parent folders are created first, so nested paths such as data/slot/user1.sav can be
     * written.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Answers the picker the screen opened with the given document. */
    private static void pick(Activity screen, String action, Uri document) {
        // Takes the last request the screen started for a result and checks that it is the
        // expected picker action. A null document is answered with RESULT_CANCELED and an Intent
        // that carries no Uri.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, document == null
                ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(document));
    }

    @Test
    public void phoenixKillsTheGivenPidAndStartsTheLauncher() {
        Intent intent = new Intent(app, PhoenixActivity.class)
                .putExtra("com.dravalin.recomp.PID", 4242);
        // setup runs onCreate, which kills pid 4242 and starts the launch intent at once.
        PhoenixActivity phoenix = Robolectric.buildActivity(PhoenixActivity.class, intent).setup().get();
        assertTrue(ShadowProcess.wasKilled(4242));
        Intent next = shadowOf(phoenix).getNextStartedActivity();
        assertEquals(GameFolderActivity.class.getName(), next.getComponent().getClassName());
        // Both task flags are masked out of the intent's flags, so any other flags on the launch
        // intent do not fail the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(phoenix.isFinishing());
    }

    @Test
    public void gameFolderFirstRunRecordedAndChange() throws IOException {
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGame");
        GameFolderActivity first = Robolectric.setupActivity(GameFolderActivity.class);
        // With no record, the launcher asks for a folder first. The answer is written with a
        // trailing newline, and the game starts.
        assertEquals("Choose the folder with the game's files", ShadowToast.getTextOfLatestToast());
        pick(first, Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
        assertEquals(tree + "\n", read(record));
        assertEquals(GameActivity.class.getName(), started(first));

        // Once the record exists, a plain start skips the picker, starts the game and finishes.
        GameFolderActivity again = Robolectric.setupActivity(GameFolderActivity.class);
        assertEquals(GameActivity.class.getName(), started(again));
        assertTrue(again.isFinishing());

        // With change set, it asks again even though a record exists. The new Uri replaces the old
        // one, and the restart goes through PhoenixActivity.
        Intent change = new Intent(app, GameFolderActivity.class).putExtra("change", true);
        GameFolderActivity changing =
                Robolectric.buildActivity(GameFolderActivity.class, change).setup().get();
        Uri other = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AOther");
        pick(changing, Intent.ACTION_OPEN_DOCUMENT_TREE, other);
        assertEquals(other.toString(), DriverActivity.firstLine(record));
        assertEquals(PhoenixActivity.class.getName(), started(changing));
    }

    @Test
    public void aCancelledFolderPickRecordsNothing() {
        GameFolderActivity first = Robolectric.setupActivity(GameFolderActivity.class);
        pick(first, Intent.ACTION_OPEN_DOCUMENT_TREE, null);
        assertFalse(record.exists());
        // The picker stays the last thing it opened.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(first).getNextStartedActivity().getAction());
        assertTrue(first.isFinishing());
    }

    @Test
    public void exportThenImportGivesTheSaveBack() throws Exception {
        File data = new File(base, "data");
        // Two files, one of them in a subfolder, check that the export keeps relative paths.
        write(new File(data, "system.sav"), "one");
        write(new File(data, "slot/user1.sav"), "two");
        SaveExportActivity export = Robolectric.setupActivity(SaveExportActivity.class);
        Uri target = Uri.parse("content://documents/save.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The content Uri writes into this buffer, so the zip bytes the export produces can be
        // read back.
        shadowOf(app.getContentResolver()).registerOutputStream(target, zip);
        pick(export, Intent.ACTION_CREATE_DOCUMENT, target);
        assertEquals("The save was exported", ShadowToast.getTextOfLatestToast());

        // The save is deleted before the import, so any files found later can only have come from
        // the zip.
        DriverActivity.delete(data);
        File picked = new File(app.getCacheDir(), "picked.zip");
        Files.write(picked.toPath(), zip.toByteArray());
        SaveImportActivity saveImport = Robolectric.setupActivity(SaveImportActivity.class);
        pick(saveImport, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(picked));
        // At this point the import has only copied the zip to save_import.zip; nothing is unpacked
        // yet.
        assertEquals("It applies when the game restarts", ShadowToast.getTextOfLatestToast());
        assertTrue(saveImport.isFinishing());

        // Starting the game applies the pending import, restoring both files under their paths,
        // and deletes the zip.
        Robolectric.setupActivity(GameActivity.class);
        assertEquals("one", read(new File(data, "system.sav")));
        assertEquals("two", read(new File(data, "slot/user1.sav")));
        assertFalse(new File(base, "save_import.zip").exists());
    }

    @Test
    public void exportWithNoSaveOpensNothing() {
        // An empty data/ counts as no save, so no create-document picker is opened.
        new File(base, "data").mkdirs();
        SaveExportActivity export = Robolectric.setupActivity(SaveExportActivity.class);
        assertEquals("There is no save yet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(export).getNextStartedActivityForResult());
        assertTrue(export.isFinishing());
    }

    @Test
    public void importSkipsEntriesThatLeaveData() throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(
                new FileOutputStream(new File(base, "save_import.zip")))) {
            // "../escaped.sav" would resolve to base/escaped.sav, outside data/, while kept.sav
            // stays inside.
            zip.putNextEntry(new ZipEntry("../escaped.sav"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("kept.sav"));
            zip.write(2);
        }
        // applyPending is called directly here, with no activity. It skips the escaping entry,
        // writes the other one and deletes the zip.
        SaveImportActivity.applyPending(app);
        assertFalse(new File(base, "escaped.sav").exists());
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(new File(base, "data/kept.sav").toPath()));
        assertFalse(new File(base, "save_import.zip").exists());
    }

    @Test
    public void logShareSendsTheLogsEnd() throws IOException {
        // The log is a 17-byte first line plus 102,400 bytes of E, which is exactly the cap. So
        // only the E part must be sent, without the first line.
        String end = "E".repeat(100 * 1024);
        write(new File(base, "log.txt"), "start of the log\n" + end);
        LogShareActivity share = Robolectric.setupActivity(LogShareActivity.class);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(end, send.getStringExtra(Intent.EXTRA_TEXT));
        // Without the crash extra, the chooser title does not mention the game closing.
        assertFalse(chooser.getStringExtra(Intent.EXTRA_TITLE).contains("closed"));

        Intent crash = new Intent(app, LogShareActivity.class).putExtra("crash", true);
        share = Robolectric.buildActivity(LogShareActivity.class, crash).setup().get();
        chooser = shadowOf(share).getNextStartedActivity();
        assertTrue(chooser.getStringExtra(Intent.EXTRA_TITLE).contains("closed unexpectedly"));
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // With the extra, both the chooser title and the subject say that the game closed
        // unexpectedly.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("closed unexpectedly"));
    }

    @Test
    public void logShareWithNoLogSharesNothing() {
        LogShareActivity share = Robolectric.setupActivity(LogShareActivity.class);
        assertEquals("There is no log yet", ShadowToast.getTextOfLatestToast());
        // With no log.txt under base, the screen shows a toast and starts nothing.
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void licencesShowTheAsset() {
        LicensesActivity licences = Robolectric.setupActivity(LicensesActivity.class);
        String shown = DriverActivityTest.texts(licences.getWindow().getDecorView());
        // The screen's text comes straight from the bundled asset, so it must contain these two
        // strings.
        assertTrue(shown.contains("SDL3"));
        assertTrue(shown.contains("Apache-2.0 WITH LLVM-exception"));
    }
}
