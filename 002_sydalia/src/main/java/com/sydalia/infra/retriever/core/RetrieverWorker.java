package com.sydalia.infra.retriever.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlStreamWriter;

import java.io.PrintStream;
import java.util.List;

import org.jdom.Element;

/**
 * Base of the workers the RetrieverFactory produces: keeps the query name, the request and the
 * output stream, and prints result rows as a rowset, each row passed through processRow first.
 */
public abstract class RetrieverWorker
{
    public static final String ROWSET = "rowset";
    public static final String ROW = "row";

    private String m_query;
    private Element m_request;
    private PrintStream m_output;

    /**
     * Runs after doWork has set the request and the output stream.
     */
    protected abstract void doWorkInternal() throws PssInternalException;

    public void setQuery(String query)
    {
        m_query = query;
    }

    protected String getRetrieverQuery()
    {
        return m_query;
    }

    protected Element getRequest()
    {
        return m_request;
    }

    public void doWork(Element request, PrintStream output) throws PssInternalException
    {
        // Set before doWorkInternal, since getRequest and printResult read them.
        m_request = request;
        m_output = output;
        doWorkInternal();
    }

    /**
     * Lets a worker change a row before it is printed; the default leaves it as is.
     */
    protected void processRow(Parameters row) throws PssInternalException
    {
    }

    protected void printResult(I3DbResultSetQuery query) throws PssInternalException
    {
        XmlStreamWriter.printXmlTagStart(m_output, ROWSET, null);
        try
        {
            // A null row ends the result.
            for (Parameters row = query.getNextRow(); row != null; row = query.getNextRow())
            {
                printRow(row);
            }
        }
        finally
        {
            // The query is freed even when a row fails; the exception then passes on without the
            // closing tag being written.
            query.free();
        }
        // An empty result still prints an empty rowset.
        XmlStreamWriter.printXmlTagEnd(m_output, ROWSET);
    }

    protected void printResult(List<Parameters> rows) throws PssInternalException
    {
        XmlStreamWriter.printXmlTagStart(m_output, ROWSET, null);
        for (Parameters row : rows)
        {
            printRow(row);
        }
        XmlStreamWriter.printXmlTagEnd(m_output, ROWSET);
    }

    private void printRow(Parameters row) throws PssInternalException
    {
        // processRow runs before the row is written, so its changes show in the output.
        processRow(row);
        XmlStreamWriter.printXmlTagStart(m_output, ROW, null);
        row.printXml(m_output, null);
        XmlStreamWriter.printXmlTagEnd(m_output, ROW);
    }
}
