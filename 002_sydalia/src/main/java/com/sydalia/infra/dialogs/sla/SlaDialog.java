/*
 * Base dialog for SLA definitions, whose query names and predefined query file are set by each
 * subclass constructor. It builds the GUI constants screen from three tab directories and
 * validates each rule against its definition's proxy, technology, SLA type, activity type and
 * entity. It checks the administrate-execute permission before a delete, and removes stored
 * definitions and their per-proxy translations.
 */
package com.sydalia.infra.dialogs.sla;

import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.dialogs.NewFormatDialog;
import com.sydalia.infra.dialogs.utils.DialogsErr;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.parameters.Parameters;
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
 *  Base class for SLA dialogs.
 *	Inherited by Availability SLA and By Performance SLA  dialogs.
 * 
 */
public class SlaDialog extends NewFormatDialog {

	/**
	 * Static, so every SLA dialog shares it, and each getGuiConstants call replaces it; no other
	 * method here uses it.
	 */
	private static Logger logger;

	/**
	 * Constructor for SlaDialog.
	 */
	SlaDialog() {
		// Package-private, so only classes in this package, such as the two SLA subclasses, can
		// create one.
		super();
	}
	
	/**
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#getGuiConstants(int)
	 */
	protected Document getGuiConstants(int userLocaleId) throws PssInternalException {
		logger = LogService.loadLogger(loggerName, null, "IN", "FP", null, null, false, null);
		
	    // create the root xml element
         Element screenElm = new Element("SCREEN");
         // One child per tab is added in the order availability, service time, response time, and
         // each tab's constants come from its own directory.
         screenElm.setAttribute("name", "SLA");
         
         // Add availability tab constants
         screenElm.addContent(getTab("AVAILABILITY","./products/i3fp/dialogs/etc/sla/availability/"));
         // Add service tab constants
         screenElm.addContent(getTab("SERVICE_TIME","./products/i3fp/dialogs/etc/sla/service/"));
         // Add response tab constants
         screenElm.addContent(getTab("RESPONSE_TIME","./products/i3fp/dialogs/etc/sla/response/"));
         
      // Add the relevant constants
        logger.fine(" GUI SLA constants : ",new Object[] {screenElm});
         // The full screen is logged before selectRelevantConstants filters it with the user's
         // locale id; the result precedes the no-error status in the response.
         responseElm.addContent(selectRelevantConstants(screenElm, userLocaleId));
         
         // add ok status
         responseElm.addContent(new DialogsErr().getNoError());
         return new Document(responseElm);
 	}
	
	/**
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#validateDefinition(Element)
	 */
	protected void validateDefinition(Element definitionElement) throws PssInternalException {
		//no need to do definition validation
	}

	/**
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#validateDefinitionRule(Element, Element)
	 */
	protected void validateDefinitionRule(Element defElement, Element defRuleElement) throws PssInternalException {
		// validate each definition rule
		
		String alias = getDefinitionProxyAlias(defElement);
		String id = getDefinitionId(defElement);
		// These five values come from the definition element and are passed unchanged into each
		// rule's validation below.
		String techn = getDefinitionParameter(defElement, "technology");
		String sla = getDefinitionParameter(defElement, "sla_type");
		String type = getDefinitionParameter(defElement, "activity_type");
		String entity = getDefinitionParameter(defElement, "entity");
		
		// It stays -1 when the alias matches no stored proxy, and validation then runs with -1
		// instead of failing.
		int proxyId = -1;
		if ((alias != null) &&(!"".equals(alias)) ) {
		    DbProxy p = DbProxy.loadByAlias(alias, false);
		    if(p!=null)proxyId = p.getId();
		    
		}else {
		    // A null or empty alias is rejected with error number 11145 before any rule is
		    // checked.
		    Exception err = new InfraException(null, "Node is required");
		    ((InfraException) err).setErrorNumber(11145);
		    throw (InfraException)err;
		}
        
		
		List defRules = getDefinitionRulesParameters(defRuleElement); //extract all the rule parameters for each rule in to seperate Parameters object
		if (defRules.size() > 0) {
			for (Iterator iter = defRules.iterator(); iter.hasNext();) {
				Parameters element = (Parameters) iter.next();
				String name= element.getParameterValue("value1", true);
				try {
				    // The id must parse as an integer, otherwise Integer.valueOf throws
				    // NumberFormatException, which is not caught here.
				    DbSlaDefinitions.validateRule(Integer.valueOf(id), proxyId, entity, techn, sla, type, name);
				}catch (PssInternalException e) {
				    // The first invalid rule ends the loop, and its message is kept in the
				    // InfraException.
				    throw new InfraException(e, e.getMessage());
				}  
				
			}
		}
	}

	/**
	 * A definition is deleted once the user holds the administrate-execute permission on its stored
	 * technology, as a save of it needs.
	 */
	protected void verifyDeletePermissions(Element queries) throws PssInternalException {
		String id = DialogsUtils.initPropery(queries.getChild("predefined-request").getChild("parameters").getChildren("parameter")).get("id");
		// The technology is read from the stored definition rather than the request, so the check
		// uses the saved value.
		DbSlaDefinition sla = DbSlaDefinition.loadById(Integer.parseInt(id), true);
		// The user id is read as an int from the mandatory login-user-id child.
		new UserPermissionsManager(XmlUtility.getChildTextMandatoryAsInt(queries, "login-user-id")).verifyPermission(
				UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, sla.getTechnologyCode(), UserPermissionsManager.ADMINISTRATE_EXECUTE);
	}

	/**
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#deleteOldDefinition(String)
	 */
	protected void deleteOldDefinition(String defId) throws PssInternalException {
		// The defId string must hold an integer, since it is parsed for the constructor.
		DbSlaDefinition sla = new DbSlaDefinition((Integer.valueOf(defId).intValue()), true);
		sla.deleteDefinition();
	}

	/**
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#getSavedDefinition(int)
	 */
	protected DbDefinition getSavedDefinition(int defId) throws PssInternalException {
		return DbSlaDefinition.loadById(defId, true);
	}

	/**
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#getInformerMode()
	 */
	protected String getInformerMode() throws PssInternalException {
		// Both SLA dialogs return this mode, since neither subclass overrides it.
		return "SLA_UPDATE";
	}

	/**
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#deleteTranslations(int)
	 */
	public void deleteTranslations(int defId) throws PssInternalException {
	    // delete all the definition rules traslations 
	    DbProxies allProxies = DbProxies.loadAll(false);
	    DbSlaDefinition dbSlaDefinition = DbSlaDefinition.loadById(defId, true);
	    // All proxies are passed so that translations on any of them are removed.
	    dbSlaDefinition.deleteTranslations(allProxies,null);
	}

	/**
	 * @see com.sydalia.infra.dialogs.NewFormatDialog#deleteRuleTranslation(int)
	 */
	protected void deleteRuleTranslation(int ruleId) throws PssInternalException {
	    for (DbProxy dbProxy : DbProxies.loadAll(false)) {
	        // A translation is keyed by proxy, rule id and the simple class name of DbSlaRule.
	        DbProxyTranslatedId dbProxyTranslatedId =DbProxyTranslatedId.load(
					dbProxy,
					ruleId,
					DbSlaRule.class.getSimpleName(),
					false);
	        // Proxies that hold no translation for this rule are skipped.
	        if(dbProxyTranslatedId !=null)dbProxyTranslatedId.delete();
	    }
	}
}
