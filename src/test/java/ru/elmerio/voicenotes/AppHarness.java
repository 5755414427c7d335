package ru.elmerio.voicenotes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity the way the launcher does and reaches its WebView and bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    ActivityController<? extends MainActivity> controller;
    MainActivity activity;
    WebView web;
    Object bridge;

    @Before
    public void launch() throws Exception {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.elmerio.voicenotes");
        assertNotNull("no launcher activity", start);
        controller = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(MainActivity.class), start).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("AndroidHost");
    }

    /** Calls a bridge method as the page would. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs what is posted to the UI thread and returns the last script sent to the page. */
    String lastJs() {
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Waits for a worker thread's script that contains part. */
    String waitForJs(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String js = lastJs();
            if (js != null && js.contains(part)) return js;
            Thread.sleep(20);
        }
        fail("the page got no " + part + ", last: " + lastJs());
        return null;
    }

    /** What the activity's WebViewClient serves for url. */
    WebResourceResponse serve(String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url));
    }

    /** A plain main-frame GET of url, as WebView hands it to its client. */
    static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
