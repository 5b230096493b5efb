/*
 * Runs a standard update by reading the XML parameters element given to initialize and running
 * each child of one named section as an action. install runs the "install" section and
 * createPreActionItems runs the "pre" section. Each child's tag name picks an action class from a
 * shared name-to-class table that is built once on first use. The action is then initialized with
 * that element and the utilities and run, in document order. Rollback and disk-space queries are
 * handed straight to the utilities.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.core.action.AbstractAction;
import com.sydalia.infra.update.core.action.ActionItemAction;
import com.sydalia.infra.update.core.action.PackagesAction;
import com.sydalia.infra.update.core.action.ScriptAction;
import com.sydalia.infra.update.core.action.StartAgentsAction;
import com.sydalia.infra.update.core.action.StopAgentsAction;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

/**
 * implementation of InterfaceUpdateClass
 */
public class UpdateClassStandard implements InterfaceUpdateClass
{
    /**
     * Names of child elements of the parameters element: "pre" is run by createPreActionItems and
     * "install" by install.
     */
    public static final String PRE_PATCH_PARAMETER_SECTION = "pre";

    public static final String PATCH_PARAMETER_SECTION = "install";

    private Element m_parameters;

    /**
     * Built lazily by fillFactory and shared by all instances; volatile so a thread reading a
     * non-null value sees the fully filled table.
     */
    private static volatile ClassesTable<AbstractAction> m_actionsFactory;
    
    /**
     * Class objects kept for fillFactory; each is set the first time the table is built and reused
     * if it is built again.
     */
    private static Class stopAgentsActionClass;

    private static Class  actionItemActionClass;
    
    private static Class packagesActionClass;
    
    private static Class startAgentsActionClass;
    
    private static Class scriptActionClass;    

    /**
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#install(com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
     */
    public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException
    {
        runPatchParameters(PATCH_PARAMETER_SECTION, utilities);
    }

    /**
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#createPreActionItems(com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
     */
    public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException
    {
        runPatchParameters(PRE_PATCH_PARAMETER_SECTION, utilities);
    }

    /**
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#rollback(java.lang.Throwable,
     *      com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
     */
    public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException
    {
        // The error is not inspected; rollback is limited to what the utilities' package rollback
        // undoes.
        utilities.packagesRollback();
    }


    /**
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#initialize(org.jdom.Element)
     */
    public void initialize(Element parameters) throws PssInternalException
    {
        m_parameters = parameters;
    }

    /**
     * @param section
     * @throws PssInternalException
     */
    private void runPatchParameters(String section, InterfaceUpdateClassUtilities utilities) throws PssInternalException
    {
        // With no parameters (initialize not called, or called with null), no actions run and no
        // error is raised.
        if (m_parameters == null)
        {
            return;
        }
        Element sectionParameters = m_parameters.getChild(section);
        if (sectionParameters == null)
        {
            return;
        }
        // An exception from any action's initialize or doWork ends the loop, so later actions in
        // the section do not run.
        for (Object child : sectionParameters.getChildren())
        {
            Element actionParameters = (Element) child;
            // The element's tag name is the lookup key; for example a child named script is served
            // by the "script" entry, which maps to ScriptAction.
            AbstractAction action = produceAction(actionParameters.getName());
            action.initialize(actionParameters, utilities);
            action.doWork();
        }

    }

    /**
     * create the action by the given type
     * 
     * @param actionName -
     *            type of action
     * @return AbstractAction instance matching to the action name
     * @throws PssInternalException
     */
    public static AbstractAction produceAction(String actionName) throws PssInternalException
    {
        if (m_actionsFactory == null)
        {
            fillFactory();
        }
        return m_actionsFactory.getClassInstance(actionName, true);
    }

    /**
     * fill factory with action classes
     */
    private static void fillFactory()
    {
        ClassesTable<AbstractAction> actionsFactory = new ClassesTable<AbstractAction>();

        Class c = packagesActionClass;
        if (c == null)
        {
        	// The component type of an empty PackagesAction array is the PackagesAction class
        	// itself.
        	c = (new PackagesAction[0]).getClass().getComponentType();
        	packagesActionClass = c;
        }
        actionsFactory.addClassHandler("packages", c);
        
        c = actionItemActionClass;
        if (c == null)
        {
        	c = (new ActionItemAction[0]).getClass().getComponentType();
        	actionItemActionClass = c;
        }
        actionsFactory.addClassHandler("action-item", c);

        c = scriptActionClass;
        if (c == null)
        {
        	c = (new ScriptAction[0]).getClass().getComponentType();
        	scriptActionClass = c;
        }
        actionsFactory.addClassHandler("script", c);       

        c = stopAgentsActionClass;
        if (c == null)
        {
        	c = (new StopAgentsAction[0]).getClass().getComponentType();
        	stopAgentsActionClass= c;
        }
        actionsFactory.addClassHandler("stop-agents", c);

        c = startAgentsActionClass;
        if (c == null)
        {
        	c = (new StartAgentsAction[0]).getClass().getComponentType();
        	startAgentsActionClass= c;
        }
        actionsFactory.addClassHandler("start-agents", c);        
        
        // Assigned only after all five names are registered. If two threads race through
        // fillFactory, each builds an equal table and the last assignment wins.
        m_actionsFactory = actionsFactory;
    }

    /**
     * @see com.sydalia.shared.util.update.InterfaceUpdateClass#getDiskSpaceRequirements(com.sydalia.shared.util.update.InterfaceUpdateClassUtilities)
     */
    public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException
    {
        // Disk-space needs come from the utilities' standard calculation, independent of the
        // configured actions.
        return utilities.diskSpaceStandard();
    }

}
