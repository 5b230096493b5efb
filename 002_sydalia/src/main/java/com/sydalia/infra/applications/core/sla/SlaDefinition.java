/*
 * Models one SLA definition and persists it with its rules: red, yellow and optional
 * non-responding thresholds, an optional proxy, and a list of matching rules. An instance is built
 * either from a database row, with rules added afterwards through loadRule, or from a request XML
 * element, where it is validated during construction. Thresholds are stored as integers scaled by
 * 1000 and shown with two decimals. Rules are held with "*" as the wildcard and stored with "%".
 * add, update and delete write to the database, then sync all proxies and send each proxy an
 * SLA_UPDATE notice.
 */
package com.sydalia.infra.applications.core.sla;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.infra.dialogs.DialogsConsts;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import net.sourceforge.retroweaver.runtime.java.lang.Integer_;
import net.sourceforge.retroweaver.runtime.java.lang.String_;

import org.jdom.Element;

public class SlaDefinition implements InterfaceObjectWithParameters
{
    public static final String RULE = "RULE";
    public static final String RULES = "RULES";
    public static final String RED = "RED";
    public static final String YELLOW = "YELLOW";
    /**
     * The constant's value is "NON_RESPONDING", which differs from the constant's name; XML
     * lookups and parameters use the value.
     */
    public static final String NOT_RESPONDING = "NON_RESPONDING";
    public static final String PROXY = "PROXY";
    public static final String NAME = "DEFINITION_NAME";
    public static final String ID = "ID";
    /**
     * Rules use "*" in the GUI and in m_rules, and "%" in the database; each conversion swaps one
     * for the other with replaceAll.
     */
    public static final String WILDCARD_GUI = "*";
    public static final String WILDCARD_DB = "%";
    
    private DbSlaDefinition m_definition;
    /**
     * Null means the definition applies to all proxies, which matches proxy ID -1 in the database.
     */
    private DbProxy m_proxy;
    private UiLanguage m_language;
    /**
     * Rule texts in GUI form; getParameters and toXml sort this list in place.
     */
    private LinkedList<String> m_rules;
    
    public SlaDefinition(DbSlaDefinition dbDefinition, DbProxies proxies, UiLanguage language) throws PssInternalException
    {
        m_language = language;
        m_definition = dbDefinition;
        m_rules = new LinkedList<String>();
        // A proxy ID of -1 means all proxies, so no lookup is made.
        if(m_definition.getProxyId() == -1)
            m_proxy = null;
        else
            m_proxy = proxies.getById(m_definition.getProxyId());
    }

    /**
     * Builds a definition from a request element. With edit set, the row named by the ID child is
     * loaded and overwritten with the request's values; otherwise a new, unsaved row is filled.
     * Nothing is written to the database here; add or update must be called afterwards.
     */
    public SlaDefinition(Element xml, boolean edit, SlaType type) throws PssInternalException
    {
        m_language = type.getLanguage();
        if(edit)
        {
            int id = XmlUtility.getChildTextMandatoryAsInt(xml, ID);
            m_definition = DbSlaDefinition.loadById(id, true);
        }
        else
            m_definition = new DbSlaDefinition();

        // Entity, type, technology and RFC indicator always come from the SlaType, never from the
        // XML.
        m_definition.setEntityId(type.getEntityId());
        m_definition.setType(type.getTypeCode());
        m_definition.setTechnologyCode(type.getTechnologyCode().getCode());
        m_definition.setRfcInd(type.getRfcInd());
        
        String name = XmlUtility.getChildTextMandatory(xml, NAME);
        DbField.isValidDbTextField(name, true, DialogsConsts.getValidChars());
        m_definition.setName(name);

        // Each threshold is scaled to integer DB units; for example, 1.25 becomes 1250.
        float red = XmlUtility.getChildTextMandatoryAsFloat(xml, RED);
        int redDbType = getDbType(red);
        m_definition.setRed(redDbType);

        float yellow = XmlUtility.getChildTextMandatoryAsFloat(xml, YELLOW);
        int yellowDbType = getDbType(yellow);
        m_definition.setYellow(yellowDbType);
        
        // The non-responding threshold is optional; a missing element leaves it null, and
        // checkSlaValues then skips its check.
        Float nonResponding = XmlUtility.getChildTextAsFloat(xml, NOT_RESPONDING);
        if(nonResponding == null)
            m_definition.setNotResponding(null);
        else
        {
            int nonRespondingDbType = getDbType(nonResponding);
            m_definition.setNotResponding(Integer_.valueOf(nonRespondingDbType));
        }
        
        String proxy = XmlUtility.getChildTextMandatory(xml, PROXY);
        // The proxy is given by alias. The localized text for ALL selects every proxy and stores
        // ID -1.
        if(proxy.equals(Code.ALL.getResourceText(m_language)))
        {
            m_proxy = null;
            m_definition.setProxyId(-1);
        }
        else
        {
            m_proxy = DbProxy.loadByAlias(proxy, true);
            m_definition.setProxyId(m_proxy.getId());
        }
        
        m_rules = new LinkedList<String>();
        for(Element element: XmlUtility.getChildren(xml, RULE))
        {
            String text = element.getText();
            // Each rule passes through replaceControlWithString before validation and keeps its
            // GUI "*" form in m_rules.
            text = XmlUtility.replaceControlWithString(text, 0);
            DbField.isValidDbTextField(text, true, DialogsConsts.getValidChars());
            m_rules.add(text);
        }

        // Threshold order is checked first, then name uniqueness; either failure throws before
        // construction completes.
        checkSlaValues();
        verifyNotExisting(edit);
    }
    
