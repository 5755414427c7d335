/*
 * Checks that the served page and the bridge agree. Every @JavascriptInterface method of the
 * bridge must be called somewhere in index.html as .name(, and every window.__vn callback named in
 * MainActivity's source must be defined in the page as a function.
 */
package ru.elmerio.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class PageTest extends AppHarness {

    @Test
    public void pageUsesEveryBridgeMethodAndCallback() throws Exception {
        WebResourceResponse page = serve("https://notes-host.example/index.html");
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);

        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                assertTrue("page never calls " + m.getName(), html.contains("." + m.getName() + "("));
            }
        }
        // The source path is relative to the working directory, so the test expects to run from
        // the module folder.
        String source = new String(Files.readAllBytes(
                Paths.get("src/main/java/ru/elmerio/voicenotes/MainActivity.java")), StandardCharsets.UTF_8);
        Matcher callback = Pattern.compile("window\\.(__vn\\w+)").matcher(source);
        int found = 0;
        for (; callback.find(); found++) {
            assertTrue("page lacks " + callback.group(1), html.contains("window." + callback.group(1) + " = function"));
        }
        // found counts every match, repeats included, so at least 6 mentions must exist.
        assertTrue(found >= 6);
    }
}
