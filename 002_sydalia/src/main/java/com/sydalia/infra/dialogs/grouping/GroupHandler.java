/*
 * Creates, edits or deletes a group definition and its rules for one technology, on behalf of a
 * sending proxy whose ids are translated to main ids. realDoWork stores the proxy, parameters,
 * technology and permission manager in fields and checks administrate-execute permission before
 * handleRequest dispatches on the action type. A save with no group id creates a definition,
 * returns its proxy-side id and name, and asks the proxy to copy grouping files. A save with an id
 * edits it, and delete removes it. Every path, failed or not, ends by syncing all proxies, and the
 * other methods depend on realDoWork having filled the fields first.
 */
package com.sydalia.infra.dialogs.grouping;

import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.sync.SyncProxy;

import java.util.ArrayList;

import org.jdom.Element;

public class GroupHandler extends MainRedirectedRequest {

	public static final String REQUEST_TYPE = "in-group-handler";
	private static final String ACTION_TYPE = "type";
	private static final String ACTION_SAVE = "save";
	private static final String ACTION_DELETE = "delete";
	private static final String GROUP_NAME = "group-name";
	private static final String GROUP_ID = "group-id";
	private static final String GROUP_RULE = "group-rule";
	private static final String RULE_ID = "rule-id";
	private static final String FOR_SLA = "for-sla";
	private static final String FOR_VOLUME = "for-volume";
	private static final String CUSTOM1 = "custom1";
	private static final String CUSTOM2 = "custom2";
	private static final String CUSTOM3 = "custom3";
	private static final String DEFAULT_NAME = "BT";
	/**
	 * Set once per request in realDoWork and then read by every helper, so no helper may run
	 * before it.
	 */
	private Parameters m_parameters;
	private String m_technology;
	private int m_sendingProxyId;
	private DbProxy m_sendingProxy;
	private UserPermissionsManager m_permissionsManager;

	@Override
	protected void realDoWork(final int sendingProxyId, final Element request, final Element response) throws PssInternalException {
		m_sendingProxyId = sendingProxyId;
		m_sendingProxy = DbProxy.loadById(m_sendingProxyId, true);
		m_parameters = ParametersXml.produce(request);
		m_technology = m_parameters.getParameterValue("GROUP_SOURCE", true);
		m_permissionsManager = new UserPermissionsManager(request);
		// Checks the technology named in GROUP_SOURCE; edit and delete also check the stored
		// group's own technology through verifyGroupPermission.
		m_permissionsManager.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, m_technology,
				new Permission[] { UserPermissionsManager.ADMINISTRATE_EXECUTE });

