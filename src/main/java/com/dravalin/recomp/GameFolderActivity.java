package com.dravalin.recomp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The launcher. It records the folder that holds the game's files, as a tree Uri on the first
 * line of files/game_folder, where the native game reads it, then starts the game. With the
 * extra "change" it asks again and restarts the game with the new folder.
 */
public class GameFolderActivity extends Activity {
    private static final String TAG = "MHGU";
    private static final int PICK = 1;

    private boolean change;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        change = getIntent().getBooleanExtra("change", false);
        // Without "change", a recorded folder skips the picker and goes straight to the game. Only
        // an empty first line, as on a first run with no record, makes it ask.
        if (!change && !DriverActivity.firstLine(record()).isEmpty()) {
            startActivity(new Intent(this, GameActivity.class));
            finish();
            return;
        }
        Toast.makeText(this, "Choose the folder with the game's files", Toast.LENGTH_LONG).show();
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK);
    }

    private File record() {
        return new File(getFilesDir(), "game_folder");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancel records nothing and leaves the game as it was.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        Uri tree = data.getData();
        // The grant is kept across restarts, so the game can read the folder at every start.
        getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FileWriter replaces the whole record, so after a change only the new folder is on its
        // first line.
        try (FileWriter out = new FileWriter(record())) {
            // The newline ends the line the game reads: the record holds "<tree Uri>\n".
            out.write(tree + "\n");
        } catch (IOException e) {
            Log.e(TAG, "game folder: " + e);
            Toast.makeText(this, "Could not save it: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A running game only picks up the new folder when it starts again.
        if (change) {
            DriverActivity.restart(this);
        } else {
            startActivity(new Intent(this, GameActivity.class));
            finish();
        }
    }
}
