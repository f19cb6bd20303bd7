/*
 * An IntentService base class that polls a game server on an AlarmManager schedule and passes each
 * fetched state to registered listeners. Listener add, remove and update requests and poll-period
 * changes are handled in onStart on the main thread. Poll requests fall through to onHandleIntent
 * on the worker thread. There the subclass's fetch result is cached, saved as JSON with a
 * timestamp, broadcast, and handed back to listeners through a follow-up update intent. Listeners
 * are kept in a map keyed by id and mirrored to private preferences as class names, so they can be
 * rebuilt by reflection after the service is recreated.
 */
package com.talrotra.lib.game;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.utils.GenericBinder;
import com.talrotra.lib.utils.LangUtils;
import com.talrotra.lib.utils.Time;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Subclasses supply the fetch, the validity and login checks, and the class used to restore T from
 * JSON, so T must round-trip through Gson.
 */
public abstract class ServerPollingService<T> extends IntentService
{
	private static final String LOG_TAG = ServerPollingService.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_TAG);
	
	/**
	 * Holds the last poll time and the last fetched state as JSON; getLastPollDateOrNull reads it
	 * without a running service.
	 */
	public static final String DATA_FILE = "com.talrotra.lib.game.ServerPollingServicePublic";
	
	public static final String RECORD_LAST_POLL_TIME = "last_poll_time";
	public static final String RECORD_LAST_POLL_DATA = "last_poll_data";
	
	public static final String ACTION_POLL_SERVER = "com.talrotra.lib.intents.actions.poll_server";
	public static final String ACTION_UPDATE_LISTENERS = "com.talrotra.lib.intents.actions.update_listeners";

	public static final String ACTION_SERVER_HAS_BEEN_POLLED = "com.talrotra.lib.game.SERVER_POLL_HAS_BEEN_EXECUTED";
	
	public static final String ACTION_ADD_UPDATES_LISTENER = "com.talrotra.intents.lib.actions.add_listener";
	public static final String ACTION_REMOVE_UPDATES_LISTENER = "com.talrotra.intents.lib.actions.remove_listener";
	public static final String ACTION_UPDATE_POLL_PERIOD = "com.talrotra.lib.intents.actions.update_poll_period";
	
	/**
	 * Extra keys are built by prefixing these suffixes with a package name, so sender and service
	 * must run under the same package name for the lookups to match.
	 */
	public static final String EXTRA_SUFFIX_UPDATES_LISTENER_ID = "com.talrotra.lib.intents.extras.listener_id";
	public static final String EXTRA_SUFFIX_UPDATES_LISTENER = "com.talrotra.lib.intents.extras.listener";
	
	public static final String EXTRA_POLL_PERIOD_MILLISECONDS = "com.talrotra.lib.intents.extras.poll_period_milliseconds";
	
	/**
	 * When true, a poll intent skips the fetch and only schedules the next poll.
	 */
	public static final String EXTRA_DELAYED = "com.talrotra.lib.intents.extras.delayed";
	
	/**
	 * Maps each listener id to its class name so loadListeners can rebuild the listeners by
	 * reflection.
	 */
	private static final String LISTENERS_STORAGE_FILE = "com.talrotra.lib.game.ServerPollingServicePrivate";
	
	/**
	 * RIGHT_NOW drops the cached state and starts a poll at once; AFTER_POLL_PERIOD_ELAPSED sets
	 * an alarm serverPollPeriod milliseconds ahead.
	 */
	private enum WhenToPoll 
	{
		RIGHT_NOW,
		AFTER_POLL_PERIOD_ELAPSED;
	}
	
	private final Gson gson = new Gson();
	
	/**
	 * Set only around the fetch in onHandleIntent; a poll intent that arrives while it is set is
	 * ignored entirely, including its rescheduling.
	 */
	private final AtomicBoolean pollInProgress = new AtomicBoolean(false);
	/**
	 * Insertion order decides the order of a full update. The handlers lock on this map, but
	 * loadListeners and saveListeners touch it without the lock.
	 */
	private final LinkedHashMap<String, GameStateListener<T>> listeners = new LinkedHashMap<String, GameStateListener<T>>();
	/**
	 * Null before any poll, after a failed JSON restore, and after a RIGHT_NOW schedule until the
	 * next fetch finishes.
	 */
	private T remoteGameState = null;
	private LocalGameState localGameState = null;
	private AlarmManager am = null;
	
	private final int serverPollPeriodPreferenceNameResource;
	private final int defaultMaxPollPeriodMinutesResource;
	/**
	 * In milliseconds, derived in onCreate from the minutes resource; it is the fallback for
	 * serverPollPeriod.
	 */
	private long defaultMaxPollPeriod; 
	private long serverPollPeriod;
	
	private Intent pollServer;
	private Intent updateListeners;
	
	private Class<?> thisServiceClass;
	
	/**
	 * Passed to every listener call so a listener can choose its next poll time; schedulePoll(30)
	 * sets the alarm 30000 ms ahead, and the no-argument form uses the current period.
	 */
	private final ServerPollingInterface customPoll = new ServerPollingInterface()
	{
		@Override
		public void schedulePoll( long secondsLeft ) 
		{
			scheduleServerPoll(secondsLeft * 1000);
		}
		
		@Override 
		public void schedulePoll()
		{
			scheduleServerPoll(serverPollPeriod);
		}
	};
	
	protected abstract T loadGameStateFromServer();
	protected abstract boolean isGameStateGood(T gameState);
	protected abstract boolean gameRequiresLogin(T gameState);
	
	protected abstract Class<T> getGameStateType();	
	
	/**
	 * Runs last in onCreate, after the poll period, listeners and last state are loaded.
	 */
	protected void doCreate() {}; 
	
	protected Gson getJsonParser() { return this.gson; }
	
	
	/**
	 * thisServiceClass is the concrete subclass, used as the target of the service's own poll and
	 * update intents. A zero preference-name resource skips the key check in onCreate.
	 */
	public ServerPollingService(
			Class<?> thisServiceClass,
			int defaultMaxPollPeriodMinutesResource,
			int serverPollPeriodPreferenceName)
	{
		super( ServerPollingService.class.getName() );
		
		if (null == thisServiceClass)
			throw new IllegalArgumentException("'thisServiceClass' must be non-null reference");
		
		if (0 == defaultMaxPollPeriodMinutesResource)
			throw new IllegalArgumentException("0 is illegal value for the app resource (argument defaultMaxPollPeriodMinutesResource)");
		
		this.thisServiceClass = thisServiceClass;
		this.serverPollPeriodPreferenceNameResource = serverPollPeriodPreferenceName;
		this.defaultMaxPollPeriodMinutesResource = defaultMaxPollPeriodMinutesResource;
		
	}
	
	public static Intent createServerPollIntent(Context context, Class serviceClass)
	{
		return new Intent(context, serviceClass).setAction(ACTION_POLL_SERVER);
	}
	
	/**
	 * Request code 0 and flags 0 give the same PendingIntent as the instance scheduleServerPoll,
	 * so a new alarm replaces a pending one instead of adding a second.
	 */
	public static PendingIntent createServerPollPendingIntent(Context context, Class serviceClass)
	{
		Intent intent = createServerPollIntent(context, serviceClass);
		return PendingIntent.getService(context, 0, intent, 0);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		LOG.info("destroyed");
		
		// Rewrites the stored listener set on every destroy; additions and removals are also
		// committed as they happen.
		saveListeners();
	}
	
	@Override
	public final void onCreate()
	{
		super.onCreate();
		
		LOG.info("created");
		
		if (0 != this.serverPollPeriodPreferenceNameResource &&
			!"com.talrotra.preferences.max_server_poll_period".equals( this.getResources().getString(this.serverPollPeriodPreferenceNameResource) ))
				throw new IllegalArgumentException("resource " + this.serverPollPeriodPreferenceNameResource + " points on wrong preference key; must point on com.talrotra.preferences.max_server_poll_period" );
		
		// A resource value of 15 gives 15 times Time.MILLISECONDS_IN_MINUTE; a non-numeric value
		// makes Long.parseLong throw and aborts creation.
		this.defaultMaxPollPeriod = Time.MILLISECONDS_IN_MINUTE * Long.parseLong( this.getString(this.defaultMaxPollPeriodMinutesResource) );  
		
		// Must come after defaultMaxPollPeriod is set, because that value is the preference
		// fallback.
		loadPollPeriod();
		
		this.pollServer = ServerPollingService.createServerPollIntent(this, this.thisServiceClass);
		this.updateListeners = new Intent(this, this.thisServiceClass).setAction(ACTION_UPDATE_LISTENERS);

		this.localGameState = new LocalGameState( this, "0.0.0.0" );
		
		// Has to be set before the listener or poll handlers run, since every scheduling path uses
		// it.
		this.am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);		
	
		loadListeners();
		
		loadLastRemoteState();
		
		doCreate(); 
	}
	
	/**
	 * Wraps this instance so ServerPollingServiceConnection can unwrap it and call the service
	 * directly.
	 */
	@Override
	public final IBinder onBind(Intent intent)
	{
		return new GenericBinder<ServerPollingService>(this);
	}
	
	/**
	 * Control actions run synchronously here on the main thread and are never queued. Only other
	 * actions, such as a poll, reach super.onStart and then onHandleIntent on the worker thread.
	 */
	@Override
	public final void onStart(Intent issuedIntent, int startId)
	{
		if (ACTION_UPDATE_LISTENERS.equals(issuedIntent.getAction()))
		{
			LOG.info("need to update UI: notifying listeners");
			
			final GameStateListener<T> listener = (GameStateListener<T>)issuedIntent.getSerializableExtra(getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER);
			final String listenerId = issuedIntent.getStringExtra(getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER_ID);
			
			handleListenerUpdate(listenerId, listener); 
		}
		else if ( ACTION_ADD_UPDATES_LISTENER.equals(issuedIntent.getAction()) )
		{
			final String listenerId = issuedIntent.getStringExtra(getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER_ID);
			final GameStateListener<T> listener = (GameStateListener<T>)issuedIntent.getSerializableExtra(getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER); 
			
			handleListenerAddition(listenerId, listener);
		}
		else if ( ACTION_REMOVE_UPDATES_LISTENER.equals(issuedIntent.getAction()) )
		{
			final String listenerId = issuedIntent.getStringExtra(getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER_ID);
			
			handleListenerRemoval(listenerId);
		}
		else if ( ACTION_UPDATE_POLL_PERIOD.equals(issuedIntent.getAction()) )
		{
			handlePollPeriodUpdate(issuedIntent);
		}
		else
		{
			LOG.info("processing intent on the background thread");
			
			super.onStart(issuedIntent, startId);
		}
	}
	
	/**
	 * A period given in the extra replaces the in-memory value without being saved; without the
	 * extra, the value is read again from preferences. Either way the next poll is rescheduled
	 * with the new period.
	 */
	private void handlePollPeriodUpdate(Intent issuedIntent)
	{
		if ( issuedIntent.hasExtra( EXTRA_POLL_PERIOD_MILLISECONDS ) )
			this.serverPollPeriod = issuedIntent.getLongExtra(EXTRA_POLL_PERIOD_MILLISECONDS, this.defaultMaxPollPeriod);
		else 
			loadPollPeriod();
		
		scheduleServerPoll(WhenToPoll.AFTER_POLL_PERIOD_ELAPSED);
	}
	
	private void loadPollPeriod()
	{
		PreferencesController controller = new PreferencesController(this);
		this.serverPollPeriod = controller.getMaxServerPollPeriod(this.defaultMaxPollPeriod);
	}

	/**
	 * The internal update intent carries no extras, so the id is null, no dedicated listener is
	 * found and every listener is notified. A caller-supplied instance under an unknown id is
	 * registered in memory only. If the cached state is not good and no login is required, a poll
	 * is scheduled instead; if login is required, nothing happens.
	 */
	private void handleListenerUpdate(String listenerId, GameStateListener<T> listenerInstance)
	{
		GameStateListener<T> dedicatedListener;
		
		synchronized (this.listeners)
		{			
			dedicatedListener = this.listeners.get( listenerId );
		}
		
		if ( null == dedicatedListener && null != listenerInstance )
		{
			synchronized (this.listeners) 
			{
				this.listeners.put(listenerId, listenerInstance);
				dedicatedListener = listenerInstance;
			}
		}
		
		if ( isGameStateGood(this.remoteGameState) )
		{
			if ( null == dedicatedListener )
			{
				LOG.info("updating all listeners");
				
				synchronized (this.listeners)
				{
					for (final GameStateListener<T> listener : this.listeners.values())
					{
						LOG.info("updating listener " + listener.getClass().getName() );
						
						listener.newGameStateFromServer( this, customPoll, this.remoteGameState, this.localGameState );
					}
				}
			}
			else
			{
				LOG.info("updating only listener with id " + listenerId );
				dedicatedListener.newGameStateFromServer(this, customPoll, this.remoteGameState, this.localGameState);
			}
		}
		else if ( !gameRequiresLogin(this.remoteGameState) )
			scheduleServerPoll(WhenToPoll.AFTER_POLL_PERIOD_ELAPSED);
	}

	/**
	 * The stored entry is removed even when the id was not in memory, which keeps storage and map
	 * in step.
	 */
	private void handleListenerRemoval(String listenerId)
	{
		synchronized (this.listeners)
		{
			if ( !this.listeners.containsKey(listenerId) )
				LOG.warning("listener with id " + listenerId + " was not found for removal request");
			else
			{
				LOG.info("removing listener with id " + listenerId);
				this.listeners.remove(listenerId);
			}
			
			this.getSharedPreferences(LISTENERS_STORAGE_FILE, Context.MODE_PRIVATE).
				edit().
				remove(listenerId).
				commit();
		}
	}

	/**
	 * A repeated id overwrites the earlier listener. The first listener triggers an immediate
	 * poll. Later ones get the cached state at once if it is good, otherwise they also trigger an
	 * immediate poll.
	 */
	private void handleListenerAddition(String listenerId, GameStateListener<T> listener)
	{
		if ( null == listener )
			LOG.severe("request fo addition listener with id " + listenerId + " came without listener");
		else
		{
			synchronized (this.listeners)
			{
				if ( this.listeners.containsKey(listenerId) )
					LOG.info("listener with id " + listenerId + " already exists");
				
				LOG.info("adding listener with id " + listenerId);
				this.listeners.put(listenerId, listener);
				
				getSharedPreferences(LISTENERS_STORAGE_FILE, Context.MODE_PRIVATE).
					edit().
					putString(listenerId, listener.getClass().getName()).
					commit();
				
				if (1 == this.listeners.size())
					scheduleServerPoll(WhenToPoll.RIGHT_NOW);
				else if (isGameStateGood(this.remoteGameState))
					listener.newGameStateFromServer(this, customPoll, this.remoteGameState, this.localGameState);
				else
					scheduleServerPoll(WhenToPoll.RIGHT_NOW);
			}
		}
	}
	
	/**
	 * Acts only on poll intents, only when no fetch is running and at least one listener exists. A
	 * delayed intent skips the fetch but still reschedules. A failed fetch is logged, and the next
	 * poll is still scheduled.
	 */
	@Override
	protected final void onHandleIntent(Intent issuedIntent)
	{		
		if ( ACTION_POLL_SERVER.equalsIgnoreCase( issuedIntent.getAction() ) && 
				(!this.pollInProgress.get()) && areAnyListeners() )
		{
			if ( !issuedIntent.getBooleanExtra(EXTRA_DELAYED, false) )
			{
				try 
				{
					this.pollInProgress.set(true);
					
					LOG.info("polling server");
					
					// Stored and saved whether or not isGameStateGood accepts it; a thrown fetch
					// leaves the previous state in place.
					this.remoteGameState = loadGameStateFromServer();
						
					{
						final SharedPreferences.Editor persistentData = getSharedPreferences(DATA_FILE, MODE_PRIVATE).edit();
						
						persistentData.putLong(RECORD_LAST_POLL_TIME, new Date().getTime());
						persistentData.putString(RECORD_LAST_POLL_DATA, this.gson.toJson(this.remoteGameState));
						
						persistentData.commit();
					}
					
					// An implicit broadcast with no extras; receivers read the time and state from
					// DATA_FILE.
					sendBroadcast( new Intent( ACTION_SERVER_HAS_BEEN_POLLED ) );
					
					if ( areAnyListeners() )
					{
						LOG.info("issuing listeners update");
						// Routes delivery through onStart, so listeners are called on the main
						// thread rather than this worker thread.
						startService(this.updateListeners); 
					}
				}
				catch (Throwable ex)
				{
					LOG.severe("exception: " + ex.getMessage());
					
					ex.printStackTrace(System.err);
				}
				finally
				{
					this.pollInProgress.set(false);
				}
			}
			
			// Scheduling after every handled poll keeps the cycle going while listeners exist;
			// once the map is empty, no further alarm is set.
			if ( areAnyListeners() )
			{
				LOG.info("issuing pending poll");
				scheduleServerPoll(WhenToPoll.AFTER_POLL_PERIOD_ELAPSED);				
			}
		}
	}
	
	private void scheduleServerPoll(long timeFromNowInMilliseconds)
	{
		LOG.info("issuing pending server poll " + timeFromNowInMilliseconds 
				+ " milliseconds from now");
		
		final PendingIntent pendingOperation = PendingIntent.getService(this, 0, this.pollServer, 0); 			
		
		// The wakeup variant on elapsed realtime fires even if the device sleeps or the wall clock
		// changes.
		this.am.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + timeFromNowInMilliseconds, 
				pendingOperation );
	}
	
	private void scheduleServerPoll( WhenToPoll whenToPoll )
	{
		if (WhenToPoll.RIGHT_NOW == whenToPoll)
		{
			// Clears the cached state before the fresh fetch, so an update handled in between sees
			// null.
			this.remoteGameState = null;	
			startService(this.pollServer);
		}
		else
			scheduleServerPoll(this.serverPollPeriod);
				
	}
	
	private boolean areAnyListeners()
	{
		synchronized (listeners)
		{
			return (0 < this.listeners.size());
		}
	}
	
	/**
	 * Prefers a constructor taking a Context and passes this service to it, otherwise uses the
	 * no-argument constructor. An entry that cannot be rebuilt is logged and skipped, but it stays
	 * in storage until the next saveListeners.
	 */
	private void loadListeners() 
	{
		final SharedPreferences persistentStorage = getSharedPreferences(LISTENERS_STORAGE_FILE, Context.MODE_PRIVATE);
		
		for ( final Map.Entry<String, ?> entry : persistentStorage.getAll().entrySet() )
		{
			final String listenerName = entry.getKey();
			final String listenerClassName = (String)entry.getValue();
			
			try
			{
				final Class<?> aClass = Class.forName(listenerClassName);
				final Constructor<?> ctr = LangUtils.getConstructorOrNull(aClass, Context.class);
				
				if ( null != ctr )
				{
					ctr.setAccessible(true);
					
					this.listeners.put( listenerName, (GameStateListener<T>)ctr.newInstance(this) );
				}
				else
					this.listeners.put( listenerName, (GameStateListener<T>)aClass.newInstance() );
			}
			catch (Throwable ex)
			{
				LOG.severe("failed to restore listener with name " + listenerName + " and class " + listenerClassName);
			}
		}
	}
	
	/**
	 * Clearing first makes storage match the map exactly, dropping entries that loadListeners
	 * failed to restore.
	 */
	private void saveListeners() 
	{
		final SharedPreferences persistentStorage = getSharedPreferences(LISTENERS_STORAGE_FILE, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = persistentStorage.edit();
		
		editor.clear();
		
		for ( final Map.Entry<String, GameStateListener<T>> entry : this.listeners.entrySet() )
			editor.putString( entry.getKey(), 
					entry.getValue().getClass().getName() ); 
		
		editor.commit();
	}

	/**
	 * Corrupt JSON clears the whole DATA_FILE, including the last poll time, so
	 * getLastPollDateOrNull then returns null.
	 */
	private void loadLastRemoteState()
	{
		final SharedPreferences persistentStorage = getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE);
		
		final String stateAsJson = persistentStorage.getString(ServerPollingService.RECORD_LAST_POLL_DATA, null);
		
		if (null != stateAsJson)
		{
			try
			{
				this.remoteGameState = this.gson.fromJson( stateAsJson, getGameStateType() ); 
			}
			catch (Throwable ex)
			{
				LOG.severe("inconsistent data in the server polling service persistent storage (" + ex.getClass().getName() + "): " + ex.getMessage());
				
				getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE).edit().clear().commit();
				
				this.remoteGameState = null;
			}
		}
	}
	
	public static void performIntentAddListener(Context context, Class service, String listenerClass, Serializable listener)
	{
		context.startService( getAddListenerIntent(context, service, listenerClass, listener) );
	}
	
	/**
	 * The listenerClass string is sent as the listener id, so it must match the id used when the
	 * listener was added.
	 */
	public static void performIntentRemoveListener(Context context, Class service, String listenerClass)
	{
		if (null == context)
			throw new IllegalArgumentException("'context' must be non-null reference");
		
		if (null == service)
			throw new IllegalArgumentException("'service' must be non-null reference");
		
		final Intent notifyNeedUpdate = new Intent(context, service).setAction(ACTION_REMOVE_UPDATES_LISTENER); 
		
		final String extraListenerId = context.getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER_ID;
		
		notifyNeedUpdate.putExtra(extraListenerId, listenerClass);
		
		context.startService(notifyNeedUpdate);
	}
	
	public static void performIntentUpdateListener(Context context, Class service, String listenerClass, Serializable listener)
	{
		if (null == context)
			throw new IllegalArgumentException("'context' must be non-null reference");
		
		if (null == service)
			throw new IllegalArgumentException("'service' must be non-null reference");
		
		final Intent notifyNeedUpdate = new Intent(context, service).setAction(ACTION_UPDATE_LISTENERS); 
		
		final String extraListenerId = context.getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER_ID;
		final String extraListener = context.getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER;
		
		notifyNeedUpdate.putExtra(extraListenerId, listenerClass);
		notifyNeedUpdate.putExtra(extraListener, listener);
		
		context.startService(notifyNeedUpdate);
	}

	public static Intent getAddListenerIntent(Context context, Class service, String listenerClass, Serializable listener)
	{
		if (null == context)
			throw new IllegalArgumentException("'context' must be non-null reference");
		
		if (null == service)
			throw new IllegalArgumentException("'service' must be non-null reference");
		
		final Intent addRemoteGameStateListener = new Intent(context, service).setAction(ACTION_ADD_UPDATES_LISTENER); 
		
		final String extraListenerId = context.getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER_ID;
		final String extraListener = context.getPackageName() + EXTRA_SUFFIX_UPDATES_LISTENER;
		
		addRemoteGameStateListener.putExtra(extraListenerId, listenerClass);
		addRemoteGameStateListener.putExtra(extraListener, listener);
		
		return addRemoteGameStateListener;
	}
	
	/**
	 * Despite its name, the computed value is an absolute trigger time; 60 seconds gives
	 * elapsedRealtime() + 60000.
	 */
	public static void scheduleServerPoll(Context context, Class serviceClass, long timeFromNowInSeconds)
	{
		final PendingIntent serverPoll = createServerPollPendingIntent(context, serviceClass);
		
		final long timeFromNowInMilliseconds = SystemClock.elapsedRealtime() + timeFromNowInSeconds * 1000;
		
		final AlarmManager am = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		
		am.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, timeFromNowInMilliseconds, serverPoll );
	}
	
	/**
	 * The default of -1 marks "never polled"; any stored negative value also yields null.
	 */
	public static Date getLastPollDateOrNull(Context context)
	{
		if (null == context)
			throw new IllegalArgumentException("'context' must be non-null reference");
		
		final long lastPoll = context.getSharedPreferences(ServerPollingService.DATA_FILE, Context.MODE_PRIVATE)
			.getLong(ServerPollingService.RECORD_LAST_POLL_TIME, -1);
		
		return 0 > lastPoll ? null : new Date(lastPoll);
	}
}
