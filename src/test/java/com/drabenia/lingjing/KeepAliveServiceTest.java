/*
 * Robolectric tests for KeepAliveService: a foreground notification once it is created, one
 * repeating alarm after any number of starts, and one restart alarm after task removal and
 * destruction. Alarms are read from Robolectric's shadow AlarmManager, so a size of 1 means later
 * scheduling replaced the earlier alarm instead of adding another.
 */
package com.drabenia.lingjing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test drives a fresh service.
     */
    private final ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class);

    private List<ScheduledAlarm> alarms() {
        return shadowOf(controller.get().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void createdServiceShowsOngoingNotificationOnLowImportanceChannel() {
        KeepAliveService service = controller.create().get();

        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("lingjing_keepalive").getImportance());
        assertEquals(9527, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("lingjing_keepalive", notification.getChannelId());
        // A non-zero bit means the notification is ongoing, so the user cannot swipe it away.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void everyStartLeavesOneRepeatingWakeupInThreeMinutes() {
        controller.create();
        // A direct call with a null intent checks the return value, then the controller starts the
        // service again, so two starts must still leave a single alarm.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        controller.startCommand(0, 2);

        assertEquals(1, alarms().size());
        // 180_000 ms is three minutes; Robolectric's clock stands still unless advanced, so
        // elapsedRealtime here equals the time the alarm was set.
        assertEquals(SystemClock.elapsedRealtime() + 180_000L, alarms().get(0).getTriggerAtMs());
        assertEquals(180_000L, alarms().get(0).getIntervalMs());
        assertTrue(shadowOf(alarms().get(0).operation).isForegroundService());
    }

    @Test
    public void destroyAndTaskRemovalLeaveOneRestartAlarmAtTheLaterTime() {
        controller.create();
        controller.get().onTaskRemoved(new Intent());
        controller.destroy();

        assertEquals(1, alarms().size());
        // Both calls end with one alarm, due 1000 ms after the current clock.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarms().get(0).getTriggerAtMs());
        assertTrue(shadowOf(alarms().get(0).operation).isForegroundService());
    }
}
