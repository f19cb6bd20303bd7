/*
 * Fetches a short text value from a fixed URL in the background and passes it to an observer.
 * pollGameServer starts one AsyncTask whose doInBackground repeats the GET until a 200 response
 * arrives, sleeping between failed attempts with a delay that doubles each time. processResponse
 * decodes a body of fewer than 16 characters into a shared CharBuffer and returns it trimmed. The
 * result reaches the observer through onPostExecute, which AsyncTask runs on the main thread.
 * interruptServerPoll cancels the task, which interrupts its worker and ends the loop.
 */
package com.talrotra.lib.game;

import android.os.AsyncTask;

import com.talrotra.lib.utils.delegate.Code1;
import com.talrotra.lib.utils.http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class UsersOnlineCount {

    private static final String  LOG_TAG = UsersOnlineCount.class.getName();
    private static final Logger  LOG     = Logger.getLogger(LOG_TAG);

    /**
     * 10 * 3000 ms gives 30 seconds each for connecting and for waiting on socket reads.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 3000;
    private static final int SO_TIMEOUT         = 10 * 3000;

    /**
     * Bodies must be shorter than this: a Content-Length of 15 is read, while 16 or more makes
     * processResponse return null. It also sizes the CharBuffer.
     */
    private static final int  MAX_CONTENT_LENGTH = 16;
    private static final int  TIMEOUT_GROW_RATE  = 2;

    /**
     * One HttpGet, with the optional gzip header, is reused by every attempt. pollErrorTimeout is
     * the first retry delay in milliseconds.
     */
    public UsersOnlineCount(final String url, final Code1<String> nonUiThreadObserver, final boolean loadContentAsGZip, final long pollErrorTimeout) {

        if ( nonUiThreadObserver == null ) throw new IllegalArgumentException("'nonUiThreadObserver' must be non-null reference");

        this.pollErrorTimeout = pollErrorTimeout;
        this.observer         = nonUiThreadObserver;
        this.request          = new HttpGet(url);

        if ( loadContentAsGZip )
            this.request.addHeader("Accept-Encoding", "gzip, deflate");
    }
    
    public void interruptServerPoll() {

        if (this.asyncTask != null) {

            this.asyncTask.cancel(true);
        }
    }

    public void pollGameServer() {

        // asyncTask is never reset, so only the first call starts polling. Later calls do nothing,
        // even after completion or cancellation.
        if ( this.asyncTask == null ) {

            this.asyncTask = new AsyncTask<Void, Void, String>() {

                @Override protected void onPostExecute(final String response) {

                    // Receives null when the loop exits through an interrupt check or an oversized
                    // body. AsyncTask skips this callback once the task is cancelled.
                    observer.invoke(response);
                }

                @Override protected String doInBackground(final Void... args) {

                    // Doubled after each failed attempt: with pollErrorTimeout 1000 the waits are
                    // 1000, 2000, 4000 ms and so on.
                    long timeout = pollErrorTimeout;

                    while ( !Thread.currentThread().isInterrupted() && !asyncTask.isCancelled() ) {

                        try {
                            
                            final HttpResponse response = http.execute(request);

                            try {

                                // Cancellation is checked again because execute can block for up
                                // to the 30-second timeouts.
                                if ( Thread.currentThread().isInterrupted() || asyncTask.isCancelled() ) return null;

                                /**
                                 * Check status 200
                                 */
                                if ( HttpStatus.SC_OK == response.getStatusLine().getStatusCode() ) {

                                    // The body is read here, before the finally block hands the
                                    // response to finalizeResponse.
                                    return processResponse(response);
                                }
                            }
                            finally {

                                // Runs on every exit from the try, including the return above, so
                                // each response is finalized before the next attempt.
                                HttpUtils.finalizeResponse(response);
                            }

                            /**
                             * Check the state of this thread and this task again.
                             */
                            if ( Thread.currentThread().isInterrupted() || asyncTask.isCancelled() ) return null;
                        }
                        catch ( ConnectTimeoutException | SocketTimeoutException stex ) {
                        }
                        catch ( IOException ioex ) {

                            LOG.info("IO exception (" + ioex.getClass().getSimpleName() + ") during game content server poll: " + ioex.getMessage());
                        }
                        catch ( Throwable ex ) {

                            LOG.info("unexpected exception (" + ex.getClass().getSimpleName() + ") during game content server poll: " + ex.getMessage());
                        }

                        /**
                         * Sleep for the error timeout.
                         */
                        try {
                            // A non-200 status, a timeout or any exception all end up here before
                            // another attempt. When cancel(true) interrupts the sleep,
                            // InterruptedException makes the task return null.
                            Thread.sleep(timeout);
                        }
                        catch ( InterruptedException iex ) {

                            return null;
                        }

                        timeout *= TIMEOUT_GROW_RATE;
                    }

                    return null;
                }
            };

            this.asyncTask.execute();
        }
    }

    private String processResponse(final HttpResponse response) throws IOException {

        if ( response == null ) throw new IllegalArgumentException("'response' must be non-null reference");

        final Header    encoding = response.getFirstHeader("Content-Type");
        final Header    length   = response.getFirstHeader("Content-Length");
        // A missing Content-Length counts as 0, the unknown-length case. A non-numeric value
        // throws NumberFormatException, which doInBackground catches as Throwable before sleeping
        // and retrying.
        final int       contLen  = (length == null ? 0 : Integer.parseInt(length.getValue()));

        // A null result here ends polling, because doInBackground returns whatever processResponse
        // gives, and the observer receives null.
        if ( contLen < 0 || MAX_CONTENT_LENGTH <= contLen ) return null;

        // An unknown length reads until end of stream, up to the 16-char buffer capacity.
        final int         trueContLen  = (contLen == 0 ? buffer.capacity() * 2 : contLen);

        LOG.info("server response came, content length == " + trueContLen);

        /**
         * Find out the charset.
         */
        Charset charset = Charset.forName("UTF-8");

        // Takes the first ';'-separated part that starts exactly with "charset=" (case-sensitive):
        // "text/plain; charset=ISO-8859-1" gives ISO-8859-1. With no such part, or an illegal or
        // unsupported name, charset stays UTF-8, since it is reassigned only after forName
        // succeeds.
        if ( encoding != null ) try {

            final String[] sections     = encoding.getValue().split(";");
            final int      sectionsCount = sections.length;

            for ( int sn = 0; sn < sectionsCount; sn++ ) {

                final String s = sections[sn].trim();

                if ( s.startsWith("charset=") ) {

                    final String charsetName = s.substring("charset=".length(), s.length());

                    charset = Charset.forName(charsetName);
                    break;
                }
            }
        }
        catch ( IllegalCharsetNameException cex ) {

            LOG.severe("failed to create charset for content type " + encoding.getValue() + " (IllegalCharsetNameException) : " + cex.getMessage());
        }
        catch ( UnsupportedCharsetException ucex ) {

            LOG.severe("failed to create charset for content type " + encoding.getValue() + " (UnsupportedCharsetException) : " + ucex.getMessage());
        }

        /**
         * Read the content.
         */
        final InputStream       content = response.getEntity().getContent();
        final InputStreamReader reader  = new InputStreamReader(content, charset);
        int             off     = 0;

        // reader.read(buffer) advances the buffer's position, so each read appends. off counts the
        // chars read, and the loop stops at the expected length, at end of stream or when the
        // 16-char buffer is full.
        while ( off < trueContLen && buffer.hasRemaining() ) {

            if ( Thread.currentThread().isInterrupted() ) return null;

            final int len = reader.read(buffer);

            if ( len < 0 ) break;

            off += len;
        }

        // Copies the first off chars of the backing array, whatever the buffer's position.
        final String str = new String(buffer.array(), 0, off);

        // Resets position and limit so a later read starts again at index 0.
        buffer.clear();

        LOG.info("server response read, content == " + str);
        return str.trim();
    }

    /**
     * Only plain http is registered, on HttpUtils.HTTP_PORT, with a ThreadSafeClientConnManager.
     * Both timeouts come from the 30-second constants.
     */
    private DefaultHttpClient createHttpClient() {

        final HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpConnectionParams.setConnectionTimeout(params, UsersOnlineCount.CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, UsersOnlineCount.SO_TIMEOUT);

        final SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HttpUtils.HTTP_PORT));

        final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(cm, params);
    }

    /**
     * Assigned on the caller's thread before execute, then read inside doInBackground to check for
     * cancellation.
     */
    private AsyncTask<Void, Void, String>   asyncTask;
    private final long                      pollErrorTimeout;
    private final Code1<String>             observer;
    /**
     * Field initializers run before the constructor body; createHttpClient uses only constants, so
     * it does not depend on constructor arguments.
     */
    private final DefaultHttpClient         http = createHttpClient();
    private final HttpUriRequest            request;
    /**
     * Reused by each call of processResponse; its capacity caps how many chars one response can
     * supply.
     */
    private final CharBuffer                buffer = CharBuffer.allocate(MAX_CONTENT_LENGTH);

}
