/*
 * Turns the keyword at the start of a script output line into a result object that then handles
 * the lines that follow. The constructor registers seven keywords with the class table, each bound
 * to one ScriptResult subclass. produce keeps only the first space-separated word, asks the table
 * for an instance under that keyword, and can refuse action-resource results.
 */
package com.sydalia.infra.setup.core.scripts.result;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class FactoryResult
{
    protected ClassesTable<ScriptResult> m_results = new ClassesTable<ScriptResult>();

    /**
     * Each static caches one result class after the first constructor resolves it, so later
     * factories register the same Class objects.
     */
    private static Class failResultClass = null;
    private static Class actionResourceResultClass = null;
    private static Class actionTextResultClass = null;
    private static Class progressResultClass = null;
    private static Class progressResourceResultClass = null;
    private static Class detectResultClass = null;
    private static Class xmlResultClass = null;

    public FactoryResult()
    {
	super();

	Class clas = failResultClass;
	if (clas == null)
	{
	    // An empty array's component type is ScriptResultFail.class itself; the same pattern
	    // resolves every class below.
	    clas = (new ScriptResultFail[0]).getClass().getComponentType();
	    failResultClass = clas;
	}
	m_results.addClassHandler("FAIL-RESOURCE", clas);

	clas = actionResourceResultClass;
	if (clas == null)
	{
	    clas = (new ScriptResultActionResource[0]).getClass().getComponentType();
	    actionResourceResultClass = clas;
	}
	m_results.addClassHandler("ACTION-RESOURCE", clas);

	clas = actionTextResultClass;
	if (clas == null)
	{
	    clas = (new ScriptResultActionText[0]).getClass().getComponentType();
	    actionTextResultClass = clas;
	}
	m_results.addClassHandler("ACTION-TEXT-START", clas);

	clas = progressResultClass;
	if (clas == null)
	{
	    clas = (new ScriptResultProgress[0]).getClass().getComponentType();
	    progressResultClass = clas;
	}
	m_results.addClassHandler("PROGRESS", clas);

	clas = progressResourceResultClass;
	if (clas == null)
	{
	    clas = (new ScriptResultProgressResource[0]).getClass().getComponentType();
	    progressResourceResultClass = clas;
	}
	m_results.addClassHandler("PROGRESS-RESOURCE", clas);

	clas = detectResultClass;
	if (clas == null)
	{
	    clas = (new ScriptResultDetect[0]).getClass().getComponentType();
	    detectResultClass = clas;
	}
	m_results.addClassHandler("DETECTED", clas);

	clas = xmlResultClass;
	if (clas == null)
	{
	    clas = (new ScriptResultXml[0]).getClass().getComponentType();
	    xmlResultClass = clas;
	}
	m_results.addClassHandler("XML", clas);
    }

    public ClassesTable<ScriptResult> getHandlers()
    {
	return m_results;
    }

    public ScriptResult produce(String resultType, boolean allowActionItems) throws PssInternalException
    {
	resultType = resultType.trim();
	// Only the first space splits the keyword from its arguments, so " PROGRESS 3 10" trims to
	// "PROGRESS 3 10", splits at index 8, and looks up "PROGRESS".
	int pos = resultType.indexOf(" ");
	if (pos != -1)
	{
	    resultType = resultType.substring(0, pos);
	    resultType = resultType.trim();
	}

	try
	{
	    ScriptResult result = m_results.getClassInstance(resultType, true);
	    // The instance is checked after it is created, so a disallowed ACTION-RESOURCE keyword is
	    // still looked up first.
	    if (!allowActionItems && (result instanceof ScriptResultActionResource))
		throw new InfraException(null, "action items are not allowed in this script");
	    return result;
	}
	catch (InfraException e)
	{
	    // This catch also wraps the "action items are not allowed" exception thrown just above, so
	    // every lookup or policy failure reaches the caller as its cause.
	    throw new InfraException(e, "bad result from script");
	}
    }
}
