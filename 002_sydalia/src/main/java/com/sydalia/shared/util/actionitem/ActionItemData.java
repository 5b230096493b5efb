/*
 * Holds one action item as exchanged over XML: a UI message resource and a blocking flag. It is
 * built either from a "main" element or directly, and toXml writes back the same element layout
 * that the Element constructor reads.
 */
package com.sydalia.shared.util.actionitem;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageXml;

import org.jdom.Element;

/**
 * In contrast to {@link ActionItem}, this class has no logic within i3 (it's located at agents) and therefore has less
 * non-essential content.
 * 
 */
public class ActionItemData {

    private static final String BLOCKING = "blocking";

    private UiMessage m_resource;

    private boolean m_isBlocking;

    public ActionItemData(Element main) throws PssInternalException {
        // A missing blocking child, or text other than "true", parses to false, so items default
        // to non-blocking.
        m_isBlocking = Boolean.parseBoolean(main.getChildText(BLOCKING));
        m_resource = UiMessageXml.getUiMessage(main, true, null);
    }

    public ActionItemData(UiMessage resource, boolean isBlocking) {
        m_resource = resource;
        m_isBlocking = isBlocking;
    }

    public UiMessage getResource() {
        return m_resource;
    }

    public Element toXml() throws PssInternalException {
        Element main = new Element("main");
        main.addContent(UiMessageXml.toXml(m_resource));
        // Written next to the message content so the Element constructor can read both from one
        // element; the text is "true" or "false".
        main.addContent(new Element(BLOCKING).setText(Boolean.toString(m_isBlocking)));
        return main;
    }

    public boolean isBlocking() {
        return m_isBlocking;
    }

    @Override
    public String toString() {
        return m_resource.toString();
    }
}
