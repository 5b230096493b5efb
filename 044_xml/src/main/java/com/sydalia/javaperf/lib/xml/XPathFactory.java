/*
 * Process-wide, replaceable factory that builds XPath navigators. The file and stream variants
 * parse their input into a DOM Document and pass it to the abstract createXPath(Object), which
 * each provider implements. The default instance is the Xalan-backed factory.
 */
package com.sydalia.javaperf.lib.xml;

import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.io.InputStreamUtilities;
import com.sydalia.javaperf.lib.xml.provider.xalan.XalanXPathFactory;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public abstract class XPathFactory {
    public static XPathFactory getInstance() {
        return instance;
    }

    public static void setInstance(XPathFactory instance) {
        XPathFactory.instance = instance;
    }

    protected XPathFactory() {
    }

    public abstract XPath createXPath(Object node) throws XPathException;

    /**
     * Opens the file's stream, parses it through createXPath(InputStream) and closes the stream in
     * finally whether parsing succeeds or fails. An XPathException passes through unchanged, and
     * any other Throwable is wrapped in one.
     */
    public XPath createXPath(FileHandle file) throws XPathException {
        InputStream in = null;
        try {
            in = file.createInputStream();
            return createXPath(in);
        }
        catch (XPathException cause) {
            throw cause;
        }
        catch (Throwable cause) {
            throw new XPathException(cause);
        }
        finally {
            InputStreamUtilities.close(in);
        }
    }

    /**
     * Reads the whole stream into a DOM Document before building the navigator. The stream is not
     * closed here, so the caller owns it.
     */
    public XPath createXPath(InputStream in) throws XPathException {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.
                newInstance();
            // external entities are not resolved; parsers lacking these features are used as they are
            try {
                documentBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException cause) {
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.
                newDocumentBuilder();
            return createXPath(documentBuilder.parse(in));
        }
        catch (XPathException cause) {
            throw cause;
        }
        catch (Throwable cause) {
            throw new XPathException(cause);
        }
    }

    /**
     * setInstance replaces this for every later getInstance call.
     */
    private static XPathFactory instance = new XalanXPathFactory();
}
