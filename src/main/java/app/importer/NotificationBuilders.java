package app.importer;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders {

    /** A builder posting to the given channel, which must exist from API 26 on. */
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
