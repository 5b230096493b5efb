/*
 * Implements LogServices by printing the plain single-message calls at the seven named levels,
 * finest through severe, to standard output with a "ConsoleLogger:" prefix. Every other logging
 * overload, and every handler, filter, level and message-cycle setter, does nothing. Its queries
 * report every level as enabled: levelActive, finerActive and finestActive return true and
 * getLevel returns FINEST. Callers that check before building a message will therefore always
 * build it and send it. No state is kept, so each call is independent of the others.
 */
package com.sydalia.shared.util.logger.wrapper;

import com.javelin.util.logging.Filter;
import com.javelin.util.logging.Handler;
import com.javelin.util.logging.Level;

public class ConsoleLogger implements LogServices
{

    /**
     * Returns a fixed 0 while getLevel reports FINEST; the two values are not derived from each
     * other, so a caller that compares against this number always sees 0.
     */
    public int getMaxLogLevel()
    {
        return 0;
    }

    /**
     * Only the single-string overload of each level prints; the format/key, Throwable and
     * parameter-array forms below have empty bodies, so their text and any exception passed in are
     * dropped.
     */
    public void finest(String msg)
    {
        System.out.println("ConsoleLogger:" + msg);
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
        System.out.println("ConsoleLogger:" + msg);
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
        System.out.println("ConsoleLogger:" + msg);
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
        System.out.println("ConsoleLogger:" + msg);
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
        System.out.println("ConsoleLogger:" + msg);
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
        System.out.println("ConsoleLogger:" + msg);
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

    /**
     * Severe messages go to System.out like the other levels, not to System.err, and carry the
     * same prefix.
     */
    public void severe(String msg)
    {
        System.out.println("ConsoleLogger:" + msg);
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

    /**
     * All the int-level log overloads discard their input, so a message sent through log(...)
     * instead of a named-level method never reaches the console, even though levelActive reports
     * every level as enabled.
     */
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
     * FINEST is a fixed answer; setLevel below ignores its argument, so this value never changes.
     */
    public Level getLevel()
    {
        return Level.FINEST;
    }

    public void setLevel(Level logLevel)
    {
    }

    /**
     * Handlers are not kept; addHandler and removeHandler discard their argument, and likewise
     * setFilter, which is why getFilter always returns null.
     */
    public void addHandler(Handler handler)
    {
    }

    public void removeHandler(Handler handler)
    {
    }

    public Filter getFilter()
    {
        return null;
    }

    public void setFilter(Filter filter)
    {
    }

    /**
     * The message cycle is fixed at 0 because setMsgCycle discards the value it is given.
     */
    public long getMsgCycle()
    {
        return 0;
    }

    public void setMsgCycle(long l)
    {
    }

    /**
     * No translation is done: an empty string comes back for any key or parameters, and the
     * default logger path is empty as well.
     */
    public String getMSGTranslation(String clientID, String key, Object[] parameters)
    {
        return "";
    }

    public String getDefaultLoggerPath()
    {
        return "";
    }

    /**
     * Every level counts as active, and so do FINER and FINEST below, so guarded debug code runs
     * and then reaches either a printing single-string method or a silent overload.
     */
    public boolean levelActive(int level)
    {
        return true;
    }

    public boolean finerActive()
    {
        return true;
    }

    public boolean finestActive()
    {
        return true;
    }
}
