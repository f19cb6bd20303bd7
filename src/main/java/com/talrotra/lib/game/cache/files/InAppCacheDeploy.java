/*
 * Copies files bundled in the app's asset directories into a cache directory and records each
 * copied file's relative path and hash in the HTML content cache database. The work is driven by a
 * OncePerInstallation task created with a fixed id. perform hands that task three callbacks: a
 * step that copies and then indexes, a step that posts onCompletion to the UI thread, and the
 * caller's onActualRun. cancel forwards to the task and sets a flag that cancelled reports until
 * the next perform resets it.
 */
package com.talrotra.lib.game.cache.files;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.talrotra.lib.core.db.cache.HtmlContentCacheDataAccess;
import com.talrotra.lib.core.db.cache.HtmlContentCacheDatabaseHelper;
import com.talrotra.lib.utils.OncePerInstallation;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.lib.utils.delegate.UIThreadCode0;
import com.talrotra.lib.utils.file.FileAndHash;
import com.talrotra.lib.utils.file.FilesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public final class InAppCacheDeploy {

	private final Activity context;
	private final OncePerInstallation executor;

	/**
	 * Passed to OncePerInstallation as this task's id.
	 */
	private final static String MY_TASK_ID = "pre_installed_cache_from_assets";

	private final String[] inAppAssetsDirectories;

	private final File cacheDirectory;
	private boolean wasCancelled = false;

	private final static String LOG_TAG = InAppCacheDeploy.class.getName();
	private final static Logger LOG = Logger.getLogger(LOG_TAG);

	public InAppCacheDeploy(final Activity context, final String[] inAppDirectories, final File cacheDirectory) {

		if (context == null) {
			throw new IllegalArgumentException("'context' must be non-null reference");
		}
		if (inAppDirectories == null) {
			throw new IllegalArgumentException("'inAppAssetsDirectory' must be non-null reference");
		}
		if (cacheDirectory == null) {
			throw new IllegalArgumentException("'cacheDirectory' must be non-null reference");
		}

		this.context = context;

		this.executor = new OncePerInstallation(context, MY_TASK_ID);

		this.inAppAssetsDirectories = inAppDirectories;

		this.cacheDirectory = cacheDirectory;

	}

	public boolean hasNotRunYet() {
		return executor.hasNotRanYet();
	}

	public void cancel() {
		executor.cancel();
		wasCancelled = true;
	}

	public boolean cancelled() {
		return wasCancelled;
	}

	/**
	 * The three Code0 callbacks go to OncePerInstallation.runAsync on the given pool; which of
	 * them run, and when, is decided there.
	 */
	public void perform(final ExecutorService threadPool, final UIThreadCode0 onCompletion, final Code0 onActualRun) {

		wasCancelled = false;

		final Code0 codeJustBeforeRun = new Code0() {
			public void invoke() {
				final HashSet<FileAndHash> copiedFiles = copyFilesOnSdCard();

				// If the thread was interrupted during copying, indexing is skipped, so copied
				// files stay on disk without database rows.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}

				indexFilesIntoDB(copiedFiles);
			}
		};

		final Code0 codeJustAfterRun = new Code0() {
			public void invoke() {
				// Posted with runOnUiThread so onCompletion runs on the UI thread whichever pool
				// thread finishes the task.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onCompletion.invoke();
					}

				});
			}
		};

		executor.runAsync(threadPool, codeJustBeforeRun, codeJustAfterRun, onActualRun);
	}

	/**
	 * Gathers the copies from every asset directory into one set, so entries equal under
	 * FileAndHash's equals are kept once.
	 */
	private HashSet<FileAndHash> copyFilesOnSdCard() {
		final HashSet<FileAndHash> accumulator = new HashSet<FileAndHash>();

		for (int i = 0, end = inAppAssetsDirectories.length; i < end; i++) {
			final ArrayList<FileAndHash> copied = FilesUtils.fromAssets2SDCard(context.getAssets(),
					inAppAssetsDirectories[i], cacheDirectory);

			for (int j = 0, end2 = copied.size(); j < end2; j++) {
				accumulator.add(copied.get(j));
			}
		}

		return accumulator;
	}

	private void indexFilesIntoDB(final HashSet<FileAndHash> copiedFiles) {
		SQLiteDatabase db = null;

		try {

			db = new HtmlContentCacheDatabaseHelper(context).getWritableDatabase();
			final HtmlContentCacheDataAccess dataAccess = new HtmlContentCacheDataAccess(db);

			// All rows are written in one transaction; if any write throws, endTransaction runs
			// without setTransactionSuccessful and the whole batch is rolled back.
			db.beginTransaction();
			try {

				for (final FileAndHash copiedFile : copiedFiles) {
					dataAccess.addOrUpdateFileHash(null, copiedFile.getRelativePath(), copiedFile.getHash());
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

		} catch (final Throwable th) {
			LOG.severe("failed to index copied files into DB: " + th.getClass().getName() + "->" + th.getMessage());
			th.printStackTrace(System.err);
		} finally {
			// db stays null when opening the database failed, so there is nothing to close.
			if (db != null) {
				db.close();
			}
		}
	}
}
