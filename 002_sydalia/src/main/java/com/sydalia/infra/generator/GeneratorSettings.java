/*
 * Reuses GeneratorScript's parameter parsing and replaces its doWork, so no environments or
 * instances are created. It adds numbered location, grouping and SLA definitions, each with a
 * fixed number of numbered rules. The base constructor runs first, so the file must also pass its
 * checks: a "consts" element and a technology code that matches or is "*". When
 * delete-existing-defs is true, all existing rules and definitions of the three kinds are deleted
 * first, rules before definitions within each kind.
 */
package com.sydalia.infra.generator;

import com.sydalia.infra.db.DbGroupDefinition;
import com.sydalia.infra.db.DbGroupDefinitions;
import com.sydalia.infra.db.DbGroupRule;
import com.sydalia.infra.db.DbGroupRules;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

public class GeneratorSettings extends GeneratorScript
{
    /**
     * Both counts must be non-zero. A missing or zero value throws, while a negative value passes
     * the check and the loops then create nothing.
     */
    private int m_definitionsNum;
    private int m_rulesNum;
    /**
     * Read with a default of false, so existing definitions are kept unless the file asks
     * otherwise.
     */
    private boolean m_deleteExisting;

    public GeneratorSettings(final String filePath) throws Exception
    {
        super(filePath);

        // The file is parsed a second time because the base constructor keeps its root element
        // only in a local variable.
        Element root = new XmlBuilder(filePath).getRoot();
        Element main = root.getChild("parameters");

        m_definitionsNum = getConfigurationInt(main, "definitions-number");

        if (m_definitionsNum == 0)
        {
            throw new Exception("definitions-number parameter is missing in parameters file - " + filePath);
        }

        m_rulesNum = getConfigurationInt(main, "rules-number-per-def");

        if (m_rulesNum == 0)
        {
            throw new Exception("rules-number-per-def parameter is missing in parameters file - " + filePath);
        }

        m_deleteExisting = getConfigurationBoolean(main, "delete-existing-defs");
    }

