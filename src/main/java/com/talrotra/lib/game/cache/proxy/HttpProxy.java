/*
 * Runs a local HTTP proxy on an already bound server socket. One accept loop, submitted to the
 * given thread pool, takes each client connection, asks the MediatorsBuilder for a mediator and
 * submits that mediator to the same pool. Each submitted task's Future is kept in runningTasks
 * with a marker that tells the accept loop apart from mediators, so breakAllConnections can cancel
 * only client connections while shutdown cancels everything. Two forwarding listeners are built
 * once and handed to every mediator. They pass events to whichever listener is set at that moment,
 * so the listener setters take effect even for connections already open.
 */
package com.talrotra.lib.game.cache.proxy;

import com.talrotra.lib.utils.StreamUtils;
import com.talrotra.lib.utils.http.Host;

import gnu.trove.iterator.TObjectByteIterator;
import gnu.trove.map.hash.TObjectByteHashMap;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public final class HttpProxy {

	private final static String LOG_TAG = HttpProxy.class.getName();
	private final static Logger LOG = Logger.getLogger(LOG_TAG);

	/**
	 * An interrupt does not wake a blocking accept on a plain ServerSocket, so this timeout bounds
	 * how long the loop takes to notice cancellation to about two seconds.
	 */
	private final static int ACCEPT_TIMEOUT = 2000;//msec

	/**
	 * Stored against each Future; breakAllConnections cancels only tasks marked
	 * MARKER_HTTP_MEDIATOR.
	 */
	private final static byte MARKER_ACCEPTOR = 0;
	private final static byte MARKER_HTTP_MEDIATOR = 1;

	/**
	 * Guarded by synchronizing on the map itself, because the accept loop writes it while the
	 * public control methods read it from other threads.
	 */
	private final TObjectByteHashMap<Future> runningTasks = new TObjectByteHashMap<Future>();

	private ServerSocket proxySocket;
	private final String url;
	private final String host;
	private final int port;

	private final Object contentDigestListenerMonitor = new Object();
	private ContentDigestMismatchListener contentDigestListener = null;

	private final Object cookieListenerMonitor = new Object();
	private AuthCookieChangeListener cookieListener = null;

	private final MediatorsBuilder mediatorsBuilder;

	public HttpProxy(ServerSocket gate, MediatorsBuilder builder,
					 final ExecutorService threadPool) throws IOException {

		if (null == gate)
			throw new IllegalArgumentException("'gate' must be non-null reference");

		if (!gate.isBound())
			throw new IllegalArgumentException("proxy socket is not bound");

		if (null == threadPool)
			throw new IllegalArgumentException("'threadPool' must be non-null reference");

		if (null == builder)
			throw new IllegalArgumentException("'builder' must be non-null reference");

		proxySocket = gate;
		// Must be set before the accept loop starts, so each accept returns at least every
		// ACCEPT_TIMEOUT ms and the loop can re-check interruption.
		proxySocket.setSoTimeout(ACCEPT_TIMEOUT);
		final int localPort = proxySocket.getLocalPort();
		final String localAddress = proxySocket.getInetAddress().getHostName();
		final String hostAndPort = localAddress + ":" + String.valueOf(localPort);
		url = "http://" + hostAndPort;
		host = localAddress;
		port = localPort;

		mediatorsBuilder = builder;
		// Gives the builder the proxy's own host:port, which newMediator requires before it builds
		// any mediator.
		mediatorsBuilder.setLocalHost(new Host(hostAndPort));

		// Reads contentDigestListener under its monitor at call time; when none is set, the event
		// is dropped.
		final ContentDigestMismatchListener sharedCacheExpiredListener = new ContentDigestMismatchListener() {

			@Override
			public void contentDigestChanged(String newDigest, String causeUrl) {
				synchronized (contentDigestListenerMonitor) {
					if (contentDigestListener != null)
						contentDigestListener.contentDigestChanged(newDigest, causeUrl);
				}
			}
		};

		final AuthCookieChangeListener sharedCookiesListener = new AuthCookieChangeListener() {

			@Override
			public void authCookieHasChanged(String newCookie, String oldAuthCookie) {
				synchronized (cookieListenerMonitor) {
					if (cookieListener != null)
						cookieListener.authCookieHasChanged(newCookie, oldAuthCookie);
				}
			}
		};

		Future<?> future = threadPool.submit(new Runnable() {

			@Override
			public void run() {

				LOG.info("clients accepting task (server socket processor) has been started on " + hostAndPort);
				while (!Thread.currentThread().isInterrupted()) {

					try {
						// Throws SocketTimeoutException, which is an InterruptedIOException, when
						// no client arrives within ACCEPT_TIMEOUT.
						final Socket client = proxySocket.accept();
						Future<?> newTask = null;
						try {
							final HttpMediator httpMediator = mediatorsBuilder.newMediator(client);
							httpMediator.setContentDigestListener(
								sharedCacheExpiredListener
							);
							httpMediator.setCookiesListener(
								sharedCookiesListener
							);
							newTask = threadPool.submit(httpMediator);
						} finally {
							// If building or submitting the mediator throws, newTask stays null
							// and the socket is closed here; the exception then reaches the
							// Throwable handler, which ends the accept loop.
							if (null == newTask)
								StreamUtils.close(client, LOG);
						}
						// Purging finished Futures on every accepted connection keeps the map from
						// filling with completed mediators.
						removeDoneTasks();
						synchronized (runningTasks) {
							runningTasks.put(newTask, MARKER_HTTP_MEDIATOR);
						}

					} catch (InterruptedIOException ioex) {
						// continue, to check Thread.currentThread().interrupted()

					} catch (ClosedByInterruptException ex) {
						LOG.info("clients accepting thread has been interrupted");
						return;

					} catch (AsynchronousCloseException ex) {
						LOG.info("clients accepting thread has been interrupted: " + ex);
						return;

					} catch (Throwable ex) {
						LOG.severe("in-app proxy failure (unexpected exception): " + ex.getMessage());
						ex.printStackTrace();
						return;
					}
				}
				LOG.info("clients accepting thread has been interrupted");
			}
		});
		// shutdown cancels this Future with interruption, and the loop sees that at its next
		// timeout or through one of the close exceptions.
		synchronized (runningTasks) {
			runningTasks.put(future, MARKER_ACCEPTOR);
		}
	}

	/**
	 * Replaces the proxied host only when the name differs, and the builder's proxied host must
	 * already be set because the comparison reads it; mediators created afterwards use the new
	 * host.
	 */
	public void setProxiedHost(String newHost) {
		if (mediatorsBuilder.proxiesDifferentHost(newHost))
			mediatorsBuilder.setProxiedHost(new Host(newHost));
	}

	public String getUrl() {
		return url;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void setBackgroundCacheExpiredListener(ContentDigestMismatchListener listener) {
		synchronized (contentDigestListenerMonitor) {
			contentDigestListener = listener;
		}
	}

	public void setCookieCacheListener(AuthCookieChangeListener listener) {
		synchronized (cookieListenerMonitor) {
			cookieListener = listener;
		}
	}

	/**
	 * Cancels every unfinished mediator with interruption and drops finished entries, but leaves
	 * the accept loop running so new connections are still served.
	 */
	public void breakAllConnections() {
		LOG.info("asked to break all connections");
		synchronized (runningTasks) {
			TObjectByteIterator<Future> iterator = runningTasks.iterator();
			while (iterator.hasNext()) {
				iterator.advance();
				Future key = iterator.key();
				byte marker = iterator.value();
				if (key.isDone())
					iterator.remove();
				else if (MARKER_HTTP_MEDIATOR == marker) {
					key.cancel(true);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Cancels all unfinished tasks, the accept loop included, and empties the map; the server
	 * socket itself is not closed here.
	 */
	public void shutdown()  {
		LOG.info("asked to shutdown");
		synchronized (runningTasks) {
			for (Future runningTask : runningTasks.keySet()) {
				if (!runningTask.isDone()) {
					runningTask.cancel(true);
				}
			}
			runningTasks.clear();
		}
	}

	private void removeDoneTasks() {
		synchronized (runningTasks) {
			Iterator<Future> iterator = runningTasks.keySet().iterator();
			while (iterator.hasNext()) {
				Future task = iterator.next();
				if (task.isDone())
					iterator.remove();
			}
		}
	}
}
