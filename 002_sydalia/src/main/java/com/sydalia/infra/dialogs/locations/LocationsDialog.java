/*
 * Handles location definitions whose rules are IP ranges, on top of the shared DialogsMain flow.
 * Before the inherited setDefinition runs, each old and new rule parameter set gets numeric copies
 * of its start and end addresses. The overridden hooks for validation, deletion, loading and
 * translation cleanup can then work with these numeric ranges. Permission is checked first against
 * the IN technology and then against the web technology. Rule translations are removed per proxy
 * through a cached Class lookup.
 */
package com.sydalia.infra.dialogs.locations;

import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.dialogs.DialogsMain;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;

public class LocationsDialog extends DialogsMain implements ServerClassInterface {
    public static final String SERVICE_ID = "in-locations";

    /**
     * Cached Class of DbLocationRule, filled on the first call to deleteRuleTranslation and reused
     * afterwards; the field is not synchronized, so concurrent first calls may each compute it,
     * with the same result.
     */
    private static Class dbLocationRuleClass;

    /**
     * Fills the inherited query-name fields with the location queries and names the
     * predefined-query file and the logger.
     */
    public LocationsDialog() {
        deleteDefPDQ = new String[] {"IS-delete-locations"};
        deleteRuleByDefIdPDQ = "IS-delete-locations-rule-by-def-id";
        deleteRuleByRuleIdPDQ = "IS-delete-locations-rule-by-rule-id";
        getDefListPDQ = "IS-locations-definitions-list";
        getRulesListPDQ = "IS-locations-rules-list";
        insertDefPDQ = new String[] {"IS-locations-set-def"}; 
        insertRulePDQ = "IS-locations-set-rule";
        updateDefPDQ = new String[] {"IS-locations-def-update"};
        updateRulePDQ = "IS-locations-rule-update";
        predefinedFileName = "in_loc_predefined_queries.xml";
        loggerName = "com.sydalia.dialogs";
    }

    /**
     * Adds numeric forms of every IP in the request's rules/old and rules/new parameter sets, then
     * hands the enlarged XML to the inherited setDefinition. A missing rules, old or new element,
     * or a parameter without a name attribute, raises a NullPointerException, which is turned into
     * an InfraException about XML validation.
     */
    public Document setDefinition(Element queries) throws PssInternalException {
    	try {
	        ListIterator oldParamIterator = queries.getChild("rules").getChild("old").getChildren().listIterator();
	        ListIterator newParamIterator = queries.getChild("rules").getChild("new").getChildren().listIterator();
	
	        while (oldParamIterator.hasNext()) {
	            addLongIpToParam((Element) oldParamIterator.next());
	        }
	        while (newParamIterator.hasNext()) {
	            addLongIpToParam((Element) newParamIterator.next());
	        }
    	}catch(NullPointerException e){
    		
    		// meaning an invalid input was given
    		throw new InfraException(null, "An error occurred while reading the XML request. Check the XML validation."); 
    	}

        return super.setDefinition(queries);
    }

    /**
     * Rejects a name already used by a different definition. If the stored definition named HQ has
     * id 5 and the request carries id 7, error 11132 is raised with entity_name Location and name
     * HQ. Id 5 in the request passes, so a definition can keep its own name on update. A request
     * without a name skips the check.
     */
    protected void validateDefinition(Element definition) throws PssInternalException {
        String definitionName = getDefinitionName(definition);
        String definitionId = null;
        if (definitionName != null) {
            definitionId = getDefinitionId(definition);

            DbLocationDefinition dbDefinition = DbLocationDefinition.loadByName(definitionName, false);

            if ((dbDefinition != null) && (dbDefinition.getId() != Integer.valueOf(definitionId).intValue())) {
                PssInternalException e = new InfraException(null, "Duplicate name");
        
                e.setErrorNumber(11132);
                e.setParameter("entity_name", "Location");
                e.setParameter("name", definitionName);
               
                throw e;
            }
        }
    }  

    /**
     * Requires a non-empty proxy alias and raises error 11145 otherwise. An alias that matches no
     * proxy leaves proxyId at -1, and the ranges are still checked. Each rule's numeric bounds
     * value3/value4, added by setDefinition, and its textual bounds value1/value2 go to
     * DbLocationDefinitions.validateIpRange. A failure there is rethrown as an InfraException with
     * the same message.
     */
    protected void validateDefinitionRule(Element definition, Element rules) throws PssInternalException {
        String definitionProxy = getDefinitionProxyAlias(definition);
        String definitionId = getDefinitionId(definition);
        int proxyId = -1;
        if (!(definitionProxy==null || "".equals(definitionProxy))){
            DbProxy proxy = DbProxy.loadByAlias(definitionProxy, false);
            if(proxy != null){
                proxyId = proxy.getId();
            }
            List<Parameters> definitionRulesParameters = getDefinitionRulesParameters(rules);
            if (definitionRulesParameters.size() > 0) {
                for (Parameters ruleParameters : definitionRulesParameters) {
			    	Long rangeStart = ruleParameters.getParameterValueAsLong("value3", true);
			    	Long rangeEnd = ruleParameters.getParameterValueAsLong("value4", true);
                    String ipRangeStart = ruleParameters.getParameterValue("value1", true);
                    String ipRangeEnd = ruleParameters.getParameterValue("value2", true);
                    try {
                        DbLocationDefinitions.validateIpRange(Integer.valueOf(definitionId), proxyId, rangeStart, rangeEnd, ipRangeStart, ipRangeEnd);
    				} catch (PssInternalException e) {
    					throw new InfraException(e, e.getMessage());
    				}
                }
            }
        }else{
        	InfraException e = new InfraException(null, "Node is required");
        	e.setErrorNumber(11145);
        	throw e;
        }
    }

