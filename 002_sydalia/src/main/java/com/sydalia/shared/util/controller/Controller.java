package com.sydalia.shared.util.controller;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.service.ServiceTask;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.controller.report.message.MessageManager;
import com.sydalia.shared.util.controller.verify.RuleSet;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.Verifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class encapsulates the controller main loop and the verifiers lookup.
 * The controller uses a "main loop".
 * This Class is a Singleton.
 */
public class Controller implements ServiceTask
{
    // marks that no main-loop schedule is used
    private static final long NO_SCHEDULE = Long.MIN_VALUE;
    /**
     * When the logger has no context set, a fixed package name is used. Otherwise the controller
     * context is nested under the logger's context.
     */
    public static final String CONTROLLER_CONTEXT =
            (Logger.getContext() == null) ? "com.sydalia.shared.util.controller" : (Logger.getContext() + ".controller");
    /**
     * This is set only by the first Controller constructed. Later instances work but are never
     * returned by getInstance().
     */
    private static Controller m_instance = null;
    private long m_cyclePeriod;
    private boolean m_running = true;
    private Map<String, Verifier> m_verifiers = new HashMap<String, Verifier>();
    private Map<String, RuleSet> m_ruleSets = new HashMap<String, RuleSet>();
    // a list of all non existing rulesets, so we print the could not find rule set message only once
    private List<String> m_nonExistingRuleSets = new ArrayList<String>();
    private MessageManager m_messageMgr;
    private TaskParameters m_emptyParameters = new TaskParameters();


    /**
     * A constructor which registers the newly created instance as the default controller if this is the first instance.
     */
    public Controller()
    {
        // The check and the assignment are not synchronized here. Only getInstance() and
        // createNewInstance() hold the class lock.
        if (m_instance == null)
            m_instance = this;
    }


    /**
     * init the controller with a configuration.
     * @param configuration the configuration
     * @throws Exception
     */
    public void init(Conf configuration) throws Exception
    {
        // NO_SCHEDULE is the default when the tag is absent. It tells run() to exit at once rather
        // than loop.
        m_cyclePeriod = configuration.getLong("main-cycle-period", NO_SCHEDULE);
        // Zero and negative periods are rejected so the main loop cannot spin without sleeping.
        // Long.MIN_VALUE is the only non-positive value allowed through.
        if (m_cyclePeriod <= 0 && m_cyclePeriod != NO_SCHEDULE)
            throw new ConfigurationException("Controller's main-cycle-period must be positive. To use " +
                    "no schedule omit this tag. ");

        // init verifiers by configuration
        Iterator<Conf> confIterator = configuration.getConf("verifiers").getConfs("verifier");
        String verifierName = null;
        Conf verifierConf = null;
        Verifier verifierObj = null;
        while (confIterator.hasNext())
        {
            verifierConf = confIterator.next();
            verifierName = verifierConf.getString("name");
            verifierObj  = (Verifier)InstanceFactory.newInstance(verifierConf);
            // If two verifiers share a name, the later one silently replaces the earlier one.
            m_verifiers.put(verifierName, verifierObj);
        }

        // init rules sets by configuration
        confIterator = configuration.getConf("rules").getConfs("rule-set");
        String ruleSetName = null;
        Conf ruleSetConf = null;
        RuleSet ruleSetObj = null;
        while (confIterator.hasNext())
        {
            ruleSetConf = confIterator.next();
            ruleSetName = ruleSetConf.getString("name");
            ruleSetObj  = (RuleSet)InstanceFactory.newInstance(ruleSetConf);
            // Rule sets are keyed by name, which is the task name passed to canRun and reTest. A
            // duplicate name keeps the last one.
            m_ruleSets.put(ruleSetName, ruleSetObj);
        }

        // The message manager is created after the verifiers and rule sets. Until init completes,
        // getMessageMgr() returns null and reporters that use it would fail.
        m_messageMgr = (MessageManager)InstanceFactory.newInstance(configuration.getConf("message-manager"));
    }


    /**
     * checks to see if task should run a test.
     * This function call is blocking - would return when the done of the test performed.
     * @throws PssInternalException
     * @return true if task should run
     */
    public boolean canRun(String taskName, TaskParameters taskParameters) throws PssInternalException
    {
        RuleSet ruleSet = m_ruleSets.get(taskName);
        if (ruleSet != null) {
            // Passing false marks this as a normal check. reTest passes true instead.
            return ruleSet.doRules(false, taskParameters);
        }
        else {
            noRuleSetMessage(taskName);
            // A task with no rule set is always allowed to run.
            return true;
        }
    }


    private void noRuleSetMessage(String taskName)
    {
        // The list grows by one entry per distinct unknown task name, so each one is logged only
        // once.
        if (!(m_nonExistingRuleSets.contains(taskName))) {
            Logger.trace(CONTROLLER_CONTEXT, Level.FINE, new StringBuffer().append(
                    "No ruleset was defined for task ").append(taskName).toString());
            m_nonExistingRuleSets.add(taskName);
        }
    }


