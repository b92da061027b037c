// Stand-in for the remote-config files on cdn.example / dev-configs.example that
// RestrictionManager.fetchConfig downloads at start (android/configs/config-1.4.1.conf, dev-config-1.4.0.conf):
// an XML property list with the settings under "Data" (and RefreshUserCount at the root), read from the
// class-path resource stubs/server/remote-config.plist on each request. Other paths on these hosts
// (the sticker zips under /emoticons/) are added with mount by the step that serves them.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteConfig implements HttpHandler {

    public static final String RESOURCE = "stubs/server/remote-config.plist";
    public static final String CONFIG_DIR = "/android/configs/";

    private final Map<String, HttpHandler> others = new LinkedHashMap<String, HttpHandler>();

    /** Requests whose path starts with the prefix go to the handler. */
    public void mount(String pathPrefix, HttpHandler handler) {
        others.put(pathPrefix, handler);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(CONFIG_DIR) && path.endsWith(".conf") && "GET".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 200, "application/xml", plist());
            return;
        }
        for (Map.Entry<String, HttpHandler> e : others.entrySet()) {
            if (path.startsWith(e.getKey())) {
                e.getValue().handle(ex);
                return;
            }
        }
        StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static byte[] plist() throws IOException {
        InputStream in = RemoteConfig.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IOException(RESOURCE + " is not on the class path");
        }
        try {
            return StubServer.readAll(in);
        } finally {
            in.close();
        }
    }
}
