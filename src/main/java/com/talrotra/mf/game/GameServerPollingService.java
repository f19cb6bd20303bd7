/*
 * Fetches the farm state from the game server's API once each time loadGameStateFromServer is
 * called, and wraps the parsed FarmState or a failure status in a PollResult for the
 * ServerPollingService base. The request carries a Cookie header from one of two sources. It is
 * either the local game state for the server URL, sent with the user agent stored by the explorer
 * preferences, or a custom auth cookie kept in this service's private preferences. A request
 * interceptor adds preemptive Basic credentials from preferencesController, so doCreate must run
 * before any poll. On a 403 in custom-cookie mode the service posts the stored login and password
 * to the auth endpoint, saves the returned auth cookie and retries the farm-state request once.
 */
package com.talrotra.mf.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrotra.farm.api.state.FarmState;
import com.talrotra.lib.game.AuthCookie;
import com.talrotra.lib.game.LocalGameState;
import com.talrotra.lib.game.ServerPollingService;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.mf.R;
import com.talrotra.mf.util.GameUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HttpContext;

public final class GameServerPollingService
		extends ServerPollingService<PollResult>
{
	// ~ Constants
	// ~-----------------------------------------------------------------------------
	private final static String LOG_TAG = GameServerPollingService.class
			.getName();

	private final static Logger LOG = Logger.getLogger(LOG_TAG);

	/**
	 * Private SharedPreferences file holding the four records below; loadGameStateFromServer reads
	 * them all and writes back only the custom cookie.
	 */
	public final static String PREFERENCES_FILE = "com.talrotra.mf.game.server";

	/**
	 * Boolean record that defaults to true when absent, choosing the game app's cookie over the
	 * custom cookie and its login flow.
	 */
	public static final String PREFERENCE_RECORD_USE_GAME_COOKIE = "com.talrotra.mf.game.server.use_game_cookie";

	public static final String PREFERENCE_RECORD_CUSTOM_COOKIE = "com.talrotra.mf.game.server.custom_cookie";

	public static final String PREFERENCE_RECORD_CUSTOM_COOKIE_LOGIN = "com.talrotra.mf.game.server.custom_cookie_login";

	public static final String PREFERENCE_RECORD_CUSTOM_COOKIE_PASSWORD = "com.talrotra.mf.game.server.custom_cookie_password";

	/**
	 * Both relative paths are appended to GameUtils.getServerUrl on every poll, so a change of
	 * server URL takes effect on the next call.
	 */
	private static final String FARM_API_ACCESS_RELATIVE_URL = "/api/farmStateApi";

	private static final String FARM_API_AUTH_RELATIVE_URL = "/api/auth";

	private static final int HTTP_OK = 200;

	private static final int HTTP_FORBIDDEN = 403;

	// ~ Fields
	// ~----------------------------------------------------------------------------------------------------------------
	private PreferencesController preferencesController;

	// ~ Constructors
	// ~-----------------------------------------------------------------------------------------------


	public GameServerPollingService()
	{
		// Gives the base class this service type plus the resource ids of the default value and
		// preference key for the maximum poll period.
		super(GameServerPollingService.class, R.string.default_max_server_poll_period,
				R.string.preference_key_max_server_poll_period);
	}


	// ~ Methods
	// ~----------------------------------------------------------------------------------------------------------------
	@Override
	protected void doCreate()
	{
		// The base setup runs first; the controller must exist before any poll, because the auth
		// interceptor dereferences it on every request.
		super.doCreate();
		this.preferencesController = new PreferencesController(this);
	}

	@Override
	protected Class<PollResult> getGameStateType()
	{
		return PollResult.class;
	}


	@Override
	protected boolean gameRequiresLogin(final PollResult gameState)
	{
		// Only STATUS_LOGIN_IS_NEED counts here; STATUS_LOGIN_FAILED and a null state do not ask
		// for a login.
		return gameState != null && PollResult.STATUS_LOGIN_IS_NEED == gameState
				.getStatus();
	}


	@Override
	protected boolean isGameStateGood(final PollResult gameState)
	{
		return gameState != null && PollResult.STATUS_OK == gameState.getStatus();
	}


	/**
	 * Each call builds a fresh DefaultHttpClient and shuts it down in finally, so its cookie store
	 * holds only cookies set during this poll, and any failure ends as a PollResult rather than an
	 * exception.
	 */
	@Override
	protected PollResult loadGameStateFromServer()
	{
		SharedPreferences preferences = getSharedPreferences(GameServerPollingService.PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try
		{
			HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {

				public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {

					AuthState authState =  (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

					UsernamePasswordCredentials serverCredentials = GameServerPollingService.this.preferencesController.getServerCredentials();

					// Basic credentials are forced only when no scheme was chosen yet and
					// credentials are configured; with null credentials the request goes out
					// without an Authorization header.
					if (authState.getAuthScheme() == null && serverCredentials != null) {
						authState.setAuthScheme(new BasicScheme());
						authState.setCredentials(serverCredentials);
					}
				}

			};

			// Index 0 puts this interceptor ahead of the client's default interceptors.
			httpClient.addRequestInterceptor(preemptiveAuth, 0);
			boolean useGameAppCookie = preferences.getBoolean(PREFERENCE_RECORD_USE_GAME_COOKIE, true);
			// cookies that we will send when requesting content from server
			String cookieValue;

			if (useGameAppCookie)
			{
				// The local state string is sent verbatim as the whole Cookie header.
				cookieValue = LocalGameState.getLocalState(GameUtils.getServerUrl(this));

				// An unset user agent is read as the empty string and still set on the client.
				String userAgent = getSharedPreferences("com.talrotra.lib.ui.explorer.preferences",
						Context.MODE_PRIVATE).getString("com.talrotra.lib.ui.explorer.preferences.user_agent", "");

				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			}
			else
			{
				// With a stored cookie of abc the header becomes AUTH_COOKIE_NAME=abc; an absent
				// record leaves just the name followed by "=".
				cookieValue = AuthCookie.AUTH_COOKIE_NAME + "="
						+ preferences.getString(PREFERENCE_RECORD_CUSTOM_COOKIE, "");
			}

			String apiUrl = GameUtils.getServerUrl(this) + FARM_API_ACCESS_RELATIVE_URL;
			HttpGet farmStateRequest = new HttpGet(apiUrl);
			farmStateRequest.setHeader("Cookie", cookieValue);

			HttpResponse farmStateResponse = httpClient.execute(farmStateRequest);

			// A 403 means the cookie was refused; any other non-200 status is handled by the else
			// branch as an IO error.
			if (HTTP_FORBIDDEN == farmStateResponse.getStatusLine().getStatusCode())
			{
				if (useGameAppCookie)
				{
					// In game-cookie mode there is no re-login here; the caller sees login is
					// needed through gameRequiresLogin.
					return new PollResult(null, PollResult.STATUS_LOGIN_IS_NEED);
				}
				// The body must be consumed to release the connection before the same client sends
				// the auth request.
				farmStateResponse.getEntity().consumeContent();

				String login = preferences.getString(PREFERENCE_RECORD_CUSTOM_COOKIE_LOGIN, "");
				String password = preferences.getString(PREFERENCE_RECORD_CUSTOM_COOKIE_PASSWORD, "");
				String authRequestUrl = GameUtils.getServerUrl(this) + FARM_API_AUTH_RELATIVE_URL;

				List<NameValuePair> authParameters = new ArrayList<NameValuePair>();
				authParameters.add(new BasicNameValuePair("login", login));
				authParameters.add(new BasicNameValuePair("password", password));

				HttpPost authRequest = new HttpPost(authRequestUrl.toString());
				authRequest.setEntity(new UrlEncodedFormEntity(authParameters, "UTF-8"));
				HttpResponse authResponse = httpClient.execute(authRequest);

				// Any non-200 answer from the auth endpoint, server errors included, is reported
				// as a failed login rather than an IO error.
				if (HTTP_OK != authResponse.getStatusLine().getStatusCode())
				{
					return new PollResult(null, PollResult.STATUS_LOGIN_FAILED);
				}
				authResponse.getEntity().consumeContent();

				// Each cookie named like the auth cookie, compared case-insensitively, overwrites
				// the stored custom cookie and is committed at once, so the last match wins.
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();

				if ((cookies != null) && (cookies.isEmpty() == false))
				{
					for (Cookie cookie : cookies)
					{
						if (AuthCookie.AUTH_COOKIE_NAME.equalsIgnoreCase(cookie.getName()))
						{
							SharedPreferences.Editor preferencesEditor = preferences.edit();

							preferencesEditor.putString(PREFERENCE_RECORD_CUSTOM_COOKIE, cookie
									.getValue());

							preferencesEditor.commit();
						}
					}
				}

				// This is a single retry with the same request object. The stale Cookie header is
				// dropped so the client's store sends the new auth cookie, and the status is checked.
				farmStateRequest.removeHeaders("Cookie");
				// Only one retry is made; there is no further login attempt within this poll.
				farmStateResponse = httpClient.execute(farmStateRequest);

				int retryStatus = farmStateResponse.getStatusLine().getStatusCode();

				if (HTTP_OK != retryStatus)
				{
					LOG.severe("unexpected server response after login: " + farmStateResponse.getStatusLine());

					// A second 403 means the new cookie was refused too, so it reads as a failed
					// login; other statuses read as IO errors.
					return new PollResult(null, HTTP_FORBIDDEN == retryStatus ? PollResult.STATUS_LOGIN_FAILED
							: PollResult.STATUS_IO_ERROR);
				}
			}
			else if (HTTP_OK != farmStateResponse.getStatusLine().getStatusCode())
			{
				LOG.severe("unexpected server response: " + farmStateResponse.getStatusLine());

				return new PollResult(null, PollResult.STATUS_IO_ERROR);
			}

			// The body is parsed with the base class's JSON parser; a parse failure throws and
			// ends in the catch block below.
			FarmState remoteGameState = getJsonParser().fromJson(new InputStreamReader(farmStateResponse.getEntity().getContent()),
					FarmState.class);

			return new PollResult(remoteGameState, PollResult.STATUS_OK);
		}
		catch (Throwable e)
		{
			// Every throwable, network and parse errors included, is logged here and then falls
			// through to the IO error result after finally.
			LOG.severe("failed to poll server state: " + e.getMessage());
			e.printStackTrace(System.err);
		}
		finally
		{
			// Runs on every path, the early returns included, releasing the client's connections.
			httpClient.getConnectionManager().shutdown();
		}

		return new PollResult(null, PollResult.STATUS_IO_ERROR);
	}

}
