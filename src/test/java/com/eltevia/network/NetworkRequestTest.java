/*
 * Tests NetworkRequest, NetworkRequestQueue and FileDownloadRequest against a local HttpServer.
 * The server logs each request as "METHOD path body" and sleeps 300 ms on paths starting "/slow".
 * It answers "/missing" with 404 and "nope", "/echo" with "got " plus the body, and any other path
 * with "content of " plus the path. Result is the listener each request reports to, and waitFor
 * polls its done() through TestSupport.waitFor. The server is created fresh before each test and
 * stopped after it, so its port changes between tests.
 */
package com.eltevia.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltevia.TestSupport;
import com.eltevia.util.CacheManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.util.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.eltevia.TestApp.class)
public class NetworkRequestTest {

    private HttpServer server;
    private String base;
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Records a failure as "code/recoverable/message", for example "404/false/..." for the missing
     * page.
     */
    static class Result implements ResponseListener {
        Object data;
        String failure;

        @Override
        public void onFail(int returnCode, boolean recoverable, String message) {
            failure = returnCode + "/" + recoverable + "/" + message;
        }

        @Override
        public void onSuccess(Object data) {
            this.data = data;
        }

        /**
         * True once either callback has run. A cancelled request stays false because neither
         * callback is called.
         */
        boolean done() {
            return data != null || failure != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // AppContext gets the Robolectric application before any request is built.
        AppContext.context = RuntimeEnvironment.getApplication();
        // Port 0 makes the OS pick a free port, and backlog 0 leaves the queue length at the
        // system default. The real port is read back into `base` below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    InputStream in = ex.getRequestBody();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    // The whole body is read before answering, so a POST's body can be logged and
                    // echoed.
                    while ((n = in.read(buf)) != -1) {
                        body.write(buf, 0, n);
                    }
                    String path = ex.getRequestURI().getPath();
                    requests.add(ex.getRequestMethod() + " " + path + " " + body);
                    // startsWith also matches "/slow-a" and "/slow2", so those requests are
                    // delayed by 300 ms as well.
                    if (path.startsWith("/slow")) {
                        Thread.sleep(300);
                    }
                    byte[] out;
                    int code = 200;
                    if (path.equals("/missing")) {
                        code = 404;
                        out = "nope".getBytes();
                    } else if (path.equals("/echo")) {
                        out = ("got " + body).getBytes();
                    } else {
                        out = ("content of " + path).getBytes();
                    }
                    // The exact length is sent, so the client reads a fixed-length body.
                    ex.sendResponseHeaders(code, out.length);
                    OutputStream os = ex.getResponseBody();
                    os.write(out);
                    ex.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Zero means stop at once without waiting for exchanges still open.
        server.stop(0);
    }

    private static void waitFor(final Result r) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return r.done();
            }
        });
    }

    @Test
    public void getAndPostDeliverTheResponseBody() throws Exception {
        Result get = new Result();
        NetworkRequest request = new NetworkRequest(base + "/a", get);
        request.start();
        waitFor(get);
        // A successful request hands over the raw response bytes, which are turned into a String
        // here.
        assertEquals("content of /a", new String((byte[]) get.data));
        assertEquals(RequestState.Finished, request.getState());

        Result post = new Result();
        new NetworkRequest(base + "/echo", HttpMethod.POST, "x=1", post).start();
        waitFor(post);
        assertEquals("got x=1", new String((byte[]) post.data));
        assertTrue(requests.contains("POST /echo x=1"));
    }

    @Test
    public void errorStatusFailsWithTheStatusCode() throws Exception {
        Result r = new Result();
        NetworkRequest request = new NetworkRequest(base + "/missing", r);
        request.start();
        waitFor(r);
        assertNull(r.data);
        // A 404 is reported with its status code and recoverable=false, and the request ends as
        // Failed.
        assertTrue(r.failure, r.failure.startsWith("404/false/"));
        assertEquals(RequestState.Failed, request.getState());
    }

    @Test
    public void timeoutFailsAndCancelledRequestsReportNothing() throws Exception {
        Result slow = new Result();
        NetworkRequest request = new NetworkRequest(base + "/slow", slow);
        // With a 50 ms delay and a 300 ms server sleep, the request fails and its message ends
        // with "Connection Timeout".
        request.setDelay(50);
        request.start();
        waitFor(slow);
        assertTrue(slow.failure, slow.failure.endsWith("Connection Timeout"));

        Result cancelled = new Result();
        NetworkRequest other = new NetworkRequest(base + "/slow2", cancelled);
        other.start();
        other.cancel();
        // Waits longer than the server's 300 ms sleep, so a response would have arrived by now if
        // cancel did not stop it.
        Thread.sleep(500);
        // The condition is already true, so this wait ends at its first check.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        assertFalse(cancelled.done());
        assertEquals(RequestState.Canceled, other.getState());
    }

    @Test
    public void queueRunsAtMostItsLimitAtOnce() throws Exception {
        // Limit 1 means only one request of this queue runs at a time.
        NetworkRequestQueue queue = new NetworkRequestQueue(1);
        Result first = new Result(), second = new Result();
        NetworkRequest a = new NetworkRequest(base + "/slow-a", first);
        NetworkRequest b = new NetworkRequest(base + "/b", second);
        queue.submit(a);
        queue.submit(b);
        // a starts as soon as it is submitted, while b stays in Init behind it.
        assertEquals(RequestState.Running, a.getState());
        assertEquals(RequestState.Init, b.getState());
        // The count includes the running request as well as the waiting one: 1 + 1 = 2.
        assertEquals(2, queue.pendingCount());
        waitFor(second);
        assertTrue(first.done());
        assertEquals(0, queue.pendingCount());
        // The server saw a's GET before b's, since b only starts after a finishes. Both bodies are
        // empty, which leaves the trailing space.
        assertEquals("GET /slow-a ", requests.get(0));
        assertEquals("GET /b ", requests.get(1));
    }

    @Test
    public void fileDownloadWritesTheCachedFileOnce() throws Exception {
        String url = base + "/file.bin";
        Result r = new Result();
        // create returns a request here because nothing is cached yet for this URL.
        FileDownloadRequest download = FileDownloadRequest.create(url, r);
        download.start();
        waitFor(r);
        // The cache path is derived from the URL alone, so the test can find the file the download
        // wrote.
        File cached = new File(CacheManager.getCachedFilePath(url));
        assertTrue(cached.getPath(), cached.exists());
        assertArrayEquals("content of /file.bin".getBytes(), Files.readAllBytes(cached.toPath()));
        // already cached: nothing to download
        assertNull(FileDownloadRequest.create(url, new Result()));
    }
}
