/*
 * Writes setup and progress reports as a line protocol, each line prefixed '+ ' and flushed at
 * once, to standard output or a supplied stream. The constructor argument picks the format. Null
 * selects setup mode, where each report starts with a keyword line such as PROGRESS or
 * FAIL-RESOURCE. True or false select script output, and true makes done write a space-separated
 * progress line. UI messages are written as 'code:text' followed by one 'PARAM key=value' line per
 * parameter.
 */
package com.sydalia.shared.util.setup;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;

public class ScriptOutputHandler
{
	public static final String RESULT_FAIL_RESOURCE = "FAIL-RESOURCE";
	public static final String RESULT_ACTION_RESOURCE = "ACTION-RESOURCE";
	public static final String RESULT_ACTION_TEXT_START = "ACTION-TEXT-START";
	public static final String RESULT_PROGRESS = "PROGRESS";
	public static final String RESULT_PROGRESS_RESOURCE = "PROGRESS-RESOURCE";
	public static final String RESULT_DETECTED = "DETECTED";
	public static final String RESULT_XML = "XML";
	private boolean m_progressScript;
	private boolean m_setupMode;
	private PrintStream m_output = System.out;
	
	public ScriptOutputHandler()
	{
		init(false);
	}
	/**
	 * Null selects setup mode; the no-argument constructor passes false.
	 */
	public ScriptOutputHandler(Boolean progressScript)
	{
		init(progressScript);
	}
	
	public void setOutput(PrintStream out)
	{
		m_output = out;
	}
	
	public void setOutput(OutputStream out) throws PssInternalException
	{
		setOutput((new EnhancedOutputStream(out)).getUtf8PrintStream());
	}
	
	protected void writeLine(String line)
	{
		m_output.println("+ "+line);
		m_output.flush();
	}

	private void init(Boolean progressScript)
	{
		if (progressScript == null)
		{
			m_setupMode = true;
			m_progressScript = false;
			return;
		}
		m_progressScript = progressScript.booleanValue();
		m_setupMode = false;
	}
	
	public void setSetupMode(boolean setupMode)
	{
		m_setupMode = setupMode;
	}
	
	public void reportProgress(int current,int outOf)
	{
		writeLine(RESULT_PROGRESS);	
		// Example: reportProgress(3,10) writes '+ PROGRESS' then '+ 3 10'.
		writeLine(current+" "+outOf);
	}
	
	public void done() throws PssInternalException
	{
		if (m_setupMode == true)
		{
			reportProgress(100,100);
		}
		else
		{
			if (m_progressScript == true)
			{
				reportProgress(100,100,"STEPX","END","Done");			
			}
			else
			{
				// This plain script form prints 'Done' without the '+ ' prefix.
				m_output.println("Done");
			}
		}
	}
	
	public void reportProgressDescription(UiMessage message)
	{
		writeLine(RESULT_PROGRESS_RESOURCE);
		dumpUiMessage(message);
	}
	
	public void reportProgress(int current,int outOf,String stepCode,String stepStatus,String description) throws PssInternalException
	{
		if (m_setupMode == true)
		{
			// In setup mode the description is sent as message 11100 with a 'details' parameter,
			// and the step code and status are not written.
			UiMessage message = new UiMessage(11100,description);
			message.setParameter("details",description);
			reportProgressDescription(message);
			reportProgress(current,outOf);
		}
		else
		{
			// Example: (50,100,"ST2","OK","copy") gives '+ 50 100 ST2 OK copy'.
			writeLine(current+" "+outOf+" "+stepCode+" "+stepStatus+" "+description);
		}	
	}
	
	public void reportActionItem(UiMessage message)
	{
		if (m_setupMode == true)
		{
			writeLine(RESULT_ACTION_RESOURCE);
			dumpUiMessage(message);
		}
		else
		{
			dumpUiMessage(message);
		}
	}
		
	public void reportDetection(String name,String value)
	{
		if (m_setupMode == true)
		{
			writeLine(RESULT_DETECTED);
			writeLine("NAME "+name);
			writeLine("VALUE "+value);			
		}
		else
		{
			// Outside setup mode a detection is written as 'name value' followed by SUCCESS.
			writeLine(name+" "+value);
			writeLine("SUCCESS");
		}
	}

	public void reportError(UiMessage message)
	{
		if (m_setupMode == true)
		{
			writeLine(RESULT_FAIL_RESOURCE);
			dumpUiMessage(message);
		}
		else
		{
			writeLine("FAIL");
			dumpUiMessage(message);
		}
	}

	public void reportProgressError(UiMessage message)
	{
		if (m_setupMode == true)
		{
			reportError(message);
		}
		else
		{
			// Outside setup mode a failed step is reported at 0 of 100 with code ST1 before the
			// FAIL marker and message details.
			writeLine("0 100 ST1 FAIL "+message.getDefaultText());
			writeLine("FAIL");
			dumpUiMessage(message);
		}		
	}
	
	private void dumpUiMessage(UiMessage uiMessage)
	{
		writeLine(uiMessage.getCode()+":"+uiMessage.getDefaultText());
		Parameters parameters = uiMessage.getParameters();
		if (parameters == null)
		{
			return;
		}
		Set sparameters = parameters.getParameters().keySet();
		Iterator iterator = sparameters.iterator();
		while (iterator.hasNext())
		{
			String key = (String)iterator.next();
			// Each key comes from the parameter map itself, so its value is looked up with
			// getParameterNotMandatory.
			String value = parameters.getParameterNotMandatory(key).getValue(); 
			writeLine("PARAM "+key+"="+value);
		}
	}
	
	public static void reportDone(OutputStream out) throws PssInternalException
	{
		ScriptOutputHandler handler = new ScriptOutputHandler(null);
		handler.setOutput(out);
		handler.setSetupMode(true);
		// Writes the setup-mode completion, '+ PROGRESS' then '+ 100 100', to the given stream as
		// UTF-8.
		handler.done();
	}
}
