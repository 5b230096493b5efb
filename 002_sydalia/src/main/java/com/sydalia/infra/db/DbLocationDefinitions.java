package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

/**
 * The static class maintains the location definitions table. It is an extension of the generic linked list class.
 */
public class DbLocationDefinitions extends LinkedList<DbLocationDefinition> {

    private static final String QUERIES_FILE = "in_db_locations.xml";

    /**
     * performs a general query getting the location sql queries from the XML file.
     */
    private static DbLocationDefinitions loadByQuery(String queryName, Parameters parameters) throws PssInternalException {

        I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, parameters);
        DbLocationDefinitions dbLocations = new DbLocationDefinitions();

        while (query.skipToNextRow()) {
            // Rows come from the query without a column prefix, so each definition reads the plain
            // column names.
            DbLocationDefinition location = new DbLocationDefinition(query.getCurrentRowValues(), "");
            dbLocations.add(location);
        }

        return dbLocations;
    }

    /**
     * This function loads the contents of the table from the DB.
     *
     * @param includingDeleted - include the deleted entries in the list.
     */
    public static DbLocationDefinitions loadAll(boolean includingDeleted) throws PssInternalException {
        String queryName;
        if (includingDeleted) {
            queryName = "GetAllIncludingDeleted";
        } else {
            queryName = "GetAll";
        }
        // No parameters are needed; the query name alone selects whether deleted rows are
        // returned.
        return loadByQuery(queryName, null);
    }

    /**
     * This function loads the location definitions of a proxy from the DB.
     */
    public static DbLocationDefinitions loadByProxy(DbProxy dbProxy) throws PssInternalException {
        Parameters parameters = new Parameters();
        // The proxy id is bound as the LOCATION_PROXY query parameter, so only that proxy's
        // definitions are loaded, not the global ones.
        parameters.setParameter("LOCATION_PROXY", dbProxy.getId());
        return loadByQuery("GetByProxy", parameters);
    }

    public static void validateIpRange(Integer definitionId, int proxyId, Long rangeStart, Long rangeEnd, String ipRangeStart,
            String ipRangeEnd) throws PssInternalException {

        // in global definitions we check overlapping against global definitions
        // in proxy definitions we check overlapping against global and proxy definitions

        //obtain overlapping range ids
        List<Integer> definitionsIds = new LinkedList<Integer>();
        // A proxy id of -1 marks a global definition, which is checked only against other global
        // definitions; a proxy definition is checked against its own proxy's ranges and the global
        // ones.
        if (proxyId == -1) {
            definitionsIds.addAll(DbLocationDefinition.findIdByIpRange(rangeStart, rangeEnd));
        } else {
            definitionsIds.addAll(DbLocationDefinition.findIdByProxyAndIpRange(Integer.valueOf(proxyId), rangeStart, rangeEnd));
            definitionsIds.addAll(DbLocationDefinition.findIdByProxyAndIpRange(Integer.valueOf(-1), rangeStart, rangeEnd));
        }

        //if (size==0) range is unique

        if ((definitionsIds.size() <= 1)
                && ((definitionsIds.size() <= 0) || (definitionsIds.contains(definitionId)))) { // definition exists
            return;
        }

        // overlapping range
        String locationName = DbLocationDefinition.loadById(definitionsIds.get(0).intValue(), true).getName();
        InfraException e = new InfraException(null, "overlapping with other range");
        // The error number and parameters carry the offending range strings and the clashing
        // location's name for the message shown to the user.
        e.setErrorNumber(11133);
        e.setParameter("ip_range_start", ipRangeStart);
        e.setParameter("ip_range_end", ipRangeEnd);
        e.setParameter("name", locationName);
        throw e;
    }
}
