/*
 * Loads every SLA definition for a technology, SLA type and entity, optionally filtered by RFC
 * indicator, attaches the matching rules to each, and prints them as a list. Definitions are
 * loaded first into a map keyed by definition ID, and rules are then routed to their definition
 * through that map, so loadDefinitions must run before loadRules.
 */
package com.sydalia.infra.applications.core.sla;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import net.sourceforge.retroweaver.runtime.java.lang.Integer_;

import org.jdom.Element;

public class SlaDefinitions
{
    /**
     * Keyed by definition ID; it is created in loadDefinitions and stays null until that runs.
     */
    private HashMap<Integer, SlaDefinition> m_definitions;

    public SlaDefinitions(TechnologyCode technologyCode, String entityId, String slaType, UiLanguage language, String rfcInd) throws PssInternalException
    {
        loadDefinitions(technologyCode, entityId, slaType, language, rfcInd);
        loadRules(technologyCode, entityId, slaType);
    }

    private void loadRules(TechnologyCode technologyCode, String entityId, String slaType) throws PssInternalException
    {
        for(DbSlaRule rule: DbSlaRules.loadByTechnologyTypeAndEntity(technologyCode, slaType, entityId))
        {
            // Rules whose definition was dropped by the RFC filter find no entry and are skipped.
            SlaDefinition definition = m_definitions.get(rule.getDefinitionId());
            if(definition == null)
                continue;
            definition.loadRule(rule);
        }
    }

    public String toString()
    {
        // Each definition's description is separated from the next by a blank line.
        return new EnhancedSet<>(m_definitions.values()).toNiceString("\n\n");
    }

    private void loadDefinitions(TechnologyCode technologyCode, String entityId, String slaType, UiLanguage language, String rfcInd) throws PssInternalException
    {
        // All proxies are loaded once and shared by every SlaDefinition built below.
        DbProxies proxies = DbProxies.loadAll(false);
        m_definitions = new HashMap<Integer, SlaDefinition>();
        for(DbSlaDefinition dbSlaDefinition: DbSlaDefinitions.loadByTechnologyTypeAndEntity(technologyCode, slaType, entityId))
        {
            // A null rfcInd keeps every definition; otherwise only definitions whose indicator
            // equals it are kept.
            if(rfcInd != null && !dbSlaDefinition.getRfcInd().equals(rfcInd))
                continue;
            
            SlaDefinition definition = new SlaDefinition(dbSlaDefinition, proxies, language);
            m_definitions.put(Integer_.valueOf(dbSlaDefinition.getId()), definition);
        }
    }

    public void print(Element xml, PrintStream writer) throws PssInternalException
    {
        // RULES is passed to the list handler both as a complex item and as CDATA content, and the
        // handler writes the result to the given writer.
        LinkedList<String> complexItems = new LinkedList<>();
        complexItems.add(SlaDefinition.RULES);
        HashSet<String> cdata = new HashSet<>();
        cdata.add(SlaDefinition.RULES);
        ObjectWithParametersList<SlaDefinition> sortable = new ObjectWithParametersList<>();
        sortable.addAll(m_definitions.values());
        sortable.handleListOrFilterRequest(xml, writer, null, cdata, complexItems, null);
    }
}
