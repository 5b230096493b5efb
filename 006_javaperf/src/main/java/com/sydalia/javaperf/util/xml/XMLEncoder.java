package com.sydalia.javaperf.util.xml;

/**
 * This package's name of {@link com.sydalia.javaperf.lib.xml.XMLEncoder}.
 */
public abstract class XMLEncoder extends com.sydalia.javaperf.lib.xml.XMLEncoder {
}