    /**
     * Only the first argument is processed, and any extra files are ignored.
     */
    public static void main(final String[] args) throws Exception
    {
        System.out.println("starting");

        if (args.length == 0)
        {
            System.err.println("Usage <filepath>");
            System.exit(1);
        }

        try
        {
            new GeneratorSettings(args[0]).doWork();

            System.out.println("handling done");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void doWork() throws Exception
    {
        // The flag is set to true and never restored, and neither updateDb nor sync from the base
        // class runs.
        MainThread.setMainThread(true);

        Utils.verifyI3fpUp();

        if (m_deleteExisting)
        {
            deleteLocations();
            deleteGroupiing();
            deleteSla();
        }

        // add definitions and rules
        addLocations();
        addGrouping();
        addSla();
    }

    /**
     * Rules that already report getDeleted are skipped; every definition loaded with the false
     * flag is deleted.
     */
    private void deleteSla() throws PssInternalException
    {
        // first the rules
        DbSlaRules rules = DbSlaRules.loadAll();

        for (DbSlaRule rule : rules)
        {
            if (!rule.getDeleted())
            {
                rule.delete();
            }
        }

        // then the definitions
        DbSlaDefinitions defs = DbSlaDefinitions.loadAll(false);

        for (DbSlaDefinition def : defs)
        {
            def.delete();
        }

        System.out.println("Existing Slas deleted");
    }

    private void deleteGroupiing() throws PssInternalException
    {
        DbGroupRules rules = DbGroupRules.loadAll(false);

        // first the rules
        for (DbGroupRule rule : rules)
        {
            rule.delete();
        }

        // then the definitions
        DbGroupDefinitions defs = DbGroupDefinitions.loadAll(false);

        for (DbGroupDefinition def : defs)
        {
            def.delete();
        }

        System.out.println("Existing Grouping deleted");
    }

    private void deleteLocations() throws PssInternalException
    {
        DbLocationRules rules = DbLocationRules.loadAll(false);

        // first the rules
        for (DbLocationRule rule : rules)
        {
            rule.delete();
        }

        // then the definitions
        DbLocationDefinitions defs = DbLocationDefinitions.loadAll(false);

        for (DbLocationDefinition def : defs)
        {
            def.delete();
        }

        System.out.println("Existing Locations deleted");
    }

    private void addGrouping() throws PssInternalException
    {
        // Runs from 1 to m_definitionsNum inclusive. For example, 3 definitions with 2 rules each
        // give groups 1 to 3, each holding rules 1 and 2.
        for (int i = 1; i < m_definitionsNum + 1; i++)
        {
            DbGroupDefinition group = new DbGroupDefinition();

            group.setName("Generated group " + i);
            group.setProxyId(DbProxy.loadFirst().getId());
            group.setEntity("P");
            group.setTechnology("MQ");
            group.add();

            System.out.println("Group added - " + group.getName());

            for (int j = 1; j < m_rulesNum + 1; j++)
            {
                DbGroupRule groupRule = new DbGroupRule();
                // The group's id exists only after the add call above, so each rule must be
                // created after its definition.
                groupRule.setDefinitionId(Integer.valueOf(group.getId()));
                groupRule.setRule("Generated rule " + j);
                groupRule.setRuleType(1);
                groupRule.setRuleForSla(true);
                groupRule.setRuleForVolume(true);
                groupRule.add();
            }

            // the translation
            group.updateTranslations(null);
        }
    }

    private void addLocations() throws PssInternalException
    {
        // Both counters are incremented before each rule and never reset, so they keep rising
        // across definitions. The first rule of the first definition gets 16843010 to 16843011.
        int startIp = 16843009; // 1.1.1.1
        int endIp = 16843010; // 1.1.1.2

        String ipStartStr = "";
        String ipEndStr = "";

        for (int i = 1; i < m_definitionsNum + 1; i++)
        {
            DbLocationDefinition location = new DbLocationDefinition();

            location.setName("Generated location " + i);
            location.setProxyId(DbProxy.loadFirst().getId());
            location.add();

            System.out.println("Location added - " + location.getName());

            for (int j = 1; j < m_rulesNum + 1; j++)
            {
                startIp++;
                endIp++;
                // The text forms come from j alone, so in every definition rule j reads "1.1.1.j"
                // to "1.1.1.(j+1)".
                ipStartStr = "1.1.1." + j;
                ipEndStr = "1.1.1." + (j + 1);

                DbLocationRule locationRule = new DbLocationRule();

                locationRule.setDefinitionId(Integer.valueOf(location.getId()));
                locationRule.setEndIp(endIp);
                locationRule.setStartIp(startIp);
                locationRule.setStartIpStr(ipStartStr);
                locationRule.setEndIpStr(ipEndStr);
                locationRule.add();
            }

            // apply translation
            location.updateTranslations(null);
        }
    }

    private void addSla() throws PssInternalException
    {
        for (int i = 1; i < m_definitionsNum + 1; i++)
        {
            DbSlaDefinition sla = new DbSlaDefinition();

            sla.setName("Generated sla " + i);
            // The first proxy is loaded again for each definition, as in the other two add
            // methods.
            sla.setProxyId(DbProxy.loadFirst().getId());
            sla.setEntityId("A");
            sla.setRed(2);
            sla.setYellow(1);
            sla.setTechnologyCode("MQ");
            sla.setType("S");
            sla.setAnCode("T");
            sla.setRfcInd("T");
            sla.add();

            System.out.println("Sla added - " + sla.getName());

            for (int j = 1; j < m_rulesNum + 1; j++)
            {
                DbSlaRule slaRule = new DbSlaRule();

                slaRule.setDefinitionId(Integer.valueOf(sla.getId()));
                slaRule.setRule("Generated rule " + j);
                slaRule.setRuleType(1);

                // Unlike group rules, SLA rules set only the definition, the rule text and the
                // type before being added.
                slaRule.add();
            }

            // the translation
            sla.updateTranslations(null);
        }
    }
}
