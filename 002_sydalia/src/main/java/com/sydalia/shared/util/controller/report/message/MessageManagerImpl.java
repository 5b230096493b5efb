/*
 * Builds a lookup of messages from the "messages" configuration, with one required failure message
 * and an optional success message per message id, each created by InstanceFactory. getMessage then
 * picks one for a rule's status by joining its message id with its pass flag.
 */
package com.sydalia.shared.util.controller.report.message;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.controller.report.RuleStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageManagerImpl implements MessageManager {

    /**
     * Keys are the message id concatenated with a boolean, so id "disk" gives "diskfalse" and
     * "disktrue"; a repeated id overwrites the earlier entries.
     */
    private Map<String, Message> m_messages = new HashMap<String, Message>();

    /**
     * @see com.sydalia.api.sharedutil.utilities.Initializable#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        Conf messageConf;
        Conf messageObjConf;
        String messageId;
        Message m_message;
        
        Iterator<Conf> iter = configuration.getConf("messages").getConfs("message");

        while (iter.hasNext()) {
            messageConf = iter.next();
            messageId = messageConf.getString("message-id");
            messageObjConf = messageConf.getConf("failure-message");
            m_message = (Message) InstanceFactory.newInstance(messageObjConf);
            m_messages.put(messageId + false, m_message);
            
            // Any exception while reading or building the success message is discarded, leaving
            // only the failure entry for that id.
            try {
                messageObjConf = messageConf.getConf("success-message");
                if (messageObjConf != null) {
                    m_message = (Message) InstanceFactory.newInstance(messageObjConf);
                    m_messages.put(messageId + true, m_message);
                }
            } catch (Exception e) {}
            
        }
    }

    /**
     * @see com.sydalia.shared.util.controller.report.message.MessageManager#getMessage(com.sydalia.shared.util.controller.report.RuleStatus)
     */
    public Message getMessage(RuleStatus ruleStatus) {
        // Gives null when nothing matches, for example a passing rule whose id had no success
        // message configured.
        Message message = m_messages.get(ruleStatus.getMessageId() + ruleStatus.isPass());
        
        return message;
    }

}
