/*
 * Hosts a game's web pages inside an Android activity. It builds a WebView in a frame container,
 * sends page loads through a cache/proxy object, and turns links in the app's own URL scheme into
 * purchases, sharing, settings or retries. The host activity calls the constructor, then any
 * optional configuration, then onCreate, and then forwards onResume, onPause, onNewIntent and
 * onDestroy. onCreate builds analytics, purchases, the proxy, local state and screens, then the
 * container and progress panel; onNewIntent then creates the WebView and its client and loads the
 * first page. Several public methods throw, or do nothing, until onCreate has filled the shared
 * fields they read.
 */
package com.talrotra.lib.ui.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talrotra.lib.billing.facade.InAppPurchases;
import com.talrotra.lib.core.audio.SoundsPlayer;
import com.talrotra.lib.game.AmbientSoundsConfig;
import com.talrotra.lib.game.GameCommons;
import com.talrotra.lib.game.GameScreens;
import com.talrotra.lib.game.LocalGameState;
import com.talrotra.lib.game.ServerPollingService;
import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.game.cache.async.optional.ContentCachingService;
import com.talrotra.lib.game.cache.async.optional.ContentCachingServiceConnection;
import com.talrotra.lib.game.cache.proxy.CachedFilesProvider;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.game.screen.Screen;
import com.talrotra.lib.ui.ActivityCommons;
import com.talrotra.lib.ui.explorer.parts.cache.Builder;
import com.talrotra.lib.ui.explorer.parts.cache.CacheThroughProxy;
import com.talrotra.lib.ui.explorer.parts.cache.GameExplorerController;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsAdapter;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsListener;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsListeners;
import com.talrotra.lib.ui.explorer.parts.script.JavaScriptBridge;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.MountUnmountListener;
import com.talrotra.lib.utils.SdCardMountUnmountDetector;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.delegate.Code1;
import com.talrotra.lib.utils.delegate.Code3;
import com.talrotra.lib.utils.delegate.Func0Float;
import com.talrotra.lib.utils.delegate.Func2Bool;
import com.talrotra.lib.utils.delegate.NullCode0;
import com.talrotra.lib.utils.delegate.UIThreadCode0;
import com.talrotra.lib.utils.http.Host;
import com.talrotra.lib.utils.http.UriUtils;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class GameExplorer
{
	/**
	 * Request code used when the menu launches the preferences screen with startActivityForResult.
	 */
	private static final int REQUEST_PREFERENCES = 1;
	/**
	 * Label attached to most analytics events sent from this class and passed to commons.onCreate.
	 */
	public static final String EVENTS_LABEL = "GameExplorer";

	private static final String LOG_TAG = GameExplorer.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_TAG);

	/**
	 * Intent extra keys. The constructor builds each one by putting the host app's package name in
	 * front of an EXTRA_SUFFIX constant, so every app that embeds this class gets its own keys.
	 */
	public final String extraAbsoluteUrlToShow;
	public final String extraCameFromHomeScreenFlag;
	public final String extraHomeScreenClass;
	public final String extraPageToShow;
	/**
	 * Binds ContentCachingService in onResume; the binding is released in onPause.
	 */
	private final Intent cachingServiceIntent;

	private final Activity context;
	private CacheThroughProxy cacheThroughProxy;
	private final ActivityCommons commons;
	private FrameLayout.LayoutParams layoutParams;
	private View webViewOverlay;
	/**
	 * Reusable buffer handed to UriUtils.getHierarchicalPart whenever a URL is trimmed for a
	 * reload, instead of allocating a new one each time.
	 */
	private final StringBuilder uriFormatter;

	private final SdCardMountUnmountDetector mountUnmountDetector;
	/**
	 * While non-null, a cache update launched by cacheUpdateDelegate is pending. Later digest
	 * mismatches then skip the delegate until reloadUrlTriedOnCacheExpired clears this field.
	 */
	private String urlTriedOnCacheExpired;
	private WebViewUrlNavigation webViewClient;

	private final Intent startPreferencesScreenIntent;
	private UsageTracker usageTracker;
	private InAppPurchases inAppPurchases;
	private LocalGameState gameLocalState;
	private GameScreens gameScreens;
	private final GameExplorerResources resources;
	private FrameLayout webViewCompositeContainer;
	private WebViewWithCurtains webView;
	private JavaScriptBridge javaScriptBridge;
	private ProgressPanel progressPanelController;
	private GameScreenEventsListeners gameScreenEventsListeners;
	/**
	 * External render delegates, replaced through the setters. The two final wrappers below are
	 * handed to the web view client and read these fields each time they run, so a setter called
	 * after the WebView exists still takes effect.
	 */
	private Code0 externalOnBeforePageRenderComplete;
	private Code0 externalOnAfterPageRenderComplete;
	private final Code0 onBeforePageRenderComplete;
	private final Code0 onAfterPageRenderComplete;
	private final ContentCachingServiceConnection cachingServiceConnection;
	private UIThreadCode0 cacheUpdateDelegate;
	private Code0 cacheExpiredListener;

	/**
	 * Static page loaded straight into the WebView when the cache digest mismatches and no update
	 * delegate is registered.
	 */
	private static final String CACHE_EXPIRED_DEFAULT_MESSAGE =
			"<html><body><div style='text-align: center;'>" +
					"<h2><br>Sorry, the app cache has expired :( Please restart the app.</h2></div></body></html>";

	/**
	 * Asset path given to the proxy builder as its URL for HTTP errors, and to the web view client
	 * as a URL to ignore.
	 */
	private static final String FAKE_URL_FOR_HTTP_ERRORS =
			"file:///android_asset/web_view_must_fail_to_load_this_file";

	/**
	 * Name under which the JavaScript bridge is exposed to page scripts; onDestroy binds this same
	 * name to a bare Object.
	 */
	public static final String JAVA_SCRIPT_INTERFACE_NAME =
			"MobileDevice";

	private Host gameHost;
	private String ownUrlScheme;
	private String gameServerUrl;

	public static final int MUSIC_TRACK_DO_NOTHING = 0;
	public static final int MUSIC_TRACK_STOP = -1;

	/**
	 * SharedPreferences file for this class. onPause writes the last visited URL there,
	 * refreshPageAfterFail reads it back, and setupWebView stores the final user agent there.
	 */
	public static final String PREFERENCES_FILE = "com.talrotra.lib.ui.explorer.preferences";
	public static final String PREFERENCE_RECORD_LAST_VISITED_URL = PREFERENCES_FILE +
			".last_visited_url";
	public static final String PREFERENCE_RECORD_USER_AGENT = PREFERENCES_FILE + ".user_agent";
	public static final String EXTRA_SUFFIX_LAUNCHED_DIRECTLY = ".extras.launched_directly";
	public static final String EXTRA_SUFFIX_PAGE_TO_SHOW = ".extras.page_to_show";
	public static final String EXTRA_SUFFIX_ABSOLUTE_URL_TO_SHOW = ".extras.absolute_to_show";
	public static final String EXTRA_SUFFIX_HOME_SCREEN_CLASS =
			".ui.screens.game.extras.home_screen_class";
	public static final String EXTRA_SUFFIX_CAME_FROM_HOME_SCREEN_FLAG =
			".ui.screens.game.extras.came_from_home_screen_flag";
	private String userAgent = null;
	/**
	 * These two flags choose the Builder mode in onCreate. With tunneling off the mode is
	 * PROXY_WITH_CACHE. With tunneling on it is TUNNELING_PROXY when a proxy is wanted and
	 * DO_NOT_PROXY otherwise.
	 */
	private boolean tunnelingMode = false;
	private boolean proxyInTunnelingMode = true;

	/**
	 * Read only when setupWebViewClient first creates the client, which is why
	 * autoDetectPageBuildEnd refuses calls after that point.
	 */
	private boolean gameDoesNotReportPageBuildEvents = false;
	private boolean switchOffPagesPreloading = false;

	/**
	 * Checks its arguments, sets the final fields and the package-based extra keys, and prepares
	 * the SD card detector. It does not touch the view hierarchy, the WebView or the proxy; all of
	 * that waits for onCreate.
	 */
	public GameExplorer(final Activity activity, final GameExplorerResources resources)
	{
		// Both external delegates start as no-op objects, so the wrappers below can invoke them
		// without null checks.
		externalOnBeforePageRenderComplete = NullCode0.INSTANCE;
		externalOnAfterPageRenderComplete = new NullCode0();
		// Stable wrappers handed to the web view client; each forwards to whatever external
		// delegate is current when it runs.
		onBeforePageRenderComplete = new Code0() {

			@Override
			public void invoke()
			{
				externalOnBeforePageRenderComplete.invoke();
			}

		};
		onAfterPageRenderComplete = new Code0() {

			@Override
			public void invoke()
			{
				externalOnAfterPageRenderComplete.invoke();
			}

		};
		cacheExpiredListener = new NullCode0();
		javaScriptBridge = null;
		progressPanelController = null;
		gameScreenEventsListeners = null;
		cachingServiceConnection = new ContentCachingServiceConnection();
		cacheUpdateDelegate = null;
		urlTriedOnCacheExpired = null;
		gameHost = null;
		ownUrlScheme = null;
		gameServerUrl = null;
		uriFormatter = new StringBuilder();
		usageTracker = null;
		inAppPurchases = null;
		gameLocalState = null;
		gameScreens = null;
		webViewCompositeContainer = null;
		layoutParams = null;
		webViewOverlay = null;
		webView = null;
		webViewClient = null;

		if(activity == null)
		{
			throw new IllegalArgumentException("'activity' must be non-null reference");
		}

		if(resources == null)
		{
			throw new IllegalArgumentException("'resources' must be non-null reference");
		}

		// Rejects resources that fail their own completeness check before any getter on them is
		// used.
		if(!resources.checkAllFieldsAreSet())
		{
			throw new IllegalArgumentException("Not all ids were set up in 'resources'");
		}

		this.context = activity;

		this.resources = resources;

		commons = new ActivityCommons(activity, resources.getSoundPoolsCapacity());

		// For example, package "com.example.game" gives extraPageToShow
		// "com.example.game.extras.page_to_show".
		final String thisPackageName = activity.getPackageName();
		extraPageToShow = thisPackageName + EXTRA_SUFFIX_PAGE_TO_SHOW;
		extraAbsoluteUrlToShow = thisPackageName + EXTRA_SUFFIX_ABSOLUTE_URL_TO_SHOW;
		extraHomeScreenClass = thisPackageName + EXTRA_SUFFIX_HOME_SCREEN_CLASS;
		extraCameFromHomeScreenFlag = thisPackageName + EXTRA_SUFFIX_CAME_FROM_HOME_SCREEN_FLAG;

		startPreferencesScreenIntent = new Intent(activity, resources.getPreferencesActivityClass());

		cachingServiceIntent = new Intent(context, ContentCachingService.class);

		ownUrlScheme = resources.getAppUrlScheme();

		// The detector is registered in onResume and unregistered in onPause; only an unmount
		// produces a visible reaction, a long toast.
		mountUnmountDetector = new SdCardMountUnmountDetector(activity);
		mountUnmountDetector.setListener(new MountUnmountListener() {

			@Override
			public void sdCardMounted()
			{

			}

			@Override
			public void sdCardUnMounted()
			{
				Toast.makeText(context, resources.getIdStringNoSdCardError(),
						       Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * When set, a cache digest mismatch runs this delegate instead of showing the static expiry
	 * page.
	 */
	public final void setCacheUpdateDelegate(final UIThreadCode0 delegate)
	{
		cacheUpdateDelegate = delegate;
	}

	/**
	 * Must be called before the web view client exists, which means before onCreate, because the
	 * flag is only read when the client is created.
	 */
	public final void autoDetectPageBuildEnd()
	{
		if(webViewClient != null)
		{
			throw new IllegalStateException(
					"the method could not be called after WebView client had had been created");
		}
		gameDoesNotReportPageBuildEvents = true;
	}

	/**
	 * Must be called before onCreate, because the proxy mode is fixed when the proxy is built
	 * there; a non-null cacheThroughProxy shows that onCreate has already run.
	 */
	public final void useTunnelingMode(final boolean withProxy)
	{
		if(cacheThroughProxy != null)
		{
			throw new IllegalStateException("call this BEFORE onCreate");
		}

		tunnelingMode = true;
		proxyInTunnelingMode = withProxy;
	}

	/**
	 * Makes onCreate pass null preloader parameters to the proxy builder instead of the resources
	 * object.
	 */
	public final void switchOffPagesPreloading()
	{
		if(cacheThroughProxy != null)
		{
			throw new IllegalStateException("call this BEFORE onCreate");
		}

		switchOffPagesPreloading = true;
	}

	/**
	 * Works before or after onCreate. Once the container exists the view is added on top at once;
	 * otherwise it is only stored and instantiateWebView adds it later. A WebViewOverlay also gets
	 * an OverlayScroller so it follows the page's scrolling. Only one overlay is allowed until
	 * removeWebViewOverlay clears it.
	 */
	public final void setWebViewOverlay(final View view)
	{
		if(webViewOverlay != null)
		{
			throw new IllegalStateException("overlay has already been set");
		}

		webViewOverlay = view;
		if(webViewCompositeContainer != null)
		{
			if(view instanceof WebViewOverlay)
			{
				webView.setRenderCallback(new OverlayScroller((WebViewOverlay) view));
			}

			webViewCompositeContainer.addView(view, layoutParams);
		}
		else
		{
			webViewOverlay = view;
		}
	}

	public final boolean webViewHasOverlay()
	{
		return webViewOverlay != null;
	}

	/**
	 * Dereferences the container and the WebView, so it needs onCreate to have run.
	 */
	public final void removeWebViewOverlay(final View view)
	{
		webViewCompositeContainer.removeView(view);
		webViewOverlay = null;
		webView.setRenderCallback(null);
	}

	/**
	 * Forwards to the web view client, which exists only after onCreate.
	 */
	public final void setCustomErrorsProcessor(
			final Code3<WebView, String, String> customErrorsProcessor)
	{
		if(webViewClient == null)
		{
			throw new IllegalStateException("onCreate has nod been called");
		}

		webViewClient.setCustomErrorsProcessor(customErrorsProcessor);
	}

	public final void setOnPageProcessingFinished(final Code0 onPageProcessingFinished)
	{
		if(webViewClient == null)
		{
			throw new IllegalStateException("onCreate has nod been called");
		}

		webViewClient.setOnPageProcessingFinished(onPageProcessingFinished);
	}

	/**
	 * Returns null until the client has recorded a visited URI.
	 */
	public final String getLastVisitedUrl()
	{
		if(webViewClient == null)
		{
			throw new IllegalStateException("onCreate has nod been called");
		}

		final Uri lastVisitedUri = webViewClient.getLastVisitedUri();
		return lastVisitedUri == null ? null : lastVisitedUri.toString();
	}

	/**
	 * Same as the full overload with no screens callback.
	 */
	public final void onCreate(final ExecutorService threadPool, final ServerSocket gateSocket,
	                           final Config gameScreensConfig,
	                           final AmbientSoundsConfig ambientSoundsConfig,
	                           final String googleAnalyticsCode)
	{
		onCreate(threadPool, gateSocket, gameScreensConfig, ambientSoundsConfig, googleAnalyticsCode,
		         null);
	}

	/**
	 * The order here matters. The usage tracker comes first because purchases, the user agent and
	 * the proxy builder need it. composeUserAgent needs both gameHost and the tracker. gameScreens
	 * must exist before onNewIntent, since the bridge and client setup read its listeners. The
	 * container and progress panel are created before onNewIntent because the WebView is added to
	 * the container and the client takes the panel. The URL processors at the end need the client
	 * that onNewIntent creates.
	 */
	public final void onCreate(final ExecutorService threadPool, final ServerSocket gateSocket,
	                           final Config gameScreensConfig,
	                           final AmbientSoundsConfig ambientSoundsConfig,
	                           final String googleAnalyticsCode, final Code1<GameScreens> callback)
	{
		commons.onCreate(googleAnalyticsCode, EVENTS_LABEL, resources.getGameVersionDescription());
		usageTracker = commons.getUsageTracker();
		inAppPurchases = new InAppPurchases(context, threadPool, usageTracker,
		                                    resources.getInAppPurchasesTexts());

		gameHost = new Host(resources.getGameHost());
		gameServerUrl = gameHost.getUrl();

		composeUserAgent();
		// For example, tunnelingMode true with proxyInTunnelingMode false gives DO_NOT_PROXY.
		Builder.Mode proxyMode = Builder.Mode.PROXY_WITH_CACHE;
		if(tunnelingMode)
		{
			proxyMode = proxyInTunnelingMode ? Builder.Mode.TUNNELING_PROXY : Builder.Mode.DO_NOT_PROXY;
		}
		final Builder cacheThroughProxyBuilder =
				new Builder().setContext(context).setUsageTracker(usageTracker)
						.setThreadPool(threadPool).setLocalHost(gateSocket).setGameHost(gameHost)
						.setStringIdProxyCreationFailureMessage(resources.getIdStringNoCacheError())
						.setBaseCacheFolder(resources.getBaseCacheFolder()).setMode(proxyMode)
						.setPreloaderParams(switchOffPagesPreloading ? null : resources)
						.setUrlForHttpErrors(FAKE_URL_FOR_HTTP_ERRORS);
		cacheThroughProxy = cacheThroughProxyBuilder.make();
		cacheThroughProxy.setGameExplorerController(new GameExplorerController() {

			@Override
			public void handleCacheDigestMismatch(final ExecutorService threadPool,
			                                      final String lastTriedUrl)
			{
				usageTracker.trackEvent("app.system", "cache expiration", EVENTS_LABEL);
				cacheExpiredListener.invoke();
				if(cacheUpdateDelegate == null)
				{
					LOG.info("cache expired while on game screen: aborting game session");
					stopPageLoadingAndClear();
					webView.loadData(CACHE_EXPIRED_DEFAULT_MESSAGE, "text/html", "UTF-8");
				}
				else
				{
					if(urlTriedOnCacheExpired == null)
					{
						LOG.info("cache expired while on game screen: launching update");
						urlTriedOnCacheExpired = lastTriedUrl;
						cacheUpdateDelegate.invoke();
					}
				}
			}

			@Override
			public void handleCookieChange(final String newAuthCookie,
			                               final String oldAuthCookie)
			{
				final Class serviceClass = resources.getGameServerPollingService();
				if(serviceClass != null)
				{
					final Intent intent =
							ServerPollingService.createServerPollIntent(context, serviceClass);
					intent.putExtra("com.talrotra.lib.intents.extras.delayed",
					                oldAuthCookie == null && newAuthCookie != null);
					context.startService(intent);
				}
			}
		});

		gameLocalState = new LocalGameState(context, gameServerUrl);

		gameScreens =
				new GameScreens(context, gameScreensConfig, resources.getIdDefaultMusicTrack(),
				                ambientSoundsConfig);

		// Lets the caller adjust the screens before the bridge and the client read their
		// listeners.
		if(callback != null)
		{
			callback.invoke(gameScreens);
		}

		showMainUI();
		final View workInProgressPanel = context.findViewById(resources.getIdWorkInProgressPanel());
		final View savingDataPanel = context.findViewById(resources.getIdIconDataSaving());
		final View pageLoadingPanel = context.findViewById(resources.getIdIconPageLoading());
		// The loading indicator is the child with id android.R.id.progress inside the page loading
		// panel; the panel also listens to the caching service connection.
		progressPanelController =
				new ProgressPanel(context, workInProgressPanel, savingDataPanel, null,
				                  pageLoadingPanel,
				                  (ImageView) pageLoadingPanel.findViewById(android.R.id.progress));
		cachingServiceConnection.addListener(progressPanelController);

		// Creates the WebView and webViewClient and loads the first page; the processors added
		// below need that client.
		onNewIntent(threadPool);

		final Code0 onNewUrl = resources.getOnNewUrlListener();
		if(onNewUrl != null)
		{
			// Only notifies the listener; returning false means the URL is not reported as
			// handled.
			webViewClient.addCustomUrlsProcessor(new Func2Bool<WebView, String>() {
				@Override
				public boolean invoke(final WebView view, final String url)
				{
					onNewUrl.invoke();
					return false;

				}
			});
		}

		final UrlChecker needRedirectOnHomeScreen = resources.getHomeScreenRedirectChecker();
		// When the home screen checker accepts a URL, it stops loading, finishes this activity and
		// returns true. If the launch intent lacks the came-from-home flag, it also starts the
		// home screen class stored in the intent, with SINGLE_TOP set and the splash extra false.
		webViewClient.addCustomUrlsProcessor(new Func2Bool<WebView, String>() {

			@Override
			public boolean invoke(final WebView webView, final String url)
			{
				if((needRedirectOnHomeScreen != null) &&
						needRedirectOnHomeScreen.isUrlAccepted(url))
				{
					usageTracker.trackEvent("click.link", "link exit", EVENTS_LABEL);
					needRedirectOnHomeScreen.onUrlProcessed();
					stopPageLoadingAndClear();
					context.finish();
					final Intent intent = context.getIntent();
					if(!intent.getBooleanExtra(extraCameFromHomeScreenFlag, false))
					{
						@SuppressWarnings("unchecked")
						final Class<? extends Activity> clazz =
								(Class<? extends Activity>) intent
										.getSerializableExtra(extraHomeScreenClass);
						if(clazz != null)
						{
							final Intent startIntent = new Intent(context, clazz);
							startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startIntent.putExtra(context.getPackageName() + ".util.extras.show_splash",
							                     false);
							context.startActivity(startIntent);
						}
					}

					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Built only once per instance; setupWebView appends the result to the WebView's default user
	 * agent.
	 */
	private void composeUserAgent()
	{
		if(userAgent == null)
		{
			userAgent =
					GameCommons.getUserAgent(context, gameHost.getName(),
					                         resources.getIdStringGameShortcut(),
					                         resources.getUserAgentOptions());

			usageTracker.trackInfo("UserAgent", userAgent);
		}
	}

	public final void onNewIntent(final ExecutorService threadPool)
	{
		cacheThroughProxy.restartProxyIfStopped(threadPool);

		final Intent intent = context.getIntent();

		if(intent.getBooleanExtra(context.getPackageName() + EXTRA_SUFFIX_LAUNCHED_DIRECTLY, false))
		{
			usageTracker.trackEvent("app.component.launch", EVENTS_LABEL + ": direct launch");
		}

		if(webView == null)
		{
			createWebView();
		}

		final Uri uri = intent.getData();

		if(Intent.ACTION_VIEW.equals(intent.getAction()) && (uri != null) &&
				ownUrlScheme.equalsIgnoreCase(uri.getScheme()))
		{
			handleInAppIntent(intent);
		}
		else
		{
			handleGenericIntent(intent);
		}
	}

	private void handleInAppIntent(final Intent intent)
	{
		final Uri uri = intent.getData();

		final String authority =
				uri.getAuthority() == null ? null : uri.getAuthority().toLowerCase();

		if("retry_last_failed_page".equals(authority))
		{
			usageTracker.trackEvent("app.component.launch", EVENTS_LABEL + ": retry after fail");

			refreshPageAfterFail();
		}
		else if("open_wireless_settings".equals(authority))
		{
			usageTracker.trackEvent("app.component.launch", "open wireless settings", EVENTS_LABEL);
			AndroidSystemUtils.openWirelessSettings(context);
		}
		else if("issue_payment".equals(authority))
		{
			usageTracker.trackEvent("app.component.launch", "payment", EVENTS_LABEL);

			// getQueryParameter already decodes once; URLDecoder then decodes the value a second
			// time.
			final String paymentGatewayUrl =
					URLDecoder.decode(uri.getQueryParameter("payment_gateway"));
			final String gameId = uri.getQueryParameter("game_id");
			final String userId = uri.getQueryParameter("user_id");
			final String itemToPurchaseId = uri.getQueryParameter("item_to_purchase_id");

			inAppPurchases.issuePurchase(paymentGatewayUrl, gameId, userId, itemToPurchaseId);
		}
		else if("issue_friend_invite".equals(authority))
		{
			usageTracker.trackEvent("app.component.launch", "share", EVENTS_LABEL);

			final String shareText = uri.getQueryParameter("text");

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			// A string id of 0 means no subject is set; in the same way, the chooser is used only
			// when a question string id is set.
			if(resources.getIdStringShareSubject() != 0)
			{
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				                     context.getString(resources.getIdStringShareSubject()));
			}

			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			if(resources.getIdStringShareQuestion() == 0)
			{
				context.startActivity(shareIntent);
			}
			else
			{
				context.startActivity(Intent.createChooser(shareIntent,
				                                           context.getString(resources
						                                                             .getIdStringShareQuestion())));
			}
		}
		else
		{
			final String message = "unknown authority for " + ownUrlScheme + " url scheme";

			usageTracker.trackEvent("exception.expected", message);
			LOG.warning(message);
		}
	}

	private void handleGenericIntent(final Intent intent)
	{
		String pagePath;
		String absoluteUrl;
		if(Intent.ACTION_VIEW.equals(intent.getAction()) && (intent.getData() != null))
		{
			final String fullUrlStr = intent.getData().toString();
			pagePath = fullUrlStr.substring((ownUrlScheme + "://").length());
			absoluteUrl = null;
		}
		else
		{
			pagePath = AndroidSystemUtils.getStringExtra(context, extraPageToShow, "");
			absoluteUrl = AndroidSystemUtils.getStringExtra(context, extraAbsoluteUrlToShow, null);
			if((absoluteUrl != null) && !isWebUrl(absoluteUrl))
			{
				LOG.warning("absolute URL with unsupported scheme came with intent: ignored");
				absoluteUrl = null;
			}
		}

		if((pagePath != null) && (absoluteUrl != null))
		{
			LOG.severe("both absolute and relative URLs came with intent: absolute will be used");
		}

		// An absolute URL wins over the path. Relative paths go through loadUrl and the proxy
		// rewrite; absolute URLs go straight to webView.loadUrl.
		final boolean relative = absoluteUrl == null;
		loadPath(relative ? pagePath : absoluteUrl, relative);
	}

	private static boolean isWebUrl(final String url)
	{
		final String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Throws unless a cache update is pending. It reloads the pending URL cut down to its
	 * hierarchical part and clears the field, so a later mismatch can launch a new update.
	 */
	public final void reloadUrlTriedOnCacheExpired()
	{
		if(urlTriedOnCacheExpired == null)
		{
			throw new IllegalStateException("there is no url triggered cache expiration");
		}

		final String path =
				UriUtils.getHierarchicalPart(uriFormatter, Uri.parse(urlTriedOnCacheExpired));
		urlTriedOnCacheExpired = null;
		loadUrl(path);
	}

	/**
	 * @return true if the event was processed here (the last game page is being restored)
	 */
	public boolean onBackPressed(final boolean continuePlayMusic)
	{
		final boolean result;

		// On a game screen, commons handles the key and false is returned. Otherwise the last game
		// page left behind is reloaded, or the server root if there is none, and the event counts
		// as handled.
		if(webViewClient.onGameScreen())
		{
			commons.onBackPressed(continuePlayMusic);
			result = false;
		}
		else
		{
			usageTracker.trackEvent("app.component.launch", "returning 2 game screen from external site",
			                        EVENTS_LABEL);
			String returningUrl = webViewClient.getLastLeavedGamePage();
			if(returningUrl == null)
			{
				returningUrl = gameServerUrl;
			}
			loadUrl(returningUrl);
			result = true;
		}

		return result;
	}

	/**
	 * Shuts the proxy down first and saves the last visited URL with a synchronous commit, then
	 * undoes what onResume set up: the service binding, the SD card receiver and the screens.
	 */
	public void onPause()
	{
		cacheThroughProxy.shutdown();
		if(getLastVisitedUrl() != null)
		{
			final SharedPreferences preferences =
					context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREFERENCE_RECORD_LAST_VISITED_URL, getLastVisitedUrl());
			editor.commit();
		}

		commons.onPause();
		inAppPurchases.onPause();
		gameLocalState.save();
		cachingServiceConnection.onPause();
		context.unbindService(cachingServiceConnection);
		mountUnmountDetector.unregister();
		gameScreens.onPause();
	}

	public final void onWindowFocusChanged(final boolean hasFocus)
	{
		commons.onWindowFocusChanged(hasFocus);
		gameScreens.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Mirrors onPause. The proxy is restarted here because onPause shut it down.
	 */
	public final void onResume(final ExecutorService threadPool, final int defaultMusicTrack)
	{
		if(threadPool == null)
		{
			throw new IllegalArgumentException("'threadPool' must be non-null reference");
		}

		commons.onResume(defaultMusicTrack);
		inAppPurchases.onResume();
		context.bindService(cachingServiceIntent, cachingServiceConnection, Context.BIND_AUTO_CREATE);
		mountUnmountDetector.register();
		gameScreens.onResume();
		cacheThroughProxy.restartProxyIfStopped(threadPool);
	}

	/**
	 * Screens, bridge, container and WebView are each checked for null, so this works after an
	 * onCreate that stopped part way.
	 */
	public void onDestroy()
	{
		commons.onDestroy();
		inAppPurchases.onDestroy();
		if(gameScreens != null)
		{
			gameScreens.onDestroy();
		}
		if(javaScriptBridge != null)
		{
			javaScriptBridge.removeAllListeners();
		}
		if(webViewCompositeContainer != null)
		{
			webViewCompositeContainer.removeAllViews();
		}
		if(webView != null)
		{
			// Binding the interface name to a bare Object drops the WebView's reference to the
			// bridge before JavaScript is disabled, the clients are detached and the view is
			// destroyed.
			webView.addJavascriptInterface(new Object(), JAVA_SCRIPT_INTERFACE_NAME);
			webView.getSettings().setJavaScriptEnabled(false);
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.setRenderCallback(null);
			webView.getCurtains().invokeAfterRaise(null, null);
			webView.freeCurtainsResources();
			webView.setTouchListener(null);
			webView.destroy();
			webView = null;
		}
	}

	public final boolean onMenuItemSelected(final MenuItem item)
	{
		final boolean result;
		// Menu ids are compared with the ids configured in resources, and the first match wins;
		// unmatched items return false.
		if(resources.getMenuIdPreferences() == item.getItemId())
		{
			LOG.info("settings screen has been requested");
			usageTracker.trackEvent("click.menu.context", "menu launch settings", EVENTS_LABEL);
			SoundsPlayer.getInstance().ignoreNextMusicStop();
			context.startActivityForResult(startPreferencesScreenIntent, REQUEST_PREFERENCES);
			result = true;
		}
		else if(resources.getMenuIdHome() == item.getItemId())
		{
			usageTracker.trackEvent("click.menu.context", "menu goto home", EVENTS_LABEL);
			LOG.info("going to home page");
			loadUrl(gameServerUrl);
			result = true;
		}
		else if(resources.getMenuIdRefresh() == item.getItemId())
		{
			usageTracker.trackEvent("click.menu.context", "menu refresh", EVENTS_LABEL);
			LOG.info("refreshing current page");
			// Refresh reloads the last visited URI without its query or fragment, or the server
			// root if none. A local asset page such as an error page is replaced by the last
			// started remote game page.
			String refreshUrl = gameServerUrl;
			if(webViewClient.getLastVisitedUri() != null)
			{
				refreshUrl = UriUtils.getHierarchicalPart(uriFormatter,
				                                 webViewClient.getLastVisitedUri());
			}
			if(refreshUrl.startsWith("file:///android_asset"))
			{
				refreshUrl =
						UriUtils.getHierarchicalPart(uriFormatter,
						                    Uri.parse(webViewClient.getLastStartedRemoteGamePage()));
			}
			loadUrl(refreshUrl);
			result = true;
		}
		else if(resources.getMenuIdHelp() == item.getItemId())
		{
			usageTracker.trackEvent("click.menu.context", "menu goto help", EVENTS_LABEL);
			final Screen currentScreen = gameScreens.getCurrentScreen();
			// The current screen's help path is used when it has one; otherwise the default help
			// path from resources.
			if((currentScreen != null) && (currentScreen.getHelpPath() != null))
			{
				loadUrl(gameServerUrl + currentScreen.getHelpPath());
			}
			else
			{
				loadUrl(gameServerUrl + resources.getPathGameHelp());
			}
			result = true;
		}
		else
		{
			result = false;
		}

		return result;
	}

	public void stopPageLoadingAndClear()
	{
		if(webView != null)
		{
			webView.stopLoading();
			webView.clearView();
		}
	}

	public final UsageTracker getAnalyticsTracker()
	{
		return usageTracker;
	}

	public ContentCachingServiceConnection getCachingServiceConnection()
	{
		return cachingServiceConnection;
	}

	public final JavaScriptBridge getJavaScriptBridge()
	{
		return javaScriptBridge;
	}

	/**
	 * Passing null restores the no-op; the wrapper picks up the change on its next run.
	 */
	public final void setOnAfterPageRenderComplete(final Code0 delegate)
	{
		if(delegate != null)
		{
			externalOnAfterPageRenderComplete = delegate;
		}
		else
		{
			externalOnAfterPageRenderComplete = NullCode0.INSTANCE;
		}
	}

	public final void setOnBeforePageRenderComplete(final Code0 delegate)
	{
		if(delegate != null)
		{
			externalOnBeforePageRenderComplete = delegate;
		}
		else
		{
			externalOnBeforePageRenderComplete = NullCode0.INSTANCE;
		}
	}

	/**
	 * Null is ignored and keeps the current listener, unlike the render setters, which reset to a
	 * no-op.
	 */
	public final void setContentUpdateListener(final Code0 listener)
	{
		if(listener != null)
		{
			cacheExpiredListener = listener;
		}
	}

	public final void setTouchListener(final SimpleTouchListener listener)
	{
		webView.setTouchListener(listener);
	}

	/**
	 * May be called before onCreate. The collection is created lazily, and setupWebViewClient
	 * later adds the screens' listeners to it instead of replacing it.
	 */
	public final void addGameScreenEventsListener(
			final GameScreenEventsListener listener)
	{
		if(gameScreenEventsListeners == null)
		{
			gameScreenEventsListeners = new GameScreenEventsListeners();
		}

		gameScreenEventsListeners.addListener(listener);
	}

	/**
	 * Requires the bridge, which exists only once the WebView has been set up in onCreate.
	 */
	public final void addGameEventsListener(final GameScreenEventsListener listener)
	{
		javaScriptBridge.addListener(listener);
	}

	private void loadPath(final String path, final boolean relative)
	{
		// A null path is treated as empty, so a relative null path loads the server root.
		final String path_ = path == null ? "" : path;

		if(relative)
		{
			loadUrl(gameServerUrl + path_);
		}
		else
		{
			webView.loadUrl(path_);
		}
	}

	/**
	 * Does nothing without a URL or a WebView. It stops the current load and aborts the proxy's
	 * current sessions before loading the proxy-rewritten URI.
	 */
	public final void loadUrl(final String url)
	{
		if((url != null) && (webView != null))
		{
			webView.stopLoading();
			cacheThroughProxy.abortCurrentSessions();
			webView.loadUrl(cacheThroughProxy.overrideUri(Uri.parse(url)));
		}
	}

	public final Activity getContext()
	{
		return context;
	}

	public CachedFilesProvider getCachedFilesProvider()
	{
		return cacheThroughProxy.getCachedFilesProvider();
	}

	private void refreshPageAfterFail()
	{
		// Without a WebView it rebuilds one and loads the saved last URL directly, without the
		// proxy rewrite; the server root is the default. With a WebView it tries, in order, the
		// last failed URL, the last started remote game page, then the server root.
		if(webView == null)
		{
			final SharedPreferences preferences =
					context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
			final String lastVisitedUrl =
					preferences.getString(PREFERENCE_RECORD_LAST_VISITED_URL, gameServerUrl);

			createWebView();
			loadPath(lastVisitedUrl, false);
		}
		else
		{
			String refreshUrl = webViewClient.getLastFailUrl();
			if(refreshUrl == null)
			{
				refreshUrl = webViewClient.getLastStartedRemoteGamePage();
			}
			if(refreshUrl == null)
			{
				refreshUrl = gameServerUrl;
			}
			loadUrl(refreshUrl);
		}
	}

	/**
	 * The container is inserted at index 0 of the root layout, so it is drawn beneath the root's
	 * other children, such as the progress panels.
	 */
	private void showMainUI()
	{
		final FrameLayout rootView = (FrameLayout) context.findViewById(resources.getIdRootView());
		webViewCompositeContainer = new FrameLayout(context);
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
		                                            FrameLayout.LayoutParams.FILL_PARENT);
		rootView.addView(webViewCompositeContainer, 0, layoutParams);
	}

	private void createWebView()
	{
		instantiateWebView();
		setupWebView();
	}

	private void setupWebView()
	{
		// The bridge is set up before the client, because client setup adds listeners to the
		// bridge and checks that it exists.
		setupJavaScriptBridge();

		setupWebViewClient();

		setupWebViewChromeClient();

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		final WebSettings webSettings = webView.getSettings();

		// The composed agent is appended to the platform default with one space between them, then
		// stored in preferences.
		final String defaultUA = webSettings.getUserAgentString();
		final String newUA = defaultUA + " " + userAgent;
		webSettings.setUserAgentString(newUA);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);

		// The FAR zoom density is applied only on SDK levels below the library's 4.0 version code.
		if(Build.VERSION.SDK_INT < AndroidSystemUtils.VERSION_CODE_4_0)
		{
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}

		final SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_RECORD_USER_AGENT, newUA);
		editor.commit();
		LOG.info("game explorer user agent: " + newUA);
	}

	private void setupWebViewChromeClient()
	{
		final WebViewChromeClient webViewChromeClient =
				new WebViewChromeClient((ProgressBar) context.findViewById(resources
						                                                           .getIdProgressBar()));
		webView.setWebChromeClient(webViewChromeClient);
	}

	/**
	 * The bridge is created once and reused whenever the WebView is recreated; only the interface
	 * binding is repeated. The scale delegate reads webViewClient when called, so the client can
	 * be created later.
	 */
	private void setupJavaScriptBridge()
	{
		if(javaScriptBridge == null)
		{
			javaScriptBridge = new JavaScriptBridge(gameServerUrl);
			javaScriptBridge.addListeners(gameScreens.getEventsListeners());
			javaScriptBridge.setContentScaleDelegate(new Func0Float() {

				@Override
				public float invoke()
				{
					return webViewClient.getLastLoadedPageScale();
				}
			});
		}
		webView.addJavascriptInterface(javaScriptBridge, JAVA_SCRIPT_INTERFACE_NAME);
	}

	/**
	 * The client and its configuration are created once. The curtains, page preprocessor,
	 * JavaScript-finished listener and ajax navigation are attached again on every call, one set
	 * per new WebView.
	 */
	private void setupWebViewClient()
	{
		if(webViewClient == null)
		{
			webViewClient =
					new WebViewUrlNavigation(context, gameHost, cacheThroughProxy,
					                         progressPanelController);

			webViewClient.setCustomErrorUrl(resources.getCustomErrorUrl());
			webViewClient.setCustomNoInternetErrorUrl(resources.getCustomNoInternetErrorUrl());
			webViewClient.setFakeUrlToIgnore(FAKE_URL_FOR_HTTP_ERRORS);

			if(gameScreenEventsListeners == null)
			{
				gameScreenEventsListeners =
						new GameScreenEventsListeners(gameScreens.getEventsListeners());
			}
			else
			{
				gameScreenEventsListeners.addListeners(gameScreens.getEventsListeners());
			}
			webViewClient.setCredentialsDialogResources(resources.getCredentialsDialogResources());
			webViewClient.setGameScreenEventsListener(gameScreenEventsListeners);

			if(gameDoesNotReportPageBuildEvents)
			{
				webViewClient.gameDoesNotReportPageBuildEvents();
			}

			webViewClient.addCustomUrlsProcessor(new SmsUrlsProcessor(context));

			webViewClient.getPresets().applyForGameScreen(webView);

			// This check passes whenever setupWebView has called setupJavaScriptBridge first.
			if(javaScriptBridge == null)
			{
				throw new IllegalStateException("setupJavaScriptBridge has not been called");
			}
		}
		webViewClient.setWebViewCurtains(webView.getCurtains());
		webViewClient.preprocessPagesWithJavaScript(resources.getPageProcessor());
		final GameScreenEventsAdapter onJSFinish =
				webViewClient.setupJavaScriptFinishedListener(webView, onBeforePageRenderComplete,
				                                              onAfterPageRenderComplete);
		javaScriptBridge.addListener(onJSFinish);
		final WebViewAjaxNavigation ajaxActionsAnimationLauncher =
				new WebViewAjaxNavigation(context, webView, webView.getCurtains());
		ajaxActionsAnimationLauncher.preprocessPagesWithJavaScript(resources
				                                                           .getAfterAjaxPageProcessor());
		javaScriptBridge.addListener(ajaxActionsAnimationLauncher);

		webView.setWebViewClient(webViewClient);
	}

	/**
	 * The container is emptied first, so a recreated WebView replaces the old one. The overlay, if
	 * any, is added after it and therefore drawn on top.
	 */
	private void instantiateWebView()
	{
		webView = new WebViewWithCurtains(context, resources.getThemeColorBackground());
		if(webViewOverlay instanceof WebViewOverlay)
		{
			webView.setRenderCallback(new OverlayScroller((WebViewOverlay) webViewOverlay));
		}

		webViewCompositeContainer.removeAllViews();
		webViewCompositeContainer.addView(webView, layoutParams);
		if(webViewOverlay != null)
		{
			webViewCompositeContainer.addView(webViewOverlay, layoutParams);
		}
	}

	public final GameScreens getGameScreens()
	{
		return gameScreens;
	}

	public final void forcePreprocessPage()
	{
		if(webView != null)
		{
			webView.loadUrl(webViewClient.getJavaScript());
		}
	}

	public final void forceMakeSnapshot()
	{
		if(webView != null)
		{
			webView.makeSnapshot();
		}
	}

	/**
	 * Render callback that keeps an overlay in step with the WebView's scroll. The stored offsets
	 * change only when a scroll is forwarded, so a scroll made while the curtains are lowered is
	 * sent on the first render after they rise. For example, with stored (0,0), a render at
	 * (0,120) with curtains down does nothing; a later render at (0,120) with curtains up calls
	 * webViewScrolled(0,120).
	 */
	private static final class OverlayScroller implements Code1<WebViewWithCurtains>
	{
		private final WebViewOverlay overlay;
		private int previousScrollX = 0;
		private int previousScrollY = 0;

		private OverlayScroller(final WebViewOverlay overlay)
		{
			this.overlay = overlay;
		}

		@Override
		public void invoke(final WebViewWithCurtains webView)
		{
			final int newScrollX = webView.getScrollX();
			final int newScrollY = webView.getScrollY();
			if((previousScrollX != newScrollX) || (previousScrollY != newScrollY))
			{
				if(!webView.getCurtains().curtainsAreLowered())
				{
					overlay.webViewScrolled(newScrollX, newScrollY);
					previousScrollX = newScrollX;
					previousScrollY = newScrollY;
				}
			}
		}
	}
}
