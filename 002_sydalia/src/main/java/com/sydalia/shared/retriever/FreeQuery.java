/*
 * Builds an SQL query from a request XML element. The constructor passes the element and
 * connection to BaseSqlQuery, then reads the query text and bind variables and binds them on the
 * statement. Preparation failures are not rethrown: they become an error reply with code 8200, and
 * the reply is marked as sent, so callers must check that flag.
 */
package com.sydalia.shared.retriever;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.jdom.Element;

public class FreeQuery extends BaseSqlQuery
{

    public FreeQuery(Element queryRootElement, Connection queryConnection, String connectionPoolName,
            OutputStream os, String types, String poolType, String poolVersion) throws RetrieverException
    {
        super(queryRootElement, queryConnection, connectionPoolName, os, types, poolType, poolVersion);
        try
        {
            prepareSQLText();
            logProperties(Level.FINE, false);
        }
        catch (RetrieverException re)
        {
            XMLCreateErrorMessage(8200, re.toString(), re);
            setWasReplySent(true);
        }
        catch (RuntimeException rte)
        {
            // Unexpected runtime errors are wrapped with a translated message so they produce the
            // same 8200 reply as known failures.
            RetrieverException re = new RetrieverException(logger.getMSGTranslation("2050105", null, null), rte);
            XMLCreateErrorMessage(8200, re.toString(), re);
            setWasReplySent(true);
        }
    }

    public void prepareSQLText() throws RetrieverException
    {
        // 1. Get the request XML
        // 2. Parse it to find the query text and bind variables
        Element queryElement = getQueryRootElement();
        if (queryElement == null)
        {
            throw new RetrieverXMLException(logger.getMSGTranslation("2050106", null, null));
        }

        // handle meta data if present
        Element e = queryElement.getChild("meta-data");
        if (e != null)
        {
            handleMetaData(e);
        }

        Element temp = queryElement.getChild("query-text");
        if (null == temp)
        {
            throw new RetrieverXMLException(RetrieverXMLException.toMessage(logger.getMSGTranslation("2050107",
                    null, new Object[]
                    { "query-text" }), queryElement));
        }
        // If the value attribute is absent, getAttribute returns null, and the resulting
        // NullPointerException reaches the constructor's RuntimeException handler.
        String text = temp.getAttribute("value").getValue();
        setQueryText(text, XmlUtility.getChildren(queryElement, "bind-variable"));
        // Binding runs after setQueryText and targets the statement returned by getStatement.
        addBindVariables(getStatement(), XmlUtility.getChildren(queryElement, "bind-variable"));
    }

    /**
     * The statement is cast to PreparedStatement, so it must be one; each element's id attribute
     * gives the parameter position.
     */
    public void addBindVariables(Statement stmt, List<Element> varsList) throws RetrieverException
    {
        int varsCounter = 0;
        Element listElement = null;
        Integer varID = null;
        String varValue = null;
        String varType = null;
        while (varsCounter < varsList.size())
        {
            listElement = varsList.get(varsCounter);
            // For example, id "2" binds parameter 2; a missing or non-numeric id throws
            // NumberFormatException, not a RetrieverException.
            varID = Integer.valueOf(listElement.getAttributeValue("id"));
            varValue = listElement.getAttributeValue("value");
            // The type is upper-cased before DBUtilities picks how to set it for the pool type;
            // for example "varchar" becomes "VARCHAR".
            varType = EnhancedString.upper(listElement.getAttributeValue("type"));
            // The value and type are recorded before binding, so an error report shows the
            // variable that failed.
            errorInformationProps.setProperty("bindvar " + varID, " val:" + varValue + " type:" + varType);
            try
            {
                DBUtilities.addVarToStatement(getPoolType(), (PreparedStatement) stmt, varID.intValue(), varValue,
                        varType);
                // The counter advances only after a successful bind; a SQLException ends the loop
                // and names the failing element.
                varsCounter++;
            }
            catch (SQLException sqlE)
            {
                throw new RetrieverXMLException(RetrieverXMLException.toMessage(logger.getMSGTranslation("2050108",
                        null, null), listElement), sqlE);
            }
        }
    }

}
