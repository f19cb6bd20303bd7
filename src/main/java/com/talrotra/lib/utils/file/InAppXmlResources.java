package com.talrotra.lib.utils.file;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helper class for working with resources' XMLs, such as values.xml or xml files in res folder.
 */
final class InAppXmlResources implements XmlProvider {

    private final int resourceId;
    private final Resources resources;
    private XmlResourceParser xml = null;

    InAppXmlResources(final Resources resources, int resourceId) {
        if (resources == null)
            throw new IllegalArgumentException("'resources' must be non-null reference");

        this.resources = resources;
        this.resourceId = resourceId;
    }

    /**
     * Opens XML file resource.
     *
     * @return Parser instance of the resource file.
     */
    @Override
    public XmlPullParser open() {
        if (xml != null)
            throw new IllegalStateException("previous session has not been finished through the call to the 'close' method");

        // The resource parser is kept so close can release it.
        xml = resources.getXml(resourceId);
        return xml;
    }

    /**
     * Safe to call repeatedly or without a prior open.
     */
    @Override
    public void close() {
        if (xml != null) {
            xml.close();
            xml = null;
        }
    }
}
