/*
 * Hosts the game on top of SDLActivity: it names the native libraries to load, prepares the app's
 * files before SDL setup, keeps the screen on, and picks a display mode on create and on resume.
 * Static entry points read SDL's mSingleton activity and either skip their work or throw when it
 * is absent. Through it they open the app's other screens, restart the app, toggle a Wi-Fi
 * multicast lock for LAN discovery and update the frame cap. A cap set through setFrameCap is
 * stored in a volatile field, and pickRefreshRate applies it on the UI thread. SDL message boxes
 * are replaced by a styled dialog that still reports the chosen button back to SDL.
 */
package com.dravalin.recomp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.libsdl.app.SDLActivity;

/** The game's activity, built on SDL3's SDLActivity. */
public class GameActivity extends SDLActivity {

    /**
     * Log tag shared by every log line in this class.
     */
    private static final String TAG = "MHGU";

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order, so a library listed later can rely on the ones
        // before it already being loaded; keep the order when adding one.
        return new String[] {
            "c++_shared", "SDL3", "mhguffmpeg", "main",
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the pending save import is applied, and the folders and
        // bundled files exist, before SDL's setup begins.
        prepareFiles();
        super.onCreate(savedInstanceState);
        // The update check runs once per start.
        org.lorvolin.port135441.Entry.show(this);
        // Keep the screen on while the game runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Uses whatever frame cap is set so far; it is 0 until setFrameCap is called, which
        // selects the fastest mode.
        pickRefreshRate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-assert after returning from another app.
        pickRefreshRate();
    }

    /// Relaunches the app through PhoenixActivity in a new task, handing
    /// it our pid.
    public static void restartApp() {
        // Unlike the show methods, a missing activity is an error here rather than a silent no-op.
        SDLActivity ctx = mSingleton;
        if (ctx == null) {
            throw new IllegalStateException("restartApp: no activity");
        }
        Intent phoenix = new Intent(ctx, PhoenixActivity.class);
        phoenix.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The receiving activity gets this process's pid under this extra key.
        phoenix.putExtra("com.dravalin.recomp.PID", android.os.Process.myPid());
        ctx.startActivity(phoenix);
        Log.i(TAG, "restart: PhoenixActivity, pid " + android.os.Process.myPid());
    }

    /// Themed replacement for SDL's default messagebox.
    /// Keeps SDL3's contract: fill messageboxSelection[0] and notify()
    /// once the dialog is dismissed. Dark panel with a gold border,
    /// cream text, gold title and stone-coloured buttons.
    @Override
    protected void messageboxCreateAndShow(Bundle args) {
        // The dismiss listener below is the only place that notifies messageboxSelection, so every
        // way of closing must go through dismiss.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false); // B/Escape still act via the OnKey handler
        dialog.setOnDismissListener(
            d -> {
                synchronized (messageboxSelection) {
                    messageboxSelection.notify();
                }
            });

        final int pad = dp(24);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(pad, dp(16), pad, dp(18));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(DriverActivity.WINE);
        cardBg.setStroke(dp(2), DriverActivity.EDGE);
        cardBg.setCornerRadius(dp(6));
        card.setBackground(cardBg);

        TextView heading = new TextView(this);
        heading.setText(args.getString("title"));
        heading.setTextColor(DriverActivity.GOLD);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setGravity(Gravity.CENTER);
        card.addView(heading);

        View rule = new View(this);
        rule.setBackgroundColor(DriverActivity.EDGE);
        LinearLayout.LayoutParams ruleLp =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        ruleLp.setMargins(0, dp(10), 0, dp(14));
        card.addView(rule, ruleLp);

        TextView message = new TextView(this);
        message.setText(args.getString("message"));
        message.setTextColor(DriverActivity.CREAM);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setGravity(Gravity.CENTER);
        card.addView(message);

        // Buttons in one centered row; the first button is the default.
        // dp(120)x44dp targets.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(16), 0, 0);

        // buttonIds and buttonTexts are parallel arrays: text i gets id i, and the loop runs over
        // the texts.
        final int[] ids = args.getIntArray("buttonIds");
        String[] texts = args.getStringArray("buttonTexts");
        Button firstButton = null;
        for (int i = 0; i < texts.length; ++i) {
            // Copied into a final local on each iteration so each click listener captures its own
            // button's id.
            final int id = ids[i];
            Button b = new Button(this);
            b.setText(texts[i]);
            b.setAllCaps(false);
            b.setTextColor(DriverActivity.CREAM);
            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setColor(DriverActivity.BRONZE);
            btnBg.setStroke(dp(2), DriverActivity.EDGE);
            btnBg.setCornerRadius(dp(6));
            b.setBackground(btnBg);
            b.setOnClickListener(
                v -> {
                    // The id is stored before dismiss so that, when the dismiss listener notifies,
                    // the waiting side already sees the selection.
                    messageboxSelection[0] = id;
                    dialog.dismiss();
                });
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(dp(120), dp(44));
            lp.setMargins(dp(6), 0, dp(6), 0);
            row.addView(b, lp);
            // Remembered as the default button for the key handler below.
            if (i == 0) {
                firstButton = b;
            }
        }
        card.addView(row);

        // A/B/Enter/Escape must work like a tap on the default button.
        final Button defaultButton = firstButton;
        dialog.setOnKeyListener(
            (d, keyCode, event) -> {
                // With no buttons, these keys fall through to normal handling.
                if (defaultButton == null) {
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_BUTTON_B:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_ESCAPE:
                        // Both down and up are consumed so neither reaches other handlers, but
                        // only the release clicks, giving one selection per press.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            defaultButton.performClick();
                        }
                        return true;
                    default:
                        return false;
                }
            });

