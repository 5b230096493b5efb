/*
 * Adapts the LogServices calls onto one Logger obtained in the constructor from LogService, using
 * either the local loader or the normal one. Integer levels are turned into the sydalia Level
 * constants by intToLevel before delegation. The single-string config, info, warning, severe and
 * log methods branch on the newLogger flag: when it is set they call the logger's message form
 * directly. Otherwise they reroute to the keyed overload with client ID "-1", the message as key
 * and null parameters. Named-level methods, levelActive and getMaxLogLevel catch any Throwable and
 * print it; the int-level log overloads and the other accessors let exceptions reach the caller.
 */
package com.sydalia.shared.util.logger.wrapper;

import com.javelin.util.logging.Filter;
import com.javelin.util.logging.Handler;
import com.javelin.util.logging.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * Delegates LogServices calls to a Logger loaded for the given identifier.
 */
class LoggerWrapper implements LogServices
{

    /**
     * Set once by the constructor from the loader's result and never reassigned; every method
     * dereferences it, so a null result makes each call throw NullPointerException. The
     * try-wrapped methods catch that exception and print it.
     */
    private Logger logger = null;
    //flag that shows we use new logger, not old
    private boolean newLogger;
    /**
     * Both values are passed to the loader and reused by the six-argument log overload. In the
     * twelve- and thirteen-argument overloads a parameter named productCode shadows this field, so
     * the caller's value is the one sent there.
     */
    private String productCode, agentCode;

    /**
     * local selects loadLoggerLocal instead of loadLogger; both receive the same arguments, with
     * null and false in the remaining slots. clientID is not stored, only handed to the loader.
     */
    public LoggerWrapper(String clientID, String _productCode, String _agentCode, boolean newLoggerFlag, boolean local)
    {
        newLogger = newLoggerFlag;
        productCode = _productCode;
        agentCode = _agentCode;
        if (local)
        {
            logger =
                            LogService.loadLoggerLocal(clientID, null, productCode, agentCode, null, null, false, null);
        }
        else
        {
            logger =
                            LogService.loadLogger(clientID, null, productCode, agentCode, null, null, false, null);
        }
    }

