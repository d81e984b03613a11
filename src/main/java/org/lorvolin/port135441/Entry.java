/*
 * Passes the activity to s.g and logs, rather than rethrows, any RuntimeException it raises, so
 * callers never see one.
 */
package org.lorvolin.port135441;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135441", "Update check unavailable", e);
        }
    }
}
