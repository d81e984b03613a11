/*
 * Lists every file under data/ before anything else. If there are none, it ends with a toast
 * before any picker opens. Otherwise it asks the system for a new document named save.zip and,
 * once one is chosen, streams each file into it as its own zip entry. The list is built again at
 * write time, so it reflects data/ at that moment. A cancelled pick writes nothing and just
 * finishes.
 */
package com.dravalin.recomp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Exports the save: data/ is written as a zip, paths relative to data/, to a chosen document. */
public class SaveExportActivity extends Activity {
    private static final String TAG = "MHGU";
    private static final int CREATE = 1;

    private File data;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        data = new File(SaveImportActivity.base(this), "data");
        // This also covers a data/ that does not exist or holds only empty folders, because files
        // returns an empty list in both cases.
        if (files(data).isEmpty()) {
            Toast.makeText(this, "There is no save yet", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_OPENABLE);
        create.setType("application/zip");
        create.putExtra(Intent.EXTRA_TITLE, "save.zip");
        startActivityForResult(create, CREATE);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        if (request == CREATE && result == RESULT_OK && intent != null && intent.getData() != null) {
            try (OutputStream raw = getContentResolver().openOutputStream(intent.getData());
                 ZipOutputStream zip = new ZipOutputStream(raw)) {
                for (File file : files(data)) {
                    // The entry name is the file's path relative to data/, with the forward
                    // slashes the URIs use. For example, data/slot/user1.sav becomes
                    // slot/user1.sav, which is the form applyPending resolves back under data/.
                    zip.putNextEntry(new ZipEntry(data.toURI().relativize(file.toURI()).getPath()));
                    try (InputStream in = new FileInputStream(file)) {
                        SaveImportActivity.copy(in, zip);
                    }
                    zip.closeEntry();
                }
                Toast.makeText(this, "The save was exported", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Log.e(TAG, "save export: " + e);
                Toast.makeText(this, "Could not export it: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

    /** Every file under dir, at any depth. */
    private static List<File> files(File dir) {
        List<File> all = new ArrayList<>();
        // listFiles gives null for a missing or unreadable directory, which yields an empty list
        // instead of an exception. Folders are never listed themselves, only the files inside
        // them.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) all.addAll(files(child));
                else all.add(child);
            }
        }
        return all;
    }
}