		handleRequest(response);
		
	}

	private void handleRequest(final Element response) throws PssInternalException {
		try {
			// The type is required; a value other than save or delete performs no action, but the
			// sync in the finally block still runs.
			final String type = m_parameters.getParameterValue(ACTION_TYPE, true);

			if (type.equals(ACTION_SAVE)) {
				handleAddOrEdit(response);
			}

			if (type.equals(ACTION_DELETE)) {
				deleteGroup();
			}

		} finally {
			// Runs even when an action throws, so proxies are resynced after failed attempts as
			// well.
			SyncProxy.syncToAllProxies(false, true, true);
		}
	}

	private void copySyncFiles() throws PssInternalException {
		// Sends a copy-grouping-files request carrying the technology to the in-sync-handler at
		// the sending proxy's path.
		final Requestor requestor = new Requestor("in-sync-handler", "/proxy/" + m_sendingProxyId);
		final Element data = new Element("request");
		data.addContent(new Element("technology").setText(m_technology));
		requestor.addRequest("copy-grouping-files", data);
		requestor.sendRequests();
	}

	private void handleAddOrEdit(final Element response) throws PssInternalException {

		final String proxyGroupId = m_parameters.getParameterValue(GROUP_ID, false);
		// A missing or empty group id means a new group.
		if ((proxyGroupId == null) || (proxyGroupId.equals(""))) {
			addGroup(response);
			// Only creation triggers the file copy; edits rely on the sync alone.
			copySyncFiles();
		} else {
			editGroup();
		}
	}

	private void editGroup() throws PssInternalException {

		final int proxyGroupId = m_parameters.getParameterValueAsInteger(GROUP_ID, true);
		// The proxy sends its own id, which is mapped to the main id stored for DbGroupDefinition.
		final int groupId = translateId(proxyGroupId, DbGroupDefinition.class.getSimpleName());

		final DbGroupDefinition editGroupDefinition = DbGroupDefinition.loadById(groupId, true);
		verifyGroupPermission(editGroupDefinition);
		final String groupName = m_parameters.getParameterValue(GROUP_NAME, true);

		final DbGroupDefinition exsitGroupDefinition = DbGroupDefinition.loadByName(groupName, false);
		// A name clash is an error only when it belongs to another group, so saving a group under
		// its current name succeeds.
		if ((exsitGroupDefinition != null) && (editGroupDefinition.getId() != exsitGroupDefinition.getId())) {
			throw getDuplicateGroup(groupName);
		}
		editGroupDefinition.setName(groupName);
		addRules(editGroupDefinition);
		// Called after addRules has saved the definition and its rules.
		editGroupDefinition.updateTranslations(null);
		
	}

	private void deleteGroup() throws PssInternalException {
		final int proxyGroupId = m_parameters.getParameterValueAsInteger(GROUP_ID, true);
		final int groupId = translateId(proxyGroupId, DbGroupDefinition.class.getSimpleName());
		final DbGroupDefinition dbGroupDefinition = DbGroupDefinition.loadById(groupId, true);
		verifyGroupPermission(dbGroupDefinition);
		dbGroupDefinition.deleteDefinition();
	}

	private void addGroup(final Element response) throws PssInternalException {
		final String groupName = m_parameters.getParameterValue(GROUP_NAME, false);
		// The name is optional here; the duplicate check runs only when one is given.
		if ((groupName != null) && (DbGroupDefinition.loadByName(groupName, false) != null)) {
			throw getDuplicateGroup(groupName);
		}

		final String entity = m_parameters.getParameterValue("GROUP_ENTITY", true);

		final DbGroupDefinition dbGroupDefinition = new DbGroupDefinition();

		String validGroupName = groupName;
		if (validGroupName == null) {
			// Falls back to DEFAULT_NAME followed by the id the new, unsaved definition reports,
			// for example "BT" plus 57 gives "BT57".
			validGroupName = DEFAULT_NAME + dbGroupDefinition.getId();
		}

		dbGroupDefinition.setTechnology(m_technology);
		dbGroupDefinition.setProxyId(m_sendingProxyId);
		dbGroupDefinition.setEntity(entity);
		dbGroupDefinition.setName(validGroupName);

		// validations
		m_parameters.getParameter(GROUP_RULE, true);
		addRules(dbGroupDefinition);

		dbGroupDefinition.updateTranslations(null);
		// Looks up the proxy-side id created for the new definition so the proxy can refer to it
		// in later edit or delete requests.
		final int proxyId = DbProxyTranslatedId.load(m_sendingProxy, dbGroupDefinition.getId(), DbGroupDefinition.class.getSimpleName(),
				true).getIdProxy();
		response.addContent(new Element("parameter").setAttribute("id", GROUP_ID).setText(String.valueOf(proxyId)));
		response.addContent(new Element("parameter").setAttribute("id", GROUP_NAME).setText(validGroupName));
	}

	private PssInternalException getDuplicateGroup(final String groupName) {
		// Error 11132 carries the entity kind and the clashing name as parameters.
		final PssInternalException e = new InfraException(11132,
				"Duplicate name");
		e.setParameter("entity_name", "Group");
		e.setParameter("name", groupName);
		return e;
	}

	private void addRules(final DbGroupDefinition dbGroupDefinition) throws PssInternalException {

		// Each sub-parameter of the complex group-rule parameter describes one rule.
		final ComplexParameter complexParameter = m_parameters.getParameterVerifyComplex(GROUP_RULE, true);

		final ArrayList<Integer> rulesIds = new ArrayList<Integer>();
		final ArrayList<DbGroupRule> rules = new ArrayList<DbGroupRule>();
		final ArrayList<String> ruleNames = new ArrayList<String>();
		for (ComplexSubParameter parameter : complexParameter.getSubParameters()) {
            String rulePattern = parameter.getAttributeValue(GROUP_RULE, true);
			// '*' wildcards are stored as '%'
			rulePattern = rulePattern.replace('*', '%');
			// Validation runs before the duplicate check, so repeated patterns are validated too.
			DbGroupDefinitions.validateRule(dbGroupDefinition.getId(), m_sendingProxyId, dbGroupDefinition.getEntity(),
					dbGroupDefinition.getTechnology(), rulePattern);
			// Duplicates are compared after the wildcard conversion, so "a*" and "a%" collapse
			// into one rule and the first one's attributes win.
			if (ruleNames.contains(rulePattern)) {
				continue;
			}

			ruleNames.add(rulePattern);

			final DbGroupRules definitionRules = DbGroupRules.loadByDefinitionId(dbGroupDefinition.getId(), true);

			final DbGroupRule dbGroupRule = getGroupRule(parameter, definitionRules, rulesIds);

			updateRule(dbGroupRule, parameter, dbGroupDefinition, rulePattern);
			rules.add(dbGroupRule);
		}
		// rulesIds holds only the main ids of existing rules matched in this request; every other
		// stored rule of the definition is deleted before the definition and the kept or new rules
		// are saved.
		removeRules(rulesIds, dbGroupDefinition);

		// The definition is saved first, then each collected rule.
		dbGroupDefinition.addOrUpdate();
		for (final DbGroupRule dbGroupRule : rules) {
			dbGroupRule.addOrUpdate();
		}
	}

	private void updateRule(final DbGroupRule dbGroupRule, ComplexSubParameter parameter, final DbGroupDefinition dbGroupDefinition,
			final String rulePattern) throws PssInternalException {

		dbGroupRule.setDefinitionId(dbGroupDefinition.getId());
		dbGroupRule.setRule(rulePattern);
		// Boolean.parseBoolean yields true only for "true" in any case; any other value gives
		// false.
		dbGroupRule.setRuleForSla(Boolean.parseBoolean(parameter.getAttributeValue(FOR_SLA,true)));
		dbGroupRule.setRuleForVolume(Boolean.parseBoolean(parameter.getAttributeValue(FOR_VOLUME,true)));
		String custom = parameter.getAttributeValue(CUSTOM1, false);
		// All three custom values are cleared first, so an omitted or empty attribute removes a
		// previously stored value.
		dbGroupRule.setRuleCustom1(null);
		dbGroupRule.setRuleCustom2(null);
		dbGroupRule.setRuleCustom3(null);
		if ((custom != null) && (custom.length() > 0)) {
			// Double.valueOf throws NumberFormatException for non-numeric text.
			dbGroupRule.setRuleCustom1(Double.valueOf(custom));
		}
		custom = parameter.getAttributeValue(CUSTOM2, false);
		if ((custom != null) && (custom.length() > 0)) {
			dbGroupRule.setRuleCustom2(Double.valueOf(custom));
		}
		custom = parameter.getAttributeValue(CUSTOM3, false);
		if ((custom != null) && (custom.length() > 0)) {
			dbGroupRule.setRuleCustom3(Double.valueOf(custom));
		}
		// The rule type is derived from the converted pattern, after '*' has become '%'.
		dbGroupRule.setRuleType(DialogsUtils.isRegExp(rulePattern));
	}

	private void removeRules(final ArrayList<Integer> rulesIds, final DbGroupDefinition dbGroupDefinition) throws PssInternalException {
		// Loaded again here, so the list reflects the rules as stored before the definition and
		// new rules are saved.
		for (final DbGroupRule groupRule : DbGroupRules.loadByDefinitionId(dbGroupDefinition.getId(), false)) {
			deleteRuleIfNotInList(groupRule, rulesIds);
		}
	}

	private void deleteRuleIfNotInList(final DbGroupRule groupRule, final ArrayList<Integer> rulesIds) throws PssInternalException {
		// The rule is kept when its id is in the list and deleted otherwise.
		for (Integer ruleId : rulesIds) {
			if (ruleId.equals(groupRule.getId())) {
				return;
			}
		}
		groupRule.delete();
	}

	private int translateId(final int idInProxy, final String entityType) throws PssInternalException {
		// Maps an id sent by the proxy to the main id for the given entity type name.
		return DbProxyTranslatedId.loadByProxyAndProxyId(m_sendingProxy, idInProxy, entityType, true).getIdMain();
	}

	private void verifyGroupPermission(final DbGroupDefinition dbGroupDefinition) throws PssInternalException {
		// Uses the group's stored technology, which can differ from the GROUP_SOURCE checked in
		// realDoWork.
		m_permissionsManager.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, dbGroupDefinition.getTechnology(),
				new Permission[] { UserPermissionsManager.ADMINISTRATE_EXECUTE });
	}

	private DbGroupRule getGroupRule(final ComplexSubParameter parameter, final DbGroupRules dbGroupRules, final ArrayList<Integer> rulesIds)
			throws PssInternalException {

		final String ruleId = parameter.getAttributeValue(RULE_ID, false);

		// A missing, empty or whitespace-only rule id means a new rule.
		final boolean ruleIdNotNull = ((ruleId != null) && (!ruleId.trim().equals("")));

		if (ruleIdNotNull) {
			final int intValue = Integer.valueOf(ruleId);
			// The proxy's rule id is translated to the main id before it is matched against this
			// definition's rules.
			final int mainId = translateId(intValue, DbGroupRule.class.getSimpleName());

			// If the translated id belongs to no rule of this definition, a new rule is returned
			// and the id is not recorded, so it cannot keep a rule from being deleted.
			for (final DbGroupRule dbGroupRule : dbGroupRules) {
				if (mainId == dbGroupRule.getId()) {
					rulesIds.add(mainId);
					return dbGroupRule;
				}
			}
		}
		return new DbGroupRule();
	}

	/**
	 * Identifies which requests are routed to this handler.
	 */
	protected String getRequestType() {
		return REQUEST_TYPE;
	}
	
	/**
	 * The service id under which this handler is registered.
	 */
	protected String getServiceId() {
		return "in-infra-handler";		
	}
}
