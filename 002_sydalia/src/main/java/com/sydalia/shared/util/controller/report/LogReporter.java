/*
 * Logs rule results through a configured LoggerInterface, taking each message's text and level
 * from the Controller's MessageManager. init reads the context, the logger implementation and
 * three flags; the inherited report then calls reportSingleRule once per rule, while the header
 * step writes nothing. A rule reaches the log only if it changed, passes the failure filter, has a
 * message whose log level is enabled for the context, and supplies a value for every parameter
 * name.
 */
package com.sydalia.shared.util.controller.report;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.LoggerInterface;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.report.message.LogMessageImpl;
import com.sydalia.shared.util.controller.report.message.Message;

import java.util.ArrayList;

/**
 * LogReporter Class that has the task of reporting the test result to a logger.
 */
public class LogReporter extends AbstractReporter
{
    protected String m_contextName = null;
    protected LoggerInterface m_logger = null;
    /**
     * True skips passing rules; the default false logs every changed rule.
     */
    protected boolean m_reportOnlyFailures = false;
    /**
     * When true, the rule set name and a colon are put in front of the text, e.g. "tasks" and "low
     * space" give "tasks:low space".
     */
    protected boolean m_concatTaskName = true;
    protected boolean m_printStackTrace = false;


    public LogReporter()
    {
    }


    public void init(Conf configuration) throws Exception
    {
        m_contextName = configuration.getString("context");
        m_logger = (LoggerInterface)InstanceFactory.newInstance
                (configuration.getConf("logger-imp"));
        m_reportOnlyFailures = configuration.getBoolean("report-only-failures", false);
        m_concatTaskName = configuration.getBoolean("concat-task-name", true);
        m_printStackTrace = configuration.getBoolean("print-stack-trace", false);
    }


    /**
     * this function writes a single rule to the log
     * @param ruleStatus the specific rule status
     */
    @Override
    protected void reportSingleRule(RuleSetStatus ruleSetStatus, RuleStatus ruleStatus)
    {
        // Rules whose isChanged() is false are never logged, whatever the other flags say.
        if (!ruleStatus.isChanged())
            return;
        // Same as !m_reportOnlyFailures || !isPass(): with the flag off everything passes this
        // test, with it on only failing rules.
        if ((m_reportOnlyFailures && !ruleStatus.isPass()) || (!m_reportOnlyFailures))
        {
            // The cast requires the message manager to return a LogMessageImpl here; any other
            // Message type throws ClassCastException.
            LogMessageImpl msg = (LogMessageImpl)Controller.getInstance().getMessageMgr().getMessage(ruleStatus);
            if (msg != null && m_logger.isLoggerLevelEnabled(m_contextName, msg.getLogLevel()))
            {
                String messageText = msg.getText();
                if (m_concatTaskName && messageText != null)
                    messageText = new StringBuffer().
                            append((String)ruleSetStatus.get("ruleSetName")).
                            append(":").
                            append(messageText).toString();
                Object[] params = getParametersValues(msg, ruleStatus);
                Object[] dumpableObjects = null;
                if (m_printStackTrace)
                    dumpableObjects = ruleStatus.getAllExceptions().toArray();

                // Null values are dropped by getParametersValues, so a message with 3 parameter
                // names and one null value yields 2 values and is skipped without logging.
                if (msg.getParametersNames().size() == params.length)
                    m_logger.trace(m_contextName, msg.getLogLevel(), msg.getLogMsgId(), messageText, params, dumpableObjects);
            }
        }
    }


    /**
     * used only in the ivp report. it is here just for an empty implementation.
     * @param ruleSetStatus the ruleset status
     */
    protected void setHeader(RuleSetStatus ruleSetStatus)
    {}


    /**
     * Collects the rule's values in the order of the message's parameter names, leaving out names
     * whose value is null.
     */
    private Object[] getParametersValues(Message msg, RuleStatus ruleStatus)
    {
        ArrayList<Object> resultList = new ArrayList<Object>();
        for (String paramName : msg.getParametersNames())
        {
            Object val = ruleStatus.get(paramName);
            if (val != null)
                resultList.add(val);
        }
        return resultList.toArray();
    }
}