    private void checkSlaValues() throws InfraException
    {
        // The comparison is in DB units and strict, so equal values fail: red 2000 with yellow
        // 2000 throws 11653.
        if(m_definition.getRed() <= m_definition.getYellow())
        {
            InfraException SlaEx = new InfraException(11653, "red must be greater than yellow");
            throw SlaEx; 
        }
        
        // When set, non-responding must lie strictly above red; with red 2000 it must be at least
        // 2001.
        if((m_definition.getNotResponding() != null)  &&
           (m_definition.getNotResponding().intValue() <= m_definition.getRed()))
        {
            InfraException SlaEx = new InfraException(11655, "non responding must be greater than red");
            throw SlaEx; 
        }
	}
    
    private void verifyNotExisting(boolean edit) throws PssInternalException
    {
        if(edit)
            return;// on edit there may be equal values to existing ones
        
        // A new definition clashes with any other that has the same technology, type, entity and
        // name; a match throws 11654 with the name as a parameter.
        DbSlaDefinition otherSimilar = DbSlaDefinition.loadByTechnologyTypeEntityAndName(
                        m_definition.getTechnologyCode(), m_definition.getType(), m_definition.getEntityId(), m_definition.getName(), false);
        
        if(otherSimilar == null)
            return;
        
        InfraException sameTechTypeEntityAndName = new InfraException(11654, "already exist");
        sameTechTypeEntityAndName.setParameter("name", m_definition.getName());
        throw sameTechTypeEntityAndName;
    }

    // GUI value is scaled by 1000 for storage in the database
    private int getDbType(float guiType)
    {
        // The cast truncates toward zero, so digits past the third decimal are dropped; for
        // example, 2.5005 gives 2500.
        int dbType = (int)(guiType * 1000);
        return dbType;
    }

    /**
     * Reads the UI language and the mandatory ID from the request, then loads that definition with
     * its rules.
     */
    public static SlaDefinition loadExisting(Element request) throws PssInternalException
    {
        UiLanguage language = new UiLanguage(request);
        
        int id = XmlUtility.getChildTextMandatoryAsInt(request, ID);
        return loadExisting(language, id);
    }

    private static SlaDefinition loadExisting(UiLanguage language, int id) throws PssInternalException
    {
        // All proxies are loaded so the constructor can resolve the definition's proxy ID.
        DbSlaDefinition dbSlaDefinition = DbSlaDefinition.loadById(id, true);
        DbProxies proxies = DbProxies.loadAll(true);
        SlaDefinition definition = new SlaDefinition(dbSlaDefinition, proxies, language);
        loadExistingRules(definition);
        return definition;
    }

    private static void loadExistingRules(SlaDefinition definition) throws PssInternalException
    {
        // Stored rules are fetched by definition ID, and loadRule converts each one to GUI form.
        for(DbSlaRule rule: DbSlaRules.loadByDefinitionId(definition.m_definition.getId(), false))
        {
            definition.loadRule(rule);
        }
    }

