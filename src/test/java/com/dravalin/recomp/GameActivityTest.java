/*
 * Tests GameActivity brought up by a full Robolectric setup, together with the static methods the
 * native game calls: the frame cap, message boxes, the screens it opens, restarts, the LAN
 * multicast lock and device readings. The static calls need a live game activity, so each test
 * starts one first. Once that activity is destroyed, restartApp and crashReport throw.
 */
package com.dravalin.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.lorvolin.port135441.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** GameActivity as SDL starts it, and the static methods the native game calls. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * setup runs the create, start and resume steps and makes the window visible.
     */
    private static GameActivity start() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void startPreparesTheFilesAndInstallsTheCheatPackOnce() throws Exception {
        GameActivity game = start();
        File base = game.getExternalFilesDir(null);
        // The first start creates these three folders under the external files dir, along with
        // pipelines.list and the cheat file, and keeps the screen on.
        for (String folder : new String[] {"data", "mods", "cheats"}) {
            assertTrue(folder, new File(base, folder).isDirectory());
        }
        assertTrue(new File(base, "pipelines.list").isFile());
        assertTrue(new File(base, "cheats/comer_rapido.txt").isFile());
        assertTrue((game.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no update service"));
        // After the second start, cheats/_off.txt is expected to hold the name followed by a tab
        // twice. Splitting on that text and subtracting one counts those occurrences.
        start();
        String off = new String(Files.readAllBytes(new File(base, "cheats/_off.txt").toPath()));
        assertEquals(2, off.split("comer_rapido.txt\t").length - 1);
    }

    @Test
    public void displayModeFollowsTheFrameCap() {
        GameActivity game = start();
        Display.Mode cur = game.getDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        // Three modes share the current size, at 60, 90 and 120 Hz. The 144 Hz mode is 8 pixels
        // taller, so it is never picked.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(11, w, h, 60f), new Display.Mode(12, w, h, 90f),
                new Display.Mode(13, w, h, 120f), new Display.Mode(14, w, h + 8, 144f));
        // setFrameCap is static, yet it changes this activity's window. A cap of 0 picks the
        // fastest same-size mode, id 13.
        GameActivity.setFrameCap(0f);
        assertEquals(13, game.getWindow().getAttributes().preferredDisplayModeId);
        // A cap of 75 picks 90 Hz and a cap of 30 picks 60 Hz. A cap of 200, above every mode,
        // falls back to the fastest, 120 Hz.
        GameActivity.setFrameCap(75f);
        assertEquals(12, game.getWindow().getAttributes().preferredDisplayModeId);
        GameActivity.setFrameCap(30f);
        assertEquals(11, game.getWindow().getAttributes().preferredDisplayModeId);
        GameActivity.setFrameCap(200f);
        assertEquals(13, game.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void messageBoxAnswersWithTheChosenButton() throws Exception {
        GameActivity game = start();
        Bundle args = new Bundle();
        args.putString("title", "Save");
        args.putString("message", "Overwrite?");
        args.putIntArray("buttonIds", new int[] {7, 9});
        args.putStringArray("buttonTexts", new String[] {"Yes", "No"});
        // The answer lands in SDLActivity's private messageboxSelection array, which is reached by
        // reflection and read after each dialog.
        Field field = SDLActivity.class.getDeclaredField("messageboxSelection");
        field.setAccessible(true);
        int[] selection = (int[]) field.get(game);

        game.messageboxCreateAndShow(args);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking the second button stores its id, 9, rather than its index, and closes the
        // dialog.
        DriverActivityTest.click(dialog.getWindow().getDecorView(), "No");
        assertEquals(9, selection[0]);
        assertFalse(dialog.isShowing());

        for (int key : new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ESCAPE}) {
            // The selection is reset so that a 7 left by the previous key cannot pass the next
            // check.
            selection[0] = 0;
            game.messageboxCreateAndShow(args);
            dialog = ShadowDialog.getLatestDialog();
            // Key down alone answers nothing. On key up, each of A, B, Enter and Escape answers
            // with the first id, 7.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertEquals(0, selection[0]);
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            assertEquals(7, selection[0]);
        }
    }

    @Test
    public void showMethodsOpenTheirScreens() {
        GameActivity game = start();
        // The two arrays pair up by index: each static show call opens the screen at the same
        // position.
        Runnable[] calls = {GameActivity::showLicenses, GameActivity::showSaveImport,
            GameActivity::showDrivers, GameActivity::showSaveExport, GameActivity::showShareLog};
        Class<?>[] screens = {LicensesActivity.class, SaveImportActivity.class,
            DriverActivity.class, SaveExportActivity.class, LogShareActivity.class};
        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            assertEquals(screens[i].getName(),
                    shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        }
        // Changing the folder opens the launcher with change set, so it asks again instead of
        // going straight to the game.
        GameActivity.showGameFolder();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(GameFolderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("change", false));
        GameActivity.crashReport();
        next = shadowOf(game).getNextStartedActivity();
        assertEquals(LogShareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("crash", false));
        // The crash report opens the log screen with crash set, in a new task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        GameActivity.restartApp();
        next = shadowOf(game).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), next.getIntExtra("com.dravalin.recomp.PID", 0));
    }

    @Test
    public void restartAndCrashReportNeedAnActivity() {
        // After the only game activity is destroyed, both calls throw IllegalStateException.
        Robolectric.buildActivity(GameActivity.class).setup().destroy();
        assertThrows(IllegalStateException.class, GameActivity::restartApp);
        assertThrows(IllegalStateException.class, GameActivity::crashReport);
    }

    @Test
    public void lanSearchHoldsAndFreesTheMulticastLock() throws Exception {
        start();
        // lanLock is a private static field, read by reflection after the first lanSearch(true)
        // has set it.
        Field field = GameActivity.class.getDeclaredField("lanLock");
        field.setAccessible(true);
        GameActivity.lanSearch(true);
        WifiManager.MulticastLock lock = (WifiManager.MulticastLock) field.get(null);
        assertTrue(lock.isHeld());
        // Two requests followed by one release leave the lock free, so the calls are not counted.
        GameActivity.lanSearch(true);
        GameActivity.lanSearch(false);
        assertFalse(lock.isHeld());
    }

    @Test
    public void deviceReadings() {
        GameActivity game = start();
        // Before any battery broadcast, the reading is Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, DeviceStats.batteryTempTenths());
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 is 31.5 °C, and it is read
        // back unchanged as 315.
        game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        assertEquals(315, DeviceStats.batteryTempTenths());
        PowerManager power = game.getSystemService(PowerManager.class);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, DeviceStats.thermalStatus());
        // The thermal status follows PowerManager, while the headroom comes back NaN here.
        assertTrue(Float.isNaN(DeviceStats.thermalHeadroom()));
    }

    @Test
    public void aFailedUpdateCheckIsLoggedNotRethrown() {
        // Called with null, it logs exactly one entry under its tag and does not throw.
        Entry.show(null);
        assertEquals(1, ShadowLog.getLogsForTag("AV-PORT-135441").size());
    }
}
