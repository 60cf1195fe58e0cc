/*
 * Gathers what another app shares, its MIME type, text and streamed files, and gives it to Dart on
 * the "lingjing/import" channel in two ways: it pushes it at once as "onShare" and keeps it in
 * pendingShare for Dart to take with "getInitialShare". Streams are copied into the cache folder
 * "imports", and only their paths are sent. registerChannels must run before handleShareIntent,
 * since channel is null until then. Each new share overwrites pendingShare, and the first
 * getInitialShare clears it.
 */
package app.importer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/** Hands shared text and files to Dart on "lingjing/import". */
public final class ImportPlugin {

    private final FlutterEngine flutterEngine;
    private final Context context;
    public MethodChannel channel;
    /** The share that Dart has not taken yet with "getInitialShare". */
    public Map<String, Object> pendingShare;

    public ImportPlugin(FlutterEngine flutterEngine, Context context) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        Intrinsics.checkNotNullParameter(context, "context");
        this.flutterEngine = flutterEngine;
        this.context = context;
    }

    public final void registerChannels() {
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lingjing/import");
        channel.setMethodCallHandler((call, result) -> {
            if ("getInitialShare".equals(call.method)) {
                // The share that opened the app arrives before Dart listens; it is taken once.
                Map<String, Object> share = pendingShare;
                // Cleared before replying, so a second call gets null until another share arrives.
                pendingShare = null;
                result.success(share);
            } else {
                result.notImplemented();
            }
        });
    }

    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE are handled; any other action returns before
     * pendingShare is touched or Dart is called. A send without EXTRA_STREAM, such as plain text,
     * still produces a share whose files list is empty.
     */
    public final void handleShareIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                streams.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                streams.addAll(uris);
            }
        } else {
            return;
        }

        // Dart cannot read a content:// Uri, and the read grant ends with the activity: copy first.
        List<String> files = new ArrayList<>();
        File dir = new File(context.getCacheDir(), "imports");
        dir.mkdirs();
        for (Uri uri : streams) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                File copy = new File(dir, uri.getLastPathSegment());
                try (OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                // Added only once the copy has finished, so a stream that fails leaves no path in
                // files.
                files.add(copy.getAbsolutePath());
            } catch (Exception e) {
                // One unreadable stream does not stop the others.
                Log.e("LingJingImport", "分享文件读取失败: " + uri + ": " + e.getMessage(), e);
            }
        }

        Map<String, Object> share = new HashMap<>();
        share.put("type", intent.getType());
        share.put("text", intent.getStringExtra(Intent.EXTRA_TEXT));
        share.put("files", files);
        pendingShare = share;
        channel.invokeMethod("onShare", share);
    }
}
