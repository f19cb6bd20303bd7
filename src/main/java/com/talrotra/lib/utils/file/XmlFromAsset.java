/*
 * Supplies pull parsers over XML files in the app's assets. A single XmlPullParserFactory is
 * shared by all instances. open fetches the asset as a stream, binds a new parser to it, and keeps
 * the stream so that close can release it.
 */
package com.talrotra.lib.utils.file;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.talrotra.lib.utils.StreamUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides all necessary functionality for reading and parsing of
 * XML files in "assets' folder of application.
 * <br>
 * <b>{@link #close()} method has to be called after every {@link #open()}.</b>
 */
public final class XmlFromAsset implements XmlProvider {

    private static final String LOG_TAG = XmlFromAsset.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_TAG);

    /**
     * Stays null if creating the factory failed, in which case every open throws
     * XmlPullParserException.
     */
    private static XmlPullParserFactory FACTORY = null;

    static {
        try {
            FACTORY = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            LOG.severe("failed to create xml pull-parsers' factory");
        }
    }

    private final Resources resources;
    private final String assetFileName;
    private InputStream stream;

    public XmlFromAsset(final Resources resources, final String assetFileName) {
        this.resources = resources;
        this.assetFileName = assetFileName;
    }

    @Override
    public XmlPullParser open() throws XmlPullParserException, FileNotFoundException {
        if (FACTORY == null)
            throw new XmlPullParserException("failed to create pull parsers' factory");

        try {
            stream = resources.getAssets().open(assetFileName, AssetManager.ACCESS_STREAMING);
            XmlPullParser parser = FACTORY.newPullParser();
            // The reader decodes with the platform default charset, so the parser does not detect
            // the encoding itself.
            parser.setInput(new InputStreamReader(stream));
            return parser;
        } catch (IOException e) {
            // A failure to open the asset is rethrown as FileNotFoundException with the original
            // message, matching the XmlProvider signature.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public void close() {
        StreamUtils.close(stream);
        stream = null;
    }
}
