/*
 * Supplies a location definition's column names and query file to the DbDefinition base, and adds
 * lookups that return location ids. The two IP-range finders bind a start and an end value, one of
 * them also a proxy id, run a named query and read the LOCATION_ID child of each returned XML row.
 * loadByName and loadById return a definition in non-insert mode. getRules exposes the
 * definition's location rules as generic definition rules.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DbLocationDefinition extends DbDefinition
{
    private static final String       QUERIES_FILE = "in_db_location.xml";
    
    /**
     * The base class reads these column names through the getter overrides below. ID is also the
     * child element read from query rows.
     */
    public static final String ID = "LOCATION_ID";
    public static final String PROXY = "LOCATION_PROXY";
    public static final String NAME = "LOCATION_NAME";
    public static final String DELETED = "LOCATION_DELETED";

    public DbLocationDefinition(HashMap<String, String> dbResult, String prefix)
            throws PssInternalException
    {
        super(dbResult,prefix);
    }
    
    public DbLocationDefinition() throws PssInternalException
    {
        super();
    }
    
    public DbLocationDefinition(int id, boolean insertMode)
    {
        super(id, insertMode);
    }

    public static List<Integer> findIdByProxyAndIpRange(Integer proxyId,
                                                        Long startIp, Long endIp)
            throws PssInternalException
    {
        try
        {
            List<Integer> locationIds = new LinkedList<Integer>();

            Parameters parameters = new Parameters();
            // proxyId, startIp and endIp are unboxed here, so none of them may be null.
            parameters.setParameter(PROXY, proxyId.intValue());
            parameters.setParameter("LOCATION_RULE_START", startIp.longValue());
            parameters.setParameter("LOCATION_RULE_END", endIp.longValue());
            I3DbQuery query = new I3DbQuery("GetLocationIdByProxyAndIpRange",
                    QUERIES_FILE, parameters);

            List<?> resultRows = I3DbQuery.getListOfRows(query.getResult());
            for (Object object : resultRows)
            {
                Element element = (Element) object;
                String value = element.getChildText(ID);

                // Each row is a JDOM Element whose LOCATION_ID text is parsed by Integer.valueOf.
                // A missing or non-numeric value throws NumberFormatException, which the catch
                // below does not wrap. No rows give an empty list.
                locationIds.add(Integer.valueOf(value));
            }

            return locationIds;
        }
        catch (RetrieverException e)
        {
            // Only RetrieverException is wrapped, and the message carries the three bound values.
            throw new DatabaseException(e, "error loading Location by Proxy and IP range (" + proxyId + "/" + startIp + "/" + endIp + ")");
        }
    }

    /**
     * Handles rows the same way as the proxy variant but binds only the two range values, so both
     * must be non-null.
     */
    public static List<Integer> findIdByIpRange(Long startIp, Long endIp)
            throws PssInternalException
    {
        try
        {
            List<Integer> locationIds = new LinkedList<Integer>();

            Parameters parameters = new Parameters();
            parameters.setParameter("LOCATION_RULE_START", startIp.longValue());
            parameters.setParameter("LOCATION_RULE_END", endIp.longValue());
            I3DbQuery query = new I3DbQuery("GetLocationIdByIpRange",
                    QUERIES_FILE, parameters);

            List<?> resultRows = I3DbQuery.getListOfRows(query.getResult());
            for (Object object : resultRows)
            {
                Element element = (Element) object;
                String value = element.getChildText(ID);

                locationIds.add(Integer.valueOf(value));
            }

            return locationIds;
        }
        catch (RetrieverException e)
        {
            throw new DatabaseException(e, "error loading Location by IP range (/" + startIp + "/" + endIp + ")");
        }
    }

    public static DbLocationDefinition loadById(int id,
        boolean mandatory) throws PssInternalException
    {
        // Builds an object holding only the id, in non-insert mode, and casts whatever
        // loadObjectFromDb returns, passing mandatory through.
        DbLocationDefinition dbLocationDefinition=new DbLocationDefinition (id,false);
        return (DbLocationDefinition) dbLocationDefinition.loadObjectFromDb(mandatory);
    }

    @Override
    protected String getIdFieldName()
    {
        return ID;
    }

    @Override
    protected String getNameFieldName()
    {
        return NAME;
    }

    @Override
    protected String getProxyIdFieldName()
    {
        return PROXY;
    }

    @Override
    protected String getQueryFileName()
    {
        return QUERIES_FILE;
    }

    public List<DbDefinitionRule> getRules(boolean includeDeleted) throws PssInternalException
    {
        // The rules are copied one by one because a List<DbLocationRule> cannot be assigned to a
        // List<DbDefinitionRule> in Java generics. The copy keeps load order and holds the same
        // rule objects.
        List<DbLocationRule> locationRules=DbLocationRules.loadByDefinitionId(getId(),includeDeleted);
        List<DbDefinitionRule> definitionRules=new LinkedList<DbDefinitionRule>();
        for (DbLocationRule dbLocationRule : locationRules)
        {
            definitionRules.add(dbLocationRule);
        }
        return definitionRules;
    }

    @Override
    protected String getDeletedFieldName()
    {
        return DELETED;
    }
    
    public String getNiceDescription() throws PssInternalException
    {
    	return getProperties(false).toString();
    }
    
    private static DbLocationDefinition loadByQuery(String queryName, QuickBind bind, boolean isMandatory) throws PssInternalException
    {
    	I3DbQuery query=new I3DbQuery(queryName,QUERIES_FILE,bind.getVariables());
    	// Only the first row is used. No row throws for a mandatory lookup and returns null
    	// otherwise.
    	if (!query.skipToNextRow())
    	{
    		if (isMandatory) throw new DatabaseException(null,"failed to locate location by query "+queryName+" parameters:\n"+bind);
    		else return null;
    	}
    	// The Integer is unboxed into the int constructor, in non-insert mode.
    	Integer locationId = query.getCurrentRowColumnValueAsInteger(DbLocationDefinition.ID);
    	return new DbLocationDefinition(locationId,false);
    }
    
    public static DbLocationDefinition loadByName(String locationName,boolean isMandatory) throws PssInternalException
    {
    	QuickBind bind=new QuickBind();
    	bind.add(locationName);
    	// Binds only the name for GetLocationIdByName.
    	return loadByQuery("GetLocationIdByName",bind,isMandatory);
    }

	public static void cleanDeleted()
		throws PssInternalException
	{
		// Delegates to the shared cleanup, passing this class's query file.
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}

}
