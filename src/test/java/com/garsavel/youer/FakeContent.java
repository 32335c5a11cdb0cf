/*
 * Stands in for every plain-HTTP host the app calls. One MockWebServer starts and becomes the
 * JVM's HTTP proxy, so each request arrives at dispatch with its absolute URL. Login always issues
 * TOKEN, and checkToken and the url endpoint accept only that token. The url endpoint returns
 * Base64 of a file-host address, the form CommonUtil.decryptUrl reverses. Any other request is
 * looked up in files or gets a 404, and every URL is recorded for asked and for counting.
 */
package com.garsavel.youer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The content API and file store of the app's hosts, answered by MockWebServer as the HTTP proxy. */
public class FakeContent extends Dispatcher {
    public static final String FILES = "http://files.content.example/";
    public final MockWebServer server = new MockWebServer();
    /** Other answers by decoded path and query, e.g. "/专区数据/a/menu.json", "/oss/getApkUrl?path=a.apk". */
    public final Map<String, MockResponse> files = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, because dispatch appends on server threads while the test thread
     * reads.
     */
    public final List<HttpUrl> requests = new CopyOnWriteArrayList<>();
    /** The one token that login issues and the API accepts. */
    public static final String TOKEN = "tk1";

    public FakeContent() throws Exception {
        server.setDispatcher(this);
        server.start();
        // These properties reach clients that use the default ProxySelector. They are set after
        // start so the port is known.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    public static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    public static String encrypt(String address) {
        return Base64.encodeToString(address.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public void menu(String folder, String... entries) {
        StringBuilder menu = new StringBuilder("[");
        for (String entry : entries) {
            // An entry containing a dot counts as a file: menu("a", "x.mp4", "sub") lists x.mp4
            // with isfile true and sub with isfile false.
            boolean isfile = entry.contains(".");
            // A comma goes in only once something follows the opening bracket, so the first record
            // has none.
            menu.append(menu.length() > 1 ? "," : "").append("{\"filename\":\"").append(entry)
                    .append("\",\"isfile\":").append(isfile).append(",\"etag\":\"e\",\"filesize\":3}");
        }
        files.put("/专区数据/" + folder + "/menu.json", json(menu + "]"));
    }

    public boolean asked(String pathPart) {
        for (HttpUrl url : requests) {
            // String.valueOf turns a missing filePath into the text null, so this check never
            // throws.
            if (url.toString().contains(pathPart) || String.valueOf(url.queryParameter("filePath")).contains(pathPart)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // A proxied request line names the full address, so its second space-separated word keeps
        // the host and the query.
        HttpUrl url = HttpUrl.get(request.getRequestLine().split(" ")[1]);
        requests.add(url);
        String path = url.encodedPath();
        boolean valid = TOKEN.equals(request.getHeader("token"));
        if (path.endsWith("/login")) {
            return json("{\"code\":200,\"data\":{\"token\":\"" + TOKEN + "\"}}");
        } else if (path.endsWith("/checkToken")) {
            return json(valid ? "{\"code\":200}" : "{\"code\":401}");
        } else if (path.endsWith("/baseapp/url")) {
            // Base64 of the file host plus the requested filePath; a missing or wrong token gets
            // 401 instead.
            return json(valid ? "{\"code\":200,\"data\":{\"url\":\"" + encrypt(FILES + url.queryParameter("filePath")) + "\"}}"
                    : "{\"code\":401}");
        }
        // The key is built from decoded segments and query: a path of oss and getApkUrl with query
        // path=letterstudynew.apk gives "/oss/getApkUrl?path=letterstudynew.apk".
        MockResponse file = files.get("/" + String.join("/", url.pathSegments())
                + (url.query() == null ? "" : "?" + url.query()));
        return file != null ? file : new MockResponse().setResponseCode(404);
    }

    /** Runs the main looper (50 ms a step) until the condition holds, while answers come in on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds of 10 ms real sleep and 50 ms of looper time, about 3 s real and
        // 15 s virtual. The sleep lets network threads deliver, and the idling runs what they
        // posted to the main thread.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more after the loop, so a condition that turns true on the last round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
