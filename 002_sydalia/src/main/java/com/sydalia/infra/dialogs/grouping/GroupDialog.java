/*
 * Handles the grouping dialog: it builds the GUI constants and saves and deletes group definitions
 * and their rules, adding grouping query names, validation and cleanup to the NewFormatDialog
 * flow. The constructor fills the inherited query-name fields. setDefinition wraps the superclass
 * save: it processes rule expressions first. Afterwards, when the request names a source
 * technology, it sends a copy-grouping-files request through I3fpsFederationRequestor, either to
 * every proxy or to the group's own proxy. Validation rejects a name already used by another group
 * and requires a proxy alias. It then checks each rule's value1 against the group's proxy, entity
 * and source.
 */
package com.sydalia.infra.dialogs.grouping;

import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.dialogs.NewFormatDialog;
import com.sydalia.infra.dialogs.utils.DialogsErr;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.main.core.I3fpsFederationRequestor;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Grouping Dialog handler.
 */
public class GroupDialog extends NewFormatDialog implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-grouping";
    
    /**
     * Static and reassigned on each getGuiConstants call, so all instances share the most recently
     * loaded logger.
     */
    private static Logger logger;
    /*
     * initialize my local variables. Gives each PDQ or file its local name to
     * be used in this dialog handler.
     */
    public GroupDialog()
    {
        // The definition delete, insert and update queries are given as arrays, while the rule
        // queries are single names, matching the inherited field types.
        deleteDefPDQ = new String[]{"IS-delete-grouping"};
        deleteRuleByDefIdPDQ = "IS-delete-grouping-rule-by-def-id";
        deleteRuleByRuleIdPDQ = "IS-delete-grouping-rule-by-rule-id";
        getDefListPDQ = "IS-grouping-definitions-list";
        getRulesListPDQ = "IS-grouping-rules-list";
        insertDefPDQ = new String[]{"IS-grouping-set-def"};
        insertRulePDQ = "IS-grouping-set-rule";
        updateDefPDQ = new String[]{"IS-grouping-def-update"};
        updateRulePDQ = "IS-grouping-rule-update";
        predefinedFileName = "in_grouping_predefined_queries.xml";
        loggerName = "com.sydalia.dialogs";
    }

    /**
     * Create the guiConstants document.
     *
     * @param userId
     * @return response document
     * @throws PssInternalException if an error occurred
     */
    protected Document getGuiConstants(int userId) throws PssInternalException
    {        
        logger = LogService.loadLogger(loggerName,null,"IN", "FP",null,null,false,null);
        Element screen = new Element("SCREEN");
        screen.setAttribute("name", "GROUPING");
        // One tab is built from every XML file in the grouping directory, then filtered for the
        // user by selectRelevantConstants.
        screen.addContent(getTab("GROUPING", "./products/i3fp/dialogs/etc/grouping/"));
        logger.fine(" GUI Grouping contants : ", new Object[]{screen});
        responseElm.addContent(selectRelevantConstants(screen, userId));
        // The no-error element is appended after the filtered screen, so it comes last in the
        // response.
        return new Document(responseElm.addContent(new DialogsErr().getNoError()));
    }

    /**
     * Follows definition/new/parameters and returns the value of the first parameter named source.
     * It returns null if any level or that parameter is absent, and setDefinition then skips the
     * file copy.
     */
    private String getTechnology(Element queries)
    {
        Element temp = queries.getChild("definition");
        if (temp == null)
        {
            return null;
        }
        temp = temp.getChild("new");
        if (temp == null)
        {
            return null;
        }
        temp = temp.getChild("parameters");
        if (temp == null)
        {
            return null;
        }
        Iterator<?> parameters = temp.getChildren("parameter").iterator();
        while (parameters.hasNext())
        {
            Element parameter = (Element) parameters.next();
            String name = parameter.getAttributeValue("name");
            if (name != null && name.equals("source"))
            {
                String tech = parameter.getAttributeValue("value");
                return tech;
            }
        }
        return null;
    }

    public Document setDefinition(Element queries) throws PssInternalException
    {
        // Runs before the superclass save, so the save works on the queries as handleRulesRegExp
        // left them.
        handleRulesRegExp(queries);
        Document result = super.setDefinition(queries);
        String tech = getTechnology(queries);
        if (tech != null)
        {
            try
            {
                // m_defId is read only after super.setDefinition has run. The loaded group's proxy
                // id then picks the target.
                DbGroupDefinition group = DbGroupDefinition.loadById(m_defId,true);
                Element data = new Element("dummy");
                data.addContent(new Element("technology").setText(tech));
                I3fpsFederationRequestor requestor = new I3fpsFederationRequestor("in-sync-handler", "copy-grouping-files", data, 30000);
                // A proxy id of -1 means the group has no specific proxy, so the request goes to
                // all proxies; otherwise only that proxy receives it.
                if (group.getProxyId()==-1)
                {
                    requestor.sendAndCheckToAll(true);
                }
                else
                {
                    requestor.sendAndCheckSpecific(group.getProxyId());
                }
            }
            catch (PssInternalException e)
            {
                SetupLogger.getLogger().warning("1000165", e);
            }
        }
        return result;
    }
    
    /**
     * Send the dialog request to the server
     *
     * @return The document parsed from the response.
     * @throws Exception
     *             if an error occurred.
     */
    protected Document sendRequest() throws Exception
    {
        return queriesBuilder.runRequestInFocal();
    }

    /**
     * Validate that the definition can be saved with the given fields. If the
     * definition cannot be saved, exception is thrown.
     *
     * @param definition
     *            Subtree for the definition.
     */
    protected void validateDefinition(Element definition) throws PssInternalException
    {
        String definitionName = getDefinitionName(definition);
        // A definition with no name skips the check. If the name "G" is stored with id 7, saving
        // id 7 passes while saving id 9 throws error 11132.
        if (definitionName!= null) // name is optional
        {
            String definitionId = getDefinitionId(definition);
            DbGroupDefinition dbDefinition = DbGroupDefinition.loadByName(definitionName, false);
            if (dbDefinition != null &&
                    dbDefinition.getId()!= Integer.valueOf(definitionId).intValue())
            {
                PssInternalException e = new InfraException(null, "Duplicate name");
                e.setErrorNumber(11132);
                e.setParameter("entity_name", "Group");
                e.setParameter("name", definitionName);
                throw e;
            }
        }
    }

    protected void validateDefinitionRule(Element definition, Element rules) throws PssInternalException
    {
        String definitionProxy = getDefinitionProxyAlias(definition);
        String definitionId = getDefinitionId(definition);
        String definitionSource = getDefinitionParameter(definition,
                "source");
        String definitionEntity = getDefinitionParameter(definition,
                "entity");
        int proxyId = -1;
        // A null or empty proxy alias fails with error 11145. An alias that names no proxy leaves
        // proxyId at -1, and the rules are still validated.
        if ((definitionProxy != null) && (!"".equals(definitionProxy)))
        {
            DbProxy proxy = DbProxy.loadByAlias(definitionProxy, false);
            if(proxy!=null)
            {
                proxyId = proxy.getId();
            }
            List<Parameters> definitionRulesParameters = getDefinitionRulesParameters(rules);
            if (definitionRulesParameters.size() > 0)
            {
                for (Parameters ruleParameters : definitionRulesParameters)
                {
                    // Only value1 of each rule is validated. The first failing rule stops
                    // validation, and its message is kept in the rethrown InfraException.
                    String ruleValue = ruleParameters.getParameterValue("value1",true);
                    try
                    {
                        DbGroupDefinitions.validateRule(
                            Integer.valueOf(definitionId),
                            proxyId,
                            definitionEntity,
                            definitionSource,
                            ruleValue);
                    }
                    catch (PssInternalException e)
                    {
                        throw new InfraException(e, e.getMessage());
                    }
                }
            }
        }
        else
        {
            InfraException e = new InfraException(null, "Node is required");
            e.setErrorNumber(11145);
            throw e;
        }
    }

    protected void deleteOldDefinition(String oldDefinitionId) throws PssInternalException
    {
        DbGroupDefinition group = new DbGroupDefinition(Integer.valueOf(oldDefinitionId).intValue(),true);
        group.deleteDefinition();
    }

    protected DbDefinition getSavedDefinition(int defId) throws PssInternalException
    {
        return DbGroupDefinition.loadById(defId,true);
    }

    /**
     * A group is deleted once the user holds the administrate-execute permission on its stored
     * technology, as a save of it needs.
     */
    protected void verifyDeletePermissions(Element queries) throws PssInternalException
    {
        // The group id comes from the id parameter of the predefined-request element and must
        // parse as an int.
        String id = DialogsUtils.initPropery(queries.getChild("predefined-request").getChild("parameters").getChildren("parameter")).get("id");
        DbGroupDefinition group = DbGroupDefinition.loadById(Integer.parseInt(id), true);
        // The user id is read from the mandatory login-user-id child. The technology checked is
        // the one stored with the group, not one sent in the request.
        new UserPermissionsManager(XmlUtility.getChildTextMandatoryAsInt(queries, "login-user-id")).verifyPermission(
                UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, group.getTechnology(), UserPermissionsManager.ADMINISTRATE_EXECUTE);
    }

    protected String getInformerMode() throws PssInternalException
    {
        return "GROUPING_UPDATE";
    }

    protected void deleteTranslations(int defId) throws PssInternalException
    {
        DbGroupDefinition dbGroupDefinition = DbGroupDefinition.loadById(defId,true);
        dbGroupDefinition.deleteTranslations(null, null);
    }

    /**
     * Removes from every proxy the translated id stored for this rule, keyed by proxy, rule id and
     * the simple class name of DbGroupRule. Proxies with no such entry are skipped.
     */
    protected void deleteRuleTranslation(int ruleId) throws PssInternalException
    {
        for (DbProxy dbProxy : DbProxies.loadAll(false))
        {
            // The DbGroupRule class object is resolved once and cached in the static field below.
            Class<?> ruleClass = dbGroupRuleClass != null ? dbGroupRuleClass : (dbGroupRuleClass = new DbGroupRule[0].getClass().getComponentType());
            DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy, ruleId, net.sourceforge.retroweaver.runtime.java.lang.Class_.getSimpleName(ruleClass), false);
            if (dbProxyTranslatedId != null)
            {
                dbProxyTranslatedId.delete();
            }
        }
    }

    /**
     * Set lazily by deleteRuleTranslation and null until its first call.
     */
    private static Class dbGroupRuleClass;
    
}