    /**
     * checks to see if task should run a test.
     * This function call is blocking - would return when the done of the test performed.
     * @throws PssInternalException
     * @return true if task should run
     */
    public boolean canRun(String taskName) throws PssInternalException
    {
        // The shared empty parameters object is reused across all calls that supply no parameters.
        return canRun(taskName, m_emptyParameters);
    }


    /**
     * starts an asynchronous re-test.
     * @param taskName the name of the task (the one passed to CanRun function)
     */
    public void asynchronousReTest(String taskName)
    {
        asynchronousReTest(taskName, m_emptyParameters);
    }


    /**
     * starts an asynchronous re-test.
     * @param taskName the name of the task (the one passed to CanRun function)
     */
    public void asynchronousReTest(String taskName, TaskParameters taskParameters)
    {
        ControllerReTestRunnable controllerReTestRunnable = new ControllerReTestRunnable(taskName, taskParameters);
        Thread reTestThread = new Thread(controllerReTestRunnable);
        // The thread is not kept or joined. Its result and any failure are only logged inside
        // reTest.
        reTestThread.start();
    }


    /**
     * performs a re-test of a certain task.
     * this operation is blocking.
     * @param taskName the name of the task (the one passed to CanRun function)
     * @return true if task should run
     */
    public boolean reTest(String taskName)
    {
        return reTest(taskName, m_emptyParameters);
    }


    /**
     * performs a re-test of a certain task.
     * this operation is blocking.
     * @param taskName the name of the task (the one passed to CanRun function)
     * @return true if task should run
     */
    public boolean reTest(String taskName, TaskParameters taskParameters)
    {
        try
        {
            RuleSet ruleSet = m_ruleSets.get(taskName);
            if (ruleSet != null) {
                // Passing true marks this as a re-test, as opposed to the normal check in canRun.
                return ruleSet.doRules(true, taskParameters);
            }
            else {
                noRuleSetMessage(taskName);
                return true;
            }
        }
        catch (Exception e)
        {
            // Unlike canRun, a failure here is swallowed. The task is then reported as not
            // runnable.
            Logger.trace(Level.WARNING, e, "error in re test");
        }
        return false;
    }


    /**
     * returns a verifier by name.
     * @param verifierName the name of the verifier.
     * @throws PssInternalException in case verifier does not exists or other error
     * @return the found verifier
     */
    public Verifier getVerifier(String verifierName) throws PssInternalException
    {
        Verifier verifier = m_verifiers.get(verifierName);
        if (verifier == null)
        {
            // The message lists every configured verifier name to help spot a misspelled name.
            InfraException controllerException = new InfraException(null,
                    new StringBuffer().append("verifier ").
                    append(verifierName).
                    append(" does not exist\nvalid verifiers:").
                    append(new EnhancedSet(m_verifiers.keySet()).toNiceString()).toString());
            throw controllerException;
        }
        return verifier;
    }


    /**
     * returns the message manager.
     * @return the message manager
     */
    public MessageManager getMessageMgr()
    {
        return m_messageMgr;
    }


    /**
     * maintain controller singleton behavior.
     * @return the controller instance
     */
    public static synchronized Controller getInstance()
    {
        // If init is never called on the instance created here, it has no rule sets and no message
        // manager.
        if (m_instance == null)
            createNewInstance();
        return m_instance;
    }


    private static synchronized void createNewInstance()
    {
        // Creating the instance assigns m_instance as a side effect of the constructor.
        if (m_instance == null)
            new Controller();
    }


    /**
     * stop the controller.
     * @throws Exception
     */
    public void shutdown() throws Exception
    {
        // This only clears the flag. The loop notices it after the current cycle's sleep, so
        // stopping can take up to one cycle period.
        m_running = false;
    }


    /**
     * the main-loop of the controller.
     * every cycle runs each rule set, then sleeps for the cycle period.
     */
    public void run()
    {
        // In case of no schedule no test should be performed
        if (m_cyclePeriod == NO_SCHEDULE)
            m_running = false;

        // m_running is not volatile, so a shutdown() call from another thread may not be seen by
        // this loop.
        while (m_running)
        {
            try
            {
                // get the current time from which all tests should run
                long currentTime = System.currentTimeMillis();

                for (Iterator<RuleSet> iter = m_ruleSets.values().iterator(); iter.hasNext();)
                {
                    RuleSet ruleSet = iter.next();
                    try
                    {
                        // A failure in one rule set is logged and does not stop the others in the
                        // same cycle.
                        ruleSet.run(currentTime);
                    }
                    catch (Exception e)
                    {
                        Logger.trace(CONTROLLER_CONTEXT, Level.WARNING, e, "ruleset run failed");
                    }
                }
                // The period counts from the end of the rule-set runs, so each full cycle lasts
                // longer than m_cyclePeriod.
                Thread.sleep(m_cyclePeriod);
            }
            catch (InterruptedException ex)
            {
                // interrupted sleep; continue with the next cycle
            }
        }
    }
}
