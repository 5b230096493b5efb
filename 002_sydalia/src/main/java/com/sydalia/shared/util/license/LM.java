/*
 * Server-class entry point for the "in-lm" service. The request stream is parsed into an XML
 * document and passed to LC, which loads its data from the database and produces the response
 * document. A PssInternalException raised during LC processing becomes a response/error document
 * with code and description, the same shape that checkElementError reads.
 */
package com.sydalia.shared.util.license;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Document;
import org.jdom.Element;

public class LM implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-lm";
	
	public LM()
	{
	}

	/**
	 * Failures while parsing the input or writing the response are not caught here and propagate
	 * to the caller.
	 */
	public void serverClassFunction( ServerClassDataInterface data ) throws PssInternalException
	{
		Document doc = XmlBuilderTraced.loadStream( data.getInputStream() ).getDocument();
		Document resp = doWork( doc );
		data.putXml( resp );
	}
	
	private Document doWork( Document doc )
	{
		try
		{
			// LC is built from the request and filled from the database before the response
			// document is produced.
			LC lc = new LC( doc );
			lc.getFromDB();
			return lc.toDocument( true );
		}
		catch( PssInternalException e )
		{
		    LCLogger.logError( e, "1001300" );
		    return errorGenerate( e );
		}
	}
	
	/**
	 * The code defaults to "1" and is replaced by the exception's error number when that number is
	 * non-zero. The description defaults to "general error" and is replaced by the message when
	 * one exists. An exception with number 0 and a null message therefore yields code 1 and
	 * "general error".
	 */
	private Document errorGenerate( PssInternalException e )
	{
        Element code = new Element( "code" );
        code.setText( "1" );
        
        if( e.getErrorNumber() != 0 )
            code.setText( String.valueOf( e.getErrorNumber() ) ); 

        Element desc = new Element( "description" );
        desc.setText("general error");
        
        if( e.getMessage() != null )
            desc.setText( e.getMessage() );
        
        Element error = new Element( "error" );
        error.addContent(code);
        error.addContent(desc);
        
        Element main = new Element( "response" );
        main.addContent(error);
        
        Document doc = new Document(main);
        return doc;
	}
}
