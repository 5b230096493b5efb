/*
 * Carries one exchange's data. On the sending side it holds an XML document and/or an input stream
 * plus an application version. On the receiving side it holds a stream whose first returnedXmlLen
 * bytes are an XML answer, with the rest left for the caller. Until isResponse is true, the
 * getReturned methods simply give back what was sent.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.core.client.ConnectorInputStream;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;

public class ClientData {

	// client send section
	protected InputStream theInputStream;
	protected Document theDocument;
	/**
	 * Default version; passing 0 to a constructor keeps it, so ClientData(doc) reports version
	 * 100.
	 */
	protected int theAppVer = 100;
	boolean isResponse;

	// client receive section 
	private InputStream returnedInputStream;
	private int returnedXmlLen;
	private boolean gotReturnedXml = false;
	private boolean gotReturnedIS = false;
	private Document returnedXml;
	private boolean isLocal;
	private String actionMessage;
	
	
	public ClientData(Document xml,InputStream is,int appVer){
		init(xml,is,appVer);
	}

	
	public ClientData(InputStream is, int appVer){
		init(null,is,appVer);
	}


	public ClientData(Document xml, int appVer){
		init(xml,null,appVer);
	}

	public ClientData(Document xml,InputStream is){
		init(xml,is,0);
	}
	
	
	public ClientData(InputStream is){
		init(null,is,0);
	}


	public ClientData(Document xml){
		init(xml,null,0);
	}

	/**
	 * Receiving-side constructor; the stream of a local connection is wrapped in
	 * ConnectorInputStream.
	 */
	ClientData(boolean isLocal,int returnedXmlLen,InputStream returnedIS, String actionMessage){
		this.isLocal 			= isLocal;
		this.returnedXmlLen 	= returnedXmlLen;
		this.actionMessage		= actionMessage;
		if (this.isLocal)
			returnedInputStream 	= new ConnectorInputStream(returnedIS);
		else
			returnedInputStream		= returnedIS;
	}


	
	private void init(Document xml, InputStream is, int appVer) {
		isResponse = false;
		theInputStream = is;
		theDocument = xml;
		if (appVer != 0) theAppVer = appVer;
	}

	public Document getXml()
	{
		return theDocument;
	}

	InputStream getInputStream()
	{
		return theInputStream;
	}


	
	public Document getReturnedXml() throws CommunicationException
	{
		if (! isResponse) return theDocument;
		
		// The parsed document is kept, so repeated calls read the stream only once.
		if (gotReturnedXml) return returnedXml;
		
		// The XML bytes come first on the stream, so once the stream has been handed out they can
		// no longer be parsed.
		if (gotReturnedIS)
			throw new CommunicationException("method getReturnedXml must be called before method getReturnedInputStream of ClientData Object");
		
		gotReturnedXml = true;
		// A length of zero means no XML was returned, and null is kept as the result.
		if (returnedXmlLen==0) {
			returnedXml = null;
			return returnedXml;
		}
		try  {
			return realGetReturnedXml();
		} 
		catch (CommunicationException e) { throw new CommunicationException(actionMessage,e); }
	}


	private Document realGetReturnedXml() throws CommunicationException {
		byte[] buf = new byte[returnedXmlLen];
		int len;
		int curPos;

		curPos=0;
		// A read may deliver fewer bytes than asked, so this loops until exactly returnedXmlLen
		// bytes have arrived; for 500 bytes, a read of 300 is followed by one asking for the
		// remaining 200.
		while (curPos<returnedXmlLen)
		{
			try  {len = returnedInputStream.read(buf,curPos,returnedXmlLen - curPos);}
			catch (IOException e) { throw new CommunicationException("ioerror while getting xml result buffer",e);}
			if (len==-1)
				throw new CommunicationException("got eof before reaching to xml data end. got only "+curPos+" bytes out of " + returnedXmlLen);
			curPos += len;
		}
		
		try{returnedXml = new XmlBuilder(new ByteArrayInputStream(buf)).getDocument();}
		catch(PssInternalException e)
		{throw new CommunicationException("JDOM error in build xml from result",e);}
		// The doctype is removed from the parsed answer.
		returnedXml.setDocType(null);
		return returnedXml;
	}
	
	
	public InputStream getReturnedInputStream() throws CommunicationException
	{
		if (! isResponse) return theInputStream;
		// Once the stream has been handed out, a first call to getReturnedXml made later fails.
		gotReturnedIS = true;
		return returnedInputStream;
	}

	int getVersion()
	{
		return theAppVer;
	}

}
