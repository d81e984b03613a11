/*
 * Lets the user install, pick and remove alternative GPU driver libraries, each kept as a folder
 * under the app's gpu_drivers directory, and records the choice in a "selected" file. Picking an
 * archive through the document picker runs install on a background thread. It unpacks the .so
 * files and meta.json into a ".new" folder, checks the chosen library's ELF header and renames the
 * folder into place, after which the UI thread lists the slots again. refresh rebuilds the whole
 * list from disk each time, so the files are the shared state; the only other state is the changed
 * flag, which turns Close into a game restart through PhoenixActivity. A "failed" file found in
 * the folder is shown once when the screen opens and then deleted.
 */
package com.dravalin.recomp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Management of alternative GPU drivers.
 *
 * The installed drivers are listed as plates: a tap selects one, and the
 * selected one is drawn on the lit plate. A change takes effect after the
 * game restarts.
 */
public class DriverActivity extends Activity {
    private static final String TAG = "MHGU";
    /**
     * Request code that onActivityResult matches to recognise the document picker's answer.
     */
    private static final int PICK = 1;
    /** Cap on the total bytes unpacked from the archive's libraries. */
    private static final long MAX_BYTES = 256L * 1024 * 1024;

    /**
     * Palette as opaque ARGB ints; these five are package-visible, while ALERT and LIT stay
     * private, with LIT filling the plate of the active driver.
     */
    static final int WINE = 0xFF26120E;
    static final int PANEL = 0xFF1A0C09;
    static final int CREAM = 0xFFF0E4C8;
    static final int GOLD = 0xFFE2B65C;
    static final int BRONZE = 0xFF3E2616;
    static final int EDGE = 0xFFC49646;
    private static final int ALERT = 0xFFFF9678;
    private static final int LIT = 0xFF603E18;

