package com.io.sdchain.testing;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the WebView's part for the app's signing page under Robolectric, where a WebView runs no
 * JavaScript: the scripts of assets/index.html (inline ones and the ones it includes with
 * {@code <script src>}) run in Rhino, with window.crypto.getRandomValues backed by SecureRandom,
 * and a script the app evaluated is answered the way evaluateJavascript answers, with the
 * JSON-encoded value ("null" for null or undefined).
 */
public final class SigningPage {

    private static final Pattern SCRIPT = Pattern.compile(
            "<script(?:\\s+src=\"([^\"]+)\")?[^>]*>(.*?)</script>", Pattern.DOTALL);
    private static SigningPage shared;

    private final ScriptableObject scope;

    private SigningPage(String html) {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "secureRandom", Context.javaToJS(new SecureRandom(), scope));
            cx.evaluateString(scope, "var window = this, self = this; window.crypto = {getRandomValues: "
                    + "function (a) { for (var i = 0; i < a.length; i++) a[i] = secureRandom.nextInt(256); return a; }};",
                    "shim", 1, null);
            Matcher m = SCRIPT.matcher(html);
            while (m.find()) {
                String name = m.group(1) != null ? m.group(1) : "index.html";
                cx.evaluateString(scope, m.group(1) != null ? asset(m.group(1)) : m.group(2), name, 1, null);
            }
        } finally {
            Context.exit();
        }
    }

    /** The page as the app loads it (loaded once, as the page keeps no state between calls). */
    public static synchronized SigningPage get() {
        if (shared == null) {
            shared = new SigningPage(asset("index.html"));
        }
        return shared;
    }

    /** Runs a script in the page and returns its value as evaluateJavascript hands it back. */
    public synchronized String evaluate(String script) {
        Context cx = enter();
        try {
            Object value = cx.evaluateString(scope, script, "evaluate", 1, null);
            if (value == null || value instanceof Undefined) {
                return "null";
            }
            return String.valueOf(NativeJSON.stringify(cx, scope, value, null, null));
        } finally {
            Context.exit();
        }
    }

    /**
     * Answers the last script the app gave this WebView: the last evaluateJavascript call goes to
     * its callback; otherwise a last loadUrl("javascript:...") is run. Returns the JSON value, or
     * null when there was nothing to run.
     */
    public static String answer(WebView webView) {
        ShadowWebView shadow = Shadows.shadowOf(webView);
        String script = shadow.getLastEvaluatedJavascript();
        if (script != null) {
            String value = get().evaluate(script);
            ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
            if (callback != null) {
                callback.onReceiveValue(value);
            }
            return value;
        }
        String url = shadow.getLastLoadedUrl();
        return url != null && url.startsWith("javascript:") ? get().evaluate(url) : null;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        return cx;
    }

    /** An asset of the app: from the app's assets under Robolectric, else from the build's folders. */
    static String asset(String name) {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Throwable notThere) {
            // not under Robolectric, or not packaged: look in the folders
        }
        for (String dir : new String[]{System.getProperty("sdchain.assets"), "src/main/assets"}) {
            File file = new File(dir == null ? "" : dir, name);
            if (dir != null && file.isFile()) {
                try {
                    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("asset not found: " + name);
    }
}
