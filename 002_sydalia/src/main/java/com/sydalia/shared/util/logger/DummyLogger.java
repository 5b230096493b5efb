/*
 * A PssLogger that discards every record: each logging overload has an empty body, the level reads
 * as OFF, and isLoggerLevelEnabled answers false. Setters for level, handlers, filter and message
 * cycle are all ignored. The static getLogger registers one instance per name in the LogManager,
 * so code that looks up loggers by name receives this silent instance. The getters still return
 * fixed non-null values, so callers that read configuration get an answer.
 */
package com.sydalia.shared.util.logger;

import com.javelin.util.logging.Filter;
import com.javelin.util.logging.Handler;
import com.javelin.util.logging.LogManager;

public class DummyLogger extends PssLogger
{
	
    /**
     * Both constructors only pass their arguments to PssLogger and add no state here.
     */
    public DummyLogger(String name)
    {
        super(name);
    }    

	public DummyLogger(String name , String resourceBundleName) {
		super(name, resourceBundleName);
	}

	/**
	 * Returns whatever logger the LogManager already holds under this name, which need not be a
	 * DummyLogger. Only when none exists is a new one created and registered.
	 */
	public static com.javelin.util.logging.Logger getLogger(String name, String resourceBundleName)
    {
        // A null name is rejected before any LogManager lookup.
        if (name == null)
        {
            throw new IllegalArgumentException("Name is null.");
        }
        com.javelin.util.logging.Logger result = LogManager.getLogManager().getLogger(name);
        if (result == null)
        {
        	result = new DummyLogger(name, resourceBundleName);
            // The configured level is passed on, but this class overrides setLevel with an empty
            // body, so the new logger keeps reporting OFF.
            result.setLevel(LogManager.getLogManager().getLevel(name));
            // Registering the logger makes later getLogger calls for this name return this
            // instance instead of creating another.
            LogManager.getLogManager().addLogger(result);
        }
        return result;
    }
	
	/**
	 * Answering false lets any caller that checks first skip building messages.
	 */
	public boolean isLoggerLevelEnabled(Level msglevel) {
		return false;
	}
		
	/**
	 * Every finest, finer, fine, config, info, warning, severe, log and logObjects overload below
	 * has an empty body, whatever level or arguments it receives.
	 */
	public void finest(String msgId, String msg, Object[] msgParameters) {
	}
	
	public void finest(LogResource msgResourceLoader)
	{
	}

	public synchronized void finest(String msg) {
	}
	

	public void finest(String msg, Throwable thrown) {
	}
	
	public void finest(String msg, Object[] params) {
	}
	
	public void finer(String msgId, String msg, Object[] msgParameters) {
	}
	
	public void finer(LogResource msgResourceLoader)
	{
	}
	

	public synchronized void finer(String msg) {
	}
	

	public void finer(String msg, Throwable thrown) {
	}

	public void finer(String msg, Object[] params) {
	}
	

	public void fine(String msgId, String msg, Object[] msgParameters) {
	}
	
	public void fine(LogResource msgResourceLoader)
	{
	}
	

	public synchronized void fine(String msg) {
	}
	

    public void fine(String msg, Throwable thrown) {
    }

    public void fine(String msg, Object[] params) {
    }

	public void config(String msgId, String msg, Object[] msgParameters) {
	}
	
	public void config(LogResource msgResourceLoader)
	{
	}
	
	public void config(String msgId, String msg, Object[] msgParameters , Throwable thrown) {
	}
	

	public void config(String msgId, String msg, Object[] msgParameters , Object[] params) {
	}
	
	public void info(LogResource msgResourceLoader)
	{
	}

	public void info(String msgId, String msg, Object[] msgParameters) {
	}

	public void info(String msgId, String msg, Object[] msgParameters,Throwable thrown) {
	}

	public void info(String msgId, String msg, Object[] msgParameters,Object[] params) {
	}
	
	public void warning(String msgId, String msg, Object[] msgParameters) {
	}
	
	public void warning(LogResource msgResourceLoader)
	{
	}

