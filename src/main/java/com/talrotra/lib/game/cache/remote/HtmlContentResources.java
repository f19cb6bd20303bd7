/*
 * Decides which remote resource files need downloading by comparing a file list published by the
 * server against the local cache index kept in SQLite. obtainStatus loads the cache index and
 * requests the resource list URL. If the server's Resources-Digest header equals the digest passed
 * in, it reuses the local index. Otherwise it parses the list line by line, tags each cached file
 * the server still lists, and drops untagged entries from the database and from memory. The
 * getters read state that obtainStatus sets, so they reflect its last call.
 */
package com.talrotra.lib.game.cache.remote;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talrotra.lib.core.db.cache.CachedFile;
import com.talrotra.lib.core.db.cache.HtmlContentCacheDataAccess;
import com.talrotra.lib.core.db.cache.HtmlContentCacheDatabaseHelper;
import com.talrotra.lib.core.db.cache.UntaggedCachedFilesIterator;
import com.talrotra.lib.game.GameCommons;
import com.talrotra.lib.game.cache.Timeouts;
import com.talrotra.lib.game.cache.files.FailureKind;
import com.talrotra.lib.game.cache.files.RemoteResource;
import com.talrotra.lib.game.cache.files.RemoteResources;
import com.talrotra.lib.game.cache.files.RemoteResourcesConfig;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.CancellationChecker;
import com.talrotra.lib.utils.NoSdCardException;
import com.talrotra.lib.utils.ThreadInterruptionChecker;
import com.talrotra.lib.utils.file.LowOnInternalStorageException;
import com.talrotra.lib.utils.http.WiFiNetworkRequiresSignOnException;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class HtmlContentResources implements RemoteResources {

	public HtmlContentResources(Activity context, RemoteResourcesConfig filesCacheConfig, String currentResourcesDigest, CancellationChecker cancellationChecker){

		if (filesCacheConfig == null)
			throw new IllegalArgumentException("'filesCacheConfig' must be non-null reference");

		this.filesCacheConfig = filesCacheConfig;
		this.context=context;
		this.currentResourcesDigest=currentResourcesDigest;
		// A null checker falls back to ThreadInterruptionChecker.INSTANCE, so cancellationChecker
		// is never null.
		this.cancellationChecker=null != cancellationChecker ? cancellationChecker : ThreadInterruptionChecker.INSTANCE;

		try {

			// A malformed URL is only logged and url stays null. obtainStatus then hits a
			// NullPointerException at openConnection, and its catch-all turns that into
			// FAILURE_CLIENT.
			url = new URL(filesCacheConfig.getBaseServerUrl() + filesCacheConfig.getResourcesConfigRelativeUrl());

		} catch (MalformedURLException e) {

			LOG.severe("failed to parse URL: " + e.getMessage());
		}
	}

	public CachedFile getCachedFile(String relativePath){

		// Reads the index loaded by the last obtainStatus. After a full list parse, only entries
		// the server still lists remain.
		return cachedFiles.get(relativePath);
	}

	@Override
	public FailureKind getFailureKind() {

		return failureKind;
	}

	@Override
	public ArrayList<RemoteResource> getResourcesSet(){

		return remoteFiles;
	}

	/**
	 * Returns true when the resource set is known. It returns false, with failureKind set, on
	 * server, transport or client errors. Sign-on, low-storage and SD-card problems propagate to
	 * the caller. failureKind is only assigned on failure paths.
	 */
	@Override
	public boolean obtainStatus() throws WiFiNetworkRequiresSignOnException, LowOnInternalStorageException, NoSdCardException {

		// Results of a previous call are dropped before anything can fail, so a failed call leaves
		// an empty set and a null digest.
		remoteFiles.clear();

		resourcesDigest=null;

		try{
			cachedFiles=loadCachedFiles(context);

			final HttpURLConnection httpConnection=(HttpURLConnection)url.openConnection();

			try{
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(false);

				httpConnection.setConnectTimeout(Timeouts.CONNECTION_TIMEOUT_MILLISECONDS);
				httpConnection.setReadTimeout(Timeouts.TRANSFER_TIMEOUT_MILLISECONDS);

				final String host = new URL(filesCacheConfig.getBaseServerUrl()).getAuthority();

				final String userAgent=GameCommons.getUserAgent(context, host, filesCacheConfig.getIdStringGameShortcut(), filesCacheConfig.getUserAgentOptions());
				httpConnection.setRequestProperty("User-Agent", userAgent);

				// Cancellation is checked before getResponseCode, which is where HttpURLConnection
				// actually sends the request.
				cancellationChecker.throwIfCancelled();

				if (HttpURLConnection.HTTP_OK != httpConnection.getResponseCode()) {

					LOG.warning("url: "+httpConnection.getURL()+"; error code from server: "+httpConnection.getResponseMessage());
					failureKind=FailureKind.FAILURE_SERVER;
					return false;
				}

				List<String> digestValues=null;

				final Map<String, List<String>> headerFields=httpConnection.getHeaderFields();

				if (headerFields!=null){

					// Checking the host before any header is read means that a redirect to another
					// host throws before its headers or body are used.
					checkWiFiNetworkRequiresSignOn(url, httpConnection);

					for (final Map.Entry<String, List<String>> header : headerFields.entrySet()) {

						// Header names are compared case-insensitively. Repeated headers are
						// merged into a new list rather than into the list the connection
						// returned, and only the first value is used.
						if ("Resources-Digest".equalsIgnoreCase(header.getKey())) {

							if (digestValues==null) {
								digestValues = header.getValue();
							} else {
								digestValues = new ArrayList<String>(digestValues);
								digestValues.addAll(header.getValue());
							}
						}
					}
				}

				if (digestValues!=null && 0<digestValues.size())
					resourcesDigest=digestValues.get(0);

				// A matching digest means the file list is unchanged, so the set is built from the
				// local index without reading the body. A missing header always takes the full
				// parsing path.
				if (resourcesDigest!=null && resourcesDigest.equals(currentResourcesDigest)) {

					remoteFilesFromLocalIndex(cachedFiles);

					return true;
				}

				parseInput(new DataInputStream(httpConnection.getInputStream()));

				// The host is checked again after the body is read.
				checkWiFiNetworkRequiresSignOn(url, httpConnection);

				cancellationChecker.throwIfCancelled();

				// This must run after parseInput. Files it tagged 1 survive; entries still tagged
				// 0 are deleted from the database and then, in the loop below, from the in-memory
				// map.
				removeUntaggedFilesFromDB();

				final Iterator<Map.Entry<String, CachedFile>> iterator=cachedFiles.entrySet().iterator();

				while (iterator.hasNext()){

					final Map.Entry<String, CachedFile> next = iterator.next();

					if (0==next.getValue().getTag()){

						iterator.remove();
					}
				}

			}catch (IOException e){

				// Any I/O failure during the request or the body read is reported as a transport
				// failure.
				LOG.info("some HTTP response error");
				failureKind=FailureKind.FAILURE_TRANSPORT;
				return false;
			}finally{

				httpConnection.disconnect();
			}
			
		}catch(InterruptedException e){

			// throwIfCancelled ends up here, and the cancellation is reported as a client failure.
			LOG.info("status obtaining was interrupted");
			failureKind=FailureKind.FAILURE_CLIENT;
			return false;
		}catch(SQLiteException e){

			LOG.warning("failed to operate with DB");
			e.printStackTrace();
			failureKind=FailureKind.FAILURE_CLIENT;
			return false;
		}catch (NoSdCardException e){

			// These three are rethrown explicitly so the Throwable catch below does not turn them
			// into client failures.
			throw e;
		}catch (WiFiNetworkRequiresSignOnException e){

			throw e;
		}catch(LowOnInternalStorageException e){

			throw e;
		} catch(Throwable e){

			// Anything else, including runtime errors such as a null url, becomes a client
			// failure.
			LOG.warning("error during content status obtaining");
			e.printStackTrace();
			failureKind=FailureKind.FAILURE_CLIENT;
			return false;
		}

		return true;
	}

	/**
	 * Passes an UntaggedCachedFilesIterator view over cachedFiles to the data access remove. Any
	 * SQLite error is reported as LowOnInternalStorageException, and the database is closed either
	 * way.
	 */
	private void removeUntaggedFilesFromDB() throws LowOnInternalStorageException {

		SQLiteDatabase db=null;

		try{
			db=new HtmlContentCacheDatabaseHelper(context).getWritableDatabase();
			new HtmlContentCacheDataAccess(db).remove(new Iterable<CachedFile>() {
				@Override
				public Iterator<CachedFile> iterator() {
					return new UntaggedCachedFilesIterator (cachedFiles.values().iterator());
				}
			});

		}catch (SQLiteException e){

			throw new LowOnInternalStorageException();
		}finally{

			if (db!=null){

				db.close();
			}
		}
	}

	/**
	 * Opens the cache database only for this read and closes it before returning. A
	 * SQLiteException propagates to obtainStatus and becomes a client failure.
	 */
	private static HashMap<String, CachedFile> loadCachedFiles(Context context){

		SQLiteDatabase db=null;

		try{
			db=new HtmlContentCacheDatabaseHelper(context).getReadableDatabase();

			return new HtmlContentCacheDataAccess(db).loadCacheInfo();

		}finally{

			if (db!=null)
				db.close();
		}
	}

	/**
	 * A redirect to another host means the Wi-Fi network wants a sign-on.
	 */
	private static void checkWiFiNetworkRequiresSignOn(URL url, HttpURLConnection httpConnection) throws WiFiNetworkRequiresSignOnException {

		// getURL reflects any redirects that were followed, so a different host means the response
		// came from somewhere other than the configured server.
		if (!url.getHost().equals(httpConnection.getURL().getHost())){

			LOG.info("wi-fi network requires sign-on");
			throw new WiFiNetworkRequiresSignOnException();
		}
	}

	private void remoteFilesFromLocalIndex(HashMap<String, CachedFile> cachedFiles) throws NoSdCardException {

		if (cachedFiles==null)
			throw new IllegalArgumentException("'cachedFiles' must be non-null reference");

		// Stored state is checked against the base cache folder, so unreadable external storage is
		// reported as a missing SD card before any file is examined.
		if (!AndroidSystemUtils.isExternalStorageReadable()){

			throw new NoSdCardException();
		}

		for (final Map.Entry<String, CachedFile> cachedFileEntry : cachedFiles.entrySet()) {

			// A file counts as changed when notStored is true for the base cache folder.
			final boolean changed=cachedFileEntry.getValue().notStored(filesCacheConfig.getBaseCacheFolder());

			remoteFiles.add(new RemoteResource(cachedFileEntry.getKey(), changed));
		}
	}

	/**
	 * Parses a data returned from the server.
	 */
	private void parseInput(DataInputStream reader) throws IOException, InterruptedException {

		// Each line is expected to be a URL and a hash separated by single spaces; extra tokens
		// are ignored.
		if (cachedFiles==null)
			throw new IllegalStateException("'cachedFiles' must be non-null reference");

		if (reader==null)
			throw new IllegalArgumentException("'reader' must be non-null reference");

		String rawLine=reader.readLine();

		while (rawLine!=null){

			final String[] tokens=rawLine.split(" ");

			// Lines with fewer than two tokens are logged and skipped. For example, "a.png "
			// splits into one token because split drops trailing empty strings, and 1>=1 skips it,
			// while "a.png 3f" gives two tokens and passes.
			if (TOKEN_FILE_HASH>=tokens.length){

				LOG.severe("invalid string in file list: "+rawLine);
				rawLine=reader.readLine();
				continue;
			}

			final String remoteRelativeUrl=tokens[TOKEN_FILE_URL];
			final String remoteFileHash=tokens[TOKEN_FILE_HASH];

			final CachedFile cachedFile=cachedFiles.get(remoteRelativeUrl);

			// A known file is changed when its hash differs, and tag 1 keeps it from removal. An
			// unknown file is always marked changed.
			if (cachedFile!=null){

				final boolean changed=!cachedFile.getHash().equals(remoteFileHash);

				remoteFiles.add(new RemoteResource(remoteRelativeUrl, changed));
				cachedFile.setTag(1);
			}else{

				remoteFiles.add(new RemoteResource(remoteRelativeUrl, true));
			}

			rawLine=reader.readLine();

			// Cancellation is checked after each line, so a long list can be stopped midway with
			// InterruptedException.
			cancellationChecker.throwIfCancelled();
		}
	}

	@Override
	public File getLocalBaseFolder() {

		return filesCacheConfig.getBaseCacheFolder();
	}

	@Override
	public String getLocalConfigRelativePath() {

		// No local config file is used here, so this always returns null.
		return null;
	}

	public String getResourcesDigest(){

		return resourcesDigest;
	}

	/**
	 * Instance from caller.
	 */
	private final Activity context;

	private final RemoteResourcesConfig filesCacheConfig;

	/**
	 * Index of a file hash.
	 */
	private static final int TOKEN_FILE_HASH=1;

	/**
	 * Index of a relative URL.
	 */
	private static final int TOKEN_FILE_URL=0;

	/**
	 * File set that involved in the currently processed file update.
	 */
	private final ArrayList<RemoteResource> remoteFiles =new ArrayList<RemoteResource>();

	/**
	 * Stays null when the configured URL was malformed.
	 */
	private URL url;

	/**
	 * Replaced on each obtainStatus and null until the first call.
	 */
	private HashMap<String, CachedFile> cachedFiles=null;

	/**
	 * First Resources-Digest value from the last successful response, or null.
	 */
	private String resourcesDigest=null;
	/**
	 * The digest the caller already has. When the server's value equals it, the list is not parsed
	 * again.
	 */
	private String currentResourcesDigest=null;

	/**
	 * Starts as FAILURE_NONE and is only written when obtainStatus fails.
	 */
	private FailureKind failureKind=FailureKind.FAILURE_NONE;

	private final CancellationChecker cancellationChecker;

	private static final String LOG_TAG=HtmlContentResources.class.getName();
	private static final Logger LOG=Logger.getLogger(LOG_TAG);
}
