/*
 * Package-private LogServices implementation that discards everything: every logging method has an
 * empty body, and no argument, including any Throwable, is read or printed. Its boolean queries
 * describe a fully silenced logger, because levelActive, finerActive and finestActive all return
 * false, so callers that test before formatting skip that work. getLevel still returns FINEST and
 * getMaxLogLevel returns 0, so callers that compare levels numerically see a different answer than
 * those asking the boolean queries. Handler, filter, level and message-cycle setters ignore their
 * argument and nothing is stored.
 */
package com.sydalia.shared.util.logger.wrapper;

import com.javelin.util.logging.Filter;
import com.javelin.util.logging.Handler;
import com.javelin.util.logging.Level;

class DummyLogger implements LogServices
{

    /**
     * A fixed 0, independent of the FINEST that getLevel returns.
     */
    public int getMaxLogLevel()
    {
        return 0;
    }

    /**
     * Unlike the console implementation, the single-string level methods here print nothing
     * either.
     */
    public void finest(String msg)
    {
    }

    public void finest(String format, String key, Object[] args)
    {
    }

    public void finest(String prodCode, Throwable exception)
    {
    }

    public void finest(String prodCode, Object[] parameters)
    {
    }

    public void finer(String msg)
    {
    }

    public void finer(String format, String key, Object[] args)
    {
    }

    public void finer(String prodCode, Throwable exception)
    {
    }

    public void finer(String prodCode, Object[] parameters)
    {
    }

    public void fine(String msg)
    {
    }

    public void fine(String format, String key, Object[] args)
    {
    }

    public void fine(String prodCode, Throwable exception)
    {
    }

    public void fine(String prodCode, Object[] parameters)
    {
    }

    public void config(String msg)
    {
    }

    public void config(String format, String key, Object[] args)
    {
    }

    public void config(String prodCode, String key, Object[] detail, Throwable exception)
    {
    }

    public void config(String prodCode, String key, Object[] detail, Object[] args)
    {
    }

    public void info(String msg)
    {
    }

    public void info(String format, String key, Object[] args)
    {
    }

    public void info(String prodCode, String key, Object[] detail, Throwable exception)
    {
    }

    public void info(String prodCode, String key, Object[] detail, Object[] args)
    {
    }

    public void warning(String msg)
    {
    }

    public void warning(String format, String key, Object[] args)
    {
    }

    public void warning(String prodCode, String key, Object[] detail, Throwable exception)
    {
    }

    public void warning(String prodCode, String key, Object[] detail, Object[] args)
    {
    }

    public void severe(String msg)
    {
    }

    public void severe(String format, String key, Object[] args)
    {
    }

    public void severe(String prodCode, String key, Object[] detail, Throwable exception)
    {
    }

    public void severe(String prodCode, String key, Object[] detail, Object[] args)
    {
    }

    public void log(int level, String msg)
    {
    }

    public void log(int level, String msg, Throwable exception)
    {
    }

    public void log(int level, String clientID, String trackingKey, Object[] parameters)
    {
    }

    public void log(int level, String clientID, String trackingKey, Object[] parameters,
                    Object[] objs)
    {
    }

    public void logObjects(int level, String clientID, Object[] parameters)
    {
    }

    public void log(int level, String clientID, Object[] parameters)
    {
    }

    public void logObjects(int level, String clientID, Object[] parameters, Object[] objs)
    {
    }

    /**
     * The annotation makes the compiler check this signature against a supertype; the other
     * methods carry no such check, so a mismatch in one of their signatures would compile as an
     * extra method.
     */
    @Override
    public void log(int level, String clientID, Object[] parameters, Throwable exception)
    {
    }

    public void log(int level, String clientID, String trackingKey, Object[] parameters,
                    Throwable exception)
    {
    }

    public void log(int level, String prodCode, String msg, Object[] parameters, Object[] objs,
                    String key, String applicationOperation, String paramName,
                    String agentCode, String detail, boolean sendSNMPTrap)
    {
    }

    public void log(int level, String prodCode, String msg, Object[] parameters, Object[] objs,
                    String key, String operation, String source, String agentCode,
                    String detail, Throwable owner, boolean sendSNMPTrap)
    {
    }

    public void log(int level, String prodCode, String msg, Object[] parameters, Object[] objs,
                    String key, String applicationOperation, String paramName, int i, String agentCode,
                    boolean sendSNMPTrap)
    {
    }

    public void log(int level, String clientID, Object[] parameters, String param1, String param2,
                    Throwable exception)
    {
    }

    /**
     * Returns FINEST although levelActive reports false for every level; a caller deciding by this
     * value would log, while one deciding by levelActive would not.
     */
    public Level getLevel()
    {
        return Level.FINEST;
    }

    public void setLevel(Level logLevel)
    {
    }

    public void addHandler(Handler handler)
    {
    }

    public void removeHandler(Handler handler)
    {
    }

    /**
     * No filter is held, so null is returned, and setFilter discards whatever it receives.
     */
    public Filter getFilter()
    {
        return null;
    }

    public void setFilter(Filter filter)
    {
    }

    /**
     * The 0 here and the empty strings below are fixed results with no state behind them.
     */
    public long getMsgCycle()
    {
        return 0;
    }

    public void setMsgCycle(long l)
    {
    }

    public String getMSGTranslation(String clientID, String key, Object[] parameters)
    {
        return "";
    }

    public String getDefaultLoggerPath()
    {
        return "";
    }

    /**
     * False for any level, so guarded callers skip building messages; the FINER and FINEST checks
     * below give the same answer.
     */
    public boolean levelActive(int level)
    {
        return false;
    }

    public boolean finerActive()
    {
        return false;
    }

    public boolean finestActive()
    {
        return false;
    }
}
