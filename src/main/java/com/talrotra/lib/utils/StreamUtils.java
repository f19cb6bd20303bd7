/*
 * Closes streams and sockets without letting a failure reach the caller: a null argument is
 * ignored, and an IOException from close() is caught and reported.
 */
package com.talrotra.lib.utils;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

public final class StreamUtils {
    
    
    private StreamUtils() {
        super();
    }
    
    

    public static void close(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Only the stack trace is written, to standard error.
                e.printStackTrace(System.err);
            }
        }        
    }
    
    
    
    public static void close(final Socket socket, final Logger logger) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // The logger is dereferenced only when close() fails, so a null logger goes
                // unnoticed until a failure happens.
                logger.warning(e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    
    

    public static void close(final Closeable closeable, final Logger logger) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // The message goes to the logger as a warning, and the full stack trace is printed
                // to standard error.
                logger.warning(e.getMessage());
                e.printStackTrace();
            }
        }        
    }
    
    
    
}