	public void warning(String msgId, String msg, Object[] msgParameters,Throwable thrown) 
	{
	}

	public void warning(String msgId, String msg, Object[] msgParameters,Object[] params)
	{
	}
	
	public void severe(LogResource msgResourceLoader)
	{
	}
	
	public void severe(String msgId, String msg, Object[] msgParameters) {
	}
	

	public void severe(String msgId, String msg, Object[] msgParameters,Throwable thrown) {
	}
	

	public void severe(String msgId, String msg, Object[] msgParameters ,Object[] params) 
	{	
	}
	
	public void log(Level level, String msgId, String msg,Object[] msgParameters)
	{
	}
	
	public void log(Level level, String msgId, String msg, Object[] msgParameters, Object[] params)
	{
	}
	
	public void log(Level level, String msgId, String msg, Object[] msgParameters, Object[] params, Throwable thrown)
	{
	}
	
	public void log(Level level, String msgId)
	{
	}
	
	public void logObjects(Level level, String msgId,Object[] params)
	{
	}
		
	public void log(Level level, String msgId,Throwable thrown)
	{
	}
	
	public void log(Level level, String msgId,Object[] msgParameters)
	{
	}
	
	public void logObjects(Level level, String msgId,Object[] msgParameters ,Object[] params)
	{
	}
	
	public void log(Level level, String msgId,Object[] msgParameters ,Throwable thrown)
	{
	}
	
	public void log(Level level, String msgId, String msg,Object[] msgParameters ,Throwable thrown)
	{
	}
	
	public void log(Level level, LogResource msgResourceLoader)
	{
	}
	
	public void log(Level level, LogResource msgResourceLoader, Object[] params)
	{
	}
	
	public void log(Level level, LogResource msgResourceLoader, Throwable thrown)
	{
	}
	
	/**
	 * The extended overloads that carry server, product, installation, instance and technology
	 * fields plus a filter switch are discarded the same way.
	 */
	public void log(Level level, String msgId, String msg, Object[] msgParameters, Object[] params, 
			String moreData , String serverName , String productCode , String installationCode , String instanceName , String technologyCode , boolean useFilter)
	{
	}
	
	public void log(Level level, String msgId, String msg, Object[] msgParameters, Object[] params, 
			       String moreData , String productCode , String installationCode , int instanceId , String technologyCode , boolean useFilter)
	{
	}

	
	public void log(Level level, String msgId, String msg, Object[] msgParameters, Object[] params, 
    		String moreData , String serverName , String productCode , String installationCode , String instanceName , String technologyCode , Throwable thrown , boolean useFilter) 
	{
	}

	
	public void log(Level level, LogResource msgResourceLoader, Object[] params, String moreData, String serverName , String productCode , String installationCode , String instanceName , String technologyCode , boolean useFilter)
	{
	}
	
	public com.javelin.util.logging.Level getLevel() {
		
		// The level is fixed at OFF regardless of any setLevel call, which matches the empty
		// setLevel below.
		return Level.OFF;
	}
	
	public synchronized void setLevel(com.javelin.util.logging.Level newLevel) {
	}

	public synchronized void addHandler(Handler handler)
	{
	}
	
	public synchronized void removeHandler(Handler handler)
	{
	}

	/**
	 * A new DuplicateErrorMessageFilter is built on each call, so two calls never return the same
	 * object, and setFilter does not change this.
	 */
	public Filter getFilter() 
	{
		return new DuplicateErrorMessageFilter();
	}

	public void setFilter(Filter newFilter) 
	{

	}
	
	public String getMSGTranslation(String msgId, String msg, Object[] msgParameters)
	{
		// A fixed placeholder text stands in for any translation, whatever id, message or
		// parameters are passed.
		return "not supported";
	}
	

	public long getMsgCycle() {
		// A constant cycle is reported, and setMsgCycle below does not change it.
		return 60000000L;
	}

	public void setMsgCycle(long msgCycle) {
	}
	
	public String getDefaultLoggerPath()
	{
		// This points at the current working directory, since the path is relative.
		return ".";
	}
	

	
}
