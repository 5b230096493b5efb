/*
 * Filters a dialog's GUI-constants tree down to the technologies a given user may see, for
 * subclasses of DialogsMain. selectRelevantConstants copies the SCREEN and tab skeleton and calls
 * isTechnologyEnabled for each technology element under a tab. That method checks the
 * ADMINISTRATE_VIEW permission, then runs the GetInstancesByInstallAndTech predefined query for
 * the agents listed under SERVER_SIDE_DATA; an ALL_OF group goes to areAllTheAgentsConnected.
 * getTab builds the TAB elements from a directory of XML files. The logger field is set inside
 * selectRelevantConstants and used by isTechnologyEnabled, so the latter runs only from the
 * former.
 */
package com.sydalia.infra.dialogs;

import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This class extends the <DialogsMain> class and is the superclass for
 * all the dialog handlers that require new format gui constants file.
 */
 
public abstract class NewFormatDialog extends DialogsMain
{
    /**
     * Reloaded on each selectRelevantConstants call and null until the first call.
     */
    private Logger logger;

    protected Element selectRelevantConstants(Element constants, int userId) throws PssInternalException
    {
        
        logger = LogService.loadLogger(loggerName,null,"IN", "FP",null,null,false,null);
    
        // The output is a new tree. The input is only read, and enabled technology elements are
        // cloned into the output.
        Element guiFields = new Element("SCREEN");
        String name = constants.getAttributeValue("name");
        guiFields.setAttribute("name", name);
        List<?> tabs = constants.getChildren();
        Iterator<?> slaIterator = tabs.iterator();
        while(slaIterator.hasNext())
        {
            Element tab = (Element) slaIterator.next();
            Element guiSla = new Element(tab.getName());
            guiSla.setAttribute("name", tab.getAttributeValue("name"));
            List<?> technologyTypes = tab.getChildren();
            Iterator<?> technologyIterator = technologyTypes.iterator();
            while(technologyIterator.hasNext())
            {
                Element technology = (Element) technologyIterator.next();
                Element relevantAgents = technology.getChild("SERVER_SIDE_DATA");
                logger.fine("relevant agents : ", new Object[]{relevantAgents});
                // The SERVER_SIDE_DATA child may be absent, and isTechnologyEnabled then treats
                // the technology as having no matching agent.
                boolean isEnabled = isTechnologyEnabled(technology.getAttributeValue("type"), relevantAgents, userId);
                if(isEnabled)
                {
                    guiSla.addContent((Element)technology.clone());
                }
            }
            // Every tab is kept, even when none of its technologies pass, so the output has as
            // many tabs as the input.
            guiFields.addContent(guiSla);
        }
        return guiFields;
    }
    
    private boolean isTechnologyEnabled(String technology, Element agents, int userId) throws PssInternalException
    {
        logger.fine(new StringBuffer().append("technology : ").append(technology).toString());

        // Permission is checked before the agents, so a user without ADMINISTRATE_VIEW on the
        // technology gets false without any query being run.
        User user = User.loadById(userId);
        if (!user.hasPermission(UserPermissionsManager.ADMINISTRATE_VIEW, ResourceTypeTechnology.getInstance().getResourceById(technology)))
        {
            return false;
        }

        String queryName = "GetInstancesByInstallAndTech";
        String queryFile = "in_in_predefined_queries.xml";
        Parameters queryParameters = new Parameters();
        boolean isSlaEnabled = false;
        if (agents == null)
        {
            return false;
        }
        List<?> agentTypes = agents.getChildren();
        Iterator<?> agentIterator = agentTypes.iterator();
        // tech_code is set once, while product_code and installation_code are overwritten for each
        // agent, so one Parameters object serves the whole loop.
        queryParameters.setParameter("tech_code", technology);

        // The loop stops at the first entry that succeeds. With SERVER_SIDE_DATA holding [A,
        // ALL_OF(B,C)], a row for A means the ALL_OF group is never queried. No children means
        // false.
        while((isSlaEnabled == false) && (agentIterator.hasNext()==true))
        {
            Element agent = (Element)agentIterator.next();
            if(agent.getName().equals("ALL_OF"))
            {
                isSlaEnabled = areAllTheAgentsConnected(technology,agent);
            }
            else
            {
                // set the parameters
                queryParameters.setParameter("product_code", agent.getAttributeValue("product"));
                queryParameters.setParameter("installation_code",agent.getAttributeValue("installation"));
                // run the query
                try
                {
                    // extract the response
                    Element result = I3DbQuery.runAndCheck(queryName, queryFile, queryParameters);
                    if (I3DbQuery.countAffectedRows(result)>0)
                    {
                        isSlaEnabled = true;
                    }
                }
                catch (Exception ex)
                {
                    // A query failure aborts the whole check instead of counting that agent as
                    // absent.
                    throw new InfraException(ex, new StringBuffer().append("Unable to run ").append(queryName).append(" (file ").append(queryFile).append(") on I3DB").toString());
                }
            }
        }

        return isSlaEnabled;
    }
    
    /**
     * Returns false at the first agent whose query gives zero rows. An ALL_OF element with no
     * children yields true.
     */
    private boolean areAllTheAgentsConnected(String technology, Element agents) throws PssInternalException
    {
        String queryName = "GetInstancesByInstallAndTech";
        String queryFile = "in_in_predefined_queries.xml";
        Parameters queryParameters = new Parameters();
        List<?> agentTypes = agents.getChildren();
        Iterator<?> agentIterator = agentTypes.iterator();
        queryParameters.setParameter("tech_code", technology);

        while(agentIterator.hasNext()==true)
        {
            Element agent = (Element)agentIterator.next();
            queryParameters.setParameter("product_code", agent.getAttributeValue("product"));
            queryParameters.setParameter("installation_code",agent.getAttributeValue("installation"));
            // run the query
            try
            {
                // extract the response
                Element result = I3DbQuery.runAndCheck(queryName, queryFile, queryParameters);
                if (I3DbQuery.countAffectedRows(result)==0)
                {
                    return false;
                }
            }
            catch (Exception ex)
            {
                throw new InfraException(ex, new StringBuffer().append("Unable to run ").append(queryName).append(" (file ").append(queryFile).append(") on I3DB").toString());
            }
        }
        return true;
    }

    /**
     * Wraps every XML element read from tabDirectory in one TAB named tabName, the shape
     * selectRelevantConstants expects under SCREEN.
     */
    protected Element getTab(String tabName, String tabDirectory) throws PssInternalException
    {
        Element tab = new Element("TAB");
        tab.setAttribute("name",tabName);
        List<Element> list = DialogsUtils.getXmlElementsInDirectory(tabDirectory);
        tab.addContent(list);
        return tab;
    }

}
