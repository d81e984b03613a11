/*
 * Stand-in for a vendor's update-check SDK, which no package registry serves. It reads the
 * installed version and says that no update service is reachable: this build has none.
 */
package io.avm.r7;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Toast.makeText(activity, "Version " + version + ": no update service is reachable",
                Toast.LENGTH_SHORT).show();
    }
}
