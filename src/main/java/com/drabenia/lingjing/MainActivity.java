/*
 * Hosts the Flutter UI and bridges it to JPush and ImportPlugin. configureFlutterEngine opens the
 * lingjing/push channel, which answers with a cached registration id, and creates the plugin that
 * takes share intents. onCreate initializes JPush and starts KeepAliveService before calling
 * super, then hands over the launch intent; onResume refreshes the cached id.
 */
package com.drabenia.lingjing;

import app.importer.ImportPlugin;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import io.flutter.embedding.engine.FlutterEngine;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {

    public ImportPlugin importPlugin;
    public MethodChannel channel;
    /**
     * Holds either null or a non-empty id; empty results are never stored, so a later request asks
     * JPush again.
     */
    public String registrationId;

    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        // Each check throws if its argument is null.
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");

        switch (call.method) {
            case "getRegistrationId": {
                String regId = activity.registrationId;
                if (regId == null) {
                    // Asks JPush directly when onResume has not yet cached an id.
                    regId = JPushInterface.getRegistrationID(activity);
                }
                Log.d("LingJingPush", "Flutter 请求 registration_id, 返回: " + regId);
                if (regId != null && regId.length() != 0) {
                    activity.registrationId = regId;
                    result.success(regId);
                } else {
                    // An empty string tells Flutter the id is not ready; nothing is cached, so the
                    // next call retries.
                    result.success("");
                }
                break;
            }
            case "getPlatform": {
                result.success("android");
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);

        // The Dart side must use this same channel name.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lingjing/push");
        channel.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));

        importPlugin = new ImportPlugin(flutterEngine, this);
        importPlugin.registerChannels();
    }

    public final void handleIntent(Intent intent) {
        // importPlugin is set only in configureFlutterEngine; until then incoming intents are
        // dropped.
        if (importPlugin != null) {
            importPlugin.handleShareIntent(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注意：这些初始化失败不能阻塞此时 APP 的正常启动
        try {
            JPushInterface.setDebugMode(true);
            JPushInterface.init(getApplicationContext());
            Log.d("LingJingPush", "JPush SDK 已初始化");
        } catch (Exception e) {
            Log.e("LingJingPush", "JPush 初始化失败（不阻塞APP）: " + e.getMessage(), e);
        }

        // 启动保活前台服务（避免被系统杀死）
        try {
            // The service promotes itself to the foreground in its own onCreate.
            startService(new Intent(this, KeepAliveService.class));
            Log.d("LingJingPush", "保活服务已启动");
        } catch (Exception e) {
            Log.e("LingJingPush", "保活服务启动失败（不阻塞APP）: " + e.getMessage(), e);
        }

        // 保证super.onCreate()一定被调用
        super.onCreate(savedInstanceState);

        // super.onCreate has set up the engine and called configureFlutterEngine, so the plugin
        // normally exists for the launch intent.
        Intent intent = getIntent();
        if (intent != null) {
            handleIntent(intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Intents that arrive while the activity is running take the same path as the launch
        // intent.
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        JPushInterface.onResume(this);

        String regId = JPushInterface.getRegistrationID(this);
        // Stores the id only when it is non-empty and has changed, so the log line appears once
        // per new id.
        if (regId != null && regId.length() != 0 && !Intrinsics.areEqual(regId, registrationId)) {
            registrationId = regId;
            Log.d("LingJingPush", "JPush registration_id 就绪: " + regId);
        }
    }
}
