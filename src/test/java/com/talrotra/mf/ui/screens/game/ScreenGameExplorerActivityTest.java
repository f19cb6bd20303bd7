/*
 * Robolectric tests drive ScreenGameExplorerActivity against a GameServerStandIn on port 80 that
 * serves a copy of stubs/server-data made for each test. setUp seeds the HTML cache digest from
 * the server, opens the screen with the widget intent, and waits for the WebView's first URL. It
 * then makes the window visible and waits for a javascript: URL. Each test plays the page by
 * calling the MobileDevice JavaScriptBridge and the WebView's client directly, then checks
 * dialogs, toasts, started intents, overlay frame counts and, through reflection, the overlay's
 * scene and ambient scheduler. A handler on the server's logger holds sound downloads until
 * soundsServed is counted down, which keeps the app in its saving state.
 */
package com.talrotra.mf.ui.screens.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrotra.lib.game.cache.proxy.CachedFilesProvider;
import com.talrotra.lib.core.graphics.opengl.render.graph.SceneNode;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.scene.Scene;
import com.talrotra.lib.ui.explorer.parts.animation.AnimationsOverlay;
import com.talrotra.lib.ui.explorer.parts.script.JavaScriptBridge;
import com.talrotra.lib.ui.opengl.WebViewOverlaySurfaceView;
import com.talrotra.mf.DroidFarmApplication;
import com.talrotra.mf.R;
import com.talrotra.mf.ui.screens.preferences.ScreenPreferencesActivity;
import com.talrotra.mf.util.GameUtils;
import com.talrotra.run.AppRun;
import com.talrotra.stub.server.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The game screen as a widget button opens it (createGoToScreenIntent) with the game server
 * stand-in up. The WebView runs no pages here: the test sends the WebView's requests to the proxy
 * and plays the page's part on the MobileDevice bridge and the WebView's client.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenGameExplorerActivityTest {

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so a test that
     * rewrites server data (game.css below) leaves stubs/server-data and the other tests
     * untouched.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * The per-test copy the server serves; aChangedCacheOnTheServerIsDownloadedThroughTheRestart
     * writes into it while the server runs.
     */
    private File serverData;
    private GameServerStandIn server;
    private Application app;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    /**
     * Captured before the window is made visible, because the later reprocessing replaces the
     * WebView's last loaded URL with a javascript: one.
     */
    private String firstLoadedUrl;
    /** The content sync's sound downloads wait for this, so the app is saving content until a test lets them go. */
    private final CountDownLatch soundsServed = new CountDownLatch(1);
    /**
     * Logger.getLogger returns the one logger shared under this name in the JVM, so the level and
     * handler set here must be undone in tearDown.
     */
    private final Logger serverLog = Logger.getLogger(GameServerStandIn.class.getName());
    /**
     * Added to serverLog by AppRun.onLog; removing it in tearDown stops it from holding requests
     * in later tests that share the logger.
     */
    private Handler holdSounds;

    @Before
    public void setUp() throws Exception {
        serverData = temporary.newFolder("server-data");
        AppRun.copy(new File("stubs/server-data"), serverData);
        server = new GameServerStandIn(80, serverData);
        // FINE lets the server's request messages at that level reach the holdSounds handler.
        serverLog.setLevel(Level.FINE);
        // java.util.logging calls the handler in the thread that logs, so awaiting here holds that
        // sound request; the 30 s cap frees it even when a test never counts down.
        holdSounds = AppRun.onLog(serverLog, message -> {
            if (message.contains("/content/sounds/")) {
                soundsServed.await(30, TimeUnit.SECONDS);
            }
        });
        server.start();
        app = AppRun.device();
        // As the content update leaves it: the HTML cache has the server's digest.
        HttpURLConnection digest = (HttpURLConnection) new URL("http://localhost/api/staticResourcesDigest").openConnection();
        // With the server's own digest stored, the cache counts as current; a differing digest
        // makes the screen restart the app, as the changed-cache test shows.
        CachedFilesProvider.doUpdateCachedFilesDigest(app, digest.getHeaderField("Resources-Digest"));
        digest.disconnect();

        // Started as AppRun.start does, with the window shown only once the WebView has its first
        // page (it appears once the proxy is up): then the GL overlay gets ready and has the page
        // processed again.
        controller = Robolectric.buildActivity(ScreenGameExplorerActivity.class,
                ScreenGameExplorerActivity.createGoToScreenIntent(app, "/garden", false)).create().start().postCreate(null).resume();
        activity = controller.get();
        // The lambda assigns webView as a side effect of finding it in the decor view, so webView
        // is set once this returns true.
        assertTrue(AppRun.driveUntil(10000, () -> (webView = find(activity.getWindow().getDecorView(), WebView.class)) != null
                && lastLoadedUrl() != null));
        firstLoadedUrl = lastLoadedUrl();
        controller.visible();
        // Waiting for the javascript: URL makes every test start after the page has been processed
        // the second time.
        assertTrue(AppRun.driveUntil(10000, () -> lastLoadedUrl().startsWith("javascript:")));
    }

    @After
    public void tearDown() {
        // The activity is destroyed first, then held sound requests are released so none is still
        // waiting in the handler when the server stops; countDown on a zero latch does nothing.
        controller.pause().stop().destroy();
        soundsServed.countDown();
        serverLog.removeHandler(holdSounds);
        // A null level makes the shared logger inherit its parent's level again.
        serverLog.setLevel(null);
        server.stop();
    }

    @Test
    public void showsTheGardenThroughTheProxyAndAnswersThePage() throws Exception {
        String page = firstLoadedUrl;
        assertTrue(page, page.matches("http://[^/]+:\\d+/garden"));
        assertFalse(page.startsWith("http://localhost/"));

        HttpURLConnection garden = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, garden.getResponseCode());
        assertTrue(read(garden).contains("<h1>My garden</h1>"));

        // The same proxy passes API calls through; the login cookie is sent as a page would send
        // it.
        HttpURLConnection farmState = (HttpURLConnection) new URL(page.replace("/garden", "/api/farmStateApi")).openConnection();
        farmState.setRequestProperty("Cookie", "login=farmer");
        assertEquals(200, farmState.getResponseCode());
        assertTrue(read(farmState).contains("\"level\""));

        JavaScriptBridge mobileDevice = bridge();
        // The bridge takes URL-encoded JSON plus a tag; the dialog's message view shows the JSON's
        // text field.
        mobileDevice.showDialog(URLEncoder.encode("{\"title\":\"Wheel of fortune\",\"text\":\"You won a bag of seeds!\","
                + "\"buttonClose\":{\"text\":\"Thanks\"},\"buttonRedirect\":{\"text\":\"To the garden\",\"url\":\"/garden\"}}", "UTF-8"), "spin");
        AppRun.drive(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You won a bag of seeds!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // This decodes to the cut-off JSON {"text": and must show nothing, so the latest dialog is
        // still the one from before.
        mobileDevice.showDialog("%7B%22text%22%3A", "broken");
        AppRun.drive(100);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // A progress of 0.5 is shown as "50%" in the toast's secondaryProgress view.
        mobileDevice.showPopup(URLEncoder.encode("{\"kind\":0,\"millisecondsToShow\":0,\"progress\":0.5,"
                + "\"text\":\"Half of the beds are watered\",\"location\":0}", "UTF-8"), "watering");
        AppRun.drive(100);
        View popup = ShadowToast.getLatestToast().getView();
        assertEquals("Half of the beds are watered", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        assertEquals("50%", ((TextView) popup.findViewById(android.R.id.secondaryProgress)).getText().toString());
        mobileDevice.showPopup(URLEncoder.encode("{\"kind\":0,\"millisecondsToShow\":3000,\"progress\":-1,"
                + "\"text\":\"Seeds bought\",\"location\":0}", "UTF-8"), "bought");
        AppRun.drive(100);
        assertEquals("Seeds bought", ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString());

        // An action of the content's config.xml (downloaded from the server at the app's start, or at
        // the caching service's retry a minute later) vibrates.
        Config config = ((DroidFarmApplication) app).getGameScreensConfig();
        assertTrue(AppRun.driveUntil(70000, () -> config.getActionByNameOrNull("water") != null));
        mobileDevice.actionExecuted("water");
        // Robolectric's Vibrator shadow records the duration of the last vibrate call.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /**
     * The overlay draws only while something moves. A page's animations start once the WebView
     * has drawn the processed page (Android draws it; the test does here).
     */
    @Test
    public void anObjectAnimationPlaysOnTheOverlay() {
        WebViewOverlaySurfaceView overlay = find(activity.getWindow().getDecorView(), WebViewOverlaySurfaceView.class);
        // After 200 ms to settle, at most 2 frames in the next 300 ms shows the overlay is idle.
        AppRun.drive(200);
        long idle = overlay.getFrameNumber();
        AppRun.drive(300);
        assertTrue(overlay.getFrameNumber() - idle <= 2);

        JavaScriptBridge mobileDevice = bridge();
        // animateObjects is wrapped in processing start and end, as a page run calls them.
        mobileDevice.handlePageProcessingStart();
        mobileDevice.animateObjects("[{\"x\":40,\"y\":60,\"width\":64,\"height\":64,\"animationId\":\"water\","
                + "\"objectUid\":\"bed-1\",\"outerUid\":\"beds\",\"kind\":\"one_shot_water\",\"delay\":\"immediate\"}]");
        mobileDevice.handlePageProcessingEnd();
        AppRun.drive(100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        webView.draw(canvas);
        webView.draw(canvas);

        long started = overlay.getFrameNumber();
        AppRun.drive(300);
        // More than 5 frames in 300 ms shows the overlay draws continuously while the animation
        // plays.
        assertTrue(overlay.getFrameNumber() - started > 5);

        // It plays once (800 ms), then the overlay stops drawing again.
        AppRun.drive(1200);
        // The animation began before the 300 ms above, so after 1200 ms more at least 1500 ms have
        // passed, beyond its 800 ms.
        long ended = overlay.getFrameNumber();
        AppRun.drive(300);
        assertTrue(overlay.getFrameNumber() - ended <= 2);
    }

    /** While a page loads its icon animates; once the page is built while content is still saved, the saving icon shows; then the panel goes. */
    @Test
    public void theLoadingAndSavingIndicatorsShow() {
        View panel = activity.findViewById(R.screen_game.work_in_progress_panel);
        ImageView loading = (ImageView) activity.findViewById(android.R.id.progress);
        View saving = activity.findViewById(R.screen_game.saving_data_icon);

        // The client's onPageStarted, as the WebView would call it, raises the panel with the
        // loading icon.
        client().onPageStarted(webView, firstLoadedUrl, null);
        // isShown alone would pass for a view never laid out; width > 0 and a running
        // AnimationDrawable show the icon is really drawn and animating.
        assertTrue(AppRun.driveUntil(2000, () -> loading.isShown() && loading.getWidth() > 0
                && ((AnimationDrawable) loading.getDrawable()).isRunning()));
        assertFalse(saving.isShown());

        bridge().handlePageProcessingStart();
        // Sound downloads are still held, so content is still being saved when processing ends,
        // and the saving icon replaces the loading one.
        bridge().handlePageProcessingEnd();
        assertTrue(AppRun.driveUntil(2000, () -> saving.isShown() && saving.getWidth() > 0 && !loading.isShown()));

        // Releasing the held sound requests lets the saving finish, after which the panel slides
        // out.
        soundsServed.countDown();
        assertTrue(AppRun.driveUntil(10000, () -> !panel.isShown()));

        // A page that starts while the panel still slides out keeps it up.
        client().onPageStarted(webView, firstLoadedUrl, null);
        assertTrue(AppRun.driveUntil(2000, panel::isShown));
        bridge().handlePageProcessingEnd();
        // Running the main looper task by task stops as soon as the slide-out starts, so the next
        // onPageStarted lands during the animation, not after it.
        while (!panel.getAnimation().hasStarted()) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        client().onPageStarted(webView, firstLoadedUrl, null);
        AppRun.drive(1000);
        assertTrue(panel.isShown() && ((AnimationDrawable) loading.getDrawable()).isRunning());
    }

    /** A tappable object (as the garden declares its water) loops its idle scene on the overlay and carries a progress indicator while its ajax request runs. */
    @Test
    public void aTappableObjectLoopsAndShowsItsAjaxProgress() throws Exception {
        JavaScriptBridge mobileDevice = bridge();
        mobileDevice.handlePageProcessingStart();
        // The url field makes the object tappable; its uid "well" names the progress indicator
        // node below.
        mobileDevice.animateObjects("[{\"x\":120,\"y\":60,\"width\":64,\"height\":64,\"animationId\":\"water\","
                + "\"objectUid\":\"well\",\"outerUid\":\"well\",\"url\":\"/garden\",\"delay\":\"immediate\"}]");
        mobileDevice.handlePageProcessingEnd();
        AppRun.drive(100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        webView.draw(canvas);
        webView.draw(canvas);
        // The node takes the name of the animationId, "water".
        assertTrue(AppRun.driveUntil(2000, () -> sceneNodes().contains("water")));
        android.os.Handler ambientTicks = ambientTicks();
        // A pending message with what 0 is a scheduled ambient tick.
        assertTrue(ambientTicks.hasMessages(0));

        // Ambient animations pause while the request runs, and go on after it.
        mobileDevice.ajaxStarted("{\"uid\":\"well\"}");
        // The indicator's node name is "progress_indicator" followed by the object's uid.
        assertTrue(AppRun.driveUntil(2000, () -> sceneNodes().contains("progress_indicatorwell")));
        assertFalse(ambientTicks.hasMessages(0));
        mobileDevice.ajaxFinished("{\"uid\":\"well\",\"status\":\"success\",\"kind\":\"action\",\"name\":\"water\"}");
        assertTrue(AppRun.driveUntil(2000, () -> !sceneNodes().contains("progress_indicatorwell")));
        assertTrue(ambientTicks.hasMessages(0));
    }

    @Test
    public void aFailedPageShowsTheErrorPageWhoseRetryLinkLoadsItAgain() {
        String fishing = firstLoadedUrl.replace("/garden", "/fishing");
        // ERROR_CONNECT makes the screen load its plain error page, the page_location_plain_error
        // string, in place of the failed URL.
        client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "failed", fishing);
        assertEquals(app.getString(R.string.page_location_plain_error), lastLoadedUrl());

        followLink("mferma://retry_last_failed_page");
        // The retry link reloads the failed /fishing URL, not the first loaded /garden.
        assertEquals(fishing, lastLoadedUrl());
    }

    @Test
    public void aPaymentLinkReachesThePurchases() {
        // The gateway parameter is URL-encoded here and is stored decoded.
        followLink("mferma://issue_payment?payment_gateway=http%3A%2F%2Flocalhost%2Fapi%2FpaymentGateway"
                + "&game_id=1&user_id=farmer&item_to_purchase_id=coins_100");

        // Mode 0 is Context.MODE_PRIVATE.
        assertEquals("http://localhost/api/paymentGateway", app.getSharedPreferences("com.talrotra.lib.billing.facade.Config", 0)
                .getString("payment_gateway_url", null));
    }

    @Test
    public void anInviteLinkSharesItsText() {
        followLink("mferma://issue_friend_invite?text=Come%20and%20farm%20with%20me");

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Come and farm with me", share.getStringExtra(Intent.EXTRA_TEXT));

        // %25 and %2B decode once to "%" and "+", so "Get%20100%25%20more%2B" must become "Get
        // 100% more+", not be decoded a second time.
        followLink("mferma://issue_friend_invite?text=Get%20100%25%20more%2B");
        assertEquals("Get 100% more+", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theWirelessSettingsLinkOpensTheSettings() {
        followLink("mferma://open_wireless_settings");

        // The link opens the general settings action, not a wireless-specific one.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void anSmsLinkOpensTheMessagingApp() {
        // An sms: link is not the app's own scheme, so the client starts the messaging intent
        // itself.
        assertTrue(client().shouldOverrideUrlLoading(webView, "sms:+100200300?body=Come and farm"));

        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // "sms:+100200300?body=Come and farm" becomes data sms:100200300, without the plus and the
        // query, and the body moves into the sms_body extra.
        assertEquals(Uri.parse("sms:100200300"), sms.getData());
        assertEquals("Come and farm", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aLinkNoAppCanOpenIsIgnored() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException from
        // startActivity when nothing resolves the intent; the client must still claim the link and
        // the screen must not finish.
        shadowOf(app).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, "market://details?id=com.talrotra.mf"));
        assertFalse(activity.isFinishing());
    }

    /** A page whose digest differs from the stored one restarts the app, and the home screen downloads the changed file. */
    @Test
    public void aChangedCacheOnTheServerIsDownloadedThroughTheRestart() throws Exception {
        // The new CSS is 20 bytes, the length awaited below.
        Files.write(new File(serverData, "html/rich-client-stuff/css/game.css").toPath(), "body { color: red; }".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection garden = (HttpURLConnection) new URL(firstLoadedUrl).openConnection();
        // Asking for the response code makes the request go through the proxy, where the changed
        // digest is seen.
        garden.getResponseCode();
        garden.disconnect();
        // Finishing the screen is the restart.
        assertTrue(AppRun.driveUntil(5000, () -> activity.isFinishing()));

        // The next started activity is the home screen the restart opens.
        ActivityController<? extends Activity> home = AppRun.start(shadowOf(app).getNextStartedActivity());
        File css = new File(GameUtils.getHtmlCachePath(), "rich-client-stuff/css/game.css");
        try {
            // Polling on the length waits until the whole 20-byte file is written before reading
            // it.
            assertTrue(AppRun.driveUntil(20000, () -> css.length() == 20));
            assertEquals("body { color: red; }", new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8));
        } finally {
            // The home screen is destroyed even when the download check fails.
            home.pause().stop().destroy();
        }
    }

    @Test
    public void theMenuOpensHomeHelpAndSettings() throws Exception {
        // The proxy's root, scheme host and port without a path, to which the menu's pages are
        // relative.
        String proxy = firstLoadedUrl.replace("/garden", "");

        assertTrue(shadowOf(activity).clickMenuItem(R.id.screen_game_menu_home));
        // Home loads the proxy root, served by the server as the new-game page.
        assertEquals(proxy, lastLoadedUrl());
        HttpURLConnection home = (HttpURLConnection) new URL(lastLoadedUrl()).openConnection();
        assertEquals(200, home.getResponseCode());
        assertTrue(read(home).contains("<h1>New game</h1>"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.screen_game_menu_help));
        assertEquals(proxy + "/help/gid", lastLoadedUrl());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.screen_game_menu_preferences));
        // Preferences opens a separate activity instead of loading a page.
        assertEquals(ScreenPreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromAnExternalSiteReturnsToTheGame() {
        String garden = firstLoadedUrl;
        client().onPageStarted(webView, garden, null);
        // An external page after the garden makes back return to the game's last page.
        client().onPageStarted(webView, "http://example.com/news", null);

        activity.onBackPressed();

        assertFalse(activity.isFinishing());
        // Back loads the garden again instead of finishing the screen.
        assertEquals(garden, lastLoadedUrl());
    }

    /** A link of the page as the WebView's client gets it; Android hands an own-scheme one back to this screen. */
    private void followLink(String url) {
        // The client must claim the link by returning true; the intent it starts carries the link
        // unchanged.
        assertTrue(client().shouldOverrideUrlLoading(webView, url));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(url), view.getData());
        // newIntent delivers the link to the running screen as Android would, and 100 ms of
        // driving lets it act.
        controller.newIntent(view);
        AppRun.drive(100);
    }

    private String lastLoadedUrl() {
        // The shadow records every loadUrl, javascript: URLs included.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The names of the graphs placed in the overlay's scene. */
    private List<String> sceneNodes() {
        try {
            Field overlay = ScreenGameExplorerActivity.class.getDeclaredField("animationsOverlay");
            overlay.setAccessible(true);
            // The screen's animationsOverlay field is read by reflection to reach its scene.
            Scene scene = ((AnimationsOverlay) overlay.get(activity)).getScene();
            Field nodes = Scene.class.getDeclaredField("instancedNodes");
            Field lock = Scene.class.getDeclaredField("queuesLock");
            nodes.setAccessible(true);
            lock.setAccessible(true);
            List<String> names = new ArrayList<>();
            // The names are copied out while holding the scene's queuesLock, so the map is not
            // iterated outside that lock and the lock is held only for the copy.
            synchronized (lock.get(scene)) {
                for (SceneNode node : ((Map<SceneNode, ?>) nodes.get(scene)).keySet()) {
                    names.add(node.getName());
                }
            }
            return names;
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test as an assertion rather than as an
            // unchecked error.
            throw new AssertionError(e);
        }
    }

    /** The scheduler of the overlay's ambient animations: it holds a tick while they are scheduled. */
    private android.os.Handler ambientTicks() throws ReflectiveOperationException {
        Object holder = activity;
        // Each name is looked up with getDeclaredField on the holder's runtime class, so every
        // field must be declared on that exact class, not inherited.
        for (String name : new String[] {"animationsOverlay", "animator", "ambientAnimationsPlayer", "scheduler"}) {
            Field field = holder.getClass().getDeclaredField(name);
            field.setAccessible(true);
            holder = field.get(holder);
        }
        return (android.os.Handler) holder;
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private JavaScriptBridge bridge() {
        // "MobileDevice" is the name the screen registers its bridge under.
        return (JavaScriptBridge) shadowOf(webView).getJavascriptInterface("MobileDevice");
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // The whole body is read as UTF-8; try-with-resources closes the stream.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Depth-first search in child order: it returns the first view of the type, the view itself
     * included, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
