/*
 * Builds the screen in code, with no layout file: one padded TextView inside a ScrollView, filled
 * with the asset licenses.txt, which is read whole into memory through SaveImportActivity.copy. A
 * read failure is only logged, so the screen then shows whatever was read before it, possibly
 * nothing.
 */
package com.dravalin.recomp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Shows the licences of the bundled libraries, the asset licenses.txt, in a scrolling text. */
public class LicensesActivity extends Activity {
    private static final String TAG = "MHGU";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView text = new TextView(this);
        text.setTextColor(DriverActivity.CREAM);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // applyDimension multiplies the 24 dp by the display density, and the cast drops any
        // fraction. For example, at density 1.33 the result is 31.92, so the padding is 31 px.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        text.setPadding(pad, pad, pad, pad);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = getAssets().open("licenses.txt")) {
            SaveImportActivity.copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "licenses: " + e);
        }
        text.setText(out.toString());
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(DriverActivity.PANEL);
        scroll.addView(text);
        setContentView(scroll);
    }
}
