/*
 * Holds one IP range of a location as text and as numbers, converted through
 * DialogsUtils.convertIpToLong. It is built either from a database row or from start and end
 * strings; only the first kind keeps the row, which delete uses. Equality and hashing compare the
 * text form, which collapses to a single address when start equals end.
 */
package com.sydalia.infra.applications.core.locations;

import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.shared.util.exception.PssInternalException;

public class LocationRule
{
    private String m_startIpStr;
    private String m_endIpStr;
    private long m_startIp;
    private long m_endIp;
    /**
     * Null when the rule was built from strings rather than loaded from the database.
     */
    private DbLocationRule m_rule;

    public LocationRule(DbLocationRule dbLocationRule) throws PssInternalException
    {
        m_rule = dbLocationRule;
        m_startIpStr = m_rule.getStartIpStr();
        m_endIpStr = m_rule.getEndIpStr();
        initIps();
    }

    public LocationRule(String startIp, String endIp) throws PssInternalException
    {
        m_startIpStr = startIp;
        m_endIpStr = endIp;
        initIps();
    }

    private void initIps() throws PssInternalException
    {
        m_startIp = DialogsUtils.convertIpToLong(m_startIpStr);
        m_endIp = DialogsUtils.convertIpToLong(m_endIpStr);
    }

    public String toString()
    {
        // A range whose start equals its end prints as one address, matching the XML form that has
        // no separator.
        if (m_startIpStr.equals(m_endIpStr))
        {
            return m_startIpStr;
        }
        return new StringBuffer().append(m_startIpStr).append(Location.IP_SEP).append(m_endIpStr).toString();
    }


    public void validate(int proxyId, Integer defenitionId) throws PssInternalException
    {
        if (defenitionId == null)
        {
            defenitionId = -1;
        }
        // Both the numeric and text forms are passed, together with the proxy and definition ids,
        // for checking against stored ranges.
        DbLocationDefinitions.validateIpRange(defenitionId, proxyId, m_startIp, m_endIp, m_startIpStr, m_endIpStr);
    }

    public void add(int definitionId) throws PssInternalException
    {
        DbLocationRule dbLocationRule = new DbLocationRule();
        dbLocationRule.setDefinitionId(definitionId);

        dbLocationRule.setStartIpStr(m_startIpStr);
        dbLocationRule.setEndIpStr(m_endIpStr);
        dbLocationRule.setStartIp(m_startIp);
        dbLocationRule.setEndIp(m_endIp);

        dbLocationRule.add();

    }

    public boolean equals(Object obj)
    {
        // The argument is cast without a check, so only LocationRule values may be compared.
        return equals((LocationRule) obj);
    }

    public boolean equals(LocationRule obj)
    {
        return toString().equals(obj.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public void delete() throws PssInternalException
    {
        // Uses the database row, so this applies only to rules built from a DbLocationRule.
        m_rule.deleteTranslations(null, null);
        m_rule.delete();
    }
}
