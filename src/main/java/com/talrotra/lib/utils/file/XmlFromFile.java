/*
 * Supplies a pull parser that reads an XML file on the device, one open session at a time. open
 * rejects a second call until close has released the stream.
 */
package com.talrotra.lib.utils.file;

import com.talrotra.lib.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides all necessary functionality for reading and parsing of XML
 * files onto device.
 * <br>
 * <b>{@link #close()} method has to be called after every {@link #open()}.</b>
 */
final class XmlFromFile implements XmlProvider {

    private FileInputStream fileInputStream = null;
    private final File file;

    XmlFromFile(File file) {
        if (file == null)
            throw new IllegalArgumentException("'file' must be non-null reference");

        this.file = file;
    }

    @Override
    public XmlPullParser open() throws XmlPullParserException, FileNotFoundException {
        if (fileInputStream != null)
            throw new IllegalStateException("previous session has not been finished through the call to the 'close' method");

        // The parser is built before the stream is opened. A missing file therefore throws
        // FileNotFoundException while fileInputStream is still null, and open can be called again.
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        fileInputStream = new FileInputStream(file);
        // A null encoding lets the parser detect the encoding from the document itself.
        parser.setInput(fileInputStream, null);
        return parser;
    }

    @Override
    public void close() {
        // Repeated calls, or a close without an open, do nothing.
        if (fileInputStream != null) {
            StreamUtils.close(fileInputStream);
            fileInputStream = null;
        }
    }
}
