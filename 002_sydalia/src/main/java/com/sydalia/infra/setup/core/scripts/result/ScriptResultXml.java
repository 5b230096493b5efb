/*
 * Takes the XML answer that an auto-discovery script has returned. It rejects the answer if any
 * level reports an error, and otherwise marks the script finished with progress at 100 out of 100.
 * The element stays available through getXmlResult.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptAutoDiscovery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Element;

public class ScriptResultXml extends ScriptResult
{
    private Element m_result;

    public void analyzeResult() throws PssInternalException
    {
	Script script = getScript();

	// Only ScriptAutoDiscovery exposes getReturnedXml, so any other script type fails before any
	// result is stored.
	if (!(script instanceof ScriptAutoDiscovery))
	    throw new InfraException(null, "can't analyze script result, the script doesn't match the expected script type");

	ScriptAutoDiscovery autoDiscovery = (ScriptAutoDiscovery) script;
	m_result = autoDiscovery.getReturnedXml();
	// Errors are checked first, so an error answer throws before the script is marked finished or
	// progress is set to complete. m_result still holds the failed answer.
	checkForErrors();
	setProgressCompleted();
    }

    private void setProgressCompleted() throws PssInternalException
    {
	// set the progress status
	Script script = getScript();
	// The script is marked finished whether or not a GUI is attached. Only the progress update
	// below depends on GUI mode.
	script.setFinished();

	GuiApiProgress guiApi = script.getScriptGuiApi();
	if (GuiApi.isGuiMode(guiApi))
	{
	    Progress progress = guiApi.getProgress();
	    // The status goes through the Progress object fetched from the GUI API and is then set
	    // back on it.
	    progress.setStatus(100, 100, "script update from returned XML");
	    guiApi.setProgress(progress);
	}
    }

    private void checkForErrors() throws PssInternalException
    {
	try
	{
	    // XMLAnswerException is wrapped in InfraException so callers see the same exception type
	    // as from the other result types.
	    XmlAnswer.checkNoErrorAllLevels(m_result);
	}
	catch (XMLAnswerException e)
	{
	    throw new InfraException(e, "erros found in detector response");
	}
    }

    public boolean saveResult()
    {
	return true;
    }

    public Element getXmlResult()
    {
	return m_result;
    }

    /**
     * Replaces the stored element directly, without the type check or error check in
     * analyzeResult.
     */
    public void setResult(Element m_result)
    {
	this.m_result = m_result;
    }
}
