/*
 * Holds a message as a numeric code, an optional default text and named parameters, and renders it
 * in a chosen language. getText looks the code up in UiMessageConstants, or uses the default text
 * when the code is CODE_GENERAL_ERROR. It then fills %name% placeholders, expands constants and
 * turns "~" into a separator. The Safe variants do not throw, and equality relies on the rendered
 * default-language text.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.PrintStream;
import java.util.Iterator;

public class UiMessage
{
	/**
	 * Also serves as the "no code given" marker tested by getText and setCodeIfNotSet.
	 */
	public static final int CODE_GENERAL_ERROR = -1;	

	public static final int CODE_OK = 0;	
	
	public static final String HTML_NEWLINE = "<BR>";
	
	public static final String ELEMENT_NAME = "resource";
	
	public static final int CODE_GENERAL_WITH_DETAILS = 11100;
	public static final String CODE_GENERAL_WITH_DETAILS_PARAMETER = "details";

	private int m_code;
	private String m_defaultText;
	private Parameters m_parameters;
	
	public UiMessage()
	{
		init(CODE_GENERAL_ERROR, null, null);
	}
	
	public UiMessage(int code)
	{
		init(code, null, null);
	}
	
	public UiMessage(String defaultText)
	{
		init(CODE_GENERAL_ERROR, defaultText, null);
	}

	public UiMessage(int code, Parameters parameters)
	{
		init(code, null, parameters);
	}

	public UiMessage(int code, String defaultText)
	{
		init(code, defaultText, null);
	}
		
	/**
	 * For a PssInternalException it takes the error number, the inner message's text rendered in
	 * the default language, and that message's Parameters object. init stores the object itself
	 * rather than a copy. Any other throwable keeps code -1, with getMessage() as the default
	 * text.
	 */
	public UiMessage(Throwable e)
	{
		if (e instanceof PssInternalException)
		{
			PssInternalException i3Exception = (PssInternalException)e;
			init(
					i3Exception.getErrorNumber(), 
					i3Exception.getUiMessage().getTextSafe(), 
					i3Exception.getUiMessage().getParameters());
		}
		else
		{
			init(CODE_GENERAL_ERROR, e.getMessage(), null);
		}
	}
	
	/**
	 * A null parameters argument is replaced by an empty Parameters, so every constructor leaves
	 * m_parameters non-null.
	 */
	public void init(int code, String defaultText, Parameters parameters)
	{
		m_code = code;
		m_defaultText = defaultText;
		if (parameters != null)
		{
			m_parameters = parameters;
		}
		else
		{
			m_parameters = new Parameters();
		}
	}

	public void setParameter(String name, String value) throws PssInternalException
	{
		Parameter parameter = new Parameter(name, value);
		m_parameters.setParameter(parameter);
	}
	
	public void setParameterSafe(String name, int value)
	{
		setParameterSafe(name, Integer.toString(value));
	}
	
	public void setParameterSafe(String name, long value)
	{
		setParameterSafe(name, Long.toString(value));
	}
	
	public void setParameter(String name, boolean value) throws PssInternalException
	{
		setParameter(name, Boolean.toString(value));
	}
	
	public void setParameterSafe(String name, Code code)
	{
		setParameterSafe(name, code.getCode());
	}
	
	/**
	 * Any exception from building or storing the parameter is swallowed, so callers get no signal
	 * of failure.
	 */
	public void setParameterSafe(String name, String value)
	{
		try
		{
			Parameter parameter = new Parameter(name, value);
			m_parameters.setParameter(parameter);
		}
		catch (Exception e)
		{
			// Ignore
		}
	}

	public void setParameter(String name, int value) throws PssInternalException
	{
		Parameter parameter = new Parameter(name, value);
		m_parameters.setParameter(parameter);		
	}
	
	public void setParameter(String name, long value) throws PssInternalException
	{
		Parameter parameter = new Parameter(name, value);
		m_parameters.setParameter(parameter);		
	}
	
	public void setParameter(String name, Code code) throws PssInternalException
	{
		Parameter parameter = new Parameter(name, code);
		m_parameters.setParameter(parameter);
	}

	public void setParameter(Parameter parameter) throws PssInternalException
	{
		m_parameters.setParameter(parameter);
	}

	public int getCode()
	{
		return m_code;
	}
	
	public void setCode(int code)
	{
		m_code = code;
	}
	
	/**
	 * Replaces the code only while it is still -1. A message built from text alone, given 500,
	 * becomes 500 and returns true; one already holding 200 keeps it and returns false.
	 */
	public boolean setCodeIfNotSet(int code)
	{
		if (m_code == CODE_GENERAL_ERROR)
		{
			m_code = code;
			return true;
		}
		return false;
	}

	public String getDefaultText()
	{
		return m_defaultText;
	}

	public Parameters getParameters()
	{
		return m_parameters;
	}
	
	public void setParameters(Parameters parameters)
	{
		m_parameters = parameters;
	}

	public String getText() throws PssInternalException
	{
		return getText(UiLanguage.DEFAULT, false);
	}
	
	public String getTextSafe()
	{
		return getTextSafe(UiLanguage.DEFAULT);
	}
	
	public String getTextSafe(UiLanguage language)
	{
		return getTextSafe(language, false);
	}
	
	public String getTextSafe(UiLanguage language, boolean isHtml)
	{
		String text;
		try
		{
			text = getText(language, isHtml);
		} 
		catch (Exception e)
		{
			// On any failure it falls back to "_" plus the default text, followed by the
			// parameters when there are any. A null default text shows as "_null".
			String parametersStr = "";
			if (m_parameters.size() > 0)
			{
				parametersStr = new StringBuffer().
				append("\nparameters:\n").
				append(m_parameters.toString()).
				toString();
			}			
			text = new StringBuffer().
			append("_").
			append(m_defaultText).
			append(parametersStr).
			toString();
		}
		return text;
	}
	
	public String getText(UiLanguage language, boolean isHtml) throws PssInternalException
	{
		String text = null;
		
		UiMessageConstants constants = new UiMessageConstants(language);
		if (m_code != CODE_GENERAL_ERROR)
		{
			// Codes are looked up as their decimal string, so 11100 is looked up as "11100".
			text = constants.getConstantNotSafe(Integer.toString(m_code));
			// A missing code does not throw. The result is a diagnostic text naming the code, with
			// parameters and default text appended when present, and it then goes through the same
			// substitutions.
			if (text == null)
			{
				text = new StringBuffer().
				append("Message ").
				append(m_code).
				append(" not found in GUI resource messages.").
				toString();
				if (m_parameters.size() > 0)
				{
					text = new StringBuffer().
					append(text).
					append(" Parameters:\n").
					append(m_parameters).
					toString();
				}
				if (m_defaultText != null)
				{
					text = new StringBuffer().
					append(text).
					append("\nDefault text is: ").
					append(m_defaultText).
					toString();
				}			
			}			
		}
		else
		{
			if (m_defaultText == null)
			{
				// Returned as is, skipping parameter filling, constant expansion and the "~"
				// replacement.
				return "Unable to resolve message: no code or default text was given";
			}
			text = m_defaultText;
		}
		
		// Parameters are filled before expandConsts and the "~" replacement, so text that arrives
		// through parameter values is also processed by both.
		text = fillParameters(text);

		text = constants.expandConsts(text);
		// "~" in resource texts marks a line break.
		text = new EnhancedString(text).replaceAll("~", getSeparator(isHtml));
		
		return text;
	}
	
	public static String getSeparator(boolean isHtml)
	{
		if (isHtml)
		{
			return HTML_NEWLINE;
		}
		else
		{
			return "\n";
		}
	}

	private String fillParameters(String text)
	{
		// Covers a null set through setParameters, since init never leaves this null.
		if (m_parameters == null)
		{
			return text;
		}
		Iterator<Parameter> parameters = m_parameters.getParameters().values().iterator();
		while (parameters.hasNext())
		{
			Parameter parameter = parameters.next();
			text = fillParameter(text, parameter.getName(), parameter.getValue());
		}	
		return text;
	}

	/**
	 * Replaces %name% with the value, or with "null" when the value is null: "Saved %file%" with
	 * file = a.txt gives "Saved a.txt".
	 */
	private String fillParameter(String text, String name, String value)
	{
		String fromText = new StringBuffer().
		append("%").
		append(name).
		append("%").
		toString();
		String toText = value;

		if (toText == null)
		{
			toText = "null";
		}
		
		String result = new EnhancedString(text).replaceAll(fromText, toText);

		return result;
	}
	
	/**
	 * Code and default text are reused and the parameters are deep-cloned, so the copy does not
	 * share the original's Parameters object.
	 */
	public UiMessage deepClone() throws PssInternalException
	{
		UiMessage cloned = new UiMessage(m_code, m_defaultText);
		cloned.setParameters(m_parameters.deepClone());		
		return cloned;
	}
	
	public void print(PrintStream out)
	{
		out.println(
				"+ " + 
				m_code + 
				" : " + 
				getTextSafe());
		m_parameters.print(out);
	}
		
	public String toString()
	{
		return new StringBuffer().
			append(m_code).
			append(" ").
			append(m_defaultText).
			toString();
	}
	
	public boolean equals(Object object)
	{
		return equals((UiMessage)object);
	}
	
	/**
	 * Compares the texts rendered in the default language, so messages with different codes but
	 * identical resolved text are equal. hashCode uses the same text, which keeps the two
	 * consistent.
	 */
	public boolean equals(UiMessage other)
	{
		return getTextSafe().equals(other.getTextSafe());
	}

	public int hashCode()
	{
		return getTextSafe().hashCode();
	}

	public void setDefaultText(String defaultText)
	{
		m_defaultText = defaultText;
	}

}
