package com.sydalia.shared.util.exception;

import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/**
 * Turns an error into the XML error reply that XmlAnswer reads back
 * (&lt;error&gt;&lt;code/&gt;&lt;description/&gt;&lt;parameters/&gt;&lt;/error&gt;), logging it on the way.
 */
public class ExceptionHandler
{
	/**
	 * Logs at SEVERE.
	 */
	public static Element logAndReturnXmlError(Throwable e, Logger logger)
	{
		return logAndReturnXmlError(e, logger, Level.SEVERE);
	}

	/**
	 * Logs the error at the level (unless a platform exception asked not to be logged, or no logger
	 * is given) and returns
	 * its error element: the message's code, the message stack as description and the message's
	 * parameters.
	 */
	public static Element logAndReturnXmlError(Throwable e, Logger logger, Level level)
	{
		// A null logger, or a platform exception with logging turned off, only skips the log. The
		// error element is still built and returned.
		if (logger != null && (!(e instanceof PssInternalException) || ((PssInternalException)e).logError()))
		{
			if (e instanceof PssInternalException && ((PssInternalException)e).logDataExists())
			{
				PssInternalException pe = (PssInternalException)e;
				logger.log(level, pe.getLogResource(), pe.getMessage(), pe.getLogResourceParms(), pe.getLogAdditionalParameters(), e);
			}
			else
			{
				// "-1" is the resource id used when no log data was set. It is the same value as
				// PssInternalException's default log resource.
				logger.log(level, "-1", e.getMessage(), null, PssInternalException.getAdditionalLogParameters(e), e);
			}
		}
		// Any other throwable gets a general error message carrying its own text.
		UiMessage message = PssInternalException.getError(e);
		Element error = new Element("error");
		error.addContent(new Element("code").setText(String.valueOf(message.getCode())));
		// The description holds the full message stack, with the root cause's stack trace, not the
		// message alone.
		error.addContent(new Element("description").setText(getMessageStack(e, true)));
		try
		{
			// A message without parameters gives an error element without a parameters child.
			if (message.getParameters() != null)
			{
				error.addContent(ParametersXml.toXml(message.getParameters()));
			}
		}
		catch (PssInternalException parametersError)
		{
			// The reply still carries the code and the description.
		}
		return error;
	}

	public static String getMessageStack(Throwable e, boolean withStack)
	{
		return PssInternalException.getMessageStackTrace(e, withStack);
	}

	/**
	 * The text less its stack frame lines.
	 */
	public static String toMsgString(String messageMixedText)
	{
		return PssInternalRuntimeException.toMsgString(messageMixedText);
	}
}
