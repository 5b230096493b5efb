/*
 * Declares the one type that LogWizard hands out, which LoggerWrapper, ConsoleLogger and
 * DummyLogger all implement, so callers can code against it whatever the logger mode. The calls
 * mirror the product Logger's, with the level taken as an int where the Logger takes a Level.
 * Level, filter, handlers and the message cycle are set through the same type.
 */
package com.sydalia.shared.util.logger.wrapper;

import com.javelin.util.logging.Filter;
import com.javelin.util.logging.Handler;
import com.javelin.util.logging.Level;

/**
 * The logging services that LogWizard hands out: the product logger's calls with the level given
 * as a number (1 SEVERE, 2 WARNING, 3 INFO, 4 CONFIG, 5 FINE, 6 FINER, 7 FINEST, 8 ALL).
 */
public interface LogServices
{
    /**
     * finest, finer and fine each take a plain text, a client id with a key and parameters, a
     * client id with a Throwable, or a client id with parameters. config through severe instead
     * add the forms with a Throwable or extra parameters after the key.
     */
    void finest(String msg);
    void finest(String __clientID, String __key, Object[] __parameters);
    void finest(String __clientID, Throwable e);
    void finest(String __clientID, Object[] __parameters);
    void finer(String msg);
    void finer(String __clientID, String __key, Object[] __parameters);
    void finer(String __clientID, Throwable e);
    void finer(String __clientID, Object[] __parameters);
    void fine(String msg);
    void fine(String __clientID, String __key, Object[] __parameters);
    void fine(String __clientID, Throwable e);
    void fine(String __clientID, Object[] __parameters);
    void config(String msg);
    void config(String __clientID, String __key, Object[] __parameters);
    void config(String __clientID, String __key, Object[] __parameters, Throwable e);
    void config(String __clientID, String __key, Object[] __parameters, Object[] __extraParameters);
    void info(String msg);
    void info(String __clientID, String __key, Object[] __parameters);
    void info(String __clientID, String __key, Object[] __parameters, Throwable e);
    void info(String __clientID, String __key, Object[] __parameters, Object[] __extraParameters);
    void warning(String msg);
    void warning(String __clientID, String __key, Object[] __parameters);
    void warning(String __clientID, String __key, Object[] __parameters, Throwable e);
    void warning(String __clientID, String __key, Object[] __parameters, Object[] __extraParameters);
    void severe(String msg);
    void severe(String __clientID, String __key, Object[] __parameters);
    void severe(String __clientID, String __key, Object[] __parameters, Throwable e);
    void severe(String __clientID, String __key, Object[] __parameters, Object[] __extraParameters);
    /**
     * level takes the numbers listed above, from 1 for SEVERE to 8 for ALL.
     */
    void log(int level, String msg);
    void log(int level, String msg, Throwable e);
    void log(int level, String __clientID, String __key, Object[] __parameters);
    void log(int level, String __clientID, String __key, Object[] __parameters, Object[] __extraParameters);
    /**
     * Named logObjects because log(int, String, Object[]) below has the same parameter types, and
     * Java cannot overload on parameter names alone.
     */
    void logObjects(int level, String __clientID, Object[] __extraParameters);
    void log(int level, String __clientID, Object[] __parameters);
    void logObjects(int level, String __clientID, Object[] __parameters, Object[] __extraParameters);
    void log(int level, String __clientID, Object[] __parameters, Throwable e);
    void log(int level, String __clientID, String __key, Object[] __parameters, Object[] __extraParameters, String productCode, String operationName, String parameterName, int resourceGroupNameCode, String resourceName, boolean bTrapSent);
    void log(int level, String __clientID, String __key, Object[] __parameters, Throwable e);
    void log(int level, String __clientID, Object[] __parameters, String param1, String param2, Throwable e);
    /**
     * The level is read and set as a javelin Level, not in the int numbering that the log methods
     * take.
     */
    Level getLevel();
    void setLevel(Level level);
    void addHandler(Handler handler);
    void removeHandler(Handler handler);
    Filter getFilter();
    void setFilter(Filter filter);
    /**
     * The same message cycle that the product Logger exposes through getMsgCycle and setMsgCycle.
     */
    long getMsgCycle();
    void setMsgCycle(long msgCycle);
    String getMSGTranslation(String __clientID, String __key, Object[] __parameters);
    String getDefaultLoggerPath();
    /**
     * Takes a level in the same int numbering as the log methods.
     */
    boolean levelActive(int level);
    int getMaxLogLevel();
    boolean finerActive();
    boolean finestActive();
}
