/*
 * Holds a message template and extracts the names of its %name% placeholders in order of
 * appearance. The text comes either from the constructor or from the optional "message-text"
 * configuration value. Parsing runs whenever the text is set, and getParametersNames hands out the
 * same list object it fills.
 */
package com.sydalia.shared.util.controller.report.message;

import com.sydalia.api.sharedutil.configuration.Conf;

import java.util.ArrayList;
import java.util.List;

public class MessageImpl implements Message {

    private String m_originalMsg;

    /**
     * Placeholder names in order of appearance, duplicates kept; stays empty when the text is
     * null.
     */
    private List<String> m_parametersNames = new ArrayList<String>();

    public MessageImpl() {

    }

    public MessageImpl(String msg) {
        m_originalMsg = msg;
        setParametersNames();
    }

    /**
     * @see com.sydalia.api.sharedutil.utilities.Initializable#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        m_originalMsg = configuration.getString("message-text", null);
        setParametersNames();
    }

    /**
     * Initializes a list of parameters from the original text
     */
    private void setParametersNames() {
        if (m_originalMsg != null) {
            int originalMsgLlength = m_originalMsg.length();
            int openPercent = 0;
            int closePercent = 0;
            int currentLocation = 0;
            // Percent signs are paired strictly left to right: "Disk %name% is %state%" yields
            // name, then state, and the loop ends when currentLocation reaches 22, the text
            // length; an empty text never enters the loop.
            while (currentLocation != originalMsgLlength) {
                openPercent = m_originalMsg.indexOf('%', currentLocation);
                if (openPercent == -1) {
                    currentLocation = originalMsgLlength;
                    continue;
                }
                
                closePercent = m_originalMsg.indexOf('%', openPercent + 1);
                // An unmatched trailing % ends parsing and keeps the names already found, while
                // "%%" yields an empty name.
                if (closePercent == -1) {
                    return;
                }

                m_parametersNames.add(m_originalMsg.substring(openPercent + 1, closePercent));
                currentLocation = closePercent + 1;
            }
        }

    }

    /**
     * @see com.sydalia.shared.util.controller.report.message.Message#getParametersNames()
     */
    public List<String> getParametersNames() {
        return m_parametersNames;
    }

    /**
     * @see com.sydalia.shared.util.controller.report.message.Message#getText()
     */
    public String getText() {
        return m_originalMsg;
    }
}
