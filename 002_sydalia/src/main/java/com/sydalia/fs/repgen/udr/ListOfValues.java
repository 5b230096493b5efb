/*
 * Fetches the values of one data object, named by the element's "id" attribute, as strings for a
 * selection list. The constructor makes that object the only selected field and allows at most one
 * filter, which may reference only that object. generateQuery builds the query once and caches its
 * string. getValues runs the query, reads up to maxValuesInList rows from the first column and
 * always calls executeQueryCleanup afterwards.
 */
package com.sydalia.fs.repgen.udr;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

public class ListOfValues extends UserSelection {
    /**
     * Static cap shared by all instances; rows past it are not read.
     */
    private static int maxValuesInList = 100;
    /**
     * Passed as-is to Query.addField: the data object and the Integer 0.
     */
    private Object[] requestedObject = new Object[2];

    public ListOfValues (Element element, String envId) {
        super (element, envId);
        
        Integer id = new Integer(Integer.parseInt(element.getAttributeValue("id")));
        DataObject obj = DataObject.getDataObject(id);
        if (obj == null) {
            throw new IllegalArgumentException("Object with id " + id + " not found");
        }
        
        numberOfSelectedObjects = 1;
        requestedObject[0] = obj;
        requestedObject[1] = new Integer(0);
        selectedObjects.put(id, obj);
        
        if (queryFilter != null && !queryFilter.isEmpty()){
            if (queryFilter.size() > 1 ) {
                throw new IllegalArgumentException("Illegal filter");
            }
            FilterCondition cond = queryFilter.iterator().next();
            ArrayList<DataObject> filteredObjects = cond.getFilteredObjects();
            // Identity comparison: the filter must hold exactly one expression, whose object is
            // the same instance that getDataObject returned here.
            if (filteredObjects.size() != 1 || filteredObjects.get(0) != obj) {
                throw new IllegalArgumentException("Illegal filter");
            }
        }
    }

    public String generateQuery() throws UDRException {
        // Once built, the string is returned unchanged on later calls.
        if (generatedQueryStr != null) {
            return generatedQueryStr;
        }
        generatedQuery = new Query(this);
        if (!generatedQuery.addField(requestedObject)){
            throw new IllegalArgumentException("Failed to generate query");
        }
        if(queryFilter != null && !queryFilter.isEmpty()) {
            if (!generatedQuery.addCondition((queryFilter.iterator().next()))) {
                throw new IllegalArgumentException("Failed to apply filter");
            }
        }
        generatedQueryStr = generatedQuery.getQueryString(true);
        return generatedQueryStr;
    }

    
    public List<String> getValues() throws SQLException, UDRException {
        try{
            if (generatedQueryStr == null) {
                generateQuery();
            }
            ResultSet results = executeQuery (new HashMap<String, Object>());
            ArrayList<String> values = new ArrayList<String>();
            // next() is evaluated before the cap check, so after 100 values one more row is
            // advanced but not read.
            for (int i = 0; (results.next() && i < maxValuesInList); i++) {
                values.add(results.getString(1));
            }
            return values;
        }
        finally {
            // Cleanup runs even when query generation or execution throws.
            executeQueryCleanup();
        }
    }
}
