package com.dravalin.recomp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Restarts the game. It runs in its own process (":phoenix"), so it can kill the game's
 * process, whose pid it is handed, and then start the app again in a fresh task.
 */
public class PhoenixActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent intent = getIntent();
        // Only a given pid is killed: without the extra, the app is just started again.
        if (intent.hasExtra("com.dravalin.recomp.PID")) {
            // This runs in its own process, so killing the game's pid does not end this activity.
            android.os.Process.killProcess(intent.getIntExtra("com.dravalin.recomp.PID", 0));
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TASK with NEW_TASK starts the launcher in an empty task, with none of the old
        // screens under it.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launch);
        finish();
    }
}
