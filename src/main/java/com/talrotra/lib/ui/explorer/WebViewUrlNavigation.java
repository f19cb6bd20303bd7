/*
 * Drives WebView navigation for a game client. It sorts each URL into a game screen (game host or
 * its subdomains, proxy-overridden URIs, asset pages) or an external site, switches WebView
 * settings to match, and sends direct game-host loads through the cache proxy's overridden form.
 * shouldOverrideUrlLoading hands unknown schemes to the system and gives the rest to custom
 * processors before loading them itself. Page start, finish and error callbacks drive the progress
 * panel and the curtains, which cover the view during error recovery and are raised when the page
 * or its injected script reports completion. HTTP auth requests are answered from saved or typed
 * credentials.
 */
package com.talrotra.lib.ui.explorer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.ui.explorer.parts.cache.CacheThroughProxy;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsAdapter;
import com.talrotra.lib.ui.explorer.parts.script.GameScreenEventsListener;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.delegate.Code3;
import com.talrotra.lib.utils.delegate.Func2Bool;
import com.talrotra.lib.utils.http.Host;
import com.talrotra.lib.utils.http.UriUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Logger;

import org.apache.http.auth.UsernamePasswordCredentials;

final class WebViewUrlNavigation extends WebViewClient {

  /**
   * Prefix of pages loaded from the app's assets. Such pages count as game screens but are never
   * recorded as lastStartedRemoteGamePage.
   */
  public static final String LOCALLY_STORED_PAGE = "file:///android_asset";
  
  private static final String LOG_TAG = WebViewUrlNavigation.class.getName();

  private static final Logger LOG = Logger.getLogger(LOG_TAG);
  
  private final Activity context;

  private final ProgressPanel progressPanelController;

  /**
   * Layout and texts of the credentials dialog. While null, HTTP auth requests that stored
   * credentials can't answer are cancelled.
   */
  private CredentialsDialogResources dialogResources = null;

  /**
   * Credentials kept in memory for the game host, filled from preferences or from the dialog, and
   * sent only for game-host auth requests.
   */
  private String httpAuthLogin = null;

  private String httpAuthPassword = null;
  
  private final PreferencesController preferences;

  /**
   * WebView scale read in onPageFinished for every page, game or not; it is 1 until the first page
   * finishes.
   */
  private float lastLoadedPageScale = 1.f;

  /**
   * Last started URL in its real, un-overridden form. onPageStarted reads it before replacing it,
   * to remember which game page was left.
   */
  private Uri lastVisitedUri = null;

  private String lastLeavedGamePage = null;

  /**
   * Un-overridden form of the last URL that failed to load. The fake URL to ignore never lands
   * here.
   */
  private String lastFailUrl = null;

  /**
   * Stored as the WebView reports it, so unlike lastVisitedUri it can hold the proxy-overridden
   * form.
   */
  private String lastStartedRemoteGamePage = null;
  
  private String pageToShowOnError = null;
  
  private String pageToShowOnInternetLack = null;

  private String fakeUrlToIgnore = null;

  private final CacheThroughProxy cacheManager;

  private final WebViewSettingsPresets webViewSettings;

  /**
   * Schemes the client handles itself. A URL with any other scheme goes to the system as an
   * ACTION_VIEW intent.
   */
  private final HashSet<String> uriSchemas = new HashSet<String>();

  /**
   * Null-object default, so the callbacks can call the curtains without null checks.
   */
  private WebViewCurtains webViewCurtains = NullWebViewCurtains.INSTANCE;
  
  /**
   * The first two are stored by setupJavaScriptFinishedListener and the last by
   * setOnPageProcessingFinished; each is null until set.
   */
  private Code0 onCurtainsRaise, onAfterCurtainsRaise, onPageProcessingFinished;
  
  /**
   * Recovery URL loaded while drawing is muted. When that URL finishes, onPageFinished raises the
   * curtains and resumes drawing.
   */
  private String curtainedUrl = null; 

  private String gameServerHost;

  /**
   * Full-reload script in javascript: URL form, run once the game reports a built page. Null means
   * processing finishes at once.
   */
  private String javaScript = null;
  
  /**
   * When false, the game is not expected to report page building, so onPageFinished itself clears
   * progress and raises the curtains.
   */
  private boolean gameReportsPageBuildEnd = true;
  
  /**
   * Run in registration order on every URL with a known scheme. If any of them returns true, the
   * view does not load the URL itself.
   */
  private ArrayList<Func2Bool<WebView,String>> customUrlsProcessors = 
      new ArrayList<Func2Bool<WebView,String>>();
  
