/*
 * Callback that XmlTraversal calls while its parser is on a matching start tag.
 */
package com.talrotra.lib.utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface XmlNodeVisitor {


    void visit(final XmlPullParser parser) throws IOException, XmlPullParserException;


}
