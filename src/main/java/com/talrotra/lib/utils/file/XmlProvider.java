package com.talrotra.lib.utils.file;

import java.io.Closeable;
import java.io.FileNotFoundException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wrapper for xml pull-parsers in order to work with them in
 * more consistent way.
 */
public interface XmlProvider extends Closeable {

    /**
     * Opens XML file for subsequent processing or links XML parser with the resource file.
     * <p>
     *     It is very important to invoke {@link #close()} immediately once work with resource is finished.
     * </p>
     */
    public XmlPullParser open() throws XmlPullParserException, FileNotFoundException;

    /**
     * Declared without IOException so callers need no catch block.
     */
    public void close();
}
