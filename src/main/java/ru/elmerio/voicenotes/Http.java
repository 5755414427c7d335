/*
 * Performs one blocking HTTP request for the page bridge and turns the outcome into a JSON string
 * instead of throwing. On any reply it returns the status and the body decoded as UTF-8. On an
 * exception it returns status 0 and the exception's simple class name, such as ConnectException
 * when nothing listens on the port.
 */
package ru.elmerio.voicenotes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Сетевой запрос для моста. Ответ всегда JSON-текст: {"status","body"} или {"status":0,"error"}.
 */
final class Http {

    private Http() {}

    /** Выполнить запрос по адресу name; вызывается не из UI-потока. */
    static String call(String name, String method, String headersJson, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(name).openConnection();
            // Connecting may take up to 15 s and each read may wait up to 30 s; going past either
            // ends in the catch below with status 0.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method == null || method.isEmpty() ? "GET" : method);
            if (headersJson != null && !headersJson.isEmpty()) {
                // Header names and values come from a flat JSON object; a value that is not a
                // string makes getString throw, which ends the request with status 0.
                JSONObject h = new JSONObject(headersJson);
                for (Iterator<String> it = h.keys(); it.hasNext(); ) {
                    String k = it.next();
                    c.setRequestProperty(k, h.getString(k));
                }
            }
            if (body != null && !body.isEmpty()) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // From 400 up the body is in the error stream, so a 404 keeps its text; if
            // getErrorStream returns null the body is empty.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream s = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
            JSONObject o = new JSONObject();
            o.put("status", status);
            o.put("body", new String(out.toByteArray(), StandardCharsets.UTF_8));
            return o.toString();
        } catch (Exception e) {
            return "{\"status\":0,\"error\":" + JSONObject.quote(e.getClass().getSimpleName()) + "}";
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
