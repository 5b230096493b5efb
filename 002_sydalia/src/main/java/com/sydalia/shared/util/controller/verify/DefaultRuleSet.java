/*
 * Runs a list of rules in order, stops at the first failure, and hands the overall result with the
 * collected rule statuses to every configured reporter. Rules come from "rules", followed by the
 * rules of any precondition rule sets, and reporters come from "reporters". run drives doRules on
 * a fixed period with shared empty parameters, while callers can invoke doRules directly and force
 * fresh tests.
 */
package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.controller.report.Reporter;
import com.sydalia.shared.util.controller.report.RuleSetStatus;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultRuleSet implements RuleSet {

    /**
     * Sentinel for an absent schedule-period; run does nothing while it is set.
     */
    protected static final long NO_SCHEDULE = Long.MIN_VALUE;

    private long m_schedule;

    /**
     * Starts at 0, so the first scheduled run fires on the first call whose currentTime exceeds
     * the period.
     */
    private long m_lastRunTime;

    private boolean m_useCachedResults;

    private List<Rule> m_rules = new ArrayList<Rule>();

    private List<Reporter> m_reporters = new ArrayList<Reporter>();

    private String m_taskName;

    /**
     * One instance reused for every scheduled run, so each rule keeps a single pass history across
     * them.
     */
    private TaskParameters m_emptyParameters = new TaskParameters();
    /**
     * @see com.sydalia.api.sharedutil.utilities.Initializable#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        m_useCachedResults = configuration.getBoolean("use-cached-tests-results", true);
        
        m_schedule = configuration.getLong("schedule-period", NO_SCHEDULE);
        // Zero and negative values are rejected; only the sentinel itself, Long.MIN_VALUE, passes
        // as no schedule.
        if (m_schedule <= 0 && m_schedule != NO_SCHEDULE) {
            throw new ConfigurationException("RuleSet's schedule-period must be positive. To use no schedule omit this tag. ");
        }
        m_taskName = configuration.getString("name");
        
        /** create the rules **/

        Iterator<Conf> iter = configuration.getConf("rules").getConfs("rule");
        Conf ruleConf = null;
        Rule ruleObj = null;
        while (iter.hasNext()) {
            ruleConf = iter.next();
            ruleObj = (Rule) InstanceFactory.newInstance(ruleConf);
            m_rules.add(ruleObj);
        }

        // add precondition rule-sets
        Conf precondRuleSetsConf = null;
        try {
            precondRuleSetsConf = configuration.getConf("precondition-rule-sets");
        } catch (ConfigurationException e) {
            // if the tag is missing, no problem
        }
        if (precondRuleSetsConf != null) {
            iter = precondRuleSetsConf.getConfs("rule-set");
            Conf ruleSetConf = null;
            DefaultRuleSet ruleSetObj = null;
            while (iter.hasNext()) {
                ruleSetConf = iter.next();
                // The nested set must be a DefaultRuleSet; only its rules are taken, appended
                // after this set's own, while its reporters and schedule go unused.
                ruleSetObj = (DefaultRuleSet) InstanceFactory.newInstance(ruleSetConf);
                m_rules.addAll(ruleSetObj.m_rules);
            }
        }
        
        /** create the reporters **/

        iter = configuration.getConf("reporters").getConfs("reporter");
        Conf reporterConf = null;
        Reporter reporter = null;
        while (iter.hasNext()) {
            reporterConf = iter.next();
            reporter = (Reporter) InstanceFactory.newInstance(reporterConf);
            m_reporters.add(reporter);
        }
    }

    public boolean doRules(boolean forceTests, TaskParameters taskParameters) throws PssInternalException {
        // Forcing disables caching; otherwise the configured flag decides.
        boolean useCachedRes = !forceTests && m_useCachedResults;
        List<RuleStatus> rulesResults  = new ArrayList<RuleStatus>();
        
        boolean result = true;
        RuleStatus ruleStatus;
        Iterator<Rule> iter = m_rules.iterator();
        // Stops after the first failing rule, so rulesResults holds statuses up to and including
        // it and later rules are not evaluated; with no rules the result stays true.
        while (iter.hasNext() && result) {
            Rule rule = iter.next();
            ruleStatus = rule.doRule(useCachedRes, taskParameters);
            rulesResults.add(ruleStatus);
            result = result && ruleStatus.isPass(); // as long as the result is false we want to keep it that way
        }
        
        RuleSetStatus ruleSetStatus = new RuleSetStatus();
        
        ruleSetStatus.put("ruleSetStatus", Boolean.valueOf(result));
        ruleSetStatus.put("ruleSetName", m_taskName);
        ruleSetStatus.put("outputWriter", taskParameters.getOutputWriter());
        
        // report result
        Iterator<Reporter> reportersIter = m_reporters.iterator();
        Reporter reporter;
        // Each reporter receives the same status map and list; an exception from one propagates
        // and skips the remaining reporters.
        while (reportersIter.hasNext()) {
            reporter = reportersIter.next();
            reporter.report(ruleSetStatus, rulesResults);
        }

        return result;
    }
    
    /**
     * @see com.sydalia.shared.util.controller.TaskRunable#run(long)
     */
    public void run(long currentTime) throws PssInternalException {
        // The comparison is strict: with a period of 30000 after a run at 100000, the next run
        // happens on the first call with currentTime 130001 or later, and the caller's time is
        // stored.
        if (m_schedule != NO_SCHEDULE && m_lastRunTime + m_schedule < currentTime) {
            doRules(false, m_emptyParameters);
            m_lastRunTime = currentTime;
        }
    }

}
