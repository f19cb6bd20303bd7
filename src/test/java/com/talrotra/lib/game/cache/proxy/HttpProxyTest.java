package com.talrotra.lib.game.cache.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talrotra.lib.utils.http.Host;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The page proxy between the WebView and the game server (the stand-in on port 80): requests come
 * as the WebView sends them, to the proxy's own address.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {

    /**
     * The proxy answers failing server responses with a 302 to this URL, as
     * anErrorFromTheServerRedirectsToTheErrorPage checks.
     */
    private static final String URL_FOR_ERRORS = "file:///android_asset/web_view_must_fail_to_load_this_file";

    private final GameServerStandIn server = new GameServerStandIn(80, new File("stubs/server-data"));
    /**
     * Synchronized because the listener may be called from the proxy's pool threads while the test
     * thread reads the list.
     */
    private final List<String> cookieChanges = Collections.synchronizedList(new ArrayList<String>());
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Created unbound here and bound in setUp. Its constructor can throw IOException, which is why
     * the test constructor declares it.
     */
    private final ServerSocket gate = new ServerSocket();
    private HttpProxy proxy;

    /**
     * Exists only to declare the IOException the ServerSocket field initializer can throw.
     */
    public HttpProxyTest() throws IOException {
    }

    @Before
    public void setUp() throws IOException {
        Application app = AppRun.device();
        server.start();

        // Files placed under the html cache folder are what CachedFilesProvider serves in place of
        // the server's copy.
        File cacheFolder = new File(app.getCacheDir(), "html");
        File cachedFile = new File(cacheFolder, "rich-client-stuff/css/local.css");
        cachedFile.getParentFile().mkdirs();
        Files.write(cachedFile.toPath(), "body { color: green; }".getBytes(StandardCharsets.UTF_8));

        Host game = new Host("localhost");
        MediatorsBuilder builder = new MediatorsBuilder()
                .setBoosters(new Boosters(new CachedFilesProvider(app, cacheFolder, game.getUrl()), null))
                .setGameHost(game).setProxiedHost(game).setUrlForErrors(URL_FOR_ERRORS);
        // Port 0 lets the system pick a free port. proxy.getUrl then carries that port.
        gate.bind(new InetSocketAddress(0));
        proxy = new HttpProxy(gate, builder, pool);
        // Each change is recorded as "new was old". A null old cookie prints as "null".
        proxy.setCookieCacheListener(new AuthCookieChangeListener() {
            public void authCookieHasChanged(String newAuthCookie, String oldAuthCookie) {
                cookieChanges.add(newAuthCookie + " was " + oldAuthCookie);
            }
        });
    }

    @After
    public void tearDown() {
        // The proxy stops first, so no pool thread is still forwarding when the pool and the
        // server go down.
        proxy.shutdown();
        pool.shutdownNow();
        server.stop();
    }

    @Test
    public void aCachedFileIsServedFromTheHtmlFolderAndAPageIsForwarded() throws IOException {
        // The body must equal what setUp wrote, which shows the file came from the cache folder
        // and not from the server.
        HttpURLConnection file = request("GET", "/rich-client-stuff/css/local.css", null);
        assertEquals(200, file.getResponseCode());
        assertEquals("body { color: green; }", body(file));

        HttpURLConnection page = request("GET", "/garden", null);
        assertEquals(200, page.getResponseCode());
        assertTrue(body(page).contains("<h1>My garden</h1>"));
    }

    @Test
    public void anErrorFromTheServerRedirectsToTheErrorPage() throws IOException {
        HttpURLConnection missing = request("GET", "/no-such-page", null);

        assertEquals(302, missing.getResponseCode());
        assertEquals(URL_FOR_ERRORS, missing.getHeaderField("Location"));
    }

    /** The cookie the WebView sends is the known one; a login cookie from the server is news only when it differs. */
    @Test
    public void onlyAChangedLoginCookieIsReported() throws IOException {
        // With no Cookie header the login cookie is new, giving "farmer was null". The next two
        // requests send login=farmer, once first and once in the middle, so the same cookie from
        // the server reports nothing.
        assertEquals(302, request("POST", "/login", null).getResponseCode());
        assertEquals(302, request("POST", "/login", "login=farmer; theme=dark").getResponseCode());
        assertEquals(302, request("POST", "/login", "lang=en; login=farmer; theme=dark").getResponseCode());

        assertEquals(Collections.singletonList("farmer was null"), cookieChanges);
    }

    /** A login cookie sent alone, so with no ";" after it, is the known one too. */
    @Test
    public void aLoginCookieSentAloneIsTheKnownOne() throws IOException {
        // Without a trailing ";" the value still reads as farmer, so the server's identical cookie
        // is no change.
        assertEquals(302, request("POST", "/login", "login=farmer").getResponseCode());

        assertEquals(Collections.emptyList(), cookieChanges);
    }

    /**
     * Redirects are not followed, so the test sees the proxy's own 302 and Location. POST needs
     * setDoOutput before the form body is written. The request is sent when the response code is
     * first read.
     */
    private HttpURLConnection request(String method, String path, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(proxy.getUrl() + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write("login=farmer&password=carrot".getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /**
     * Reads the whole response as UTF-8. getInputStream throws for error statuses, so this is only
     * called on 200 responses.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