    /**
     * Picks between the two languages for every user-facing string; onCreate fixes it to false.
     */
    private boolean es;
    /**
     * Set once a selection is written or cleared; from then on Close restarts the game instead of
     * only finishing this screen.
     */
    private boolean changed;
    private LinearLayout list;
    private TextView status;
    private Button closeButton;
    private Button add;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The Spanish texts are kept but not used.
        es = false;

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(14), dp(24), dp(16));
        body.setBackground(plate(WINE));

        TextView head = text(es ? "DRIVER DE GPU" : "GPU DRIVER", 20, GOLD, true);
        head.setGravity(Gravity.CENTER);
        body.addView(head);

        TextView lead = text(es
                ? "Solo para GPU Adreno y bajo tu propio riesgo: un driver que no sea para tu GPU puede cerrar el juego o verse mal. Si te falla al arrancar, la app vuelve sola al driver del sistema. Agrega un .zip con meta.json y la librería."
                : "For Adreno GPUs only, at your own risk: a driver that isn't right for your GPU can close the game or look wrong. If it fails at start, the app goes back to the system's driver by itself. Add a .zip with meta.json and the library.",
                14, CREAM, false);
        lead.setPadding(0, dp(10), 0, dp(10));
        lead.setLineSpacing(dp(1), 1f);
        body.addView(lead);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);

        status = text("", 14, GOLD, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(8), 0, 0);
        body.addView(status);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(12), 0, 0);
        add = button(es ? "Agregar driver" : "Add a driver", true, BRONZE);
        add.setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            startActivityForResult(pick, PICK);
        });
        // Both buttons use this size; Close gets a copy, margins included.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(190), dp(46));
        bp.setMargins(dp(8), 0, dp(8), 0);
        row.addView(add, bp);
        closeButton = button(es ? "Cerrar" : "Close", false, BRONZE);
        closeButton.setOnClickListener(v -> {
            if (changed) restart(this);
            else finish();
        });
        row.addView(closeButton, new LinearLayout.LayoutParams(bp));
        body.addView(row);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(PANEL);
        scroll.setFillViewport(true);
        LinearLayout flow = new LinearLayout(this);
        flow.setGravity(Gravity.CENTER);
        flow.setPadding(dp(32), dp(10), dp(32), dp(10));
        // Screen width less the 32 dp padding on each side of flow. The body takes the smaller of
        // this and 600 dp, so on a phone 360 dp wide it is 296 dp wide.
        int maxWidth = getResources().getDisplayMetrics().widthPixels - dp(64);
        flow.addView(body, new LinearLayout.LayoutParams(
                Math.min(dp(600), maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(flow);
        setContentView(scroll);

        // A recorded failure is shown once, then deleted.
        File failed = new File(root(), "failed");
        // The file's first line is shown as the reason, with a note that the system driver is in
        // use. Deleting it afterwards keeps the message from coming back the next time the screen
        // opens.
        if (failed.isFile()) {
            say((es ? "No funcionó: " : "It didn't work: ") + firstLine(failed)
                    + (es ? ". Se usa el del sistema." : ". The system's is in use."), true);
            failed.delete();
        }
        refresh();
    }

    private File root() {
        return new File(getFilesDir(), "gpu_drivers");
    }

    private void say(String msg, boolean bad) {
        status.setText(msg);
        status.setTextColor(bad ? ALERT : GOLD);
    }

    /**
     * Rebuilds the plates from disk. An empty or missing "selected" file means the system driver
     * is active; otherwise its first line names the active slot folder.
     */
    private void refresh() {
        list.removeAllViews();
        String selected = firstLine(new File(root(), "selected"));

        // The system driver comes first.
        Button system = button((selected.isEmpty() ? "● " : "")
                + (es ? "Driver del sistema" : "The system's driver"), selected.isEmpty(),
                selected.isEmpty() ? LIT : BRONZE);
        system.setOnClickListener(v -> choose(null, null));
        LinearLayout.LayoutParams plate = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
        plate.setMargins(0, dp(4), 0, dp(4));
        list.addView(system, plate);

        // Only sub-folders count as slots. listFiles returns null while gpu_drivers does not exist
        // yet, which leaves only the system plate. Sorting by path gives a stable alphabetical
        // order.
        File[] slots = root().listFiles(File::isDirectory);
        if (slots == null) return;
        Arrays.sort(slots);
        for (File slot : slots) {
            List<String> info = lines(new File(slot, "driver.txt"));
            // A slot whose driver.txt is missing or lacks the label and library lines is not
            // listed.
            if (info.size() < 2) continue;
            boolean active = slot.getName().equals(selected);
            LinearLayout frame = new LinearLayout(this);
            frame.setGravity(Gravity.CENTER_VERTICAL);
            Button choose = button((active ? "● " : "") + info.get(0), active,
                    active ? LIT : BRONZE);
            // Captures this slot's folder name and library file name, which choose writes into
            // "selected".
            choose.setOnClickListener(v -> choose(slot.getName(), info.get(1)));
            frame.addView(choose, new LinearLayout.LayoutParams(
                    0, dp(46), 1f));
            Button remove = button(es ? "Quitar" : "Remove", false, BRONZE);
            remove.setOnClickListener(v -> {
                // Removing the active driver first falls back to the system driver, so "selected"
                // never names a deleted folder; the second refresh then drops the removed plate.
                if (active) choose(null, null);
                delete(slot);
                refresh();
            });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(dp(92), dp(46));
            rp.setMargins(dp(8), 0, 0, 0);
            frame.addView(remove, rp);
            list.addView(frame, new LinearLayout.LayoutParams(plate));
        }
    }

    /**
     * A null slot deletes "selected", so the system driver is used. Any "trial" file is removed in
     * both cases. If the write fails, the error is shown and changed is left as it was.
     */
    private void choose(String slot, String library) {
        File selected = new File(root(), "selected");
        new File(root(), "trial").delete();
        if (slot == null) {
            selected.delete();
        } else {
            root().mkdirs();
            try (FileWriter out = new FileWriter(selected)) {
                // Slot folder name on line one and library file name on line two; refresh reads
                // only the first line.
                out.write(slot + "\n" + library + "\n");
            } catch (IOException e) {
                say((es ? "No se pudo guardar: " : "Could not save it: ")
                        + e.getMessage(), true);
                return;
            }
        }
        changed = true;
        closeButton.setText(es ? "Reiniciar el juego" : "Restart the game");
        say(es ? "Se aplica al reiniciar el juego. Guarda antes tu partida."
               : "It applies when the game restarts. Save your game first.", false);
        refresh();
    }

    /** Restarts the game through PhoenixActivity, passing this process's id. */
    static void restart(Activity from) {
        // FLAG_ACTIVITY_NEW_TASK puts PhoenixActivity outside the task whose activities
        // finishAffinity then closes.
        Intent again = new Intent(from, PhoenixActivity.class);
        again.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        again.putExtra("com.dravalin.recomp.PID", android.os.Process.myPid());
        from.startActivity(again);
        from.finishAffinity();
    }

    /** Deletes a file or a folder with everything in it. */
    static void delete(File dir) {
        // Works depth first, because File.delete fails on a non-empty directory. listFiles is null
        // for a plain file or a missing path, so a file is simply deleted and a missing path does
        // nothing.
        File[] gone = dir.listFiles();
        if (gone != null) for (File victim : gone) delete(victim);
        dir.delete();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a cancelled picker and a result without a document Uri.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri source = data.getData();
        // Stays disabled until the worker reports back, so a second install cannot start while the
        // first is using the same .new folder.
        add.setEnabled(false);
        say(es ? "Instalando…" : "Installing…", false);
        // install does archive and file I/O, so it runs off the UI thread; the label or the
        // exception message is handed back through runOnUiThread.
        new Thread(() -> {
            String done = null;
            String problem = null;
            try {
                done = install(source);
            } catch (Exception e) {
                Log.e(TAG, "driver install: " + e);
                problem = e.getMessage();
            }
            // Copies for the lambda; name is non-null only when install succeeded.
            final String name = done, why = problem;
            runOnUiThread(() -> {
                add.setEnabled(true);
                if (name != null)
                    say((es ? "Instalado: " : "Installed: ") + name
                            + (es ? ". Tócalo para usarlo." : ". Tap it to use it."), false);
                else
                    say((es ? "No se pudo instalar: " : "Could not install it: ") + why, true);
                refresh();
            });
        }).start();
    }

    /** Unpacks the archive into a pending slot, reads meta.json and swaps it in
     *  with a rename: the driver list never sees a half-installed driver. */
    private String install(Uri source) throws Exception {
        // A .new folder left by an earlier install is wiped first; mkdirs returning false means
        // the folder could not be created.
        File pending = new File(root(), ".new");
        delete(pending);
        if (!pending.mkdirs()) throw new IOException("no folder");
        List<String> libraries = new ArrayList<>();
        JSONObject meta = null;
        try (InputStream raw = getContentResolver().openInputStream(source);
             ZipInputStream zip = new ZipInputStream(raw)) {
            ZipEntry entry;
            byte[] buffer = new byte[64 * 1024];
            // Running total over all .so entries, so MAX_BYTES caps their sum, not each library.
            long written = 0;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Only the final path component is used, so a library inside sub-folders of the
                // archive is written straight into .new.
                String base = new File(entry.getName()).getName();
                if (base.equalsIgnoreCase("meta.json")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int n;
                    // Drains the whole entry but stops storing once 64 KiB has been collected; the
                    // kept bytes, at most one more buffer past that, are parsed as UTF-8 JSON.
                    while ((n = zip.read(buffer)) > 0)
                        if (out.size() < buffer.length) out.write(buffer, 0, n);
                    meta = new JSONObject(out.toString("UTF-8"));
                    continue;
                }
                // Any other entry that is not a .so is skipped without being read.
                if (!base.endsWith(".so")) continue;
                try (OutputStream file = new FileOutputStream(new File(pending, base))) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        written += n;
                        if (written > MAX_BYTES)
                            throw new IOException(es ? "demasiado grande" : "too large");
                        file.write(buffer, 0, n);
                    }
                }
                libraries.add(base);
            }
        }
        // An archive with no .so at all is refused and its partial folder removed.
        if (libraries.isEmpty()) {
            delete(pending);
            throw new IOException(es ? "el zip no trae ninguna librería .so"
                                     : "the zip has no .so library");
        }
        String library = meta != null ? meta.optString("libraryName", "") : "";
        // libraryName from meta.json is used only when it matches an unpacked file name; otherwise
        // the first .so in archive order is used.
        if (library.isEmpty() || !libraries.contains(library)) library = libraries.get(0);
        // Only the chosen library is checked; any other .so files stay in the folder unchecked.
        if (!arm64(new File(pending, library))) {
            delete(pending);
            throw new IOException(es ? "no es una librería para ARM de 64 bits"
                                     : "not a 64-bit ARM library");
        }
        String label = meta != null ? meta.optString("name", "") : "";
        String version = meta != null ? meta.optString("driverVersion", "") : "";
        if (label.isEmpty()) label = library;
        if (!version.isEmpty()) label += " " + version;
        // Letters, digits, dot, underscore and hyphen are kept, and each run of other characters
        // becomes one underscore: "Turnip v24.1 (rc)" becomes "Turnip_v24.1_rc_". A leading dot
        // gets a "driver" prefix, so the name can never be ".new" or a hidden folder.
        String name = label.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (name.startsWith(".") || name.isEmpty()) name = "driver" + name;
        try (FileWriter out = new FileWriter(new File(pending, "driver.txt"))) {
            // Uses the same two-line layout as "selected"; newlines in the label are flattened so
            // the label stays on line one.
            out.write(label.replace('\n', ' ') + "\n" + library + "\n");
        }
        File finalDir = new File(root(), name);
        // An existing driver with the same folder name is replaced. If it was selected, the
        // selection now points at the new content.
        delete(finalDir);
        if (!pending.renameTo(finalDir)) throw new IOException("no folder");
        return label;
    }

    /** Checks the ELF header for a 64-bit ARM (AArch64) library. */
    private static boolean arm64(File so) throws IOException {
        byte[] id = new byte[20];
        try (FileInputStream in = new FileInputStream(so)) {
            // Reading fewer than 20 bytes counts as no match.
            if (in.read(id) != id.length) return false;
        }
        // Bytes 0 to 3 are the ELF magic, byte 4 equal to 2 marks the 64-bit class, and bytes 18
        // and 19 hold e_machine 0xB7 (AArch64) in little-endian order.
        return id[0] == 0x7f && id[1] == 'E' && id[2] == 'L' && id[3] == 'F'
                && id[4] == 2 && id[18] == (byte)0xb7 && id[19] == 0;
    }

    /**
     * Returns the trimmed first line, or an empty string for a missing, unreadable or empty file,
     * which refresh treats as no selection.
     */
    static String firstLine(File f) {
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String line = in.readLine();
            return line != null ? line.trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns the trimmed lines. On a read error the error is logged and the lines read so far are
     * returned, so a missing file gives an empty list.
     */
    private static List<String> lines(File f) {
        List<String> all = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = in.readLine()) != null) all.add(line.trim());
        } catch (IOException e) {
            Log.w(TAG, "driver: " + e);
        }
        return all;
    }

    // --- widget helpers ---

    private int dp(int value) {
        // Converts density-independent pixels to whole pixels by truncation: at density 2.75,
        // dp(46) is 126.5 and becomes 126.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * A rounded fill with a 2 dp EDGE border, used for the body and for every button.
     */
    private GradientDrawable plate(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setStroke(dp(2), EDGE);
        shape.setCornerRadius(dp(6));
        return shape;
    }

    /**
     * primary selects gold bold text over cream; color only sets the plate fill, and refresh
     * passes LIT for the active driver.
     */
    private Button button(String value, boolean primary, int color) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextColor(primary ? GOLD : CREAM);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (primary) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setBackground(plate(color));
        return view;
    }
}
