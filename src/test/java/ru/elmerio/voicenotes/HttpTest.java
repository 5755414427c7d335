/*
 * Checks the bridge's request method end to end against a real HTTP server on the loopback
 * address. Each test calls request through the bridge, waits for the script that carries the
 * answer back to the page, and reads the JSON inside it. Two handlers answer 201 and 404, and a
 * port that was released gives a refused connection.
 */
package ru.elmerio.voicenotes;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTest extends AppHarness {

    private HttpServer server;
    private String base;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String got;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from it after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notes", ex -> {
            got = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-List") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "[\"хлеб\"]".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(201, answer.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(answer); }
        });
        server.createContext("/gone", ex -> {
            byte[] answer = "нет такого".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, answer.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(answer); }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stop() { server.stop(0); }

    /** The answer that __vnAnswer got for name. */
    private JSONObject answer(String name) throws Exception {
        String js = waitForJs(JSONObject.quote(name));
        // The script's arguments are the quoted name and then the JSON answer, so the answer lies
        // between the first comma and the last closing parenthesis. This assumes the name holds no
        // comma.
        return new JSONObject(js.substring(js.indexOf(',') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void postReachesTheServerAndItsAnswerThePage() throws Exception {
        call("request", base + "/notes", "POST", "{\"X-List\":\"home\"}", "[\"молоко\"]");
        JSONObject a = answer(base + "/notes");
        assertEquals(201, a.getInt("status"));
        assertEquals("[\"хлеб\"]", a.getString("body"));
        // The method, the X-List header and the body, in the order the handler recorded them.
        assertEquals("POST home [\"молоко\"]", got);
    }

    @Test
    public void errorStatusKeepsItsBody() throws Exception {
        call("request", base + "/gone", "GET", "{}", "");
        JSONObject a = answer(base + "/gone");
        assertEquals(404, a.getInt("status"));
        assertEquals("нет такого", a.getString("body"));
    }

    @Test
    public void noServerAnswersStatusZero() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        String dead = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/notes";
        call("request", dead, "GET", "", "");
        JSONObject a = answer(dead);
        assertEquals(0, a.getInt("status"));
        // Status 0 and the exception's simple class name are what Http returns from its catch.
        assertEquals("ConnectException", a.getString("error"));
    }
}
