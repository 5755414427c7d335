/*
 * Launches the app under Robolectric and prints which activity resumed, which URL the WebView
 * loaded, what the client serves for that URL and whether the bridge was registered; it asserts
 * nothing.
 */
package ru.elmerio.voicenotes;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;

/** The README's start: Robolectric hosts the app and this prints what the user gets. */
public class Start extends AppHarness {

    @Test
    public void start() throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = serve(url);
        System.out.println("Voice Notes started: " + activity.getClass().getName() + " resumed");
        System.out.println("WebView loaded: " + url);
        System.out.println("start page: " + page.getStatusCode() + " " + page.getMimeType() + ", "
                + page.getData().readAllBytes().length + " bytes");
        System.out.println("bridge AndroidHost: " + (bridge != null ? "registered" : "missing"));
    }
}
