/*
 * Serves game pages fetched ahead of time. Each call to transition records the visited path and
 * looks up which pages followed it before. It then submits a background fetch of the most visited
 * follower into an in-memory cache, and returns the cached page for the current path if that page
 * is still fresh. Statistics come from an XML table through loadTransitionsTable or from a
 * database through loadStatistics, and saveStatistics writes them back; both database operations
 * run on the thread pool, and transition waits until none is pending. The page cache, the
 * running-task map and the statistics table each have their own lock, and when a download would
 * push the total past maxCacheBytes, a cached page is evicted while the body is read.
 */
package com.talrotra.lib.game.cache.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.talrotra.lib.game.UsageTracker;
import com.talrotra.lib.game.cache.proxy.db.StatisticsSavingException;
import com.talrotra.lib.game.cache.proxy.db.TransitionsStatisticsDataAccess;
import com.talrotra.lib.game.cache.proxy.db.TransitionsStatisticsDataBaseHelper;
import com.talrotra.lib.utils.XmlNodeVisitor;
import com.talrotra.lib.utils.XmlTraversal;
import com.talrotra.lib.utils.delegate.Code1;
import com.talrotra.lib.utils.file.FileSource;
import com.talrotra.lib.utils.file.XmlProvider;
import com.talrotra.lib.utils.http.Host;
import com.talrotra.lib.utils.http.HttpUtils;
import com.talrotra.lib.utils.mutable.MutableRefHolder;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PagesPreloader {

	private static final String LOG_TAG = PagesPreloader.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_TAG);
	/**
	 * Keeps the last four visited paths; the last entry is the source of the next recorded
	 * transition.
	 */
	private static final int MAX_TRANSITIONS_TRACK_SIZE = 4;
	/**
	 * Chunk size for reading a page body; the cache-space check in readPageData runs once per
	 * chunk.
	 */
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	/**
	 * Initial capacity only; more pending database tasks than this are allowed.
	 */
	private static final int EXPECTED_DB_TASKS_COUNT = 2;
	/**
	 * Read and connect timeouts in milliseconds for preload requests.
	 */
	private static final int TIMEOUT_TRANSFER = 2 * 1000;
	private static final int TIMEOUT_CONNECTION = 5 * 1000;

	private final long maxCacheBytes;
	private final long maxPageBytes;
	private final int pageExpirationTime;
	private final ExecutorService threadPool;
	private final UsageTracker usageTracker;
	
	/**
	 * Preloaded pages keyed by host-relative path; its own monitor also covers every update to
	 * pagesBytes.
	 */
	private final HashMap<String, Page> pages = new HashMap<String, Page>();
	/**
	 * Recent host-relative paths, oldest first.
	 */
	private final LinkedList<String> transitionsTrack = new LinkedList<String>();
	/**
	 * Maps a source path to the destinations recorded after it; transition reads and updates it
	 * under statisticsOperationMonitor, and loadStatistics replaces it wholesale.
	 */
	@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private HashMap<String,LastTransitions> transitionsTable = new HashMap<String, LastTransitions>();
	/**
	 * Lock for transitionsTable and statisticsDbTasks; transition waits on it until every listed
	 * database task has finished.
	 */
	private final Object statisticsOperationMonitor = new Object();
	private final ArrayList<Future<?>> statisticsDbTasks = new ArrayList<Future<?>>(EXPECTED_DB_TASKS_COUNT);
	/**
	 * Sum of getSize() over all cached pages, changed only while the pages lock is held.
	 */
	private volatile long pagesBytes = 0;
	
	/**
	 * Pending preloads keyed by the path they fetch, so transition can wait for a page that is
	 * still downloading.
	 */
	private final HashMap<String, Future<?>> runningTasks = new HashMap<String, Future<?>>();
	
	/**
	 * Counters for the served-from-cache percentage reported by saveStatistics.
	 */
	private long totalTransitions = 0;
	private long preloadedPagesServed = 0;

	/**
	 * params must be non-null; maxPagesBytes bounds the whole cache and maxPageBytes a single
	 * body, and an expiration of zero or less is rejected.
	 */
	public PagesPreloader(UsageTracker usageTracker, ExecutorService threadPool, PagesPreloaderParams params) {
		if (null == threadPool) {
			throw new IllegalArgumentException("'threadPool' must be non-null reference");
		}
		if (params.getPageExpirationMilliseconds() <= 0) {
			throw new IllegalArgumentException(params.getPageExpirationMilliseconds()
					+ " is not a valib value for 'pageExpirationMilliseconds' argument (must be greater than zero)");
		}
		this.threadPool = threadPool;
		maxCacheBytes = params.getMaxPagesBytes();
		maxPageBytes = params.getMaxPageBytes();
		pageExpirationTime = params.getPageExpirationMilliseconds();
		this.usageTracker = usageTracker;
	}
	
	/**
	 * Adds records from an XML table to transitionsTable: each transition element inside
	 * transitions adds its destination under its source as many times as its probability attribute
	 * says, so probability="3" adds it three times and "0" adds nothing. Errors are logged rather
	 * than thrown, and the provider is closed in every case.
	 */
	public void loadTransitionsTable(FileSource source, Resources resources) {
		if (null == source) {
			throw new IllegalArgumentException("'source' must be non-null reference");
		}
		if (null == resources) {
			throw new IllegalArgumentException("'resources' must be non-null reference");
		}
		LOG.fine("loading static transitions table");
		XmlProvider xmlProvider = source.asXmlFile(resources);
		try {
			XmlPullParser xmlPullParser = xmlProvider.open();
			XmlTraversal.visitNodes("transition", "transitions", xmlPullParser, new XmlNodeVisitor() {
				public void visit(XmlPullParser nodeHolder) throws IOException, XmlPullParserException {
					final String transitionSource = nodeHolder.getAttributeValue(null, "source");
					final String transitionDestination = nodeHolder.getAttributeValue(null, "destination");
					final String attempts = nodeHolder.getAttributeValue(null, "probability");
					try {
						if (null != transitionSource && null != transitionDestination && null != attempts) {
							LastTransitions probabilities = transitionsTable.get(transitionSource);
							if (null == probabilities) {
								probabilities = new LastTransitions();
								transitionsTable.put(transitionSource, probabilities);
							}
							// parseInt runs before the first add, so a non-integer value adds
							// nothing for that record.
							for (int i = 0; i < Integer.parseInt(attempts); ++i) {
								probabilities.add(transitionDestination);
							}
						} else {
							LOG.severe(String.format("on of the desired attribute has not been found (line %d)",
									nodeHolder.getLineNumber()));
						}
					} catch (NumberFormatException e) {
						LOG.severe(String.format(
								"failed to parse transitions table record: %s is not an integer (line %d)", attempts,
								nodeHolder.getLineNumber()));
					}
				}
			});
			LOG.fine("done");
		} catch (FileNotFoundException e) {
			LOG.severe(String.format("failed to parse transitions table: file (%s) not found", source.toString()));
		} catch (XmlPullParserException e) {
			LOG.severe(String.format("failed to parse transitions table: XML parsing exception (%s)", source
					.toString()));
		} catch (IOException e) {
			LOG.severe(String.format("failed to parse transitions table: IO exception (%s): %s", source.toString(), e
					.getMessage()));
		} finally {
			xmlProvider.close();
		}
	}

	/**
	 * Returns the preloaded page for the request, or null when none is cached, the page has
	 * expired, the URL is absolute without the host name, or waiting for a running preload was
	 * interrupted or that preload failed.
	 */
	public Page transition(final String relativeUrl, final Host host, final HttpHeadersHolder reqHeaders)
			throws InterruptedException {
		LOG.finer("handling transition");
		// Counts every call, including those returning null, so the reported percentage is served
		// pages over all transitions.
		++totalTransitions;
		final String hostName = host.getName();
		final int hostNameIndex = relativeUrl.indexOf(hostName);
		try {
			Future<?> task;
			synchronized (runningTasks) {
				task = runningTasks.get(0 <= hostNameIndex ? relativeUrl.substring(hostNameIndex + hostName.length()) : relativeUrl);
			}
			if (null != task) {
				LOG.info("page preloading is in progress: waiting for completion");
				// Blocks until the preload of this very page ends, so its result can be taken from
				// the cache below.
				task.get();
			}
		} catch (InterruptedException e) {
			LOG.info("interrupted during awaiting of page preloading (" + relativeUrl + ")");
			return null;
		} catch (ExecutionException e) {
			LOG.info("failure during awaiting of page preloading (" + relativeUrl + "): " + e.getMessage());
			return null;
		}
		Page result = null;
		// Absolute URLs that do not contain the host name skip tracking and the cache.
		if (0 <= hostNameIndex || !relativeUrl.startsWith("http")) {
			final String truncatedUrl;
			if (0 <= hostNameIndex) {
				truncatedUrl = relativeUrl.substring(hostNameIndex + hostName.length());
			} else {
				truncatedUrl = relativeUrl;
			}
			final String src;
			// src is the previous path, and null on the first call.
			if (transitionsTrack.isEmpty()) {
				src = null;
			} else {
				src = transitionsTrack.getLast();
			}
			transitionsTrack.add(truncatedUrl);
			if (MAX_TRANSITIONS_TRACK_SIZE < transitionsTrack.size()) {
				transitionsTrack.removeFirst();
			}
			synchronized (statisticsOperationMonitor) {
				// Waits while a statistics load or save is pending; wait releases the monitor so
				// those tasks can run and notify.
				while (!statisticsDbTasks.isEmpty()) {
					statisticsOperationMonitor.wait();
				}
				LastTransitions statistics;
				statistics = transitionsTable.get(truncatedUrl);
				LastTransitions transitions = transitionsTable.get(src);
				if (null != statistics) {
					LOG.finer("found transitions record for the page " + truncatedUrl);
					// Starts fetching the most visited follower of this page in the background.
					startPreloading(statistics, host, reqHeaders);
				} else {
					LOG.finer("transitions record for the page " + truncatedUrl
							+ " has not been found: creating new");
					// transitionsTrack.getLast() is truncatedUrl at this point, so the new empty
					// record belongs to the current page.
					transitionsTable.put(transitionsTrack.getLast(), (statistics = new LastTransitions()));
				}
				// Counts this visit as a follower of the previous page.
				if (null != transitions) {
					transitions.add(truncatedUrl);
				}
			}
			// The page is removed whether fresh or not, so each preload is served at most once.
			result = removePage(truncatedUrl);
			if (pageIsTooOldOrNull(result)) {
				LOG.finer("preloaded page is too old or was not found");
				result = null;
			} else {
				++preloadedPagesServed;
			}
		}
		return result;
	}
	
	/**
	 * Evicts the first key in HashMap iteration order, which is arbitrary; with one page or none
	 * it does nothing, so the last cached page is kept.
	 */
	private void removeRandomPage() {
		synchronized (pages) {
			if (1 < pages.size()) {
				removePage(pages.keySet().iterator().next());
			}
		}
	}
	
	/**
	 * Subtracts the removed page's size from pagesBytes; returns null when nothing is cached under
	 * url.
	 */
	private Page removePage(String url) {
		synchronized (pages) {
			final Page result = pages.remove(url);
			if (null == result) {
				return null;
			} else {
				pagesBytes -= result.getSize();
				return result;
			}
		}
	}
	
	/**
	 * Fresh means 0 <= now - loadTime <= pageExpirationTime on the elapsedRealtime clock; a page
	 * loaded at 1000 with a 60000 expiry is fresh until 61000, and a negative gap counts as stale.
	 */
	private boolean pageIsTooOldOrNull(Page page) {
		if (null != page) {
			final long pageLoadTime = page.getLoadTime();
			final long currentTime = SystemClock.elapsedRealtime();
			final long timeGap = currentTime - pageLoadTime;
			if (0 <= timeGap && pageExpirationTime >= timeGap) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Interrupts every pending preload and forgets them, so a later transition finds nothing to
	 * wait for.
	 */
	public void cancelRunningTasks() {
		synchronized (runningTasks) {
			LOG.info("cancelling running tasks (" + runningTasks.size() + ")");
			for (Future<?> task : runningTasks.values()) {
				task.cancel(true);
			}
			runningTasks.clear();
		}
	}
	
	/**
	 * Submits a background loadPage of statistics.getMostVisited() with a copy of the request
	 * headers, and registers the task under that path.
	 */
	private void startPreloading(LastTransitions statistics, final Host sourceHost,
			final HttpHeadersHolder prototypeHeaders) {
		if (null == statistics) {
			throw new IllegalArgumentException("'statistics' must be non-null reference");
		}
		if (null == sourceHost) {
			throw new IllegalArgumentException("'sourceHost' must be non-null reference");
		}
		if (null == prototypeHeaders) {
			throw new IllegalArgumentException("'prototypeHeaders' must be non-null reference");
		}
		final String mostProbablePage = statistics.getMostVisited();
		final HashMap<String, ArrayList<String>> requestHeaders = shallowCloneHttpHeaders(prototypeHeaders
				.getRequestHeaders());
		// Holding runningTasks across submit and put means the task's own removal, which takes the
		// same lock, cannot happen before its entry is added.
		synchronized (runningTasks) {
			Future<?> task = threadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						loadPage(mostProbablePage, sourceHost, requestHeaders);
						synchronized (runningTasks) {
							runningTasks.remove(mostProbablePage);
						}
					} catch (InterruptedException e) {
						LOG.fine("page preloading has been interrupted");
					}
				}
			});
			runningTasks.put(mostProbablePage, task);
		}
	}
	
	/**
	 * Fetches the host URL followed by relativeUrl and caches it under relativeUrl as a rebuilt
	 * HTTP/1.1 head plus the body. A status of 400 or more, an interrupt before the body is read,
	 * an oversized body or any exception leaves the cache unchanged and is only logged.
	 */
	private void loadPage(String relativeUrl, Host src, HashMap<String, ArrayList<String>> requestHeaders)
			throws InterruptedException {
		if (null == relativeUrl) {
			throw new IllegalArgumentException("'relativeUrl' must be non-null reference");
		}
		if (null == src) {
			throw new IllegalArgumentException("'host' must be non-null reference");
		}
		if (null == requestHeaders) {
			throw new IllegalArgumentException("'requestHeaders' must be non-null reference");
		}
		LOG.finer("loading page from " + src + ":" + " " + relativeUrl);
		try {
			final String host = src.getUrl();
			final StringBuilder urlBuilder = new StringBuilder(host.length() + relativeUrl.length());
			urlBuilder.append(host).append(relativeUrl);
			URL url = new URL(urlBuilder.toString());
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			try {
				LOG.finer("writing request headers");
				// Repeated header values are joined with ", ", so the values a and b are sent as
				// "a, b"; a single value is sent unchanged.
				for (Entry<String, ArrayList<String>> e : requestHeaders.entrySet()) {
					ArrayList<String> values = e.getValue();
					if (1 < values.size()) {
						String value = values.get(0);
						for (int i = 1, size = values.size(); i < size; ++i) {
							value += ", " + values.get(i);
						}
						httpConnection.setRequestProperty(e.getKey(), value);
					} else {
						httpConnection.setRequestProperty(e.getKey(), values.get(0));
					}
				}
				// Every request setting has to be made before getResponseCode, which sends the
				// request.
				httpConnection.setRequestProperty("X-TalrotraClientEngine", "Preloader");
				httpConnection.setDoOutput(false);
				httpConnection.setDoInput(true);
				httpConnection.setConnectTimeout(TIMEOUT_CONNECTION);
				httpConnection.setReadTimeout(TIMEOUT_TRANSFER);
				httpConnection.setInstanceFollowRedirects(true);
				LOG.finer("reading response");
				final Page page;
				final ByteArrayOutputStream sourceBuffer;
				final PrintStream printer;
				// Error responses are not cached.
				if (400 <= httpConnection.getResponseCode()) {
					LOG.info("failed to pre-load page: server returned an error (" + httpConnection.getResponseCode()
							+ " " + httpConnection.getResponseMessage() + ")");
					return;
				} else {
					final String serverStatusLine = httpConnection.getResponseMessage();
					// Stops before buffering when the task was cancelled during the request.
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					sourceBuffer = new ByteArrayOutputStream();
					printer = new PrintStream(sourceBuffer);
					// Rebuilds the status line, e.g. "HTTP/1.1 200 OK", always labelled HTTP/1.1
					// whatever version the server used.
					printer.print("HTTP/1.1 ");
					printer.print(httpConnection.getResponseCode());
					if (null != serverStatusLine) {
						LOG.finer("response message is not null");
						printer.print(' ');
						printer.print(serverStatusLine);
					}
					printer.print(HttpUtils.HTTP_LINE_END_STRING);
				}
				final Map<String, List<String>> replyHeaders = httpConnection.getHeaderFields();
				// The complete reply header map, including the headers skipped below, is handed to
				// Page unchanged; an empty map is used when none is returned.
				final Map<String,List<String>> cookiedFields;
				if (null != replyHeaders) {
					cookiedFields = replyHeaders;
					LOG.finer("reply headers are not null: processing");
					for (Map.Entry<String, List<String>> e : replyHeaders.entrySet()) {
						// In HttpURLConnection's header map the null key holds the status line,
						// which is already written; Content-Length and Transfer-Encoding are
						// dropped because the stored body is the fully read, de-chunked stream and
						// gets its own length below.
						String key = e.getKey();
						if (null != key && !"Content-Length".equalsIgnoreCase(key)
								&& !"Transfer-Encoding".equalsIgnoreCase(key)) {
							List<String> values = e.getValue();
							for (int i = 0, size = values.size(); i < size; ++i) {
								printer.print(key);
								printer.print(": ");
								printer.print(values.get(i));
								printer.print(HttpUtils.HTTP_LINE_END_STRING);
							}
						}
					}
				} else {
					cookiedFields = Collections.emptyMap();
				}
				LOG.finer("reply head has been read");
				
				// Load time is taken before the body is read, so expiry counts from the end of the
				// response head.
				final long loadTime = SystemClock.elapsedRealtime();
				final ByteArrayOutputStream bufferedSource;
				// Preallocates the largest allowed body; the cast cannot truncate because the
				// parameter is an int.
				bufferedSource = new ByteArrayOutputStream((int) maxPageBytes);
				final byte[] ioBuffer = new byte[IO_BUFFER_SIZE];
				readPageData(relativeUrl, httpConnection.getInputStream(), ioBuffer, bufferedSource);
				
				final byte[] bufferedBytes = bufferedSource.toByteArray();
				// Content-Length is the size of the buffered body, followed by the end-of-headers
				// marker.
				printer.print("Content-Length");
				printer.print(": ");
				printer.print(bufferedBytes.length);
				printer.print(HttpUtils.HTTP_HEADERS_END_STRING);
				page = new Page(loadTime, sourceBuffer.toByteArray(), bufferedBytes, cookiedFields);
				synchronized (pages) {
					LOG.fine("page has been pre-loaded: size " + bufferedBytes.length);
					// Replacing an older copy subtracts its size first, so pagesBytes stays the
					// sum over cached pages.
					final Page oldPage = pages.put(relativeUrl, page);
					if (null != oldPage) {
						pagesBytes -= oldPage.getSize();
					}
					pagesBytes += page.getSize();
				}
			} finally {
				httpConnection.disconnect();
			}
		} catch (IOException e) {
			LOG.info(String.format("page (%s) pre-loading has failed: %s", relativeUrl, e.getMessage()));
		} catch (Throwable e) {
			LOG.severe(String.format("page (%s) pre-loading has failed (%s): %s", relativeUrl, e.getClass().getName(),
					e.getMessage()));
		}
	}
	
	/**
	 * Copies the stream into resultStream in chunks until end of stream or until the thread is
	 * interrupted, e.g. by cancelRunningTasks.
	 */
	private void readPageData(String url, InputStream sourceStream, byte[] ioBuffer, ByteArrayOutputStream resultStream)
			throws IOException {
		if (null == url) {
			throw new IllegalArgumentException("'url' must be non-null reference");
		}
		if (null == sourceStream) {
			throw new IllegalArgumentException("'reply' must be non-null reference");
		}
		LOG.finer("reading page data");
		for (long size = 0; !Thread.currentThread().isInterrupted();) {
			final int read = sourceStream.read(ioBuffer);
			if (0 > read) {
				LOG.finer("page content has been read");
				break;
			}
			size += read;
			// size is the running total, so with a 20000-byte limit the chunk that brings the
			// total past 20000 fails before it is written.
			if (maxPageBytes < size) {
				final String message = "page is too big: " + size + " bytes has been already read (the limit is "
						+ maxPageBytes + ")";
				LOG.severe(message);
				usageTracker.trackEvent("exception.expected", "page is too big", url);
				throw new IOException(message);
			}
			synchronized (pages) {
				// Counts the bytes read so far against the cache total; at most one page is
				// evicted per chunk, and none when one page or fewer is cached.
				if (maxCacheBytes < pagesBytes + size) {
					LOG.fine("not enough space in the cache: removing random page");
					removeRandomPage();
				}
			}
			resultStream.write(ioBuffer, 0, read);
		}
	}

	/**
	 * Replaces transitionsTable with the database contents in the background; transition waits
	 * until this finishes.
	 */
	public void loadStatistics(final Activity context) {
		asyncStatisticsDbOperation(context, DBMode.READ_ONLY, new Code1<TransitionsStatisticsDataAccess>() {
			@Override
			public void invoke(TransitionsStatisticsDataAccess argument) {
				LOG.info("loading transitions statistics from DB");
				transitionsTable = argument.loadStatistics();
				LOG.info("transitions statistics has been loaded");
			}
		});
	}
	
	/**
	 * Writes transitionsTable in the background and reports the share of transitions served from
	 * the cache, e.g. 37 of 120 gives 3700 / 120 = 30 with integer division.
	 */
	public void saveStatistics(final Context context) {
		asyncStatisticsDbOperation(context, DBMode.READ_WRITE, new Code1<TransitionsStatisticsDataAccess>() {
			@Override
			public void invoke(TransitionsStatisticsDataAccess argument) {
				try {
					LOG.info("saving transitions statistics to DB");
					argument.saveStatistics(transitionsTable);
					LOG.info("transitions statistics has been saved");
					if (null != usageTracker) {
						final long total = totalTransitions;
						final long guessed = preloadedPagesServed;
						// Skips the report when there were no transitions, which avoids dividing
						// by zero.
						if (0 < total) {
							int percentage = (int) (100L * guessed / total);
							usageTracker.trackState("GameExplorerScreen", "app.proxy.guess,percentage", percentage);
							LOG.info("transitions guesses percentage: " + percentage);
						}
					}
				} catch (StatisticsSavingException e) {
					LOG.warning("failed to save transitions statistics: " + e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Runs codeBlock on a pool thread against a database opened in dbMode, and lists the task in
	 * statisticsDbTasks until it ends.
	 */
	private void asyncStatisticsDbOperation(final Context context, final DBMode dbMode,
			final Code1<TransitionsStatisticsDataAccess> codeBlock) {
		synchronized (statisticsOperationMonitor) {
			final MutableRefHolder<Future<?>> futureHolder = new MutableRefHolder<Future<?>>();
			final Runnable operation = new Runnable() {
				@Override
				public void run() {
					// The submitter holds this monitor until the future is stored and listed, so
					// the removal in finally always finds it; transition also stays blocked for
					// the whole database operation.
					synchronized (statisticsOperationMonitor) {
						try {
							doRun();
						} finally {
							// Runs even if the operation throws, so transition does not see a
							// finished task as pending, and a transition waiting for it wakes.
							statisticsDbTasks.remove(futureHolder.getReference());
							statisticsOperationMonitor.notifyAll();
						}
					}
				}
				
				private void doRun() {
					try {
						final TransitionsStatisticsDataBaseHelper dbHelper = new TransitionsStatisticsDataBaseHelper(
								context);
						// The database is closed after codeBlock even if it throws; exceptions are
						// logged, not propagated.
						final SQLiteDatabase db = dbMode.getDB(dbHelper);
						try {
							codeBlock.invoke(new TransitionsStatisticsDataAccess(db));
						} finally {
							db.close();
						}
					} catch (SQLiteException e) {
						LOG.warning("sql exception during transitions statistics operation: " + e.getMessage());
					} catch (Throwable e) {
						LOG.warning("exception during transitions statistics operation: " + e.getMessage());
					}
				}
			};
			Future<?> future = threadPool.submit(operation);
			futureHolder.setReference(future);
			statisticsDbTasks.add(future);
		}
	}
	
	/**
	 * Copies the key-to-list mappings into a new map; the value lists themselves are shared with
	 * the source map.
	 */
	private static HashMap<String, ArrayList<String>> shallowCloneHttpHeaders(
	        HashMap<String, ArrayList<String>> replyHeaders) {
		final HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>(replyHeaders.size());
		for (final Entry<String, ArrayList<String>> e : replyHeaders.entrySet()) {
			result.put(e.getKey(), e.getValue());
		}
		return result;
	}
	
	/**
	 * Selects whether the helper opens the database readable or writable.
	 */
	private static enum DBMode {
		READ_ONLY {
            @Override
            SQLiteDatabase getDB(SQLiteOpenHelper helper) {
				return helper.getReadableDatabase();
			}
		},
		READ_WRITE {
            @Override
            SQLiteDatabase getDB(SQLiteOpenHelper helper) {
				return helper.getWritableDatabase();
			}
		};
		
		abstract SQLiteDatabase getDB(SQLiteOpenHelper helper);
	}
}
