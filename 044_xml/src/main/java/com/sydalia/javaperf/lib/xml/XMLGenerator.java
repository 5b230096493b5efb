package com.sydalia.javaperf.lib.xml;

/**
 * An object that writes itself as XML.
 */
public interface XMLGenerator {
    /**
     * Any exception thrown here propagates out of XMLUtilities.write unchanged.
     */
    public void generateXML(XMLWriter out) throws Exception;
}
