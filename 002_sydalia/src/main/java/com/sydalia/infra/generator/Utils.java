/*
 * runs sql through an InfraQueriesBuilder on the I3DbQuery pool and gets back the reply root only
 * after XmlAnswer.checkNoErrorAllLevels passes. selectQuery uses updateQuery to read a single
 * value, and getMaxGenerated uses selectQuery to produce the next five-digit number after a
 * prefix.
 */
package com.sydalia.infra.generator;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Element;

public class Utils
{
    /**
     * the query is sent as a free query named "generator"; an error at any level of the reply ends
     * in an exception instead of a returned element.
     */
    public static Element updateQuery(String query) throws Exception
    {
        InfraQueriesBuilder builder = new InfraQueriesBuilder(I3DbQuery.getPoolName(), true);  
        Element reqres;
       
        builder.addFreeQuery("generator", query, null);
    
        reqres = builder.sendRequestToFocal().getRootElement();
        XmlAnswer.checkNoErrorAllLevels(reqres);

        return reqres;
    }

    public static String selectQuery(String query) throws Exception
    {
        Element reqres, currel;
        String maxValue;

        reqres = updateQuery(query);        
            
        currel = reqres.getChild("rowset");
        currel = currel.getChild("row");
        // only the first column of the first row is read; further rows and columns are ignored.
        currel = (Element)(currel.getChildren().get(0));

        maxValue = currel.getText();

        return maxValue;
    }

    public static String getMaxGenerated(String table, String columnName, String prefix) throws Exception
    {
        String strSqlQuery = 
            "select max(" + columnName + ") max_col" +
            " from " + table + 
            " where "+ columnName + " like '" + prefix + "_%'";

        String max = selectQuery(strSqlQuery);

        // an empty text means no matching value was found, so numbering starts at "00001".
        if (max.length() == 0)
        {
            return "00001";
        }
        else
        {
            // e.g. prefix "AB" and max "AB_00041": the text after the prefix and one separator
            // char is "00041", plus one gives 42, padded "000042", last five "00042". Past 99999
            // only the low five digits remain.
            int iMax = Integer.parseInt(max.substring(prefix.length() + 1)) + 1;
            max = "0000" + Integer.toString(iMax);
            max = max.substring(max.length() - 5);

            return max;
        }
    }
    
    
    public static void verifyI3fpUp() throws Exception
    {        
        CommunicationVerifier verifier = new CommunicationVerifier();                
        verifier.verifyI3FP();
    }

}
