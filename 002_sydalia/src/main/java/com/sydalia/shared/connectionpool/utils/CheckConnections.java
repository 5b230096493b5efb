/*
 * Serves a server-side request that either reports whether the "pw" database uses partitions or
 * writes a plain-text report of every connection pool. serverClassFunction reads the request XML.
 * A "parameter" child equal to USE_PARTITIONS routes to isConnectionUsingPartitions, which answers
 * with XML that echoes the request id. Any other request walks ConnectionManager's pools and
 * prints their free and used connections to the output stream. getPoolConnections is a static
 * helper that returns a new list of one pool's used connections, and main sends a sample
 * USE_PARTITIONS request through ClientRequestor and prints the XML reply.
 */
package com.sydalia.shared.connectionpool.utils;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPool;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.time.PsDateFormat;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class CheckConnections implements ServerClassInterface
{
	
	public void serverClassFunction( ServerClassDataInterface myData ) throws Exception
	{
		// first check if there is a parameter called USE_PARTITIONS
		// in the request xml; if so call the method that handles this request
		Element root = myData.getXml().getRootElement();
		// With no root element the partition check is skipped and the request gets the pool
		// report.
		if (root != null)
		{				
			String id = root.getAttributeValue( "id" );
			// getChildText reads only the first "parameter" child, so any other value, or no such
			// child, leads to the pool report.
			String childTest = root.getChildText("parameter");
			if ("USE_PARTITIONS".equals(childTest))	
			{
				isConnectionUsingPartitions(myData, id);
				// Returning here keeps the text report from being written after the XML answer on
				// the same request.
				return;
			}
		}
		
		ConnectionManager cm = ConnectionManager.getInstance();
		PrintStream ps = new PrintStream( myData.getOutputStream() );
		ps.print( "scanning connection pools ...\n" );
		ps.print( "there are " + cm.getPools().size() + " live pools \n" );
		ConnectionPool pool = null;
		HashMap<String, ConnectionPool> pools = cm.getPools();
		// Each pool name is looked up again in the same map, so the pool and its name always
		// belong together in the printed lines.
		Iterator<String> poolNames = pools.keySet().iterator();
		ArrayList<ConnectionTimestamp> usedConnections = null;
		ArrayList<ConnectionTimestamp> freeConnections = null;
		String poolName = null;
		ConnectionTimestamp conT = null;
		while ( poolNames.hasNext() )
		{
			poolName = poolNames.next();
			pool = pools.get( poolName );
			ps.println( "Checking pool \"" + poolName + "\" :" );
			freeConnections = pool.getFreeConnections();
			ps.println( "\t free connections: " + freeConnections.size() );
			// Each free connection prints how many minutes remain before it is released.
			for ( int counter = 0; counter < freeConnections.size(); counter++ )
				ps.println( "\t\t Free connection " + counter + " will be closed in "
						+ freeConnections.get( counter ).getTimeToReleaseFreeConnection() + " min." );

			usedConnections = pool.getUsedConnections();
			ps.println( "\t used connections: " + usedConnections.size() );
			for ( int counter = 0; counter < usedConnections.size(); counter++ )
			{
				// For a used connection, the report shows the thread that holds it and its
				// last-used time as formatted by PsDateFormat.
				conT = usedConnections.get( counter );
				ps.println( "\t\t Thread " + conT.getUsingConnection() 
						+ " recently used the connection at " + PsDateFormat.format(
						conT.getLastUsed() ) );
			}

		}
		// Flushing without closing pushes out the buffered text and leaves the request's output
		// stream open.
		ps.flush();
	}


	/**
	 * get a list of the used pool connections. get the original name of the pool from the connection mgr 
	 * & get the used list from the pool; if the pool doesn't exist an empty list is returned.
	 */ 
	public static List<ConnectionTimestamp> getPoolConnections( String poolName ) throws Exception
	{
		ArrayList<ConnectionTimestamp> connections = new ArrayList<ConnectionTimestamp>();
		ConnectionManager cm = ConnectionManager.getInstance();
		ConnectionPool pool = cm.getPools().get( poolName );
		ArrayList<ConnectionTimestamp> usedConnections = null;
		// The pool that decides the result is the one found under the name getOriginalPoolName
		// maps poolName to; if that pool is absent, an empty list is returned.
		pool = cm.getPools().get( cm.getOriginalPoolName( poolName ) );
		if ( pool == null )
			return connections;

		usedConnections = pool.getUsedConnections();

		// The elements are copied into a fresh list, so the caller never holds the pool's own used
		// list.
		for ( int counter = 0; counter < usedConnections.size(); counter++ )
		{
			connections.add( usedConnections.get( counter ) );
		}

		return connections;
	}
	
	private void isConnectionUsingPartitions(ServerClassDataInterface myData, String id) throws Exception
	{
		Element response = new Element("response").setAttribute( "id", id );
		ConnectionManager cm = null;
		Connection conn = null;
		try
		{
			cm = ConnectionManager.getInstance();
			// The connection is borrowed from the "pw" pool, and the finally block hands it back.
			conn = cm.getConnection("pw");
			boolean isPartition = cm.isPWUsePartitions(conn);
			String isPart = null;
			if(isPartition)
				isPart = "true";
			else
				isPart = "false";
			// For id "1" the reply is <response
			// id="1"><USE_PARTITIONS>true</USE_PARTITIONS></response>.
			response.addContent(new Element("USE_PARTITIONS").setText(isPart));
			Document serverResponse = new Document(response);
			myData.putXml(serverResponse);
		}
		finally
		{
			// This runs even when isPWUsePartitions or putXml throws, so the borrowed connection
			// goes back to the pool.
			if( cm != null ) cm.freeConnection(conn);
		}
	}
	
	public static void main(String args[])
	{
		try
		{			
			Document requestsDoc = new org.jdom.Document();
			Element requestElement = new org.jdom.Element("request");
			requestElement.setAttribute("id", "1");
			requestElement.addContent(new org.jdom.Element("parameter").setText("USE_PARTITIONS"));
			requestsDoc.addContent(requestElement);

			ClientRequestor clientRequestor = new ClientRequestor("pw-dbms-connections", "/product_n_code/PW/FP");
			ClientData clientData = new ClientData(requestsDoc);
			clientData = clientRequestor.sendAndReceive(clientData);
			org.jdom.Document response = clientData.getReturnedXml();
			System.out.println(new org.jdom.output.XMLOutputter().outputString(response));
		}
		catch (Exception exp){exp.printStackTrace();}
	}

}
