/*
 * Extends the parent message with a log message id and a Level chosen by name. The "log-level"
 * text is resolved as a static field of Level through reflection. Text and placeholder parsing
 * come from MessageImpl.init, which runs first.
 */
package com.sydalia.shared.util.controller.report.message;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.logger.Level;

public class LogMessageImpl extends MessageImpl {
    private String m_logMsgId;

    private Level m_logLevel;

    /**
     * Level's Class, shared by all instances and filled on the first init that finds it unset.
     */
    private static Class levelClass;
    
    public LogMessageImpl() {

    }

    /**
     * @see com.sydalia.api.sharedutil.utilities.Initializable#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        super.init(configuration);
        m_logMsgId = configuration.getString("log-msg-id");
        // The configured name must match a declared static field of Level exactly, such as INFO;
        // any other name makes getDeclaredField throw and init fail.
        String level = configuration.getString("log-level");
        Class levelClassCache = levelClass;
        if (levelClassCache == null) {
            // -> get class Level
            levelClassCache = (new Level[0]).getClass().getComponentType();
            levelClass = levelClassCache;
        }
        // -> get INFO/DEBUG etc.
        m_logLevel = (Level) levelClassCache.getDeclaredField(level).get(null);
    }

    /**
     * @return Returns the logLevel.
     */
    public Level getLogLevel() {
        return m_logLevel;
    }

    /**
     * @return Returns the logMsgId.
     */
    public String getLogMsgId() {
        return m_logMsgId;
    }
}
