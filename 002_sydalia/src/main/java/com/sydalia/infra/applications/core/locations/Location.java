/*
 * Models a named location: an optional proxy, where none means all proxies and is stored as proxy
 * id -1, plus a list of IP-range rules. A location is built either from database rows, where the
 * definition comes first and rules are then added through loadRule, or from an XML request. The
 * XML path checks the name, resolves the proxy, parses and validates each rule, and rejects a
 * duplicate name when creating a new location. add, update and delete write the changes, then sync
 * all proxies and send a LOCATIONS_UPDATE informer request to each proxy. update finds the rule
 * differences against what is stored, using LocationRule's string-based equality.
 */
package com.sydalia.infra.applications.core.locations;

import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.dialogs.DialogsConsts;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.jdom.Element;

public class Location implements InterfaceObjectWithParameters
{
    public static final String PROXY = "PROXY";
    public static final String NAME = "DEFINITION_NAME";
    public static final String ID = "ID";
    public static final String RULES = "RULES";
    public static final String RULE = "RULE";

    public static final String IP_SEP = "-";


    private DbLocationDefinition m_definition;
    private UiLanguage m_language;
    private DbProxy m_proxy;
    private LinkedList<LocationRule> m_rules;


    public Location(DbLocationDefinition definition, UiLanguage language, DbProxies proxies) throws PssInternalException
    {
        m_definition = definition;
        m_language = language;
        m_rules = new LinkedList<LocationRule>();
        // A proxy id of -1 marks a location that applies to all proxies, so no proxy is looked up.
        if (m_definition.getProxyId() == -1)
        {
            m_proxy = null;
        }
        else
        {
            m_proxy = proxies.getById(m_definition.getProxyId());
        }
    }

    public Location(Element xml, boolean isUpdate) throws PssInternalException
    {
        m_language = new UiLanguage(xml);

        // An update loads the stored definition by the ID in the request; a create starts from a
        // new, unsaved definition.
        if (isUpdate)
        {
            int id = XmlUtility.getChildTextMandatoryAsInt(xml, Location.ID);
            m_definition = DbLocationDefinition.loadById(id, true);
        }
        else
        {
            m_definition = new DbLocationDefinition();
        }

        String name = XmlUtility.getChildTextMandatory(xml, Location.NAME);

        DbField.isValidDbTextField(name, true, DialogsConsts.getValidChars());

        m_definition.setName(name);

        // setProxy must run before setRules, because rule validation reads m_proxy to get the
        // proxy id.
        setProxy(xml);

        setRules(xml);

        // Runs last so the check uses the name that was just set; an update skips it.
        verifyNotExisting(isUpdate);

    }


    private void setRules(Element record) throws PssInternalException
    {
        m_rules = new LinkedList<LocationRule>();

        // -1 is passed when the location has no proxy, the same value that marks all proxies.
        int proxyId = -1;

        if (m_proxy != null)
        {
            proxyId = m_proxy.getId();
        }


        for (Element xmlRule : XmlUtility.getChildren(record, Location.RULE))
        {
            String rawRule = xmlRule.getText();

            // break the IP range into parts
            int i = rawRule.indexOf(IP_SEP);
            String startIp;
            String endIp;
            if (i == -1)
            {
                // ip address
                startIp = rawRule;
                endIp = rawRule;
            }
            else
            {
                startIp = rawRule.substring(0, i);                
                endIp = rawRule.substring(i + Location.IP_SEP.length());
            }

            LocationRule rule = new LocationRule(startIp, endIp);
            // For a new definition the id may not exist yet; validate turns a null id into -1.
            rule.validate(proxyId, m_definition.getId());
            m_rules.add(rule);
        }
    }

    private void setProxy(Element record) throws PssInternalException
    {
        String proxy = XmlUtility.getChildTextMandatory(record, Location.PROXY);
        // The localized "all" text selects no proxy; any other text must be an existing proxy
        // alias.
        if (proxy.equals(Code.ALL.getResourceText(m_language)))
        {
            m_proxy = null;
            m_definition.setProxyId(-1);
        }
        else
        {
            m_proxy = DbProxy.loadByAlias(proxy, true);
            m_definition.setProxyId(m_proxy.getId());
        }
    }

    private void verifyNotExisting(boolean isUpdate) throws PssInternalException
    {
        if (isUpdate)
            return;

        DbLocationDefinition locationDefinition = DbLocationDefinition.loadByName(m_definition.getName(), false);
        if (locationDefinition == null)
            return;

        InfraException infraException = new InfraException(11661, "already exist");
        infraException.setParameter("name", m_definition.getName());
        throw infraException;
    }

    public boolean isMatch(DbProxy proxy) throws PssInternalException
    {
        // A location with no proxy matches every proxy; otherwise the proxy ids must be equal, so
        // proxy must not be null.
        if (m_definition.getProxyId() == -1)
        {
            return true;
        }
        if (m_definition.getProxyId() == proxy.getId())
        {
            return true;
        }
        return false;
    }