        dialog.setContentView(card);
        Window dw = dialog.getWindow();
        if (dw != null) {
            // A transparent window background means only the card, with its rounded border, shows.
            dw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog takes 52% of the screen width; for example, a width of 2400 px gives 1248
            // px, and the height follows the content.
            int sw = (int) (getResources().getDisplayMetrics().widthPixels * 0.52f);
            dw.setLayout(sw, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private int dp(int v) {
        // Converts density-independent pixels to whole pixels, truncating; at a density of 2.75,
        // dp(24) is 66 px and dp(1) is 2 px.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v,
            getResources().getDisplayMetrics());
    }

    /**
     * Like the other show methods, opens a screen from SDL's current activity and does nothing
     * when there is none.
     */
    public static void showLicenses() {
        SDLActivity ctx = mSingleton;
        if (ctx != null) {
            ctx.startActivity(new Intent(ctx, LicensesActivity.class));
        }
    }

    public static void showSaveImport() {
        SDLActivity ctx = mSingleton;
        if (ctx != null) {
            ctx.startActivity(new Intent(ctx, SaveImportActivity.class));
        }
    }

    public static void showDrivers() {
        SDLActivity ctx = mSingleton;
        if (ctx != null) {
            ctx.startActivity(new Intent(ctx, DriverActivity.class));
        }
    }

    public static void showSaveExport() {
        SDLActivity ctx = mSingleton;
        if (ctx != null) {
            ctx.startActivity(new Intent(ctx, SaveExportActivity.class));
        }
    }

    public static void showShareLog() {
        SDLActivity ctx = mSingleton;
        if (ctx != null) {
            ctx.startActivity(new Intent(ctx, LogShareActivity.class));
        }
    }

    /**
     * Opens LogShareActivity in crash mode (crash flag) in a new task so
     * the log can be shared after a crash.
     */
    public static void crashReport() {
        SDLActivity ctx = mSingleton;
        if (ctx == null) {
            // Throws so the caller learns the report screen could not be opened.
            throw new IllegalStateException("crashReport: no activity");
        }
        Intent intent = new Intent(ctx, LogShareActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("crash", true);
        ctx.startActivity(intent);
    }

    // LAN multiplayer: Android drops inbound multicast by default, so
    // discovery needs the Wi-Fi multicast lock while searching.
    private static android.net.wifi.WifiManager.MulticastLock lanLock;

    /**
     * Acquires the multicast lock when enable is true and releases it when false; the lock is
     * created on the first call and reused afterwards.
     */
    public static void lanSearch(boolean enable) {
        SDLActivity ctx = mSingleton;
        if (ctx == null) { return; }
        try {
            // A class-level lock serialises creation, acquire and release across callers on
            // different threads.
            synchronized (GameActivity.class) {
                if (lanLock == null) {
                    android.net.wifi.WifiManager wm =
                        (android.net.wifi.WifiManager)
                            ctx.getApplicationContext()
                                .getSystemService(android.content.Context.WIFI_SERVICE);
                    // Without a Wi-Fi service the call returns with lanLock still null, so a later
                    // call tries again.
                    if (wm == null) { return; }
                    lanLock = wm.createMulticastLock("mhgu-lan");
                    // Not reference-counted: repeated acquires hold it once and a single release
                    // frees it, so calls need not be paired.
                    lanLock.setReferenceCounted(false);
                }
                if (enable) {
                    lanLock.acquire();
                } else if (lanLock.isHeld()) {
                    // Disabling while the lock is not held does nothing.
                    lanLock.release();
                }
                Log.i(TAG, "LAN: Wi-Fi broadcasts " + (enable ? "on" : "off"));
            }
        } catch (RuntimeException e) {
            // Any runtime failure is logged and not passed on to the caller.
            Log.w(TAG, "LAN: " + e);
        }
    }

    /// Opens GameFolderActivity to change the game folder.
    public static void showGameFolder() {
        SDLActivity ctx = mSingleton;
        if (ctx != null) {
            Intent intent = new Intent(ctx, GameFolderActivity.class);
            intent.putExtra("change", true);
            ctx.startActivity(intent);
        }
    }

    // Display mode choice: among the screen's modes of the current
    // physical resolution, the slowest rate at or above the frame cap;
    // without a cap, or when none qualifies, the fastest.
    private static volatile float frameCap;

    public static void setFrameCap(float cap) {
        // Stored before the UI-thread post so pickRefreshRate reads the new value; volatile makes
        // the write visible on the UI thread.
        frameCap = cap;
        SDLActivity ctx = mSingleton;
        if (ctx instanceof GameActivity) {
            // The pick is posted to the UI thread to change the window attributes. If the current
            // activity is not a GameActivity, only the stored cap changes, and a later onCreate or
            // onResume applies it.
            ctx.runOnUiThread(((GameActivity) ctx)::pickRefreshRate);
        }
    }

    private void pickRefreshRate() {
        try {
            android.view.Display disp;
            // Activity.getDisplay exists from API level 30 (R); older releases use the deprecated
            // default display.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                disp = getDisplay();
            } else {
                @SuppressWarnings("deprecation")
                android.view.Display d = getWindowManager().getDefaultDisplay();
                disp = d;
            }
            if (disp == null) {
                // With no display, the window's preferred mode is left unchanged.
                return;
            }
            android.view.Display.Mode cur = disp.getMode();
            // Caps below 60 count as 60; half a hertz of slack lets
            // slightly-under rates (e.g. 59.94) still qualify.
            float floor = frameCap > 0.0f
                ? Math.max(frameCap, 60.0f) - 0.5f : Float.MAX_VALUE;
            // best starts as the current mode, so it stays unless a faster mode of the same
            // resolution exists.
            android.view.Display.Mode best = cur;
            android.view.Display.Mode quietCap = null; // slowest >= floor
            // Only modes with the current physical resolution compete, so the resolution never
            // changes. Take modes of 60, 90 and 120 Hz. A cap of 30 gives a floor of 59.5 and
            // picks 60, and a cap of 90 gives 89.5 and picks 90. A cap of 144 gives 143.5, no mode
            // qualifies, and 120 wins. No cap gives Float.MAX_VALUE, which also ends at 120.
            for (android.view.Display.Mode m : disp.getSupportedModes()) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                    || m.getPhysicalHeight() != cur.getPhysicalHeight()) {
                    continue;
                }
                if (m.getRefreshRate() > best.getRefreshRate()) {
                    best = m;
                }
                if (m.getRefreshRate() >= floor
                    && (quietCap == null
                        || m.getRefreshRate() < quietCap.getRefreshRate())) {
                    quietCap = m;
                }
            }
            // A qualifying slowest mode overrides the fastest one.
            if (quietCap != null) {
                best = quietCap;
            }
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Both the mode id and its rate go into the window's attributes, which setAttributes
            // then applies.
            lp.preferredDisplayModeId = best.getModeId();
            lp.preferredRefreshRate = best.getRefreshRate();
            getWindow().setAttributes(lp);
            Log.i(TAG, "display mode " + best.getPhysicalWidth() + "x"
                + best.getPhysicalHeight() + " @ " + best.getRefreshRate());
        } catch (Exception e) {
            // Any failure is only logged, leaving the earlier display preference in place.
            Log.w(TAG, "refresh rate: " + e);
        }
    }

    /// Applies a pending save import, then pre-populates the app files
    /// dir: data/, mods/, cheats/ and pipelines.list copied from assets
    /// when missing or of a different size.
    private void prepareFiles() {
        SaveImportActivity.applyPending(this);
        // When external app storage is unavailable, the internal files dir is used instead.
        java.io.File base = getExternalFilesDir(null);
        if (base == null) {
            base = getFilesDir();
        }
        // mkdirs leaves existing folders as they are.
        new java.io.File(base, "data").mkdirs();
        new java.io.File(base, "mods").mkdirs();
        new java.io.File(base, "cheats").mkdirs();

        // The file is copied again when its size differs from the bundled asset, so a changed
        // asset replaces the old file.
        copyAsset("pipelines.list", new java.io.File(base, "pipelines.list"));

        // One-shot: the eat-faster cheat pack ships in the apk too —
        // installed and its entries appended to the deactivated list,
        // without stomping the user's other toggles, so it starts OFF.
        android.content.SharedPreferences prefs =
            getSharedPreferences("mhgu", MODE_PRIVATE);
        // The preference flag is set only after the pack is copied and its entries appended, so a
        // failed copy or append is tried again on the next start.
        if (!prefs.getBoolean("cheats_eat_installed", false)
            && copyAsset("cheats/comer_rapido.txt",
                         new java.io.File(base, "cheats/comer_rapido.txt"))) {
            try (java.io.OutputStream off = new java.io.FileOutputStream(
                    new java.io.File(base, "cheats/_off.txt"), true)) {
                // Opened in append mode. The leading newline keeps the new entries off the end of
                // an existing last line, and each entry is a file name and a label separated by a
                // tab.
                off.write((
                    "\ncomer_rapido.txt\tComer rapido siempre"
                    + " (beber x1.7, carne x1.8)\n"
                    + "comer_rapido.txt\tBeber muy rapido (x2.5)\n")
                    .getBytes("UTF-8"));
                prefs.edit().putBoolean("cheats_eat_installed", true).apply();
            } catch (Exception e) {
                Log.w(TAG, "cheats/_off.txt: " + e);
            }
        }
    }

    /** Copies an asset to the given file when missing or resized.
     *  Returns whether the target now matches the asset. */
    private boolean copyAsset(String name, java.io.File target) {
        // Any exception, including a missing asset, is logged and yields false.
        try (java.io.InputStream in = getAssets().open(name)) {
            // want is the value available() reports on the freshly opened stream; a target of that
            // length is taken as up to date and left untouched.
            long want = in.available();
            if (target.exists() && target.length() == want) {
                return true;
            }
            // FileOutputStream truncates the target first. The copy then moves 64 KiB chunks until
            // read returns no more bytes.
            try (java.io.OutputStream out = new java.io.FileOutputStream(target)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "asset " + name + ": " + e);
            return false;
        }
    }
}