  private Code3<WebView,String,String> customErrorProcessor = null;
  
  private GameScreenEventsListener gameScreenEventsListener = new GameScreenEventsAdapter();
  
  /**
   * Reused buffer handed to UriUtils when lastLeavedGamePage is computed.
   */
  private final StringBuilder stringBuilder = new StringBuilder();
  
  /**
   * All four arguments must be non-null. The preferences controller and the settings presets are
   * created per instance.
   */
  WebViewUrlNavigation(
      final Activity context, final Host gameHost, 
      final CacheThroughProxy cacheManager, final ProgressPanel progressPanelController) {
    if(context==null) {
      throw new IllegalArgumentException("'context' must be non-null reference");
    }
    if(progressPanelController==null) {
      throw new IllegalArgumentException("'progressPanelController' must be non-null reference");
    }
    if(gameHost==null) {
      throw new IllegalArgumentException("'gameHost' must be non-null reference");
    }
    if(cacheManager==null) {
      throw new IllegalArgumentException("'cacheManager' must be non-null reference");
    }

    this.context = context;
    this.progressPanelController = progressPanelController;
    // Only the host name is kept; isGameServerHost compares against it.
    gameServerHost = gameHost.getName();
    preferences = new PreferencesController(context);
    this.cacheManager = cacheManager;
    webViewSettings = new WebViewSettingsPresets();

    uriSchemas.add("http");
    uriSchemas.add("https");
    uriSchemas.add("file");
    // sms is kept as a known scheme so sms: links reach the custom processors instead of the
    // system; if none handles one, the view loads it itself.
    uriSchemas.add("sms");
  }

  void setOnPageProcessingFinished(final Code0 onPageProcessingFinished) {
    this.onPageProcessingFinished = onPageProcessingFinished;
  }
  
  String getJavaScript() {
    return javaScript;
  }

  Uri getLastVisitedUri() {
    return lastVisitedUri;
  }

  String getLastLeavedGamePage() {
    return lastLeavedGamePage;
  }

  String getLastStartedRemoteGamePage() {
    return lastStartedRemoteGamePage;
  }

  String getLastFailUrl() {
    return lastFailUrl;
  }

  float getLastLoadedPageScale() {
    return lastLoadedPageScale;
  }

  boolean onGameScreen() {
    // True only while the game-screen presets were the last applied. Before any page starts it is
    // false.
    return webViewSettings.gameScreenPresets();
  }

  void preprocessPagesWithJavaScript(final String onFullReload) {
    if(onFullReload==null) {
      javaScript = null;
    }
    else {
      // Same wrapping as the partial reload: the function text becomes an immediately called
      // expression in a javascript: URL.
      javaScript = String.format("javascript:(%s)()", onFullReload);
    }
  }
  
  void addCustomUrlsProcessor(final Func2Bool<WebView,String> customUrlsProcessor) {
    if(customUrlsProcessor!=null) {
      customUrlsProcessors.add(customUrlsProcessor);
    }
  }
  
  void setCustomErrorsProcessor(final Code3<WebView,String,String> customErrorProcessor) {
    this.customErrorProcessor = customErrorProcessor;
  }

  void setWebViewCurtains(final WebViewCurtains webViewCurtains) {
    // Null resets to the no-op curtains instead of leaving the field null.
    if(webViewCurtains!=null) {
      this.webViewCurtains = webViewCurtains;
    }
    else {
      this.webViewCurtains = NullWebViewCurtains.INSTANCE;
    }
  }
  
  /**
   * Sets custom error page URL to show 
   * when something goes wrong except internet connection lack.
   */
  void setCustomErrorUrl(final String url) {
    pageToShowOnError = url;
  }
  
  /**
   * Sets custom error page URL to show when internet is lack.
   */
  void setCustomNoInternetErrorUrl(final String url) {
    pageToShowOnInternetLack = url;
  }

  void setFakeUrlToIgnore(final String url) {
    fakeUrlToIgnore = url;
  }
  
  void setGameScreenEventsListener(final GameScreenEventsListener gameScreenEventsListener) {
    // Null is ignored and the previous listener is kept; the first one is a no-op adapter.
    if(gameScreenEventsListener!=null) {
      this.gameScreenEventsListener = gameScreenEventsListener;
    }
  }
  
