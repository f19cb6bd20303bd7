/*
 * Runs one client connection as a keep-alive HTTP proxy loop, answering each request from a local
 * file cache, from a preloaded page, or by tunneling it to the origin server. For every request
 * the head is read from the client and parsed into the per-connection session state; a tunneled
 * request is then written to the server, and the reply head is read, parsed and streamed back with
 * its body. readHeaders fills rawHttpHeadBytes, rawHttpHeadString and exactHttpHeadSize, and
 * parseHeaders and the body transfer methods read them afterwards, so each read must come before
 * its parse and transfer. Body bytes that arrived in the same read as the head are forwarded
 * before more is read from the socket. Parsed reply heads notify the digest and cookie listeners.
 */
package com.talrotra.lib.game.cache.proxy;

import com.talrotra.lib.game.AuthCookie;
import com.talrotra.lib.game.cache.CustomHttpConstants;
import com.talrotra.lib.game.cache.proxy.exception.ChunkedBodyFormatViolationException;
import com.talrotra.lib.game.cache.proxy.exception.ClientClosedConnectionPrematurely;
import com.talrotra.lib.game.cache.proxy.exception.ConnectionClosedPrematurely;
import com.talrotra.lib.game.cache.proxy.exception.ErrorCodeFromServerException;
import com.talrotra.lib.game.cache.proxy.exception.InvalidHttpHeadException;
import com.talrotra.lib.game.cache.proxy.exception.RemoteServerConnectionException;
import com.talrotra.lib.game.cache.proxy.exception.ServerClosedConnectionPrematurely;
import com.talrotra.lib.utils.AndroidSystemUtils;
import com.talrotra.lib.utils.StreamUtils;
import com.talrotra.lib.utils.http.Host;
import com.talrotra.lib.utils.http.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All fields are shared by the private methods of one run loop, and only the shared store's cookie
 * monitor guards any of them against concurrent use.
 */
final class HttpMediator implements Runnable {
	private static final int IO_BUFFER_SIZE = 16 * 1024;