    /**
     * Each child must be named value1 or value2. value1 yields a sibling value3 and value2 a
     * sibling value4, holding DialogsUtils.convertIpToLong of the address. Any other name throws,
     * so the element must not already contain value3/value4 when this runs.
     */
    private void addLongIpToParam(Element parametersElm) throws PssInternalException {
        List parametersList = parametersElm.getChildren();

        List<Element> additionalParameters = new ArrayList<Element>();

        Element paramElm = null;

        for (int i=0; i<parametersList.size(); i++) {
            paramElm = null;

            Element tmpElm = (Element)parametersList.get(i);

            if(tmpElm.getAttributeValue("name").compareTo("value1")==0){
                paramElm = new Element("parameter").setAttribute("name", "value3");
            }else if(tmpElm.getAttributeValue("name").compareTo("value2")==0){
                paramElm = new Element("parameter").setAttribute("name", "value4");
            }else{
                
                throw new InfraException(null, "Invalid XML element: "+tmpElm.getAttributeValue("name"));
            }

            long longIp = DialogsUtils.convertIpToLong(tmpElm.getAttributeValue("value"));

            paramElm.setAttribute("value", String.valueOf(longIp));
            additionalParameters.add(paramElm);
        }
        // The new elements are appended only after the loop because getChildren returns JDOM's
        // live child list. Adding them inside the loop would grow parametersList, and the loop
        // would then reach value3 and throw.
        parametersElm.addContent(additionalParameters);
    }

    protected void deleteOldDefinition(String oldDefinitionId) throws PssInternalException {
        DbLocationDefinition location = new DbLocationDefinition(Integer.valueOf(oldDefinitionId).intValue(), true);
        location.deleteDefinition();
    }

    protected DbDefinition getSavedDefinition(int defId) throws PssInternalException {
        return DbLocationDefinition.loadById(defId, true);
    }
    
    /**
     * Reads login-user-id from the request and requires ADMINISTRATE/EXECUTE on technology IN,
     * falling back to the web technology code; if the user has neither, error 17859 is raised.
     */
    protected void verifyPermissions(Element xml) throws PssInternalException {
        Permission permission = PermissionsFactory.produce(PermissionTypes.ADMINISTRATE.toString(), PermissionOperations.EXECUTE.toString());
        int userId = XmlUtility.getChildTextMandatoryAsInt(xml, "login-user-id");

        User user = User.loadById(userId);

        boolean permitted = user.checkPermission(ResourcesFactory.produce("TECHNOLOGY", "IN"), true, permission);

        if (!permitted)
        	permitted = user.checkPermission(ResourcesFactory.produce("TECHNOLOGY", RegisteredProductWeb.TECHNOLOGY_WEB.getCode()), true, permission);

        if (!permitted)
            throw new InfraException(17859, "No permissions");
    }

	protected String getInformerMode() throws PssInternalException {
		return "LOCATIONS_UPDATE";
	}
	
    protected void deleteTranslations(int defId) throws PssInternalException {
        DbLocationDefinition dbLocationDefinition = DbLocationDefinition.loadById(defId, true);
        dbLocationDefinition.deleteTranslations(null, null);
    }

	/**
	 * deletes the translations of a location rule on every proxy
	 */
    protected void deleteRuleTranslation(int ruleId) throws PssInternalException {
        DbProxies dbProxies = DbProxies.loadAll(false);
        for (DbProxy dbProxy : dbProxies) {
            // Resolves the Class once from the component type of a one-element DbLocationRule
            // array and keeps it in the static field.
            Class c = dbLocationRuleClass;
        	if (c == null) {
        		c = dbLocationRuleClass = (new DbLocationRule[1]).getClass().getComponentType();	
        	}

            // The simple name of DbLocationRule, obtained through the retroweaver helper, is the
            // type key passed to DbProxyTranslatedId.load; a proxy with no entry for this rule is
            // skipped.
            DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.load(dbProxy, ruleId, net.sourceforge.retroweaver.runtime.java.lang.Class_.getSimpleName(c), false);
            if (dbProxyTranslatedId != null) {
                dbProxyTranslatedId.delete();
            }
        }
    }
}