  void setCredentialsDialogResources(final CredentialsDialogResources dialogResources) {
    if(dialogResources==null) {
      throw new IllegalArgumentException("'dialogResources' must be non-null reference");
    }
    // Fails here, so the auth dialog never meets an unset id.
    if(!dialogResources.checkAllFieldsSet()) {
      throw new IllegalArgumentException("Not all ids were set up in 'dialogResources'");
    }

    this.dialogResources = dialogResources;
  }

  /**
   * Covers the view, then loads the replacement page. The cover stays until onPageFinished sees
   * that URL finish.
   */
  private void recoverFromError(final WebView webView, final String newUrlToLoad) {
    // Devices at or above the 2.3 version code get a snapshot cover, older ones a solid color.
    final WebViewCurtains.MuteKind mode = 
        (AndroidSystemUtils.VERSION_CODE_2_3<=Build.VERSION.SDK_INT)?
            WebViewCurtains.MuteKind.SNAPSHOT:
              WebViewCurtains.MuteKind.SOLID_COLOR;
    
    webViewCurtains.forceQuitDrawing(webView, mode);
    // Must be set before loadUrl so that onPageFinished can recognise the page; that comparison
    // ignores case.
    curtainedUrl = newUrlToLoad;
    webView.loadUrl(newUrlToLoad);
  }

  private void removeProgressIndicators() {
    progressPanelController.pageWasLoaded();
    webViewCurtains.renderLastSnapshot(false);
    
    // The processing-finished callback is optional.
    if(onPageProcessingFinished!=null) {
      onPageProcessingFinished.invoke();
    }
  }
  
