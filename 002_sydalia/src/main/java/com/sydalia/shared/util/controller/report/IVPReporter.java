package com.sydalia.shared.util.controller.report;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.report.message.Message;

import java.io.IOException;
import java.io.Writer;

/**
 * IVPReporter Class that has the task of reporting the test result in ivp format.
 * It writes the ivp format to the rule set's output writer.
 */
public class IVPReporter extends AbstractReporter
{
    protected static final String PLUS = "+";
    protected static final String SUCCESS = "SUCCESS";
    protected static final String FAIL = "FAIL";
    protected static final String PARAM = "PARAM";
    protected static final String COLON = ":";


    public IVPReporter()
    {
    }


    public void init(Conf configuration) throws Exception
    {}


    /**
     * this function writes a single rule result in  ivp format
     *
     * @param ruleSetStatus the ruleset status
     * @param ruleStatus the specific rule status
     * @throws IOException
     */
    @Override
    protected void reportSingleRule(RuleSetStatus ruleSetStatus, RuleStatus ruleStatus)
            throws IOException
    {
        // The writer is taken from the rule-set status. The header method reads it the same way.
        Writer writer = (Writer)ruleSetStatus.get("outputWriter");
        // write only in case of FAIL
        if (!((Boolean)ruleSetStatus.get("ruleSetStatus")).booleanValue() && !ruleStatus.isPass())
            reportFail(ruleSetStatus, ruleStatus, writer);
    }



    protected void reportFail(RuleSetStatus ruleSetStatus, RuleStatus ruleStatus, Writer writer) throws IOException
    {
        String msgId = ruleStatus.getMessageId();
        Message msg = Controller.getInstance().getMessageMgr().getMessage(ruleStatus);
        // A rule with no message produces no output at all.
        if (msg != null)
        {
            // Each line has the form "+<msgId> : <text>".
            writer.write(PLUS);
            writer.write(msgId);
            writer.write(" ");
            writer.write(COLON);
            writer.write(" ");
            writer.write(msg.getText());
            writer.write(m_lineSeparator);
            for (String paramName : msg.getParametersNames())
            {
                writer.write(PLUS);
                writer.write(PARAM);
                writer.write(" ");
                writer.write(paramName);
                writer.write("=");
                // This throws NullPointerException if the rule status has no value for a parameter
                // the message names.
                writer.write(ruleStatus.get(paramName).toString());
                writer.write(m_lineSeparator);
            }
        }
    }


    /**
     * writes the test result to the beginning of the output.
     *
     * @param ruleSetStatus the ruleset status
     * @throws IOException
     */
    protected void setHeader(RuleSetStatus ruleSetStatus) throws IOException
    {
        Writer writer = (Writer)ruleSetStatus.get("outputWriter");
        writer.write(PLUS);
        if (((Boolean)ruleSetStatus.get("ruleSetStatus")).booleanValue())
            writer.write(SUCCESS);
        else
            writer.write(FAIL);
        writer.write(m_lineSeparator);
    }
}
