/*
 * Robolectric tests that play Dart's side of MainActivity's channels: call sends a method call
 * over the engine's messenger and keeps the reply, and setDartHandler records what the app pushes.
 * They cover the keep-alive start on launch, the answers on "lingjing/push" and "lingjing/import",
 * the registration id from its first empty value to a cached id, and share intents both at launch
 * and while running. The "jpush" preferences are the file JPushInterface keeps its id in, so tests
 * change the id behind the activity's back.
 */
package com.drabenia.lingjing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences jpush = app.getSharedPreferences("jpush", 0);

    /**
     * Keeps only the last success value and a notImplemented flag, so a reply of success(null) and
     * no reply at all both leave value null.
     */
    private static final class Reply implements MethodChannel.Result {
        Object value;
        boolean notImplemented;

        public void success(Object result) {
            value = result;
        }

        public void notImplemented() {
            notImplemented = true;
        }
    }

    /**
     * The messenger runs the app's handler before returning, so the reply is filled in by the time
     * call returns.
     */
    private static Reply call(MainActivity activity, String channel, String method) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .sendFromDart(channel, new MethodCall(method, null), reply);
        return reply;
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.drabenia.lingjing");
        // With no intent, the package's launch intent is used, so the activity starts as it would
        // from the launcher.
        return Robolectric.buildActivity(MainActivity.class, intent != null ? intent : launcher);
    }

    @Test
    public void launchStartsKeepAliveAndAnswersDart() {
        MainActivity activity = launch(null).setup().get();

        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("android", call(activity, "lingjing/push", "getPlatform").value);
        assertTrue(call(activity, "lingjing/push", "setTags").notImplemented);
        assertNull(call(activity, "lingjing/import", "getInitialShare").value);
        assertTrue(call(activity, "lingjing/import", "other").notImplemented);
    }

    @Test
    public void registrationIdIsEmptyUntilRegisteredThenCached() {
        // Only create has run and the main looper has not been idled, so the registration posted
        // to it has not run yet.
        MainActivity activity = launch(null).create().get();
        assertEquals("", call(activity, "lingjing/push", "getRegistrationId").value);

        // Idling runs the posted registration, which stores a random id.
        shadowOf(activity.getMainLooper()).idle();
        String id = (String) call(activity, "lingjing/push", "getRegistrationId").value;
        assertNotEquals("", id);
        assertEquals(jpush.getString("registration_id", null), id);
        jpush.edit().putString("registration_id", "other").commit();
        // The activity still returns the first id, so it keeps the id rather than rereading the
        // preferences on each call.
        assertEquals(id, call(activity, "lingjing/push", "getRegistrationId").value);
    }

    @Test
    public void resumeCachesNewIdButNeverClearsIt() {
        ActivityController<MainActivity> controller = launch(null).setup();
        jpush.edit().putString("registration_id", "new-id").commit();
        controller.pause().resume();
        assertEquals("new-id", controller.get().registrationId);

        // With the preferences cleared, getRegistrationID reports "", yet the activity keeps
        // "new-id".
        jpush.edit().clear().commit();
        controller.pause().resume();
        assertEquals("new-id", call(controller.get(), "lingjing/push", "getRegistrationId").value);
    }

    @Test
    public void sharedTextThatOpensTheAppIsTakenOnce() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "你好");
        // The share rides on the launch intent itself, so it arrives before Dart could listen and
        // must be held for getInitialShare.
        MainActivity activity = launch(send).setup().get();

        Map<?, ?> share = (Map<?, ?>) call(activity, "lingjing/import", "getInitialShare").value;
        assertEquals("text/plain", share.get("type"));
        assertEquals("你好", share.get("text"));
        assertNull(call(activity, "lingjing/import", "getInitialShare").value);
    }

    @Test
    public void sharedFilesReachingTheRunningAppAreCopiedForDart() throws Exception {
        ActivityController<MainActivity> controller = launch(null).setup();
        List<MethodCall> received = new ArrayList<>();
        // Dart's listener is set before the new intent arrives, so the onShare push is recorded.
        controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .setDartHandler("lingjing/import", (call, result) -> received.add(call));
        Uri a = Uri.parse("content://photos/1/a.jpg");
        Uri b = Uri.parse("content://photos/2/b.pdf");
        shadowOf(app.getContentResolver()).registerInputStream(a, new ByteArrayInputStream(new byte[] {1, 2}));
        shadowOf(app.getContentResolver()).registerInputStream(b, new ByteArrayInputStream(new byte[] {3}));
        // the unreadable stream is left out, the others still go
        ArrayList<Uri> uris = new ArrayList<>(List.of(a, Uri.parse("content://photos/3/gone.png"), b));
        // newIntent hands the intent to the running activity instead of launching a new one.
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        assertEquals("onShare", received.get(0).method);
        File imports = new File(app.getCacheDir(), "imports");
        File copyA = new File(imports, "a.jpg");
        File copyB = new File(imports, "b.pdf");
        // Paths keep the order of the Uris, with the failed one dropped.
        assertEquals(List.of(copyA.getPath(), copyB.getPath()), ((Map<?, ?>) received.get(0).arguments).get("files"));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(copyA.toPath()));
        assertArrayEquals(new byte[] {3}, Files.readAllBytes(copyB.toPath()));
    }
}