    /**
     * Only the single-string methods and the two short log overloads are synchronized on the
     * wrapper; the keyed and parameter overloads run without that lock, so calls through them can
     * interleave with these.
     */
    public synchronized void finest(String msg)
    {
        try
        {
            logger.finest(msg);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    /**
     * Any Throwable from the logger, errors included, is printed and swallowed, so a failing log
     * call here never propagates to the caller.
     */
    public void finest(String __clientID, String __key, Object[] __parameters)
    {
        try
        {
            logger.finest(__clientID, __key, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    /**
     * The exception being logged is e, so the caught one is named ex; printException reports the
     * failure of the logging call itself, not e.
     */
    public void finest(String __clientID, Throwable e)
    {
        try
        {
            logger.finest(__clientID, e);
        }
        catch (Throwable ex)
        {
            printException(ex);
        }
    }

    public void finest(String __clientID, Object[] __parameters)
    {
        try
        {
            logger.finest(__clientID, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public synchronized void finer(String msg)
    {
        try
        {
            logger.finer(msg);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public void finer(String __clientID, String __key, Object[] __parameters)
    {
        try
        {
            logger.finer(__clientID, __key, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public void finer(String __clientID, Throwable e)
    {
        try
        {
            logger.finer(__clientID, e);
        }
        catch (Throwable ex)
        {
            printException(ex);
        }
    }

    public void finer(String __clientID, Object[] __parameters)
    {
        try
        {
            logger.finer(__clientID, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }


    public synchronized void fine(String msg)
    {
        try
        {
            logger.fine(msg);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public void fine(String __clientID, String __key, Object[] __parameters)
    {
        try
        {
            logger.fine(__clientID, __key, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public void fine(String __clientID, Throwable e)
    {
        try
        {
            logger.fine(__clientID, e);
        }
        catch (Throwable ex)
        {
            printException(ex);
        }
    }

    public void fine(String __clientID, Object[] __parameters)
    {
        try
        {
            logger.fine(__clientID, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }


    /**
     * With the flag clear, config("-1", msg, null) resolves to the three-argument overload below,
     * so the message text becomes the key under client ID "-1". Failures on that path are caught
     * there rather than here. With the flag set, the message goes as the first argument with an
     * empty key.
     */
    public synchronized void config(String msg)
    {
        if (newLogger)
        {
            try
            {
                logger.config(msg, "", null);
            }
            catch (Throwable e)
            {
                printException(e);
            }
        }
        else
        {
            config("-1", msg, null);
        }
    }


    public void config(String __clientID, String __key, Object[] __parameters)
    {
        try
        {
            logger.config(__clientID, __key, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public void config(String __clientID, String __key, Object[] __parameters, Throwable e)
    {
        try
        {
            logger.config(__clientID, __key, __parameters, e);
        }
        catch (Throwable ex)
        {
            printException(ex);
        }
    }

    public void config(String __clientID, String __key, Object[] __parameters, Object[] __extraParameters)
    {
        try
        {
            logger.config(__clientID, __key, __parameters, __extraParameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    /**
     * Same routing as config: a new logger receives (msg, "", null), otherwise info("-1", msg,
     * null) treats msg as a key.
     */
    public synchronized void info(String msg)
    {
        if (newLogger)
        {
            try
            {
                logger.info(msg, "", null);
            }
            catch (Throwable e)
            {
                printException(e);
            }
        }
        else
        {
            info("-1", msg, null);
        }
    }

    public void info(String __clientID, String __key, Object[] __parameters)
    {
        try
        {
            logger.info(__clientID, __key, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public void info(String __clientID, String __key, Object[] __parameters, Throwable e)
    {
        try
        {
            logger.info(__clientID, __key, __parameters, e);
        }
        catch (Throwable ex)
        {
            printException(ex);
        }
    }

    public void info(String __clientID, String __key, Object[] __parameters, Object[] __extraParameters)
    {
        try
        {
            logger.info(__clientID, __key, __parameters, __extraParameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }


    public synchronized void warning(String msg)
    {
        if (newLogger)
        {
            try
            {
                logger.warning(msg, "", null);
            }
            catch (Throwable e)
            {
                printException(e);
            }
        }
        else
        {
            warning("-1", msg, null);
        }
    }

    public void warning(String __clientID, String __key, Object[] __parameters)
    {
        try
        {
            logger.warning(__clientID, __key, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public void warning(String __clientID, String __key, Object[] __parameters, Throwable e)
    {
        try
        {
            logger.warning(__clientID, __key, __parameters, e);
        }
        catch (Throwable ex)
        {
            printException(ex);
        }
    }

    public void warning(String __clientID, String __key, Object[] __parameters, Object[] __extraParameters)
    {
        try
        {
            logger.warning(__clientID, __key, __parameters, __extraParameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public synchronized void severe(String msg)
    {
        if (newLogger)
        {
            try
            {
                logger.severe(msg, "", null);
            }
            catch (Throwable e)
            {
                printException(e);
            }
        }
        else
        {
            severe("-1", msg, null);
        }
    }

    public void severe(String __clientID, String __key, Object[] __parameters)
    {
        try
        {
            logger.severe(__clientID, __key, __parameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    public void severe(String __clientID, String __key, Object[] __parameters, Throwable e)
    {
        try
        {
            logger.severe(__clientID, __key, __parameters, e);
        }
        catch (Throwable ex)
        {
            printException(ex);
        }
    }

    public void severe(String __clientID, String __key, Object[] __parameters, Object[] __extraParameters)
    {
        try
        {
            logger.severe(__clientID, __key, __parameters, __extraParameters);
        }
        catch (Throwable e)
        {
            printException(e);
        }
    }

    /**
     * Has no try/catch, so with the flag set a logger failure propagates. With it clear, the call
     * goes to the four-argument overload with client ID "-1" and msg as key; for example, log(3,
     * "x") on an old logger becomes logger.log(INFO, "-1", "x", null).
     */
    public synchronized void log(int level, String msg)
    {
        if (newLogger)
        {
            logger.log(intToLevel(level), msg);
        }
        else
        {
            log(level, "-1", msg, null);
        }
    }

    /**
     * The fallback passes null for the parameters and e last; since e is a Throwable and not an
     * Object[], this selects the overload ending in Throwable rather than the extra-parameters
     * one.
     */
    public synchronized void log(int level, String msg, Throwable e)
    {
        if (newLogger)
        {
            logger.log(intToLevel(level), msg, e);
        }
        else
        {
            log(level, "-1", msg, null, e);
        }
    }

    /**
     * From here the int-level overloads only convert the level and forward the call, with no
     * exception handling, so logger failures reach the caller.
     */
    public void log(int level, String __clientID, String __key, Object[] __parameters)
    {
        logger.log(intToLevel(level), __clientID, __key, __parameters);
    }

    public void log(int level, String __clientID, String __key, Object[] __parameters, Object[] __extraParameters)
    {
        logger.log(intToLevel(level), __clientID, __key, __parameters, __extraParameters);
    }

    public void logObjects(int level, String __clientID, Object[] __extraParameters)
    {
        logger.logObjects(intToLevel(level), __clientID, __extraParameters);
    }

    public void log(int level, String __clientID, Object[] __parameters)
    {
        logger.log(intToLevel(level), __clientID, __parameters);
    }

    public void logObjects(int level, String __clientID, Object[] __parameters, Object[] __extraParameters)
    {
        logger.logObjects(intToLevel(level), __clientID, __parameters, __extraParameters);
    }

    public void log(int level, String __clientID, Object[] __parameters, Throwable e)
    {
        logger.log(intToLevel(level), __clientID, __parameters, e);
    }

    /**
     * Every argument passes straight through in order; the productCode forwarded is the parameter,
     * not the wrapper's field.
     */
    public void log(int level, String __clientID, String __key, Object[] __parameters, Object[] __extraParameters,
                    String productCode, String operationName, String parameterName, String resourceGroupName,
                    String resourceName, String resourceObject, boolean bTrapSent)
    {
        logger.log(intToLevel(level), __clientID, __key, __parameters, __extraParameters, productCode, operationName,
                   parameterName, resourceGroupName, resourceName, resourceObject, bTrapSent);
    }

    public void log(int level, String __clientID, String __key, Object[] __parameters, Object[] __extraParameters,
                    String productCode, String operationName, String parameterName, String resourceGroupName,
                    String resourceName, String resourceObject, Throwable resourceTableName, boolean bTrapSent)
    {
        logger.log(intToLevel(level), __clientID, __key, __parameters, __extraParameters, productCode, operationName,
                   parameterName, resourceGroupName, resourceName, resourceObject, resourceTableName, bTrapSent);
    }

    /**
     * Takes an int code in the resource-group slot and one fewer string than the overload above,
     * and forwards them unchanged.
     */
    public void log(int level, String __clientID, String __key, Object[] __parameters, Object[] __extraParameters,
                    String productCode, String operationName, String parameterName, int resourceGroupNameCode,
                    String resourceName, boolean bTrapSent)
    {
        logger.log(intToLevel(level), __clientID, __key, __parameters, __extraParameters, productCode, operationName,
                   parameterName, resourceGroupNameCode, resourceName, bTrapSent);
    }

    public void log(int level, String __clientID, String __key, Object[] __parameters, Throwable e)
    {
        logger.log(intToLevel(level), __clientID, __key, __parameters, e);
    }

    /**
     * Fills the key, the extra parameters and the next two slots with null, and sends false as the
     * trap flag; param1, param2 and e follow the two wrapper fields.
     */
    public void log(int level, String __clientID, Object[] __parameters, String param1, String param2,
                    Throwable e)
    {
        // product and agent codes come from the wrapper's own fields
        logger.log(intToLevel(level), __clientID, null, __parameters, null, null, null, productCode, agentCode, param1,
                   param2, e, false);
    }

    /**
     * The level accessors and the remaining delegations have no try/catch, unlike levelActive and
     * getMaxLogLevel below.
     */
    public Level getLevel()
    {
        return logger.getLevel();
    }


    public void setLevel(Level level)
    {
        logger.setLevel(level);
    }


    public void addHandler(Handler handler)
    {
        logger.addHandler(handler);
    }


    public void removeHandler(Handler handler)
    {
        logger.removeHandler(handler);
    }


    public Filter getFilter()
    {
        return logger.getFilter();
    }


    public void setFilter(Filter filter)
    {
        logger.setFilter(filter);
    }


    public long getMsgCycle()
    {
        return logger.getMsgCycle();
    }


    public void setMsgCycle(long msgCycle)
    {
        logger.setMsgCycle(msgCycle);
    }


    public String getMSGTranslation(String __clientID, String __key, Object[] __parameters)
    {
        return logger.getMSGTranslation(__clientID, __key, __parameters);
    }


    public String getDefaultLoggerPath()
    {
        return logger.getDefaultLoggerPath();
    }

    /**
     * The int is converted first, so an unknown value is checked as SEVERE; any failure is printed
     * and answers false, which makes callers skip logging.
     */
    public boolean levelActive(int level)
    {
        try
        {
            return logger.isLoggerLevelEnabled(intToLevel(level));
        }
        catch (Throwable e)
        {
            printException(e);
            return false;
        }
    }

    /**
     * Reports the logger's level as its int value; on any failure, including a null level, it
     * prints the error and falls back to SEVERE's value.
     */
    public int getMaxLogLevel()
    {
        try
        {
            return logger.getLevel().intValue();
        }
        catch (Throwable e)
        {
            printException(e);
            return com.sydalia.shared.util.logger.Level.SEVERE.intValue();
        }
    }

    /**
     * True when FINER's int value is at least the int value of the logger's current level. There
     * is no try/catch, so a null level or logger throws to the caller; finestActive applies the
     * same test to FINEST.
     */
    public boolean finerActive()
    {
        return com.sydalia.shared.util.logger.Level.FINER.intValue() >= logger.getLevel().intValue();
    }

    public boolean finestActive()
    {
        return com.sydalia.shared.util.logger.Level.FINEST.intValue() >= logger.getLevel().intValue();
    }

    /**
     * Writes the wrapper's runtime class name, the exception type and the message to System.err
     * without a stack trace; it does not go through the logger, so a broken logger is not called
     * again from here.
     */
    private void printException(Throwable e)
    {
        System.err.println("\nMessage from " + getClass().getName() + ". Exception type: " + e.getClass().getName()
                           + " , Exception message:\n" + e.getMessage() +
                           "\n was thrown while using the Logger\n");
    }

    /**
     * Maps 1 to 7 from SEVERE down to FINEST and 8 to ALL; any other value, such as 0, 9 or a
     * negative number, falls to SEVERE. For example, log(5, ...) logs at FINE and log(0, ...) at
     * SEVERE.
     */
    private com.sydalia.shared.util.logger.Level intToLevel(int levelInterface)
    {
        switch (levelInterface)
        {
            case 1:
                return com.sydalia.shared.util.logger.Level.SEVERE;
            case 2:
                return com.sydalia.shared.util.logger.Level.WARNING;
            case 3:
                return com.sydalia.shared.util.logger.Level.INFO;
            case 4:
                return com.sydalia.shared.util.logger.Level.CONFIG;
            case 5:
                return com.sydalia.shared.util.logger.Level.FINE;
            case 6:
                return com.sydalia.shared.util.logger.Level.FINER;
            case 7:
                return com.sydalia.shared.util.logger.Level.FINEST;
            case 8:
                return com.sydalia.shared.util.logger.Level.ALL;
            default:
                return com.sydalia.shared.util.logger.Level.SEVERE;
        }
    }


}
