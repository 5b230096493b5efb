package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.ApiException;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.ExceptionUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ExceptionsIgnoreHandler implements Configurable
{
	private List<Class<?>> m_failingExceptions = new ArrayList<Class<?>>();
	private List<Class<?>> m_ignoreExceptions = new ArrayList<Class<?>>();
	private String[] m_ignoreMessages = {};
	
	// cache of known exceptions classes
	private static Class cachedDataRepositoryExceptionClass;
	private static Class cachedApiExceptionClass;
	private static Class cachedIOExceptionClass;
	private static Class cachedApiRTExceptionClass;
	private static Class cachedSQLExceptionClass;
	
	/**
	 * The <code>init</code> method.
	 *
	 * @param conf the conf used for initialize
	 *
	 */
	public void init(final Conf conf)
	{
		
		// IOException, SQLException and DataRepositoryException always count as failing, whatever
		// the configuration adds.
		initAlwaysFailingException();

		Conf exceptionsHandlerConf = null;
		try
		{
			exceptionsHandlerConf = conf.getConf("non_skippable_exceptions");
		}
		catch (ConfigurationException e)
		{
			// okay to ignore
		}
		// A missing section leaves the list unchanged; an unloadable class name throws
		// ConfigurationException and aborts init.
		initConfigurableFailingExceptions(exceptionsHandlerConf, m_failingExceptions);
		
		exceptionsHandlerConf = null;
		try
		{
			exceptionsHandlerConf = conf.getConf("skippable-exceptions");
		}
		catch (ConfigurationException e)
		{
			// okay to ignore
		}
		initConfigurableFailingExceptions(exceptionsHandlerConf, m_ignoreExceptions);

		// Messages are read only when the skippable section exists; otherwise the empty default
		// stays.
		if(exceptionsHandlerConf != null)
		{
			m_ignoreMessages = conf.getStringArray("skippable-exceptions", "message");
		}
		
	}

	private void initAlwaysFailingException()
	{
		// The static cache is filled lazily without synchronization; concurrent first calls store
		// the same class, so the result is unaffected.
		m_failingExceptions.add( cachedIOExceptionClass==null ? cachedIOExceptionClass=IOException.class:cachedIOExceptionClass);
		m_failingExceptions.add( cachedSQLExceptionClass==null ? cachedSQLExceptionClass=SQLException.class:cachedSQLExceptionClass);
		m_failingExceptions.add( cachedDataRepositoryExceptionClass==null? cachedDataRepositoryExceptionClass=DataRepositoryException.class:cachedDataRepositoryExceptionClass);		
	}

	private void initConfigurableFailingExceptions(final Conf conf, final Collection<Class<?>> exceptionsCollection)
	{
		if(conf != null)
		{
			Iterator<Conf> failingExceptionsConfsIterator = conf.getConfs("exception");
			while(failingExceptionsConfsIterator.hasNext())
			{
				Conf failingExceptionConf = failingExceptionsConfsIterator.next();
				try
				{
					Class<?> exceptionClassName = Class.forName(failingExceptionConf.getValue());
					exceptionsCollection.add(exceptionClassName);
				}
				catch (ClassNotFoundException e)
				{
					throw new ConfigurationException(e);
				}
			}
		}
	}
	
	/**
	 * An exception is ignored when it matches a skippable class, when its message contains any
	 * configured skippable text, or otherwise when it matches no failing class; matching a failing
	 * class is the only way to get false.
	 */
	public boolean shouldIgnore(Throwable exception)
	{
		boolean shouldIgnore = true;
		if(isOneOf(exception, m_ignoreExceptions))
		{
			shouldIgnore = true;
		}
		else
		{
			String exceptionMessage = exception.getMessage();
			for (int i = 0; i < m_ignoreMessages.length; i++)
			{
				// A null message never matches, so such exceptions fall through to the
				// failing-class check.
				if(exceptionMessage != null && exceptionMessage.indexOf(m_ignoreMessages[i]) != -1)
				{
					return true;
				}
			}
			shouldIgnore = (!shouldFail(exception));
		}
		
		return shouldIgnore;
	}
	
	public boolean shouldFail(Throwable exception)
	{
		return isOneOf(exception, m_failingExceptions);
	}	
	
	private boolean isOneOf(final Throwable exception, final Collection<Class<?>> exceptionClasses)
	{
		boolean isOneOf = false;
		Class<? extends Throwable> exceptionClass = exception.getClass();
		// Api exceptions decide membership themselves through isA, so wrapped causes may be
		// considered; other throwables are compared by class only.
		if((cachedApiExceptionClass==null?cachedApiExceptionClass=ApiException.class:cachedApiExceptionClass).isAssignableFrom(exceptionClass))
		{
			isOneOf = ((ApiException)exception).isA(exceptionClasses);
		}
		else
			if((cachedApiRTExceptionClass==null?cachedApiRTExceptionClass=ApiRTException.class:cachedApiRTExceptionClass).isAssignableFrom(exceptionClass))
			{
				isOneOf = ((ApiRTException)exception).isA(exceptionClasses);
			}
			else
			{
				isOneOf = ExceptionUtils.isOneOfAny(exceptionClasses, exceptionClass);				
			}
		return isOneOf;
	}
	
	
	public static void main(String[] args)
	{
		Conf conf = ConfFactory.createXMLConf("D:\\tmp\\conf.xml");
		ExceptionsIgnoreHandler exceptionsIgnoreHandler = new ExceptionsIgnoreHandler();
		exceptionsIgnoreHandler.init(conf);
		if(exceptionsIgnoreHandler.shouldIgnore(new DataRepositoryException("com.jnetdirect.jsql.JSQLException: Cannot insert duplicate key row in object 'dbo.PW_WWAU_APPLICATION_USER' with unique index 'IW_WWAU_01'.")))
		{
			System.out.println(true);
		}
		else
		{
			System.out.println(false);				
		}
	}
}
