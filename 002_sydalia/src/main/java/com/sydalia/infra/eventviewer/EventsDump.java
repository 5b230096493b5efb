/*
 * Exports event rows from a predefined PW query as text: the public dump opens the file and passes
 * a PrintStream to the private dump, which runs the query and sends each row to printRow. Each row
 * becomes one tab-separated line ended by "$$$$$", with one header line of column names before the
 * first row.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

public class EventsDump
{
	/**
	 * Never reset, so only the first dump made by an instance gets a header line.
	 */
	private boolean m_first = true;
	
	public void dump( String fileName , boolean modeFull) throws Exception
	{
		FileOutputStream out = new FileOutputStream( fileName );
		PrintStream print = new PrintStream( out );
		dump( print , modeFull);
		print.flush();
		out.flush();
		print.close();
		out.close();
	}
	
	private void dump( PrintStream out , boolean modeFull) throws Exception
	{
		if( !RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb() )
		{
			out.println( "PW is not installed - no events dump" );
		}
		
		String queryName = "DumpEvents";
		// Full mode picks the DumpEventsFull query from the same query file instead of DumpEvents.
		if(modeFull) {
			queryName = "DumpEventsFull";
		}
		
		InfraQueriesBuilder query = new InfraQueriesBuilder("pw", true);
		query.addPredefinedInfra("1", queryName, null, null, ParsEventFile.QUERY_FILE, null, null, null);
		Document doc = query.runRequestInFocal();
		
		Element result = doc.getRootElement();
		XmlAnswer.checkNoErrorAllLevels( result );
		Iterator<?> rows = result.getChild( "rowset" ).getChildren( "row" ).iterator();
		while( rows.hasNext() )
		{
			Element row = (Element)rows.next();
			printRow( out , row );
		}
	}

	private void printRow(PrintStream out, Element row) throws Exception
	{
		if( m_first )
		{
			m_first = false;
			// Column names come from the first row's child elements, so the header only matches
			// later rows that have the same columns in the same order.
			Iterator<?> columns = row.getChildren().iterator();
			while( columns.hasNext() )
			{
				Element column = (Element)columns.next();
				out.print( column.getName() + "\t" );
			}
			out.println();
		}
		Iterator<?> columns = row.getChildren().iterator();
		while( columns.hasNext() )
		{
			Element column = (Element)columns.next();
			out.print( column.getText() + "\t" );
		}
		out.println( "$$$$$" );
	}
}