    public Parameters getParameters(Object objectStructure) throws PssInternalException
    {
        Parameters parameters = new Parameters();
        // Thresholds are converted back to display form; the non-responding entry is left out
        // entirely when it is null.
        parameters.setParameter(ID, m_definition.getId());
        parameters.setParameter(NAME, m_definition.getName());
        parameters.setParameter(RED, getDisplayNumber(m_definition.getRed()));
        parameters.setParameter(YELLOW, getDisplayNumber(m_definition.getYellow()));
        if(m_definition.getNotResponding() != null)
            parameters.setParameter(NOT_RESPONDING, getDisplayNumber(m_definition.getNotResponding().intValue()));
        String proxy;
        if(m_proxy == null)
            proxy = Code.ALL.getResourceText(m_language);
        else
            proxy = m_proxy.getAlias();
        parameters.setParameter(PROXY, proxy);
        // Sorting changes m_rules itself, so the joined RULES string is in alphabetical order.
        Collections.sort(m_rules);
        parameters.setParameter(RULES, new EnhancedList(m_rules).toNiceString());
        return parameters;
    }

    // Formats a database value as whole units with two decimal digits
    private String getDisplayNumber(int slaInDbUnit)
    {
        // For example, 2505 gives remainder 505, hundredths 50 and whole units 2, so the result is
        // "2.50"; the thousandths digit is dropped, not rounded.
        int remainder = slaInDbUnit % 1000;
        int hundredDredth = remainder / 10;
        int wholeUnits = slaInDbUnit / 1000;
        String display = new StringBuffer().append(wholeUnits).append('.').append(String.format("%02d", new Object[]{Integer_.valueOf(hundredDredth)})).toString();
        return display;
    }

    public void loadRule(DbSlaRule rule)
    {
        // Stored "%" wildcards are turned back into "*" before the rule is added; duplicates are
        // not filtered.
        String ruleText = rule.getRule();
        ruleText = new EnhancedString(ruleText).replaceAll(WILDCARD_DB, WILDCARD_GUI);
        m_rules.add(ruleText);
    }

    public void update() throws PssInternalException
    {
        // Rules are checked against other definitions before anything is written. The row is then
        // saved, the rule set is reconciled with what the database holds, translations are
        // refreshed and proxies are synced.
        validateRules();
        
        m_definition.update();

        updateRules();

        m_definition.updateTranslations(null);
        
        syncAndInform();
    }
    
    private void updateRules() throws PssInternalException
    {
        // Reloads this definition from the database to get its stored rules in GUI form for the
        // comparison.
        SlaDefinition existing = loadExisting(m_language, m_definition.getId());
        updateRules(existing.m_rules, m_rules);
    }
    
    /**
     * Rules only in existing are deleted and rules only in updated are added; rules in both are
     * left alone. Example: existing [a, b*] and updated [b*, c] delete a and add c. Deletion runs
     * first.
     */
    private void updateRules(Collection<String> existing, Collection<String> updated) throws PssInternalException
    {
        Collection<String> todelete = new LinkedList<String>();
        todelete.addAll(existing);
        todelete.removeAll(updated);
        deleteRules(todelete);
        
        Collection<String> toAdd = new LinkedList<String>();
        toAdd.addAll(updated);
        toAdd.removeAll(existing);
        addRules(toAdd); 
    }
    private void addRules(Collection<String> rules) throws PssInternalException
    {
        // The collection is rewritten to "%" form first, and addRule still marks those rules as
        // type 2 through its "%" check.
        updateToDbPattern(rules);
        for(String rule: rules)
            addRule(rule);
    }
    
    private void deleteRules(Collection<String> rules) throws PssInternalException
    {
        // Converted to "%" form so the rules compare equal with the stored rule text.
        updateToDbPattern(rules);
        for(DbSlaRule rule: DbSlaRules.loadByDefinitionId(m_definition.getId(), false))
        {
            if(rules.contains(rule.getRule()))
            {
                rule.deleteTranslations(null, null);
                rule.delete();
            }
        }
    }
    private void updateToDbPattern(Collection<String> rules)
    {
        // Rewrites the caller's collection in place through a copy, because elements cannot be
        // replaced while iterating over it.
        LinkedList<String> temp = new LinkedList<String>();
        temp.addAll(rules);
        rules.clear();
        for(String rule: temp)
        {
            String newRule = new EnhancedString(rule).replaceAll(WILDCARD_GUI, WILDCARD_DB);
            rules.add(newRule);
        }
    }

    public void add() throws PssInternalException
    {
        // Checks for duplicate rules, then inserts the definition row before any rule row, since
        // each rule is stored with the definition's ID.
        validateRules();

        m_definition.add();
        for(String rule: m_rules)
        {
            addRule(rule);
        }
        
        m_definition.updateTranslations(null);
        
        syncAndInform();
    }
    
