package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the JPush Android SDK and its push server. No network: registration completes on
 * the main looper after init, with a random id kept in the app's SharedPreferences.
 */
public final class JPushInterface {

    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (prefs.getString("registration_id", "").isEmpty()) {
                prefs.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).apply();
            }
        });
    }

    /** The registered id, or "" while none is registered. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    /**
     * Here onResume and onPause only log in debug mode; the JPush SDK's versions report usage
     * statistics.
     */
    public static void onResume(Context context) {
        report("onResume", context);
    }

    public static void onPause(Context context) {
        report("onPause", context);
    }

    private static void report(String event, Context context) {
        if (debugMode) {
            Log.d("JPush", event + ": " + context.getClass().getName());
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }
}
