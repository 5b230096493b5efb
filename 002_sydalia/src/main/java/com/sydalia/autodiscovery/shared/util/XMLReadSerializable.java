package com.sydalia.autodiscovery.shared.util;

import com.sydalia.autodiscovery.client.ADException;

import org.jdom.Element;

/**
 * An object that reads its settings from an XML element.
 */
public interface XMLReadSerializable {

    public void init(Element element) throws ADException;
}
