package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ResourceStream;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * One result that a script prints: FactoryResult picks the subclass by the keyword of the line,
 * and the subclass reads the lines that follow from the script's output.
 */
public abstract class ScriptResult
{
    /**
     * Must be set before getResourceFromScript or analyzeResult reads from it.
     */
    private Script m_script;
    private SetupProcess m_process;

    /**
     * @return whether the result is kept among the script's results
     */
    public abstract boolean saveResult();

    /**
     * Reads the rest of the result from the script and acts on it.
     */
    public abstract void analyzeResult() throws PssInternalException;

    public void setScript(Script script)
    {
	m_script = script;
    }

    public Script getScript()
    {
	return m_script;
    }

    public void setSetupProcess(SetupProcess process)
    {
	m_process = process;
    }

    /**
     * @return the process the script runs in; null for output parsed outside a process
     */
    public SetupProcess getSetupProcess()
    {
	return m_process;
    }

    /**
     * @return the resource message that follows in the script's output
     */
    protected UiMessage getResourceFromScript() throws PssInternalException
    {
	// Reads from the script's stdout at its current position, so it must be called while this
	// result's lines are next.
	return new ResourceStream(m_script.getStdout()).readResource();
    }
}