    private void syncAndInform() throws PssInternalException
    {
        // Sync runs before any notice is sent. One InformerRequestor is built and sent per proxy,
        // so with no proxies no notice goes out.
        SyncProxy.syncToAllProxies(false, true, true);
        
        DbProxies proxies = DbProxies.loadAll(true);
        
        for(DbProxy proxy: proxies)
        {
            InformerParameters parameters = new InformerParameters(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode(), null, Integer_.valueOf(proxy.getId()), "SLA_UPDATE");
            InformerRequestor actions = new InformerRequestor();
            actions.addRequest(parameters);
            actions.send();
        }
    }

	private void validateRules() throws PssInternalException
	{
		// A rule may belong to only one definition of the same technology, type and entity. The
		// first rule already held by another definition throws 11652, naming the rule and that
		// definition.
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(m_definition.getTechnologyCode());
        for(DbSlaRule existingRule: DbSlaRules.loadByTechnologyTypeAndEntity(technologyCode, m_definition.getType(), m_definition.getEntityId()))
        {
            // Rules of this definition itself are skipped, so an update may keep its own rules.
            if(existingRule.getDefinitionId().intValue() == m_definition.getId())
                continue;
            
            String rule = new EnhancedString(existingRule.getRule()).replaceAll(WILDCARD_DB, WILDCARD_GUI);
            // The stored rule uses "%" while m_rules uses "*", so it is compared in the "*" form.
            if(m_rules.contains(rule))
            {
                DbSlaDefinition existingDefinition = DbSlaDefinition.loadById(existingRule.getDefinitionId(), true);
                InfraException ruleDuplicateException = new InfraException(11652, "already exists");
                ruleDuplicateException.setParameter("rule", rule);
                ruleDuplicateException.setParameter("definition", existingDefinition.getName());
                throw ruleDuplicateException;
            }
        }
	}
	
    private void addRule(String rule) throws PssInternalException
    {
        DbSlaRule dbRule = new DbSlaRule();
        dbRule.setDefinitionId(Integer_.valueOf(m_definition.getId()));
        // Rule type 1 is an exact match; a "_", "*" or "%" in the rule makes it type 2.
        int ruleType = 1;
        // The check covers rules passed in either GUI or DB form, because addRules hands over
        // rules already converted to "%".
        if(String_.contains(rule, "_") || String_.contains(rule, WILDCARD_DB))
            ruleType = 2;
        
        if(String_.contains(rule, WILDCARD_GUI))
        {
            ruleType = 2;
            // For example, "srv*" is stored as "srv%".
            rule = new EnhancedString(rule).replaceAll(WILDCARD_GUI, WILDCARD_DB);
        }
        
        dbRule.setRule(rule);
        dbRule.setRuleType(ruleType);
        dbRule.add();
    }

    public Element toXml() throws PssInternalException
    {
        Parameters parameters = getParameters(null);
        // The parameters become a sla-definition element, and one RULE child is then added per
        // rule in sorted order, next to the joined RULES parameter.
        Element xml = ParametersXml.toXml(parameters , "sla-definition", XmlSyntax.ROWSET);
        
        Collections.sort(m_rules);
        for(String rule: m_rules)
        {
            Element ruleElement = new Element("RULE");
            xml.addContent(ruleElement.setText(rule));
        }
        return xml;
    }

    public void delete() throws PssInternalException
    {
        DbProxies proxies = DbProxies.loadAll(false);
        // Translations are removed for all loaded proxies before the definition row is deleted.
        m_definition.deleteTranslations(proxies, null);
        m_definition.delete();
        syncAndInform();
    }
    
    public String toString()
    {
        try
        {
            // Any exception while building the description falls back to Object.toString, so
            // toString itself never throws.
            return m_definition.getNiceDescription();
        }
        catch(Exception ex)
        {
            return super.toString();
        }
    }

    public void verifyUpdatePermission(int userId) throws PssInternalException
    {
        UserPermissionsManager permissionsManager = new UserPermissionsManager(userId);
        // The check uses the definition's technology code, not a single instance.
        permissionsManager.verifyPermission(UserPermissionsManager.RESOURCE_TYPE_TECHNOLOGY, m_definition.getTechnologyCode(), new Permission[]{UserPermissionsManager.ADMINISTRATE_EXECUTE});
    }
}
