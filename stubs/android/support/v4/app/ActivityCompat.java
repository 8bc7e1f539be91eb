// Stand-in for the Android support library's ActivityCompat, which no registry here serves: only
// the member that this app calls, asking through the platform's own permission request.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    /** Asks the user for the permissions; before API 23 they are granted at install time. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 this stub does nothing, unlike the support library, which reports results
        // to the activity's callback.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
