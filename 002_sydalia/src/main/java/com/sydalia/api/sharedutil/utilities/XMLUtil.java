package com.sydalia.api.sharedutil.utilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Text forms of JDOM structures, for logging.
 */
public class XMLUtil {
    /**
     * Returns a new outputter that indents its output.
     */
    public static XMLOutputter getNewXmlOutputter() {
        // Each call makes a new outputter, so no outputter is shared between callers. The pretty
        // format indents each level.
        return new XMLOutputter(Format.getPrettyFormat());
    }

    public static String XMLStructureToString(Document document) {
        return getNewXmlOutputter().outputString(document);
    }

    public static String XMLStructureToString(Element element) {
        return getNewXmlOutputter().outputString(element);
    }
}
