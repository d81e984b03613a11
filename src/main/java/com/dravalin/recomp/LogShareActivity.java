/*
 * Reads at most the last 100 KiB of log.txt from the folder that SaveImportActivity.base picks,
 * and puts it in a plain-text ACTION_SEND wrapped in a chooser. The screen then finishes at once.
 * The crash extra changes only the subject and the chooser title. A missing log or a read error
 * ends the screen with a toast and sends nothing.
 */
package com.dravalin.recomp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Shares the game's log, log.txt in the files base. With the extra "crash" it says the game
 * closed unexpectedly.
 */
public class LogShareActivity extends Activity {
    private static final String TAG = "MHGU";
    /** Only the end of the log is sent, where a crash leaves its trace. */
    private static final int MAX_BYTES = 100 * 1024;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        File log = new File(SaveImportActivity.base(this), "log.txt");
        if (!log.isFile()) {
            Toast.makeText(this, "There is no log yet", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String text;
        try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
            // The length is capped before the cast, so the int cannot overflow, and the seek below
            // lands on the first byte to keep. A 1,000-byte log is read from byte 0; a
            // 102,417-byte log is read from byte 17.
            byte[] tail = new byte[(int) Math.min(in.length(), MAX_BYTES)];
            in.seek(in.length() - tail.length);
            in.readFully(tail);
            text = new String(tail, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "log: " + e);
            Toast.makeText(this, "Could not read the log: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        boolean crash = getIntent().getBooleanExtra("crash", false);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT,
                crash ? "The game closed unexpectedly: its log" : "The game's log");
        send.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send,
                crash ? "The game closed unexpectedly. Share its log" : "Share the game's log"));
        finish();
    }
}
