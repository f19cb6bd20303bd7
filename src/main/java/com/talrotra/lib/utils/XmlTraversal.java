/*
 * Walks an XmlPullParser forward and hands matching elements to an XmlNodeVisitor. visitNodes
 * first skips tokens up to the first start tag with the parent name, then hands over to
 * visitNodesOnSameLevel. That method reads tokens until it meets the parent's end tag or the end
 * of the document, visiting each start tag whose name is in the list. The overloads that take one
 * name wrap it in a one-element array. The parser is consumed as it goes and is left just after
 * the stopping token.
 */
package com.talrotra.lib.utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlTraversal {
    
    
    public static final String XML_FILES_EXTENSION = ".xml";
    public static final String XML_RESOURCES_FOLDER = "xml";
    
    
    
    private XmlTraversal() {
        super();
    }
    
    
    

    public static void visitNodes(final String nodeName, final String parentName, final XmlPullParser parser
            , final XmlNodeVisitor visitor) throws IOException, XmlPullParserException {
        visitNodes(new String[] { nodeName }, parentName, parser, visitor);
    }
    
    
    
    public static void visitNodesOnSameLevel(final String nodeName, final String parentName
            , final XmlPullParser parser, final XmlNodeVisitor visitor) throws IOException
                    , XmlPullParserException {
        visitNodesOnSameLevel(new String[] { nodeName }, parentName, parser, visitor);
    }
    
    
    
    public static void visitNodes(final String[] nodesNames, final String parentName
            , final XmlPullParser parser, final XmlNodeVisitor visitor)
                    throws IOException, XmlPullParserException {
    	if (parentName == null) {
    		throw new IllegalArgumentException("'parentName' must be non-null reference");
    	}
    	
        if (nodesNames == null) {
            throw new IllegalArgumentException("'nodesNames' must be non-null reference");
        }
        
        if (parser == null) {
            throw new IllegalArgumentException("'parser' must be non-null reference");
        }
        
        if (visitor == null) {
            throw new IllegalArgumentException("'visitor' must be non-null reference");
        }
        
        // Skipping forward to the start tag of the parent node.
        int skippedType;
        // The loop goes on while the token is not a start tag or its name differs; for parent
        // "items" in <root><items>, it passes the start of root and stops at the start of items.
        while ((XmlPullParser.START_TAG != (skippedType = parser.next()))
                || !parentName.equals(parser.getName())) {
            if (XmlPullParser.END_DOCUMENT == skippedType) {
                // If the document ends before the parent appears, the method returns without
                // visiting anything.
                return;
            }
        }
        
        // The parser now sits on the parent's start tag, so the next token read is its first child
        // or text.
        visitNodesOnSameLevel(nodesNames, parentName, parser, visitor);
    }
    
    
    
    public static void visitNodesOnSameLevel(final String[] nodesNames, final String parentName
            , final XmlPullParser parser, final XmlNodeVisitor visitor)
                    throws IOException, XmlPullParserException {
    	if (parentName == null) {
    		throw new IllegalArgumentException("'parentName' must be non-null reference");
    	}
    	
        if (nodesNames == null) {
            throw new IllegalArgumentException("'nodesNames' must be non-null reference");
        }
        
        if (parser == null) {
            throw new IllegalArgumentException("'parser' must be non-null reference");
        }
        
        if (visitor == null) {
            throw new IllegalArgumentException("'visitor' must be non-null reference");
        }
        
        // Visits matching start tags until the parent node is closed or the document ends.
        for (;;) {
            final int type = parser.next();
            
            // Any start tag inside the parent is checked, not only direct children, so matching
            // deeper descendants are visited too.
            if (XmlPullParser.START_TAG == type) {
                for (String nodeName : nodesNames) {
                    if (nodeName.equals(parser.getName())) {
                        // Each matching entry triggers a visit, so a name listed twice visits the
                        // same element twice; the name is read again after each visit, so a
                        // visitor that moves the parser changes what later entries are compared
                        // with.
                        visitor.visit(parser);
                    }
                }
            } else if (XmlPullParser.END_TAG == type) {
                // The first end tag with the parent's name stops the walk; with a nested element
                // of that same name, this is the inner closing tag.
                if (parentName.equals(parser.getName())) {
                    break;
                }
            } else if (XmlPullParser.END_DOCUMENT == type) {
                // Reaching the end of the document also stops the walk, so an unclosed parent does
                // not loop forever.
                break;
            }
        }
    }
    
    

}
