/*
 * Declares the logging calls the product's code makes, so callers depend on this interface rather
 * than on PssLogger. Each level method comes in several shapes: a resource id with default text
 * and variables, a LogResource, a plain message, a PssInternalException, or an exception id with a
 * Throwable. The log and logObjects overloads take the level as an argument and can add more
 * parameters, more data, application fields and a useFilter flag. Level, filter and handlers are
 * set through the last group of methods.
 */
package com.sydalia.shared.util.logger;

import com.javelin.util.logging.Filter;
import com.javelin.util.logging.Handler;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The product's logger, as its callers use it: levelled messages given by a resource id, a
 * default text and its parameters, and the logger's level, filter and handlers. PssLogger
 * implements it over the javelin logger.
 */
public interface Logger {

	/**
	 * The message cycle; TimeCycleLogRecord carries such a cycle, and PssFormatter reads it as
	 * milliseconds when it turns it into hours.
	 */
	long getMsgCycle();
	void setMsgCycle(long msgCycle);
	/**
	 * From here to severe, each level repeats the same overload shapes; the resource id picks the
	 * message from the dictionary, and the default text stands in when it has none.
	 */
	void finest(String resourceId, String defaultMessage, Object[] resourceVars);
	void finest(LogResource logResource);
	void finest(String msg);
	void finest(String msg, Throwable thrown);
	void finest(String msg, Object[] params);
	void finer(String resourceId, String defaultMessage, Object[] resourceVars);
	void finer(LogResource logResource);
	void finer(String msg);
	void finer(String msg, Throwable thrown);
	void finer(String msg, Object[] params);
	void fine(String resourceId, String defaultMessage, Object[] resourceVars);
	void fine(LogResource logResource);
	void fine(String msg);
	void fine(String msg, Object[] params);
	void fine(PssInternalException e);
	void fine(String msg, Throwable thrown);
	/**
	 * Only fine, info and warning have a LogCallBackMethod overload; per that interface, its work
	 * runs right after the message is logged.
	 */
	void fine(LogCallBackMethod cm, String exceptionID, Throwable thrown);
	void config(String resourceId, String defaultMessage, Object[] resourceVars);
	void config(LogResource logResource);
	void config(String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown);
	void config(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams);
	void config(PssInternalException e);
	void config(String exceptionID, Throwable thrown);
	void info(LogResource logResource);
	/**
	 * This is the only varargs form, so info(id, text) compiles with an empty variable array; Java
	 * tries the fixed-arity overloads first, so info(id, text, array, thrown) still reaches the
	 * Throwable form below.
	 */
	void info(String resourceId, String defaultMessage, Object... resourceVars);
	void info(String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown);
	void info(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams);
	void info(PssInternalException e);
	void info(String exceptionID, Throwable thrown);
	void info(LogCallBackMethod cm, String exceptionID, Throwable thrown);
	void warning(String resourceId, String defaultMessage, Object[] resourceVars);
	void warning(LogResource logResource);
	void warning(String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown);
	void warning(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams);
	void warning(PssInternalException e);
	void warning(String exceptionID, Throwable thrown);
	void warning(LogCallBackMethod cm, String exceptionID, Throwable thrown);
	void severe(LogResource logResource);
	void severe(String resourceId, String defaultMessage, Object[] resourceVars);
	void severe(String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown);
	void severe(PssInternalException e);
	void severe(String exceptionID, Throwable thrown);
	void severe(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams);
	/**
	 * This Level is the package's own type (no javelin Level is imported), unlike setLevel and
	 * getLevel, which name the javelin Level in full.
	 */
	void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars);
	void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams);
	void log(Level level, String resourceId);
	/**
	 * Named logObjects because log(Level, String, Object[]) below already takes the same parameter
	 * types, and Java cannot overload on parameter names alone.
	 */
	void logObjects(Level level, String resourceId, Object[] moreParams);
	void log(Level level, String resourceId, Throwable thrown);
	void logObjects(Level level, String resourceId, Object[] resourceVars, Object[] moreParams);
	void log(Level level, String resourceId, Object[] resourceVars, Throwable thrown);
	void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams, Throwable thrown);
	/**
	 * useFilter matches PssLogRecord's flag: a record with it false passes ResourceIDFilter even
	 * without a resource id.
	 */
	void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams, String moreData, String appID, String appInstName, String appInstNumber, String appInstComp, String baseComp, Throwable thrown, boolean useFilter);
	void log(Level level, String resourceId, Object[] resourceVars);
	void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams, String moreData, String appID, String appInstName, String appInstNumber, String appInstComp, String baseComp, boolean useFilter);
	/**
	 * Unlike its neighbours, this form takes an int instance id and has no appID or appInstComp.
	 */
	void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams, String moreData, String appInstName, String appInstNumber, int instanceId, String baseComp, boolean useFilter);
	String getMSGTranslation(String resourceId, String defaultMessage, Object[] resourceVars);
	void log(Level level, LogResource logResource, Object[] moreParams, String moreData, String appID, String appInstName, String appInstNumber, String appInstComp, String baseComp, boolean useFilter);
	void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown);
	void log(Level level, LogResource logResource);
	void log(Level level, LogResource logResource, Object[] resourceVars);
	void log(Level level, LogResource logResource, Throwable thrown);
	void log(Level level, String sourceClassName, String sourceMethodName, String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams, Throwable thrown, String resourceBundleName);
	/**
	 * Takes the package Level, while setLevel and getLevel work in javelin Levels, so callers must
	 * not mix the two.
	 */
	boolean isLoggerLevelEnabled(Level msgLevel);
	void setLevel(com.javelin.util.logging.Level newLevel);
	Filter getFilter();
	void setFilter(Filter newFilter);
	String getDefaultLoggerPath();

	com.javelin.util.logging.Level getLevel();

	void addHandler(Handler handler);

	void removeHandler(Handler handler);

	Handler[] getHandlers();
}
