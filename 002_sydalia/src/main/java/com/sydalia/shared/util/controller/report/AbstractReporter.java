package com.sydalia.shared.util.controller.report;

import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract Class that has the task of reporting the test result.
 * The reporter writes a header for the rule set, then reports every rule result.
 */
public abstract class AbstractReporter implements Reporter
{
    protected static final String m_lineSeparator;


    static
    {
        // The platform line separator is read once per class load. IVPReporter uses it to end each
        // output line.
        m_lineSeparator = System.getProperty("line.separator");
    }


    /**
     * report the result of a rule set.
     * @param ruleSetStatus the ruleset status
     * @param rulesResults the status of all rules
     */
    public void report(RuleSetStatus ruleSetStatus, List<RuleStatus> rulesResults)
    {
        try
        {
            // The header is written before the rules so the overall result comes first.
            setHeader(ruleSetStatus);
            for (Iterator iter = rulesResults.iterator(); iter.hasNext();)
            {
                RuleStatus ruleStatus = (RuleStatus)iter.next();
                reportSingleRule(ruleSetStatus, ruleStatus);
            }
        }
        catch (IOException e)
        {
            // If one rule fails with an IOException, the rules after it are not reported.
            Logger.severe("9090001", null, e);
        }

    }


    /**
     * this function is used to write to the beginning of the report.
     * @param ruleSetStatus the ruleset status
     * @throws IOException
     */
    protected abstract void setHeader(RuleSetStatus ruleSetStatus) throws IOException;


    /**
     * this function reports a single rule result.
     * @param ruleSetStatus the ruleset status
     * @param ruleStatus the specific rule status
     * @throws IOException
     */
    protected abstract void reportSingleRule(RuleSetStatus ruleSetStatus, RuleStatus ruleStatus) throws IOException;
}
