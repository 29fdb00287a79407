/*
 * Stand-in for the crash-reporting SDK's start call, under the name the app calls it by. No
 * crash-reporting service can be had here: it logs the kits it is given under the tag
 * "CrashReporting".
 */
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {

    public static void a(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("CrashReporting", "Started " + kit.getClass().getSimpleName() + " for "
                    + context.getPackageName());
        }
    }
}
