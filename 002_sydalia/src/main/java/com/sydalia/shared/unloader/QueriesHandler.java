/*
 * Runs a batch of database queries described by an XML request and collects their results under
 * one "rowsets" element. The root element names a connection pool, and each child element is one
 * query; only "predefined-request" children become PredefinedQuery objects. With
 * single-connection="true" the queries run one after another on one connection in a single
 * transaction; otherwise each runs in its own thread on its own pooled connection, and
 * handleQueries waits for every thread before returning the connections. A final error element
 * with code 0 marks success, while exceptions are turned into an error element by
 * returnGeneralError. The reflection path hands the result back through ServerClassDataInterface,
 * and the non-reflection constructor writes it to an OutputStream.
 */
package com.sydalia.shared.unloader;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class QueriesHandler implements ServerClassInterface{

    /**
     * Every query built by QueryFactory receives this element, and the error element is appended
     * to it at the end. Because it is a field, one instance keeps adding to the same tree across
     * calls.
     */
    private Element m_outputElement = new Element("rowsets"); 
    /**
     * A single error element shared by the success path, which adds code 0, and
     * returnGeneralError; each of them adds a code child to this same element.
     */
    private Element error = new Element("error");

    //threads started per query and the connections they use
    private ArrayList<Thread> threadsList = new ArrayList<Thread>();
    /**
     * Kept index-aligned with threadsList: entry i is the connection used by thread i, and both
     * lists are drained together from the front.
     */
    private ArrayList<Connection> connectionList = new ArrayList<Connection>(1);

    /**
     * Recomputed by checkOuputStream in both serverClassFunction and handleQueries. When true, the
     * result is written to the stream instead of being returned as a Document.
     */
    private boolean useStream = false;
    
    /**
     * Read from the root's "connection-pool" attribute in handleQueries, and later used by
     * returnGeneralError to map SQL error codes; it is null until handleQueries has run.
     */
    private String m_connectionPoolName = null;
    /**
     * Only fetched in single-connection mode, so in per-query mode the SQL error mapping receives
     * the empty string.
     */
    private String m_connectionPoolType = "";

    /**
     * Supplied by the non-reflection constructor; if it is still null, handleQueries creates a
     * LoadBuilderWriter and keeps it for later calls.
     */
    private RowsetWriter rowsetWriter = null;

    protected static final Logger logger =
		LogService.loadLogger(
	        "com.sydalia.shared.unloader",
	        null,
	        "IN",
	        "INBA",
	        null,null,false,null);
	    	    
    /**
     * Reflection constructor - empty.
     */
    public QueriesHandler() {}
    /**
     * Reflection method.
     */
    public void serverClassFunction(ServerClassDataInterface myData)
        throws Exception 
    {
        Element queriesElement = null;
		queriesElement = myData.getXml().getRootElement();

        useStream = checkOuputStream(queriesElement);

        OutputStream os = null;

        // The stream is only requested when streaming, so a missing stream fails here before any
        // query runs.
        if (useStream) {
            os = myData.getOutputStream();
            if (os == null)
                throw new UnloaderException(logger.getMSGTranslation("2050122", null, null));
        }

        try {
            Document doc = handleQueries(queriesElement, m_outputElement, os);
            
            if (!useStream)
                myData.putXml(doc);
            
        } catch (UnloaderException re) {
            
            // Errors end up in m_outputElement: in non-stream mode it is returned as the reply
            // document, and in stream mode returnGeneralError writes it to os. Any other exception
            // type propagates to the caller.
            if (!useStream) {
                returnGeneralError(re.getMessage(), null, re, false);
                myData.putXml(new Document(m_outputElement));
            } else {
                returnGeneralError(re.getMessage(), os, re, true);
            }
        } catch (ConnectionPoolException cpE){
            if (!useStream){
                returnGeneralError(cpE.getMessage(), null, cpE, false);
                myData.putXml(new Document(m_outputElement));
            } else {
                returnGeneralError(cpE.getMessage(), os, cpE, true);
            }
        }
    }

    /**
     * The code defaults to 8200 with module 0, and becomes 9200 with module 1 for a
     * ConnectionPoolException. If the cause is an SQLException and ErrorCodesHolder loaded, the
     * code is replaced by its mapping of module, pool name, pool type and vendor error code. For
     * example, a pool exception caused by SQL error 1017 yields module 1 and external-code 1017,
     * and the code stays 9200 if the holder could not be loaded.
     */
    private synchronized void returnGeneralError(String message, OutputStream os, 
                                PssInternalException exception, boolean send) 
        throws UnloaderException{

        ErrorCodesHolder ech = null;

        // log the error
        logger.log(Level.SEVERE,
               "2050045",
               null,
               exception);

        // A failure here is only logged; ech stays null and the default code is kept.
        try {
        	ech = ErrorCodesHolder.getInstance();
        } catch(Exception e) {
        	
            logger.log(Level.SEVERE, "2050069", null, null, e);      
        }

        int code = 8200;
        int module = 0;
        String desc = null, externalDesc = null;
        int externalCode = -1;
        Throwable cause = null;

        // With no exception, the message argument becomes the description and no parameters
        // element is added. When an exception is given, its own message is used instead of the
        // argument.
        if (null == exception){
            desc = message;
        } else { 
            cause = exception.getCause();
            desc = exception.getMessage();

            if (exception instanceof ConnectionPoolException){
                code = 9200;
                module = 1;
            }

            if (cause instanceof SQLException) {
                // The description then carries only the SQL state, while the vendor code and
                // message go to the external elements and to the parameter value, for example "942
                // : table missing".
                desc = new StringBuffer().append("ERROR at statement ").append(((SQLException)cause).getSQLState()).toString();
                externalDesc = ((SQLException)cause).getMessage();
                externalCode = ((SQLException)cause).getErrorCode();
                if (ech != null) {
                	code = ech.returnCodeForSqlError(module, m_connectionPoolName, m_connectionPoolType, externalCode);
                }
            } 
        }
        
        // The error element gets a <code>, an optional <description>,
        // for SQL causes <external-code> and <external-description>,
        // and, when an exception is given, <parameters> with a "message" parameter.

        String strReturnCode = Integer.toString(code);
        Element codeElem= new Element("code").setText(strReturnCode);
        
      
        // Each call adds another code child to the shared error element rather than creating a new
        // one.
        error.addContent(codeElem);
        
        if (null != desc){
            Element errorElement = new Element("description").setText(desc);
            error.addContent(errorElement);
        }

        if (exception != null && cause != null){
            Element params = new Element("parameters");
            Element param = new Element("parameter");
            param.setAttribute("name","message");
            if (cause instanceof SQLException) {
                // add external error code and description to output
                error.addContent(new Element("external-code").setText(Integer.toString(externalCode)));
                error.addContent(new Element("external-description").setText(externalDesc));                    
                param.setAttribute("value", 
                                   new StringBuffer().append(externalCode).append(" : ").append(externalDesc).toString()); 
            } else 
                param.setAttribute("value", exception.getMessage()); 

            params.addContent(param);
            
            error.addContent(params);
        } else if (exception != null) {
            Element params = new Element("parameters");
            Element param = new Element("parameter");
            param.setAttribute("name","message");
            param.setAttribute("value", exception.getMessage()); 
            params.addContent(param);
            
            error.addContent(params);       
        }
        
        m_outputElement.addContent(error);

        // The whole rowsets tree, not just the error, is pretty-printed to os, and a write failure
        // is rethrown as an UnloaderException.
        if (send){         	
       
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            try{
                outputter.output(new Document(m_outputElement), os);
            } catch (IOException ioE) {
                throw new UnloaderException(logger.getMSGTranslation("2050044", null, null), ioE);
            }
        }
    }
    
    /**
     * Non reflection constructor.
     */
    public QueriesHandler(Document xmlDocument, OutputStream os,
                          RowsetWriter rw)
        throws UnloaderException {
        
        // The whole request runs inside the constructor. Output is written only when os is
        // non-null, and the object is of no further use afterwards.
        Element queriesElement = null;
        queriesElement = xmlDocument.getRootElement();
        
        if (queriesElement == null) {
        	if (os!=null){
        		returnGeneralError(logger.getMSGTranslation("2050124", null, null),os,null,true);        		
        	}
        }
            
        // This must be set before handleQueries, which otherwise installs its default writer.
        rowsetWriter = rw;

        Document doc = null;
        try{
            doc = handleQueries(queriesElement, m_outputElement, os);

        } catch (UnloaderException re) {
            // With a null stream, failures are not reported, and the constructor returns normally
            // with nothing written.
            if (os != null)
                returnGeneralError(re.getMessage(), os, re, true);
        } catch (ConnectionPoolException cpE){
            if (os != null){
                returnGeneralError(cpE.getMessage(), os, cpE, true);
            }
        }
        
        XMLOutputter output = new XMLOutputter(Format.getPrettyFormat());
        try{
            
                // If handleQueries threw, doc is null and the error was already sent, so nothing
                // more is written.
                if (doc != null && os != null)
                    output.output(doc, os);
        } catch (IOException io){
            throw new UnloaderException(logger.getMSGTranslation("2050043", null, null), io);
        }
        
    }
    /**
     * Handles the request, creating an internal xml.
     */
    @SuppressWarnings("boxing")
	private synchronized Document handleQueries(Element queriesElement, 
                                   Element outputElement, OutputStream os)
        throws UnloaderException, ConnectionPoolException {

        // Reads the pool name and mode from the root, builds one query per child, runs them
        // serially or in threads, waits for completion, frees the connections and appends the
        // success code. It is synchronized because it mutates the shared lists and elements.
        boolean isSingleConnection = false;
        Connection conn = null;
        String value = null;

        useStream = checkOuputStream(queriesElement);

        // When not streaming, os is nulled so the queries get no stream.
        if (!useStream)
            os = null;

        PreciseOutputStreamWriter osWriter = null;
        
        // In stream mode the opening tag is written before any query runs, and the closing tag
        // after the final error element.
        if (useStream) {
            osWriter = new PreciseOutputStreamWriter(os);
            osWriter.writeOutput("<rowsets>");
        }

	    // A missing pool name raises UnloaderXMLException, whose message includes the serialized
	    // root element; this is caught as an UnloaderException by both callers.
	    if ((m_connectionPoolName = queriesElement.getAttributeValue(
		    "connection-pool")) == null){
	        throw new UnloaderXMLException(UnloaderXMLException.toMessage(
	            logger.getMSGTranslation("2050125", null, null),
	            queriesElement));
	    }

        if (rowsetWriter == null) 
            rowsetWriter = new LoadBuilderWriter();

		logger.finer(new StringBuffer().append("connection pool requested: ").
		    append(m_connectionPoolName).toString());

		ConnectionManager cm = null;
		cm = ConnectionManager.getInstance();

        // Only the exact value "true" enables single-connection mode; any other value, or no
        // attribute, gives one connection per query.
        if ((value = queriesElement.getAttributeValue("single-connection")) != null &&
            value.equals("true")) {
            isSingleConnection = true;
            logger.finer("Single connection is true");
            // The connection is cast to ConnectionTimestamp, so the pool must hand out that type.
            conn = cm.getConnection(m_connectionPoolName);
            ((ConnectionTimestamp)conn).setCheckTime(-1);
            m_connectionPoolType = cm.getPoolType(m_connectionPoolName);
            try{
                // With auto-commit off, all queries share one transaction that is committed after
                // the loop; if this call fails, the connection is returned before throwing.
                conn.setAutoCommit(false);
            } catch (SQLException sqle){
                cm.freeConnection(m_connectionPoolName, conn);
                throw new UnloaderException(logger.getMSGTranslation("2050126", null, null), sqle);
            }
        }              

	    // Without the attribute, every query receives the string "false".
	    String types = queriesElement.getAttributeValue("types");
        if (types == null)
            types = "false";
    	
	    // Every child element is processed in document order, and its element name selects the
	    // query type.
	    List<?> queriesList = queriesElement.getChildren();
	    Element e = null;

        for (int counter = 0; counter < queriesList.size(); counter++){
            e = (Element)queriesList.get(counter);

            if (!isSingleConnection){
                try {
                    conn = cm.getConnection(m_connectionPoolName);
                } catch (ConnectionPoolException cpe) {
                    // When a connection can't be obtained, the threads already started are joined
                    // and their connections freed before rethrowing, so none stay checked out. An
                    // interrupted join leaves the entry in place, and the join is retried.
                    while (threadsList.size()>0) {
                        try{
                            threadsList.get(0).join();
                            threadsList.remove(0);
                            cm.freeConnection(m_connectionPoolName, connectionList.get(0));
                            connectionList.remove(0);
                        } catch (InterruptedException ie){
                            // do nothing
                        }
                    }
                    throw cpe;
                }
                ((ConnectionTimestamp)conn).setCheckTime(-1);
                BaseSqlQuery query = null;
                query = QueryFactory(e.getName(), e, conn, outputElement, 
                                     m_connectionPoolName, types, os, rowsetWriter);
                // Unknown query types return null; their connection is returned to the pool
                // right away.
                if (query != null){
                	// The thread is started before being recorded, and its connection is added at
                	// the same index.
                	Thread t = new Thread(query);
                	t.start();
                	threadsList.add(t);
                	connectionList.add(conn);
    	           } else {
                    cm.freeConnection(m_connectionPoolName, conn);
                }
            } else {
                // Each query runs synchronously on the calling thread. An UnloaderException frees
                // the shared connection and rethrows, so the commit below is skipped.
                BaseSqlQuery query = null;
                try{
                    query = QueryFactory(e.getName(), e, conn, outputElement,
                                         m_connectionPoolName, types, os, rowsetWriter);
                    if (query != null)
                        query.executeBuildAndAddQuery();
                } catch (UnloaderException re){
                    cm.freeConnection(m_connectionPoolName, conn);
                    throw re;
                }
            }
        }
        // A commit failure still frees the connection before it is wrapped in an
        // UnloaderException.
        if ((value = queriesElement.getAttributeValue("single-connection")) != null &&
            value.equals("true")) {
            try {
                if (conn != null)
                    conn.commit();

                cm.freeConnection(m_connectionPoolName, conn);
            } catch (SQLException sqle){
                cm.freeConnection(m_connectionPoolName, conn);
                throw new UnloaderException(logger.getMSGTranslation("2050127", null, null), sqle);
            }
        }
		
		// Polls every 100 ms until no thread is alive; for example, with three threads the loop
		// ends only after the last of them finishes.
		boolean isOneAlive = true;
		if (threadsList.size()>0) {
		    while (isOneAlive == true) {
		    	isOneAlive = false;
				for (int counter = 0; counter < threadsList.size() && !isOneAlive; counter++){
					if (threadsList.get(counter).isAlive())
						isOneAlive = true;
				}
                try{
                	Thread.sleep(100);
                } catch (InterruptedException ie){
                	// do nothing
                }
		    }
		} 
		// Joins from the front, freeing each thread's connection at the matching index; an
		// interrupted join retries the same entry.
		while (threadsList.size()>0) {
            try{
				threadsList.get(0).join();
				threadsList.remove(0);
                cm.freeConnection(m_connectionPoolName, connectionList.get(0));
                connectionList.remove(0);
            } catch (InterruptedException ie){
            	// do nothing
            }
		}	
	   	// Code 0 is added only after every query has finished; in non-stream mode the returned
	   	// document wraps outputElement.
	   	error.addContent(new Element("code").setText("0"));

        if (useStream && osWriter != null) { 
 		    osWriter.writeOutputElement(error);
            osWriter.writeOutput("</rowsets>");
        } else {
            outputElement.addContent(error);
        }
		return new Document(outputElement);
    }

    /**
     * Only "predefined-request" yields a query; any other name is logged with a warning and null
     * is returned. A constructor failure is logged and rethrown.
     */
    private BaseSqlQuery QueryFactory(String queryType, Element queryElement,
        Connection conn, Element outputElement, String connectionPoolName, 
	    String types, OutputStream os, RowsetWriter rw) throws UnloaderException{
	    BaseSqlQuery bse = null;
	
	    try {
            if (queryType.equals("predefined-request"))
		        bse = new PredefinedQuery(queryElement, conn, outputElement, 
                                          connectionPoolName, os, types, rw);
            else
                logger.warning("2050130", null, new Object[]{ queryType });

		    return bse;
		} catch (UnloaderException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }
    
    private boolean checkOuputStream(Element queriesElement) {
        // Streamed output is currently always disabled.
        return false;
    }
}
