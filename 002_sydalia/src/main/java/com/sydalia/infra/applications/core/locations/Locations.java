/*
 * Loads every location definition into a map by definition id, attaches each stored rule to its
 * location, then keeps only the locations that match the environment's proxy. Rules whose
 * definition id is not in the map are skipped. print passes the locations to
 * ObjectWithParametersList for list or filter output, with RULES embedded as a table and NAME
 * written as CDATA.
 */
package com.sydalia.infra.applications.core.locations;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class Locations
{

    /**
     * Maps each definition id to its location; after load it holds only the locations that match
     * the proxy.
     */
    private HashMap<Integer, Location> m_definitions = new HashMap<Integer, Location>();

    private Locations(UiLanguage language) throws PssInternalException
    {
        // Definitions must be loaded first, because loadRules finds each rule's location in the
        // map.
        loadDefinitions(language);
        loadRules();
    }

    private void loadRules() throws PssInternalException
    {

        DbLocationRules rules = DbLocationRules.loadAll(false);
        for (DbLocationRule rule : rules)
        {
            Location location = m_definitions.get(rule.getDefinitionId());
            if (location == null)
                continue;

            location.loadRule(rule);
        }

    }

    private void loadDefinitions(UiLanguage language) throws PssInternalException
    {
        DbProxies proxies = DbProxies.loadAll(false);
        DbLocationDefinitions locationDefinitions = DbLocationDefinitions.loadAll(false);
        for (DbLocationDefinition locationDefinition : locationDefinitions)
        {
            Location loc = new Location(locationDefinition, language, proxies);
            m_definitions.put(locationDefinition.getId(), loc);
        }
    }

    public static Locations load(DbEnvironment environment, UiLanguage language) throws PssInternalException
    {
        Locations result = new Locations(language);

        result.filterByProxy(environment.getProxy());

        return result;
    }

    private void filterByProxy(DbProxy proxy) throws PssInternalException
    {
        // Ids are collected first and removed afterwards, because removing from the map while
        // iterating its key set would fail.
        LinkedList<Integer> removeList = new LinkedList<Integer>();
        for (Integer definitionId : m_definitions.keySet())
        {
            Location loc = m_definitions.get(definitionId);

            if (loc.isMatch(proxy) == false)
            {
                removeList.add(definitionId);
            }
        }

        for (Integer locationId : removeList)
        {
            m_definitions.remove(locationId);
        }
    }

    public String toString()
    {
        EnhancedSet<Location> enhancedSet = new EnhancedSet<Location>(m_definitions.values());
        // Each location is printed through its parameters, with a blank line between locations.
        return enhancedSet.toNiceString("\n\n");
    }

    public void print(Element request, PrintStream out) throws PssInternalException
    {
        LinkedList<String> embedTable = new LinkedList<String>();
        // RULES holds the joined rule text, so it is embedded as a table rather than printed as a
        // plain column.
        embedTable.add(Location.RULES);
        HashSet<String> cdata = new HashSet<String>();
        cdata.add(Location.NAME);
        ObjectWithParametersList<Location> print = new ObjectWithParametersList<Location>();
        print.addAll(m_definitions.values());
        print.handleListOrFilterRequest(request, out, null, cdata, embedTable, null);
    }
}
