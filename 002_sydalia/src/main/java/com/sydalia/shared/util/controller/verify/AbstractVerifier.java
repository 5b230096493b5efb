/*
 * Base for verifiers that cache one boolean test result: subclasses supply doTest, and getStatus
 * reruns it only once the cached result has expired. A passing result is kept for
 * cached-result-period ms and a failing one for on-error-cached-result-period, which defaults to
 * the first. forceGetStatus always tests and stamps the time.
 */
package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class AbstractVerifier implements Verifier {
    protected long m_testPeriod;

    protected long m_onErrorTestPeriod;

    /**
     * Starts false with m_lastUpdateTime 0, so the first getStatus tests unless the error period
     * exceeds the current epoch time in ms.
     */
    protected boolean m_cachedResult;

    protected long m_lastUpdateTime;

    protected boolean m_setConnectTimeOut;

    public AbstractVerifier() {
    }

    protected AbstractVerifier(long testPeriod, long onErrorTestPeriod) {
        m_testPeriod = testPeriod;
        m_onErrorTestPeriod = onErrorTestPeriod;
    }

    /**
     * @see com.sydalia.api.sharedutil.utilities.Initializable#init(com.sydalia.api.sharedutil.configuration.Conf)
     */
    public void init(Conf configuration) throws Exception {
        m_testPeriod = configuration.getLong("cached-result-period");
        // Zero is accepted; since the update time is never in the future, a zero period makes
        // useCache false on every call, so each call retests.
        if (m_testPeriod < 0) {
            throw new ConfigurationException("cached-result-period must be positive");
        }
        m_onErrorTestPeriod = configuration.getLong("on-error-cached-result-period", m_testPeriod);
        if (m_onErrorTestPeriod < 0) {
            throw new ConfigurationException("on-error-cached-result-period must be positive");
        }

        m_setConnectTimeOut = configuration.getBoolean("set-connect-timeout", true);
    }

    /**
     * Any Throwable from doTest counts as a failure and is added to the caller's status, so
     * nothing from the test propagates.
     */
    public boolean forceGetStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
        try {
            m_cachedResult = doTest(status, taskParameters);
        } catch (Throwable error) {
            // everything went wrong. we'll say that the test didnt pass
            m_cachedResult = false;
            status.addException(error);
        }
        m_lastUpdateTime = System.currentTimeMillis();
        
        return m_cachedResult;
    }
    
    public boolean getStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
        // Checked again under the instance lock so concurrent callers run one test per expiry; a
        // caller answered from the cache gets nothing added to its status.
        if (!useCache()) {
            synchronized (this) {
                if (!useCache()) {
                    forceGetStatus(status,taskParameters);
                }
            }
        }

        return m_cachedResult;
    }

    protected boolean useCache() {
        long currentTime = System.currentTimeMillis();
        if (m_cachedResult) {
            // For example, with a period of 60000 and a last update at 1000, calls before time
            // 61000 reuse the result.
            return (m_lastUpdateTime + m_testPeriod > currentTime);
        } else {
            // if connection failed we will use different time period.
            // (updating the state sooner)
            return (m_lastUpdateTime + m_onErrorTestPeriod > currentTime);
        }
    }

    protected abstract boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception;

    /**
     * Copies only the two periods; the cached result, its timestamp and the connect-timeout flag
     * stay as they are.
     */
    public void setCacheSettings(AbstractVerifier other) {
        // take all other's caching settings
        this.m_testPeriod = other.m_testPeriod;
        this.m_onErrorTestPeriod = other.m_onErrorTestPeriod;
    }

}