  /**
   * Stores the curtain callbacks for onPageFinished and returns an adapter whose events run on the
   * UI thread. pageHasBuilt runs the full-reload script if one is set, or else finishes at once.
   * pageProcessingFinished clears progress and raises the curtains. Both callbacks must be
   * non-null.
   */
  GameScreenEventsAdapter setupJavaScriptFinishedListener(
      final WebView view, final Code0 onCurtainsRaise, final Code0 onAfterCurtainsRaise) {
    if(onCurtainsRaise==null) {
      throw new IllegalArgumentException("'onCurtainsRaise' must be non-null reference");
    }
    if(onAfterCurtainsRaise==null) {
      throw new IllegalArgumentException("'onAfterCurtainsRaise' must be non-null reference");
    }

    this.onCurtainsRaise = onCurtainsRaise;
    this.onAfterCurtainsRaise = onAfterCurtainsRaise;

    return new GameScreenEventsAdapter() {
      @Override
      public void pageProcessingFinished() {
        context.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            removeProgressIndicators();
            webViewCurtains.invokeAfterRaise(onCurtainsRaise, onAfterCurtainsRaise);
          }
        });
      }
      
      @Override
      public void pageHasBuilt(final String url) {
        context.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(javaScript!=null) {
              view.loadUrl(javaScript);
            }
            else {
              // With no script to run, the build event counts as the end of processing; this posts
              // one more runnable to the UI thread.
              pageProcessingFinished();
            }
          }
        });
      }
    };
  }

  WebViewSettingsPresets getPresets() {
    return webViewSettings;
  }
  
  void gameDoesNotReportPageBuildEvents() {
    gameReportsPageBuildEnd = false;
  }
  
  /**
   * Case-insensitive match of the host or any subdomain. With game host "example.org",
   * "A.Example.org" matches through the ".example.org" suffix, while "badexample.org" does not. A
   * game host that starts with a dot is used as the suffix unchanged. A null or empty game host
   * matches nothing.
   */
  private boolean isGameServerHost(final String host) {
    if(null==host || null==gameServerHost || gameServerHost.length()==0) {
      return false;
    }
    final String hostName = host.toLowerCase();
    final String gameHost = gameServerHost.toLowerCase();
    return hostName.equals(gameHost) 
        || hostName.endsWith(gameHost.startsWith(".") ? gameHost : "." + gameHost);
  }
  
  /**
   * A URL without a host is always non-game. Otherwise the game host or its subdomains, proxy-overridden URIs and
   * asset pages make it a game screen.
   */
  private boolean nonGameScreen(final String urlString, final Uri uri) {
    return 
        null==uri.getHost() 
        || 
        !(
          isGameServerHost(uri.getHost()) || 
          cacheManager.isOverridenUri(uri) ||
          urlString.startsWith(LOCALLY_STORED_PAGE)
         );
  }
  
  @Override
  public void onPageFinished(final WebView view, final String urlString) {
    super.onPageFinished(view, urlString);
  
    lastLoadedPageScale = view.getScale();

    final boolean nonGameScreen = nonGameScreen(urlString, Uri.parse(urlString));
    
    // External pages never send game build events, and a game that doesn't report them never will,
    // so progress is cleared here. The curtains are raised here only in the second case; game
    // screens otherwise raise them in pageProcessingFinished.
    if(nonGameScreen || !gameReportsPageBuildEnd) {
      removeProgressIndicators();
      
      if(!gameReportsPageBuildEnd) {
        webViewCurtains.invokeAfterRaise(onCurtainsRaise, onAfterCurtainsRaise);
      }
    }
    
    // Ends error recovery. Only the recovery URL, finishing while drawing is muted, lifts the
    // mute; any other page leaves the view covered.
    if(webViewCurtains.wasDrawingMuted() && urlString.equalsIgnoreCase(curtainedUrl)) {
      curtainedUrl = null;
      
      webViewCurtains.invokeAfterRaise(onCurtainsRaise, onAfterCurtainsRaise);
      webViewCurtains.resumeDrawing(view);
      progressPanelController.pageWasLoaded();
    }
  }

  @Override
  public void onReceivedError(
      final WebView view, final int errorCode, final String description, final String failingUrlString) {
    super.onReceivedError(view, errorCode, description, failingUrlString);

    final String message = 
        "errorCode: " + errorCode + 
        " description: " + description + 
        " failing url: " + failingUrlString;

    LOG.info(message);

    webViewCurtains.renderLastSnapshot(false);
    
    // Null URLs and the fake URL leave lastFailUrl as it was; other URLs are stored in their real
    // form.
    if(null!=failingUrlString && !failingUrlString.equals(fakeUrlToIgnore)) {
      lastFailUrl = cacheManager.unOverrideUrl(failingUrlString);
    }
    
    // With no internet, the no-internet page wins. Otherwise the generic error page is shown, if
    // set. With neither page set, nothing is reloaded.
    if(null!=pageToShowOnInternetLack && !AndroidSystemUtils.isConnectedToInternet(context)) {
      recoverFromError(view, pageToShowOnInternetLack);
    }
    else if(null!=pageToShowOnError) {
      recoverFromError(view, pageToShowOnError);
    }
    
    // Runs after any recovery load has started and gets the raw failing URL.
    if(null!=customErrorProcessor) {
      customErrorProcessor.invoke(view, failingUrlString, description);
    }
  }

  @Override
  public void onPageStarted(final WebView view, final String urlString, final Bitmap favicon) {
    super.onPageStarted(view, urlString, favicon);

    webViewCurtains.renderLastSnapshot(true);
    
    progressPanelController.pageIsLoading();
    
    // Every page start counts as leaving the current game screen.
    gameScreenEventsListener.screenLeaved();
    
    // we load 'after download' proxy-override-uri
    // but store last visited in its' real representation
    
    final Uri overridenUri = Uri.parse(urlString);

    // A direct load of a game-host URL is swapped for its proxy-overridden form. The early return
    // leaves settings and lastVisitedUri untouched until the redirect itself starts.
    if(isGameServerHost(overridenUri.getHost())) {
      final String redirect = cacheManager.overrideUri(overridenUri);
      
      if(!redirect.equals(urlString)) {
        LOG.info(
            String.format(
                "WebView tries to load game screen (%s) directly: redirecting to %s", 
                urlString, redirect));
        
        view.stopLoading();
        view.loadUrl(redirect);
        
        return;
      }
    }
    
    if(nonGameScreen(urlString, overridenUri)) {
      LOG.info("viewing external web page: " + urlString);

      // Only the switch from game screen to external site records the page left. Further external
      // pages keep that value, and before any game page nothing is recorded.
      if(onGameScreen()) {
        LOG.info("switching WebView settings to browser mode");

        webViewSettings.applyForExternalSite(view);

        // Reads lastVisitedUri before it is replaced below, so it still refers to the previous,
        // game page.
        lastLeavedGamePage = UriUtils.getHierarchicalPart(stringBuilder, lastVisitedUri);
        LOG.info("last game screen: " + lastLeavedGamePage);
      }
    }
    else {
      LOG.info("viewing game page: switching WebView settings to game explorer mode");

      webViewSettings.applyForGameScreen(view);
      
      // Asset pages switch to game settings but are not remembered as remote game pages.
      if(!urlString.startsWith(LOCALLY_STORED_PAGE)) {
        lastStartedRemoteGamePage = urlString;
      }
    }

    // Stored un-overridden, so the getters report the real URL rather than the proxy form.
    lastVisitedUri = Uri.parse(cacheManager.unOverrideUrl(urlString));
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
    final Uri uri = Uri.parse(urlString);
    // Lowercased so that mixed-case schemes such as "HTTP" match the set.
    final String scheme = uri.getScheme().toLowerCase();

    if(!uriSchemas.contains(scheme)) {
      LOG.info("delegating unknown scheme URL handling to the android system: " + urlString);
      try {
        // When no app can open the URL it is only logged; the URL still counts as handled.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
      }
      catch(final ActivityNotFoundException e) {
        LOG.info("no activity can handle url: " + urlString);
      }
    }
    else {
      LOG.info("processing url with external handlers");
      
      // Maybe some custom handler will be able to process the url?..

      boolean handled = false;
      
      // Processors see the real URL, not the proxy-overridden one.
      final String originalUrl = cacheManager.unOverrideUrl(urlString);
      
      for (
          int i = 0, customUrlsProcessorsSize = customUrlsProcessors.size(); 
          i < customUrlsProcessorsSize; 
          ++i
      ) {
        final Func2Bool<WebView,String> customUrlsProcessor = customUrlsProcessors.get(i);
        
        // we compute this anyway to have all processors being applied, 
        // to let all of them execute its side-effects
        handled |= customUrlsProcessor.invoke(view, originalUrl);
      }

      if(handled) {
        LOG.info("external code has handled the url");
      }
      else {
        LOG.info("handling " + urlString + " by our own");

        // Even non-game URLs are loaded through the proxy's override.
        view.loadUrl(cacheManager.overrideUri(uri));
      }
    }

    // Always true: the WebView never navigates on its own, and every URL goes to the system, a
    // processor or the loadUrl above.
    return true;
  }

  @Override
  public void onReceivedHttpAuthRequest(
      final WebView view, final HttpAuthHandler handler,
      final String host, final String realm) {
    LOG.info("received http auth request from " + host);

    final boolean gameHost = isGameServerHost(host);

    // For the game host, credentials saved in preferences replace the pair in memory on each
    // request. Without saved ones, a pair typed earlier is reused.
    if(gameHost) {
      final UsernamePasswordCredentials serverCredentials = preferences.getServerCredentials();
      if(null!=serverCredentials) {
        httpAuthLogin = serverCredentials.getUserName();
        httpAuthPassword = serverCredentials.getPassword();
      }
    }
    
    // Stored credentials are sent only for the game host and only when the handler allows reusing
    // them. Otherwise the user is asked, if the dialog resources allow it.
    if(gameHost && null!=httpAuthLogin && null!=httpAuthPassword
        && handler.useHttpAuthUsernamePassword()) {
      LOG.info("login/password exists, sending...");
      handler.proceed(httpAuthLogin, httpAuthPassword);
    }
    else if(null == dialogResources) {
      LOG.info("there is no credentials dialog resources: can't provide any data for HTTP auth");

      handler.cancel();
    }
    else {
      LOG.info("login/password was not found, requesting...");

      final LayoutInflater inflater = 
          (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Inflated with no parent; the field ids come from the same dialog resources.
      final View dialogContent = inflater.inflate(dialogResources.getLayoutResourceId(), null);

      new AlertDialog.Builder(context)
          .setTitle(dialogResources.getTitle())
          .setView(dialogContent)
          .setPositiveButton(dialogResources.getPositiveButtonText(), new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialogInterface, final int whichButton) {
                LOG.info("user agreed...");

                final EditText loginField = (EditText)
                    dialogContent.findViewById(dialogResources.getLayoutIdLoginField());
                final EditText passwordField = (EditText)
                    dialogContent.findViewById(dialogResources.getLayoutIdPasswordField());

                // Input is trimmed, so spaces around it never reach the server.
                final String login = loginField.getText().toString().trim();
                final String password = passwordField.getText().toString().trim();

                // Typed credentials are kept in memory only for the game host. Other hosts get
                // them for this request alone.
                if(gameHost) {
                  httpAuthLogin = login;
                  httpAuthPassword = password;
                }

                LOG.info("login/password provided, sending...");

                handler.proceed(login, password);
              }
          }).setNegativeButton(dialogResources.getNegativeButtonText(), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int i) {
              LOG.info("user declined...");

              handler.cancel();
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancelling the dialog refuses the request, as the negative button does.
            public void onCancel(final DialogInterface dialogInterface) {
              LOG.info("user declined...");

              handler.cancel();
            }
          })
          .show();
    }
  }

}
