package cn.jiguang.av;

import android.app.NotificationChannel;

/** Stand-in for the JPush SDK's notification channel helper. */
public final class C_2 {

    public static NotificationChannel a(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
