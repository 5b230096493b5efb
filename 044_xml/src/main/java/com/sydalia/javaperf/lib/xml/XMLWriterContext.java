/*
 * Combines every SAX callback interface into one target that XMLWriter feeds, and exposes each
 * role through its own getter.
 */
package com.sydalia.javaperf.lib.xml;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.ext.LexicalHandler;

public interface XMLWriterContext extends EntityResolver,DTDHandler,ContentHandler,LexicalHandler,ErrorHandler {
    public EntityResolver getEntityResolver();
    public DTDHandler getDTDHandler();
    public ContentHandler getContentHandler();
    public LexicalHandler getLexicalHandler();
    public ErrorHandler getErrorHandler();
}
