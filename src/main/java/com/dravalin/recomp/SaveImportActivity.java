package com.dravalin.recomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports a save: the picked zip is kept as save_import.zip, and applyPending unpacks it into
 * data/ at the next start, before the game reads its save.
 */
public class SaveImportActivity extends Activity {
    private static final String TAG = "MHGU";
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is offered; the content is only read as a zip later, by applyPending.
        pick.setType("*/*");
        startActivityForResult(pick, PICK);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK && result == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(new File(base(this), "save_import.zip"))) {
                copy(in, out);
                Toast.makeText(this, "It applies when the game restarts",
                        Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Log.e(TAG, "save import: " + e);
                Toast.makeText(this, "Could not import it: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    /** Unpacks a pending save_import.zip into data/, keeping each entry's path, and deletes it. */
    static void applyPending(Context context) {
        File pending = new File(base(context), "save_import.zip");
        if (!pending.isFile()) return;
        File data = new File(base(context), "data");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pending))) {
            // The separator makes the prefix test exact: with root ".../data/", a target in
            // ".../data2/" does not match.
            String root = data.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Folders come from the mkdirs below, so directory entries are skipped.
                if (entry.isDirectory()) continue;
                File target = new File(data, entry.getName());
                // An entry such as "../x" would land outside data/, so it is skipped.
                if (!target.getCanonicalPath().startsWith(root)) continue;
                target.getParentFile().mkdirs();
                // An existing file is overwritten. Files in data/ that the zip lacks are kept.
                try (OutputStream out = new FileOutputStream(target)) {
                    // copy stops at the end of this entry, where the zip stream reads -1;
                    // getNextEntry then moves on.
                    copy(zip, out);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "save import: " + e);
        }
        // Deleted even after a failure, so a broken zip does not stop every start.
        pending.delete();
    }

    /** The folder the game's files live in, as GameActivity.prepareFiles picks it. */
    static File base(Context context) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable, and internal storage
        // is used then.
        return base != null ? base : context.getFilesDir();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        // With a non-empty buffer, read returns at least 1, or -1 at the end, so "> 0" stops only
        // at the end.
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
    }
}
