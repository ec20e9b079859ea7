package ru.jallerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the web page, which is not part of this project: posts JSON messages to
 * Capacitor's androidBridge as the page's JS does, keeps every script that the bridge sends back
 * (window.Capacitor.fromNative(...) replies and events) and answers the permission dialog.
 * Registered as the WebView shadow: {@code @Config(shadows = Page.class)}.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    private static int callbacks;
    private static ShadowActivity.PermissionsRequest answered;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    /** Android's part: the manifest's content providers created as at the process start (Firebase's
     *  init provider among them), a WebView installed as on a device, then MainActivity started. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start() throws Exception {
        scripts.clear();
        answered = null;
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo info : pkg.providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /** Posts a call as the page's JS does; returns its callbackId. */
    static String post(MainActivity activity, String pluginId, String methodName, JSONObject options) {
        String callbackId = String.valueOf(++callbacks);
        JSONObject msg = new JSONObject();
        try {
            msg.put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", methodName)
                    .put("options", options != null ? options : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        idle();
        return callbackId;
    }

    /** Runs what the plugins' threads and then the main thread have queued. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper()) shadowOf(l).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The newest reply or event for callbackId, as the bridge sent it to the page; null if none. */
    static JSONObject reply(String callbackId) {
        List<JSONObject> all = replies(callbackId);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    static List<JSONObject> replies(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        String head = "window.Capacitor.fromNative(";
        for (String s : scripts) {
            if (!s.startsWith(head)) continue;
            try {
                JSONObject o = new JSONObject(s.substring(head.length(), s.length() - 1));
                if (callbackId.equals(o.optString("callbackId"))) out.add(o);
            } catch (JSONException ignored) {}
        }
        return out;
    }

    /** The system permission dialog, if a call opened a new one: Allow grants what it asks (or
     *  only {@code grant} when given), Deny grants nothing. Returns whether a dialog was open. */
    static boolean answer(MainActivity activity, boolean allow, String... grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null || req == answered) return false;
        answered = req;
        String[] granted = allow ? (grant.length > 0 ? grant : req.requestedPermissions) : new String[0];
        shadowOf(activity.getApplication()).grantPermissions(granted);
        List<String> grantedList = Arrays.asList(granted);
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grantedList.contains(req.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivered as Android delivers the dialog's result, which also ends the pending request.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode,
                Activity.RESULT_OK, result);
        idle();
        return true;
    }
}
