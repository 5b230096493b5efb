package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.XMLUtils;

import java.util.Iterator;

import org.jdom.Element;

/**
 * The shell commands that stand in for the i3 listener's message codes on a host that has no
 * listener, read from the auto-discovery registry file i3ListenerCommands.xml:
 * &lt;i3ListenerCommands&gt;&lt;command msgCode="..." osType="unix" name="netstat" args="-an"/&gt;...
 * An osType of "all" serves every OS type; args are separated by spaces.
 */
public class I3ListenerXML {

    public static final String CONFIG_FILENAME = "i3ListenerCommands";

    private static Element m_rootElement;

    /**
     * Fills the command's shell command for its message code and the OS type.
     *
     * @return the command, or null when no shell command stands for the message code
     */
    public static I3DetectorCommand getCommandByMsgCode(I3DetectorCommand command, String osType) throws ADException {
        for (Iterator<?> iter = getRootElement().getChildren("command").iterator(); iter.hasNext();) {
            Element element = (Element) iter.next();
            String elementOsType = element.getAttributeValue("osType", "all");
            if (command.getMsgCode().equals(element.getAttributeValue("msgCode"))
                    && (elementOsType.equalsIgnoreCase("all") || elementOsType.equalsIgnoreCase(osType))) {
                String args = element.getAttributeValue("args", "").trim();
                command.setCommand(element.getAttributeValue("name"), args.length() == 0 ? null : args.split(" +"));
                return command;
            }
        }
        return null;
    }

    private static synchronized Element getRootElement() throws ADException {
        if (m_rootElement == null) {
            try {
                m_rootElement = XMLUtils.getConfigXMLRootElement(CONFIG_FILENAME);
            } catch (Exception e) {
                throw new ADException("Unable to load configuration for file: " + CONFIG_FILENAME, 1, e);
            }
        }
        return m_rootElement;
    }
}