    public Parameters getParameters(Object other) throws PssInternalException
    {
        Parameters p = new Parameters();
        p.setParameter(Location.ID, m_definition.getId());
        p.setParameter(Location.NAME, m_definition.getName());
        String proxyAlias;
        // A missing proxy is shown as the localized "all" text, the same text setProxy accepts, so
        // the values round-trip.
        if (m_proxy == null)
            proxyAlias = Code.ALL.getResourceText(m_language);
        else
            proxyAlias = m_proxy.getAlias();
        p.setParameter(Location.PROXY, proxyAlias);
        EnhancedList<LocationRule> rules = new EnhancedList<LocationRule>(m_rules);
        p.setParameter(Location.RULES, rules.toNiceString());
        return p;
    }

    public String toString()
    {
        try
        {
            // getParameters ignores its argument, so null is accepted here.
            return getParameters(null).toString();
        }
        catch (Exception e)
        {
            return super.toString();
        }
    }


    public Element toXml() throws PssInternalException
    {
        // Each rule is also written as its own RULE child, in the "start-end" or single-address
        // form that setRules parses.
        Element result = ParametersXml.toXml(getParameters(null), "sla-definition", XmlSyntax.ROWSET);

        for (LocationRule rule : m_rules)
        {
            Element ruleElement = new Element(Location.RULE);
            ruleElement.setText(rule.toString());
            result.addContent(ruleElement);
        }

        return result;
    }


    public void loadRule(DbLocationRule dbRule) throws PssInternalException
    {
        m_rules.add(new LocationRule(dbRule));
    }

    public static Location loadExisting(Element xml) throws PssInternalException
    {
        UiLanguage language = new UiLanguage(xml);

        int id = XmlUtility.getChildTextMandatoryAsInt(xml, Location.ID);

        return loadExisting(language, id);

    }

    private static Location loadExisting(UiLanguage language, int id) throws PssInternalException
    {
        DbProxies proxies = DbProxies.loadAll(true);
        DbLocationDefinition definition = DbLocationDefinition.loadById(id, true);
        Location loc = new Location(definition, language, proxies);

        DbLocationRules rules = DbLocationRules.loadByDefinitionId(id, false);
        for (DbLocationRule rule : rules)
        {
            loc.loadRule(rule);
        }
        return loc;
    }

    public void delete() throws PssInternalException
    {
        // Translations are removed before the definition row, then the proxies are told of the
        // change.
        m_definition.deleteTranslations(null, null);
        m_definition.deleteDefinition();
        syncAndInform();
    }

    private void syncAndInform() throws PssInternalException
    {
        // All proxies are synced first, then each proxy gets its own LOCATIONS_UPDATE request,
        // sent one at a time.
        SyncProxy.syncToAllProxies(false, true, true);

        DbProxies proxies = DbProxies.loadAll(true);
        for (DbProxy dbProxy : proxies)
        {

            InformerParameters informerParams = new InformerParameters(
                RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
                InstallationCode.FOCAL.getCode(),
                null,
                dbProxy.getId(),
                "LOCATIONS_UPDATE");
            InformerRequestor informerRequestor = new InformerRequestor();
            informerRequestor.addRequest(informerParams);
            informerRequestor.send();
        }
    }

    public void update() throws PssInternalException
    {
        // The definition row is updated first, then the rules are brought in line with the
        // request, then the translations.
        m_definition.update();

        updateRules();

        m_definition.updateTranslations(null);

        syncAndInform();
    }

    private void updateRules() throws PssInternalException
    {
        // Reloads the stored rules so the request's rules can be compared against what is saved
        // now.
        Location existingLoc = loadExisting(m_language, m_definition.getId());

        // delete removed rules and add new ones
        updateRules(existingLoc.m_rules, m_rules);
    }

    private void updateRules(Collection<LocationRule> existingRules, Collection<LocationRule> updatedRules) throws PssInternalException
    {
        // delete
        ArrayList<LocationRule> toDelete = new ArrayList<LocationRule>();
        // Stored rules absent from the request are deleted; these come from the database, so each
        // has the row that delete needs.
        toDelete.addAll(existingRules);
        toDelete.removeAll(updatedRules);
        deleteRules(toDelete);

        // add.
        ArrayList<LocationRule> toAdd = new ArrayList<LocationRule>();
        toAdd.addAll(updatedRules);
        toAdd.removeAll(existingRules);
        addRules(toAdd);
    }

    private void addRules(ArrayList<LocationRule> rules) throws PssInternalException
    {
        for (LocationRule rule : rules)
        {
            addRule(rule);
        }
    }

    private void deleteRules(ArrayList<LocationRule> rules) throws PssInternalException
    {
        for (LocationRule rule : rules)
        {
            rule.delete();
        }
    }

    public void add() throws PssInternalException
    {
        // The definition is added first so its id exists when each rule is saved against it.
        m_definition.add();
        for (LocationRule rule : m_rules)
        {
            addRule(rule);
        }
        m_definition.updateTranslations(null);

        syncAndInform();
    }

    private void addRule(LocationRule rule) throws PssInternalException
    {
        rule.add(m_definition.getId());
    }
}
