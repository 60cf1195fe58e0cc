/*
 * Keeps the app in the foreground and restarts it on timers. onCreate registers the low-importance
 * channel, then posts the ongoing notification through startForeground. Each onStartCommand
 * re-arms a repeating three-minute alarm that starts the service again, and onDestroy and
 * onTaskRemoved each arm a one-shot restart alarm. Restart alarms use request code 1 and the
 * wake-up uses code 2, so the two kinds never replace each other.
 */
package com.drabenia.lingjing;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/**
 * JPush 长连接保活前台服务
 *
 * 作用：
 * 1. 前台服务（显示通知）提高进程优先级，避免被系统杀死
 * 2. 定时唤醒：每 3 分钟通过 AlarmManager 自唤醒，保持 JPush 连接
 */
public class KeepAliveService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground, because on Android 8.0 and later the
        // notification refers to it by id.
        createChannel();
        // Runs only when the instance is first created; later starts go straight to
        // onStartCommand.
        startForeground(9527, buildNotification());
        Log.d("LingJingAlive", "保活服务已创建（前台通知已显示）");
    }

    /**
     * 被系统强制销毁时自动重启
     */
    @Override
    public void onDestroy() {
        Log.w("LingJingAlive", "保活服务被销毁，将自动重启");
        Intent restart = new Intent(getApplicationContext(), KeepAliveService.class);
        // On Android 8.0 and later a start from the background must go through
        // getForegroundService, and onCreate then calls startForeground as that path requires.
        PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(getApplicationContext(), 1, restart,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(
                getApplicationContext(), 1, restart,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Fires 1000 ms after destruction; this PendingIntent equals the one in onTaskRemoved,
            // so setting it replaces any alarm still pending from there instead of adding a
            // second.
            am.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000,
                pi
            );
        }
        super.onDestroy();
    }

    /**
     * 用户划掉 APP 时触发重启
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.w("LingJingAlive", "用户划掉了APP，立即重启保活服务");
        Intent restart = new Intent(getApplicationContext(), KeepAliveService.class);
        PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(getApplicationContext(), 1, restart,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(
                getApplicationContext(), 1, restart,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Restarts after 500 ms; if onDestroy runs afterwards, its 1000 ms alarm replaces this
            // one, because both use the same PendingIntent.
            am.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 500,
                pi
            );
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * 每次启动时安排定时唤醒
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including each alarm firing, re-arms the alarm, which replaces the existing
        // one and pushes its first trigger another three minutes out.
        scheduleWakeup();
        // Asks the system to recreate the service after killing it; the intent, which may then be
        // null, is never read.
        return START_STICKY;
    }

    // ─────────────────────────────────────────────
    // 通知栏
    // ─────────────────────────────────────────────

    public final Notification buildNotification() {
        // Tapping the notification opens the app's launcher activity.
        Intent intent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "lingjing_keepalive");
        } else {
            builder = new Notification.Builder(this);
        }

        return builder
                .setContentTitle("灵境 · 在线")
                .setContentText("消息推送已连接，可接收实时通知")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * 创建低优先级通知渠道（不打扰用户）
     */
    public final void createChannel() {
        // Before Android 8.0 there are no channels, and the builder takes no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "lingjing_keepalive",
                    "连接服务",
                    NotificationManager.IMPORTANCE_LOW // 低优先级，不发声不弹窗
            );
            channel.setDescription("灵境消息推送保活");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.setVibrationPattern(null);

            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    // ─────────────────────────────────────────────
    // 定时唤醒（AlarmManager）
    // ─────────────────────────────────────────────

    public final void scheduleWakeup() {
        Intent intent = new Intent(getApplicationContext(), KeepAliveService.class);
        PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(getApplicationContext(), 2, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(
                getApplicationContext(), 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            try {
                // Inexact repetition lets the system batch wake-ups, so the 180,000 ms interval is
                // approximate; request code 2 with FLAG_UPDATE_CURRENT keeps a single repeating
                // alarm.
                am.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 3 * 60 * 1000L,  // 3分钟后开始
                    3 * 60 * 1000L,                                   // 每3分钟
                    pi
                );
            } catch (Exception e) {
                // A failure is only logged; the service keeps running without periodic wake-ups.
                Log.e("LingJingAlive", "设置定时唤醒失败: " + e.getMessage());
            }
        }
    }
}
