/*
 * Background Android service that brings a local content cache up to date with a remote source.
 * maintainCacheAsync submits one job to a three-thread scheduled pool. That job loads the remote
 * config, rescheduling itself with a doubling delay until the load succeeds; it then computes
 * which files to fetch and which to delete, submits one download task per file and deletes the
 * stale files. A shared count of pending downloads, guarded by fileLoadingTasksLock, drives the
 * listener: dataIsSaving fires when the count leaves zero and dataIsReady when it returns to zero.
 * onCreate must create the executor before maintainCacheAsync is called, and credentials must be
 * set before the job runs.
 */
package com.talrotra.lib.game.cache.async.optional;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talrotra.lib.core.audio.SoundInfo;
import com.talrotra.lib.game.cache.files.CacheMaintainer;
import com.talrotra.lib.game.cache.files.FileDownloader;
import com.talrotra.lib.game.cache.files.RelativePathFile;
import com.talrotra.lib.game.cache.files.RemoteResourcesConfig;
import com.talrotra.lib.game.cache.remote.LocalGameEnhancementResources;
import com.talrotra.lib.game.screen.Config;
import com.talrotra.lib.utils.GenericBinder;
import com.talrotra.lib.utils.NoSdCardException;
import com.talrotra.lib.utils.file.FilesUtils;
import com.talrotra.lib.utils.file.LowOnInternalStorageException;
import com.talrotra.lib.utils.http.WiFiNetworkRequiresSignOnException;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public final class ContentCachingService extends Service {
	private static final int THREAD_POOL_SIZE = 3;
	private static final String LOG_TAG = ContentCachingService.class.getName();
	
	/**
	 * Retries of the config load wait 60 seconds, then 120, then 240 and so on, with no upper
	 * bound.
	 */
	private static final int ATTEMPTS_BASE_DELAY = 60;
	private static final int ATTEMPTS_DELAY_INCREASE_RATIO = 2;
	
	private static final Logger LOG = Logger.getLogger(LOG_TAG);
	private Config config;
	private ScheduledExecutorService executor;
	private final Lock fileLoadingTasksLock = new ReentrantLock();
	private final ArrayList<Future<?>> tasks = new ArrayList<Future<?>>();
	private String login;
	private String password;
	
	private int fileLoadingTasksCounter = 0; // how many files were left unloaded 
	/**
	 * Volatile because it is set from the caller's thread and read on pool threads.
	 */
	private volatile ContentLoadingListener fileLoadingListener = null;
	/**
	 * Shared by all retries; it is only ever doubled and never reset.
	 */
	private long delay = ATTEMPTS_BASE_DELAY;
	
	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newScheduledThreadPool(THREAD_POOL_SIZE);
	}
	
	private static final int MILLISECONDS_TO_CANCEL_TASKS = 500;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The list is guarded by its own monitor because download futures are added from pool
		// threads; cancel(true) interrupts tasks that are already running.
		synchronized (tasks) {
			for (Future<?> task : tasks) {
				task.cancel(true);
			}
			tasks.clear();
		}
		
		executor.shutdown();
		try {
			// Waits up to half a second for tasks to stop, then forces the shutdown; an interrupt
			// during the wait forces it at once.
			if (!executor.awaitTermination(MILLISECONDS_TO_CANCEL_TASKS, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
		}
		executor = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new GenericBinder<ContentCachingService>(this);
	}
	
	public void setOnCachingProcessListener(ContentLoadingListener listener) {
		this.fileLoadingListener = listener;
	}
	
	public void setHttpAuthCredentials(final String login, final String password) {
		this.login = login;
		this.password = password;
	}
	
	public void maintainCacheAsync(final RemoteResourcesConfig parameters, final Config gameScreensConfig) {
		if (parameters == null) {
			throw new IllegalArgumentException("'parameters' must be non-null reference");
		}
		
		if (gameScreensConfig == null) {
			throw new IllegalArgumentException("'gameScreensConfig' must be non-null reference");
		}
		
		if (!parameters.checkAllFieldsAreNotNull()) {
			throw new IllegalArgumentException("not all parameters' fields were initialized");
		}
		
		// config is assigned only here, so a second call on the same service instance always
		// throws.
		if (config != null) {
			throw new IllegalStateException("maintenance has already been scheduled");
		}
		
		config = gameScreensConfig;
		
		for (Iterator<Future<?>> iterator = tasks.iterator(); iterator.hasNext();) {
			final Future<?> next = iterator.next();
			if (next.isDone()) {
				iterator.remove();
			}
		}
		
		executor.submit(new Runnable() {
			@Override
			public void run() {
				if (password != null && login != null) {
					// Installs a process-wide default authenticator, so these credentials answer
					// any HTTP authentication request in the process, not only this cache's.
					Authenticator.setDefault(
					  new Authenticator() {
					    @Override
					    protected PasswordAuthentication getPasswordAuthentication() {
					    	return new PasswordAuthentication(login, password.toCharArray());
					    }
					});
				}
				
				final LocalGameEnhancementResources resources = new LocalGameEnhancementResources(ContentCachingService.this, gameScreensConfig, parameters);
				final CacheMaintainer cacheMaintainer = new CacheMaintainer(resources);
				boolean success;
				
				// Only these three exceptions count as a failed attempt and lead to a retry; any
				// other exception ends the job without rescheduling it.
				try {
					success = cacheMaintainer.loadConfig();
				} catch (WiFiNetworkRequiresSignOnException e) {
					LOG.info("wi-fi net requires sign-on");
					success = false;
				} catch (LowOnInternalStorageException e) {
					LOG.info("low on internal storage");
					success = false;
				} catch (NoSdCardException e) {
					LOG.info("no sd card");
					success = false;
				}
				
				if (!success) {
					LOG.severe("failed to load actual game screens config: next attempt after " + delay + " seconds");
					// Reschedules this same job with the current delay, then doubles the delay for
					// the next failure.
					executor.schedule(this, delay, TimeUnit.SECONDS);
					delay *= ATTEMPTS_DELAY_INCREASE_RATIO;
				} else {
					final HashSet<String> extensions = new HashSet<String>();
					extensions.addAll(SoundInfo.AUDIO_FILE_EXTENSIONS);
					extensions.add(".png");
					extensions.add(".xml");
					cacheMaintainer.computeDiff(extensions);
					
					final ArrayList<RelativePathFile> toLoad = cacheMaintainer.getFilesToLoad();
					
					lockLoadingState();
					try {
						// dataIsSaving fires only when the pending count leaves zero. The whole
						// batch is added before any task is submitted, so a download that finishes
						// early cannot drop the count to zero while others are still queued.
						if (fileLoadingTasksCounter == 0 && toLoad.size() > 0 && fileLoadingListener != null) {
							fileLoadingListener.dataIsSaving();
						}
						
						fileLoadingTasksCounter += toLoad.size();
					} finally {
						unlockLoadingState();
					}
					
					for (int i = 0, loadingSize = toLoad.size(); i < loadingSize; ++i) {
						final RelativePathFile fileAndRelativePath = toLoad.get(i);
						final Future<?> task = executor.submit(new Runnable() {
							@Override
							public void run() {
								try {
									final FileDownloader fileDownloader = new FileDownloader(parameters, fileAndRelativePath.getFile(), fileAndRelativePath.getRelativePath());
									fileDownloader.invoke();
								} catch (IOException e) {
									LOG.warning("io exception during game content loading (" + e.getClass().getSimpleName() + "): " + e.getMessage());
								} catch (InterruptedException e) {
									LOG.info("game has been interrupted");
								} finally {
									// Runs on every outcome. With two files the count goes 2, 1,
									// 0, and the second decrement fires dataIsReady; listener
									// callbacks here and above run while the lock is held.
									lockLoadingState();
									try {
										--fileLoadingTasksCounter;
										if (fileLoadingTasksCounter == 0 && fileLoadingListener != null) {
											fileLoadingListener.dataIsReady();
										}
									} finally {
										unlockLoadingState();
									}
								}
							}
						});
						synchronized (tasks) {
							tasks.add(task);
						}
					}
					
					// Deletion runs right after submission, alongside the downloads still in
					// progress.
					FilesUtils.bulkDelete(cacheMaintainer.getFilesToDelete(), LOG);
				}
			}
		});
	}
	
	/**
	 * Public so a bound client can hold the same lock while it reads isCaching and replaces the
	 * listener, keeping that pair consistent with the download tasks.
	 */
	public void lockLoadingState() {
		fileLoadingTasksLock.lock();
	}
	
	public void unlockLoadingState() {
		fileLoadingTasksLock.unlock();
	}
	
	/**
	 * Reads the counter without locking; callers that need a value consistent with listener events
	 * hold lockLoadingState around the call.
	 */
	public boolean isCaching() {
		return fileLoadingTasksCounter > 0;
	}
	
	public Config getConfig() {
		return config;
	}
}
