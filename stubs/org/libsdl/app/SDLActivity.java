/*
 * Stand-in for SDL3's Java part, org.libsdl.app.SDLActivity, which no package registry serves.
 * It holds only the members this app uses, written from their callers: it loads no native
 * library and starts no game, and a plain view stands where SDL's surface would be.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class SDLActivity extends Activity {
    /** The running activity, or null before onCreate and after onDestroy. */
    protected static SDLActivity mSingleton;

    /** The id of the button chosen in a message box; its waiter is notified on this array. */
    protected final int[] messageboxSelection = new int[1];

    public static Context getContext() {
        return mSingleton;
    }

    /** The native libraries SDL would load, in order; the last holds the game's main. */
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }

    /**
     * This stub only calls super; SDL's own onResume would also resume its native thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }

    /** Shows a message box; this stand-in shows none and answers -1, as a dismissed box does. */
    protected void messageboxCreateAndShow(Bundle args) {
        synchronized (messageboxSelection) {
            messageboxSelection[0] = -1;
            messageboxSelection.notify();
        }
    }
}