	private static final String LOG_TAG = HttpMediator.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_TAG);

	/**
	 * Connect timeouts in milliseconds, one per attempt, so connectToServer tries at most four
	 * times and waits at most 1000+2000+3000+4000 = 10000 ms in total.
	 */
	private static final int[] CONNECTION_TRY_TIMEOUTS = new int[] { 1000, 2000, 3000, 4000, };

	/**
	 * Scratch buffer for reading head bytes, cached file content and chunk data, and for
	 * discarding the CRLF after each chunk.
	 */
	private final byte[] smallBuffer = new byte[IO_BUFFER_SIZE];
	/**
	 * Accumulates head bytes while reading and is reused to build outgoing heads, so every user
	 * resets it first.
	 */
	private final ByteArrayOutputStream largeBuffer = new ByteArrayOutputStream();
	private final PrintStream largeBufferPrinter = new PrintStream(largeBuffer, true);

	/**
	 * The server socket is opened on the first tunneled request, reused by later keep-alive passes
	 * and closed only in run's finally block.
	 */
	private Socket client = null;
	private Socket server = null;

	private ContentDigestMismatchListener contentDigestListener = null;
	private AuthCookieChangeListener cookiesListener = null;
	private SharedStore sharedStore = null;

	/**
	 * Set by readHeaders: the head's byte length including the blank-line terminator;
	 * rawHttpHeadBytes may hold bytes past it, which are the start of the body.
	 */
	private int exactHttpHeadSize = 0;
	private byte[] rawHttpHeadBytes = null;
	private String rawHttpHeadString = null;

	private final StringBuilder formatter = new StringBuilder();

	private final CachedFilesProvider cache;
	private final PagesPreloader preloader;
	private final HttpSessionState session;
	/**
	 * When non-null, a 4xx or 5xx reply is replaced by a redirect to this URL.
	 */
	private String urlForErrors = null;

	/**
	 * Updated once per request; isFile and hasQuery decide whether the cache or the preloader is
	 * consulted.
	 */
	private final TinyUrlParser requestUrlTraits = new TinyUrlParser();
	private final HttpHeadProcessor replyHeadProcessor = new ReplyHeadProcessor();
	private final RequestHeadProcessor requestHeadProcessor = new RequestHeadProcessor();

	/**
	 * client and boosters are checked for null, and holder is dereferenced at once for the domain
	 * marker, so a null holder fails here too.
	 */
	HttpMediator(Socket client, Boosters boosters, SharedStore holder, Host mine, Host proxied, String errors) {
		if (null == client)
			throw new IllegalArgumentException("'client' must be non-null reference");

		if (null == boosters)
			throw new IllegalArgumentException("'cache' must be non-null reference");

		this.client = client;
		this.cache = boosters.getCache();
		this.preloader = boosters.getPreloader();
		this.session = new HttpSessionState(proxied, mine, holder.getDomainMarker());
		this.sharedStore = holder;
		this.urlForErrors = errors;
	}

	void setContentDigestListener(ContentDigestMismatchListener contentDigestListener) {
		this.contentDigestListener = contentDigestListener;
	}

	void setCookiesListener(AuthCookieChangeListener cookiesListener) {
		this.cookiesListener = cookiesListener;
	}

	/**
	 * Each pass of the loop handles one request/response exchange, and it breaks on any failure or
	 * when either side lacks keep-alive.
	 */
	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				long startTime = System.nanoTime();
				// Used only in the timing log line of the finally block.
				ContentSource source = ContentSource.ORIGINAL;

				try {
					readRequestHeaders();
					parseRequestHeaders();

					LOG.finest("header parsed: " + rawHttpHeadString);
					LOG.finest(rawHttpHeadString);

					// Must run before the cache lookup below, which reads isFile from it.
					requestUrlTraits.update(session.getRequestResourceUrl());

					// Only file-like URLs consult the cache, and a hit is used only while external
					// storage is readable.
					final CachedFile cached = requestUrlTraits.isFile() ? cache.getResourceOrNull(session.getRequestResourceUrl()) : null;

					if ((null != cached) && AndroidSystemUtils.isExternalStorageReadable()) {
						LOG.fine("serving " + session.getRequestResourceUrl() + " from local cache");

						source = ContentSource.LOCAL_CACHE;
						sendResourceFromLocalCache(cached);
					} else {
						Page preloaded = null;

						try {
							// The preloader is asked only for non-file URLs without a query, when
							// the last parsed reply allowed it through sharedStore and a preloader
							// exists.
							if (!requestUrlTraits.isFile() && !requestUrlTraits.hasQuery() && sharedStore.canUsePreloaderSync() && null != preloader) {
								Host domain = new Host(session.getRequestHostName());
								preloaded = preloader.transition(session.getRequestResourceUrl(), domain, session);
							}

							// A null result means nothing was preloaded for this URL, so the
							// request goes to the server.
							if (null == preloaded) {
								handleTunnel();
							} else {
								source = ContentSource.ORIGINAL_PRELOADED;
								handlePreloadedPage(preloaded);
							}
						} catch (ErrorCodeFromServerException e) {
							handleErrorCodeFromServer();
							break;
						} catch (ClosedByInterruptException e) {
							LOG.info(getClass() + ": session has been interrupted");
							break;
						} catch (Throwable e) {
							LOG.warning(String.format("unexpected error (%s): %s", e.getClass(), e.getMessage()));
							break;
						}
					}

					// Checked only after a full exchange, so the current reply is always delivered
					// before closing.
					if (!session.isClientSupportsKeepAlive() || !session.isServerSupportsKeepAlive()) {
						LOG.fine("one of the sides does not support keep-alive: closing session");
						break;
					}
				} catch (ClosedByInterruptException e) {
					LOG.info("proxy session has been interrupted");
					break;
				} catch (ClientClosedConnectionPrematurely e) {
					LOG.info("WebView closed connection prematurely -> finishing session");
					break;
				} catch (Throwable e) {
					LOG.warning("unexpected error: " + e.getMessage());

					e.printStackTrace(System.err);
					break;
				} finally {
					// Timing is converted from nanoseconds to milliseconds, e.g. 2500000 ns logs
					// 2.5.
					if (LOG.isLoggable(Level.FINE)) {
						long endTime = System.nanoTime();
						float timespan = (endTime - startTime) / 1000000.0f;

						LOG.fine(source + " {" + session.getRequestResourceUrl() + "} => resource output milliseconds: " + timespan);
					}
					// Clears the per-request state before the next pass; as it sits in finally, it
					// also runs on every break path.
					session.reset();
				}
			}
		} finally {
			StreamUtils.close(largeBuffer, LOG);
			StreamUtils.close(client, LOG);
			StreamUtils.close(server, LOG);
		}
	}

	/**
	 * Extracts the digest and auth cookie from the stored head and notifies listeners just as for
	 * a live reply, then writes the stored head and content to the client as they are. Each header
	 * lookup is given two spellings of the header name.
	 */
	private void handlePreloadedPage(Page preloaded) throws IOException, ConnectionClosedPrematurely, InvalidHttpHeadException {
		LOG.fine("preloaded page has been found: sending...");

		final String resourcesDigest = preloaded.getHttpHeaderOrNull("Resources-Digest", CustomHttpConstants.HTTP_HEADER_RESOURCES_DIGEST_LC);
		final List<String> cookies = preloaded.getHttpHeader("Set-Cookie", CustomHttpConstants.HTTP_HEADER_SET_COOKIE_LC);
		final String newAuthCookie = HttpSessionState.findAuthCookieOrNull(cookies);

		handleParsedHeaders(resourcesDigest, newAuthCookie);

		client.getOutputStream().write(preloaded.getHead());
		client.getOutputStream().write(preloaded.getContent());

		LOG.fine("preloaded page has been sent");
	}

	/**
	 * Sends a 302 to urlForErrors if set, otherwise forwards the server's error reply head and
	 * body. Send failures are only logged, because the caller ends the session either way.
	 */
	private void handleErrorCodeFromServer() {
		try {
			if (null != urlForErrors) {
				LOG.fine("http error: redirecting client on a custom url for such errors");

				String response = "HTTP/1.1 302 Found\r\nLocation: " + urlForErrors + "\r\n\r\n";

				client.getOutputStream().write(response.getBytes());
			} else {
				sendReplyHead();
				sendReplyBody();
			}
		} catch (Throwable e) {
			LOG.info(String.format("failed to send error code from the server to the client (%s): %s", e.getClass().getName(), e.getMessage()));
		}
	}

	/**
	 * The steps run in a fixed order: request head, request body, then reply head read and parsed,
	 * then reply head and body sent, since each transfer uses the head fields set by the read
	 * before it.
	 */
	private void handleTunnel() throws RemoteServerConnectionException, IOException, ChunkedBodyFormatViolationException, ServerClosedConnectionPrematurely, InvalidHttpHeadException,
			ErrorCodeFromServerException {
		LOG.fine("cached resource has not been found: tunneling " + session.getRequestResourceUrl());

		// Connects only once per mediator; later requests reuse the open socket.
		if (null == server) {
			connectToServer();
		}

		sendRequestHead();
		sendRequestBody();

		readReplyHeaders();
		parseReplyHeaders();

		LOG.fine("came reply: " + session.getReplyFirstLine());
		LOG.finest(rawHttpHeadString);

		sendReplyHead();
		sendReplyBody();

		LOG.fine("tunnel session has finished");
	}

	/**
	 * Creates a fresh Socket for each attempt and moves to the next timeout after an IOException.
	 * After the fourth failure the last exception is rethrown: a ClosedByInterruptException passes
	 * through unchanged, and any other error is wrapped in RemoteServerConnectionException.
	 */
	private void connectToServer() throws ClosedByInterruptException, RemoteServerConnectionException {
		try {
			int connectionAttempt = 0;
			while (true) {
				try {
					server = new Socket();
					server.connect(new InetSocketAddress(session.getRequestHostName(), HttpUtils.HTTP_PORT), CONNECTION_TRY_TIMEOUTS[connectionAttempt]);
					break;
				} catch (IOException e) {
					LOG.info("connection attempt has failed: " + e.getMessage());

					connectionAttempt++;
					if (CONNECTION_TRY_TIMEOUTS.length > connectionAttempt)
						continue;

					throw e;
				}
			}
		} catch (ClosedByInterruptException e) {
			throw e;
		} catch (Throwable e) {
			throw new RemoteServerConnectionException(e);
		}
	}

	/**
	 * Splits the head string on the line-end constant and passes the first line to handleFirstLine
	 * and each later "Name: value" line to handleHeader. The first line without ": ", such as the
	 * blank line or body text, ends parsing. Only the first divider splits, so "Host: a.b: c"
	 * gives header "Host" and value "a.b: c".
	 */
	private void parseHeaders(final HttpHeadProcessor processor) throws InvalidHttpHeadException {
		if (null == processor)
			throw new IllegalArgumentException("'processor' must be non-null reference");

		final String[] lines = rawHttpHeadString.split(HttpUtils.HTTP_LINE_END_STRING);
		if (0 >= lines.length)
			throw new InvalidHttpHeadException("there is no \\r\\n in http head");

		processor.handleFirstLine(lines[0]);

		for (int i = 1; i < lines.length; i++) {
			final String line = lines[i];

			final int dividerIndexValue = line.indexOf(": ");
			if (0 > dividerIndexValue) {
				break;
			}

			final String header = line.substring(0, dividerIndexValue);
			final String value = line.substring(": ".length() + dividerIndexValue, line.length());

			processor.handleHeader(header, value);
		}
	}

	/**
	 * Requires a Host header and copies the method and URL into the session.
	 */
	private void parseRequestHeaders() throws InvalidHttpHeadException {
		LOG.fine("parsing request headers...");

		parseHeaders(requestHeadProcessor);

		if (null == session.getRequestHostName())
			throw new InvalidHttpHeadException("destination host has not been found in HTTP headers");

		if (HttpSessionState.SIZE_UNINITIALIZED == session.getRequestBodySize()) {
			session.setRequestBodySize(HttpSessionState.SIZE_CONTINUOUS_STREAM); // body size -3 is handled as a continuous (-2) one
		}

		session.setRequestMethod(requestHeadProcessor.getMethod());
		session.setRequestResourceUrl(requestHeadProcessor.getUrl());

		// Under the shared monitor, the first request that carries the auth cookie records it, and
		// later requests leave it unchanged.
		synchronized (sharedStore.getCookieValueMonitor()) {
			if (null == sharedStore.getCookieValueSync()) {
				final ArrayList<String> cookies = session.getRequestHeader("Cookie");

				if (null != cookies) {
					digForAuthCookie(cookies);
				}
			}
		}
	}

	/**
	 * Stores the value after the auth prefix up to the next ';' from the first Cookie header that
	 * contains the prefix. For "a=1; " followed by the prefix and "abc; b=2" it stores "abc"; with
	 * no ';' after the prefix, the rest of the header is stored.
	 */
	private void digForAuthCookie(final ArrayList<String> cookies) {
		if (null == cookies)
			throw new IllegalArgumentException("'cookies' must be non-null reference");

		final int cookiesSize = cookies.size();

		for (int i = 0; i < cookiesSize; i++) {
			final String cookie = cookies.get(i);

			final int valueStart = cookie.indexOf(AuthCookie.AUTH_COOKIE_PREFIX);
			if (0 <= valueStart) {
				final String rawValue = cookie.substring(valueStart + AuthCookie.AUTH_COOKIE_PREFIX.length());
				final int valueEnd = rawValue.indexOf(';');

				sharedStore.setCookieValueSync(0 <= valueEnd ? rawValue.substring(0, valueEnd) : rawValue);
				return;
			}
		}
	}

	/**
	 * Listeners are notified before the error check, so even 4xx and 5xx replies report digest and
	 * cookie changes, and every reply updates the preloader permission in sharedStore.
	 */
	public void parseReplyHeaders() throws InvalidHttpHeadException, ErrorCodeFromServerException {
		LOG.fine("parsing reply headers...");

		parseHeaders(replyHeadProcessor);

		if (HttpSessionState.SIZE_UNINITIALIZED == session.getReplyBodySize()) {
			session.setReplyBodySize(HttpSessionState.SIZE_CONTINUOUS_STREAM); // body size -3 is handled as a continuous (-2) one
		}

		sharedStore.setCanUsePreloaderSync(session.canUsePreloader());

		final String resourcesDigest = session.getResourcesDigest();
		final String newAuthCookie = session.getReplyLoginCookie();

		handleParsedHeaders(resourcesDigest, newAuthCookie);
		throwIfErrorCodeFromServer();
	}

	/**
	 * Looks at the character right after the 9-character "HTTP/1.1 " prefix, i.e. the first status
	 * digit: "HTTP/1.1 404 Not Found" throws, while "HTTP/1.1 304 Not Modified" does not. A first
	 * line of 9 characters or fewer never throws.
	 */
	private void throwIfErrorCodeFromServer() throws ErrorCodeFromServerException {
		final String replyStatus = session.getReplyFirstLine();
		final int replyStatusPrefixLength = "HTTP/1.1 ".length();

		if (replyStatus.length() > replyStatusPrefixLength) {
			final char statusKind = replyStatus.charAt(replyStatusPrefixLength);

			if ('4' == statusKind || '5' == statusKind) {
				throw new ErrorCodeFromServerException(replyStatus);
			}
		}
	}

	/**
	 * The digest is compared case-insensitively with the cache's digest, and the cookie exactly
	 * with the shared value. Only listeners are notified; sharedStore is not updated here.
	 */
	private void handleParsedHeaders(String resourcesDigest, String newAuthCookie) {
		if ((null != resourcesDigest) && !resourcesDigest.equalsIgnoreCase(cache.getCachedFilesDigest())) {
			if (null != contentDigestListener) {
				contentDigestListener.contentDigestChanged(resourcesDigest, session.getRequestResourceUrl());
			}
		}

		final String oldAuthCookie = sharedStore.getCookieValueSync();

		if ((null != newAuthCookie) && !newAuthCookie.equals(oldAuthCookie)) {
			if (null != cookiesListener) {
				cookiesListener.authCookieHasChanged(newAuthCookie, oldAuthCookie);
			}
		}
	}

	/**
	 * Turns the generic premature close into a server-side exception, so callers can tell which
	 * side closed.
	 */
	private void readReplyHeaders() throws IOException, ServerClosedConnectionPrematurely {
		LOG.fine("reading reply...");

		try {
			readHeaders(server.getInputStream());
		} catch (ConnectionClosedPrematurely e) {
			throw new ServerClosedConnectionPrematurely();
		}
	}

	/**
	 * Turns the generic premature close into a client-side exception, which run treats as a normal
	 * end of session.
	 */
	private void readRequestHeaders() throws IOException, ClientClosedConnectionPrematurely {
		LOG.fine("reading request...");

		try {
			readHeaders(client.getInputStream());
		} catch (ConnectionClosedPrematurely e) {
			throw new ClientClosedConnectionPrematurely();
		}
	}

	private void sendReplyBody() throws IOException, ChunkedBodyFormatViolationException {
		LOG.fine("sending reply body to the client...");

		final long exactBodySize = session.getReplyBodySize();
		transferBodyBytes(server, client, exactBodySize);
	}

	/**
	 * The head is rebuilt from the session's parsed lines and headers rather than copied from the
	 * raw bytes.
	 */
	private void sendReplyHead() throws IOException {
		LOG.fine("sending reply head...");

		largeBuffer.reset();

		session.writeReplyLine(largeBufferPrinter);
		session.writeReplyHeaders(largeBufferPrinter);

		LOG.fine("sending reply head");
		LOG.finest(largeBuffer.toString());

		largeBuffer.writeTo(client.getOutputStream());
	}

	private void sendRequestHead() throws IOException {
		LOG.fine("sending request head...");

		largeBuffer.reset();

		session.writeRequestLine(largeBufferPrinter);
		session.writeRequestHeaders(largeBufferPrinter);

		LOG.fine("sending changed request head");
		LOG.finest(largeBuffer.toString());

		largeBuffer.writeTo(server.getOutputStream());
	}

	/**
	 * For requests, zero, continuous and unknown sizes send no body, whereas for replies
	 * transferBodyBytes rejects continuous and unknown sizes.
	 */
	private void sendRequestBody() throws IOException, ChunkedBodyFormatViolationException {
		LOG.fine("sending request body...");

		long exactBodySize = session.getRequestBodySize();
		if (0 < exactBodySize || HttpSessionState.SIZE_CHUNKED == exactBodySize) {
			transferBodyBytes(client, server, exactBodySize);
		}
	}

	/**
	 * Writes the stored header bytes, then copies the file in pieces of up to 16 KiB until read
	 * returns no data. The file stream is closed even if writing to the client fails.
	 */
	private void sendResourceFromLocalCache(CachedFile cached) throws IOException, ClientClosedConnectionPrematurely {
		if (null == cached)
			throw new IllegalArgumentException("'cached' must be non-null reference");

		final OutputStream clientOutputStream = client.getOutputStream();

		final byte[] httpHeaders = cached.getHttpHeaders();
		clientOutputStream.write(httpHeaders);

		final FileInputStream contentStream = cached.getContentStream();

		try {
			for (int bytesRead = contentStream.read(smallBuffer); 0 < bytesRead; bytesRead = contentStream.read(smallBuffer)) {
				clientOutputStream.write(smallBuffer, 0, bytesRead);
			}
		} finally {
			StreamUtils.close(contentStream, LOG);
		}
	}

	/**
	 * Appends each read to largeBuffer, decodes the whole buffer as UTF-8 and searches for the end
	 * marker, returning once it is found. Any bytes past the head stay in rawHttpHeadBytes. A read
	 * that returns no data throws ConnectionClosedPrematurely.
	 */
	private void readHeaders(InputStream channel) throws IOException, ConnectionClosedPrematurely {
		largeBuffer.reset();

		while (true) {
			int bytesRead = channel.read(smallBuffer, 0, smallBuffer.length);
			if (0 < bytesRead) {
				largeBuffer.write(smallBuffer, 0, bytesRead);

				rawHttpHeadBytes = largeBuffer.toByteArray();
				rawHttpHeadString = new String(rawHttpHeadBytes, "UTF-8");

				int headersEndMarkerIndex = rawHttpHeadString.indexOf(HttpUtils.HTTP_HEADERS_END_STRING);
				if (0 < headersEndMarkerIndex) {

					// locate the exact byte offset of the head end
					l1: for (int i = 0; i <= rawHttpHeadBytes.length - HttpUtils.HTTP_HEADERS_END_BYTES.length; i++) {
						for (int j = 0; j < HttpUtils.HTTP_HEADERS_END_BYTES.length; j++)
							if (rawHttpHeadBytes[i + j] != HttpUtils.HTTP_HEADERS_END_BYTES[j])
								continue l1;
						exactHttpHeadSize = i + HttpUtils.HTTP_HEADERS_END_BYTES.length;
						break l1;
					}
				}

				if (0 <= headersEndMarkerIndex) {
					return;
				}
			} else {
				throw new ConnectionClosedPrematurely();
			}
		}
	}

	/**
	 * inMemoryBodyPieceSize counts the body bytes already read with the head. A positive size is
	 * copied as plain content, the chunked size is re-framed, the continuous and unknown sizes
	 * throw, and zero sends nothing.
	 */
	private void transferBodyBytes(Socket source, Socket destination, long exactSize) throws IOException, ChunkedBodyFormatViolationException {
		if (null == source)
			throw new IllegalArgumentException("'source' must be non-null reference");

		if (null == destination)
			throw new IllegalArgumentException("'destination' must be non-null reference");

		final int inMemoryBodyPieceSize = rawHttpHeadBytes.length - exactHttpHeadSize;

		if (0 < exactSize) {
			transferPlainContent(source, destination, exactSize, inMemoryBodyPieceSize);
		} else if (HttpSessionState.SIZE_CHUNKED == exactSize) { // CHUNKED
			transferChunkedContent(source, destination, inMemoryBodyPieceSize);
		} else if (HttpSessionState.SIZE_CONTINUOUS_STREAM == exactSize) { // continuous
			throw new IOException("continuous stream content is not supported");
		} else if (0 != exactSize) {
			throw new IOException("unknown content stream type");
		}
	}

	/**
	 * The body bytes already in memory are placed ahead of the socket stream, so chunk parsing
	 * starts exactly after the head. Each size line is parsed with HTTP_CHUNK_SIZE_RADIX and
	 * re-emitted followed by CRLF, and exactly chunkSize data bytes are copied.
	 */
	private void transferChunkedContent(Socket source, Socket destination, final int inMemoryBodyPieceSize) throws IOException, ChunkedBodyFormatViolationException {
		try {
			final OutputStream destinationStream = destination.getOutputStream();
			final DataInputStream sourceStream;

			if (exactHttpHeadSize < rawHttpHeadBytes.length) {
				final ByteArrayInputStream pieceOfBody = new ByteArrayInputStream(rawHttpHeadBytes, exactHttpHeadSize, inMemoryBodyPieceSize);
				final SequenceInputStream sequence = new SequenceInputStream(pieceOfBody, source.getInputStream());

				sourceStream = new DataInputStream(sequence);
			} else {
				sourceStream = new DataInputStream(source.getInputStream());
			}

			String chunkSizeString = sourceStream.readLine();
			long chunkSize = Long.parseLong(chunkSizeString, HttpUtils.HTTP_CHUNK_SIZE_RADIX);

			while (0 < chunkSize) {
				formatter.setLength(0);
				formatter.append(chunkSizeString).append(HttpUtils.HTTP_LINE_END_STRING);
				destinationStream.write(formatter.toString().getBytes("UTF-8"));

				int bytesRead = 0;

				for (long bytesRemain = chunkSize; 0 < bytesRemain; bytesRemain -= bytesRead) {
					// The read is capped at the bytes left in the chunk so the next size line is
					// not consumed here.
					bytesRead = sourceStream.read(smallBuffer, 0, (int) Math.min(bytesRemain, smallBuffer.length));
					if (0 <= bytesRead) {
						destinationStream.write(smallBuffer, 0, bytesRead);
					} else {
						// End of the source in the middle of a chunk returns without writing a
						// terminating chunk.
						return;
					}
				}

				destinationStream.write(HttpUtils.HTTP_LINE_END_BYTES);

				// Consumes the source's CRLF after the chunk data; those two bytes are not
				// checked.
				sourceStream.readFully(smallBuffer, 0, HttpUtils.HTTP_LINE_END_BYTES.length);

				chunkSizeString = sourceStream.readLine();
				if (null != chunkSizeString) {
					chunkSize = Long.parseLong(chunkSizeString, HttpUtils.HTTP_CHUNK_SIZE_RADIX);
				} else {
					return;
				}
			}

			// Trailer lines are read and dropped up to the empty line, and a fresh last chunk with
			// an empty trailer is written instead.
			String trailerLine = sourceStream.readLine();
			while (null != trailerLine && 0 < trailerLine.length()) {
				trailerLine = sourceStream.readLine();
			}

			destinationStream.write(HttpUtils.HTTP_LAST_CHUNK_TRAILER);
			destinationStream.write(HttpUtils.HTTP_LINE_END_BYTES);
			destinationStream.write((HttpUtils.HTTP_LINE_END_BYTES));
		} catch (NumberFormatException e) {
			throw new ChunkedBodyFormatViolationException();
		}
	}

	/**
	 * Writes the in-memory piece first and subtracts it, then copies from the socket until the
	 * remaining count reaches zero or the stream ends. With Content-Length 1000 and 96 bytes in
	 * memory, 904 bytes are read from the socket.
	 */
	private void transferPlainContent(Socket source, Socket destination, long exactSize, final int inMemoryBodyPieceSize) throws IOException {

		OutputStream outputStream = destination.getOutputStream();

		if (exactHttpHeadSize < rawHttpHeadBytes.length) {
			outputStream.write(rawHttpHeadBytes, exactHttpHeadSize, inMemoryBodyPieceSize);
			exactSize -= inMemoryBodyPieceSize;
		}

		while (0 < exactSize || HttpSessionState.SIZE_CONTINUOUS_STREAM == exactSize) {
			final int bytesRead = source.getInputStream().read(smallBuffer, 0, smallBuffer.length);

			if (0 <= bytesRead) {
				exactSize -= bytesRead;
				outputStream.write(smallBuffer, 0, bytesRead);
			} else {
				break; // end of stream
			}
		}
	}

	/**
	 * parseHeaders calls handleFirstLine once per head, then handleHeader once for each header
	 * line.
	 */
	private interface HttpHeadProcessor {
		public void handleFirstLine(String line) throws InvalidHttpHeadException;

		public void handleHeader(String header, String value);
	}

	/**
	 * Stores the status line and reply headers in the session for the error check, listeners and
	 * rebuilding the reply head.
	 */
	private final class ReplyHeadProcessor implements HttpHeadProcessor {
		@Override
		public void handleFirstLine(String line) throws InvalidHttpHeadException {
			session.setReplyFirstLine(line);
		}

		@Override
		public void handleHeader(String header, String value) {
			session.addReplyHeader(header, value);
		}
	}

	/**
	 * Keeps the method and URL of the latest request line for parseRequestHeaders to copy into the
	 * session, and stores the headers in the session.
	 */
	private final class RequestHeadProcessor implements HttpHeadProcessor {
		private String method;
		private String url;

		public String getMethod() {
			return method;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public void handleFirstLine(String line) throws InvalidHttpHeadException {
			// Splits on single spaces, so "GET /a HTTP/1.1" gives method "GET" and URL "/a", and a
			// line with fewer than two tokens is rejected.
			String[] requestTokens = line.split(" ");
			if (1 >= requestTokens.length)
				throw new InvalidHttpHeadException("not enough tokens in request line");

			method = requestTokens[0];
			url = requestTokens[1];
		}

		@Override
		public void handleHeader(String header, String value) {
			session.addRequestHeader(header, value);
		}
	}

	/**
	 * Records where a response came from; run uses it only in the timing log line.
	 */
	private static enum ContentSource {
		LOCAL_CACHE,
		ORIGINAL,
		ORIGINAL_PRELOADED;
	}
}
