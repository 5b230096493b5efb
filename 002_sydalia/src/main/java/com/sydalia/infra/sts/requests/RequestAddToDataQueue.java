/*
 * Accepts a data unit pushed to this server and adds it to a data queue. doWork first checks that
 * the encrypted verification string decrypts to this server's local name followed by its
 * configured port. It then reads exactly buffer-size bytes from the request stream and adds them
 * to the queue chosen from the request XML, under the given unique id. getVerificationString
 * builds the matching encrypted value on the sending side.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sts.core.collector.DataQueueFactory;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;

public class RequestAddToDataQueue implements InterfaceRequestXmlAndStream
{
	public static final String	REQUEST_TYPE = "data-queue";


	public static final String	UNIQUE_ID_ELEMENT = "unique-id";
	public static final String	BUFFER_SIZE = "buffer-size";
    public static final String  VERIFICATION_STRING = "verification-string";
    /**
     * Caches the expected clear text once it has been built, so later requests skip the
     * site-config and port lookups.
     */
    private static String m_verificationClearText = null;

    static private void getVerificationValueClearText()  throws CommunicationException 
    {               
        if (m_verificationClearText!=null)
            return; // already set
        
        // The expected text is the local name with the port number appended. For a local name
        // "hostA" and port 8080, this gives "hostA8080".
        m_verificationClearText = new StringBuffer().append(new SiteConfigParms().getLocalName()).append(PortsData.getConfiguredPort(RegisteredProductInfrastructure.PRODUCT_CODE.getCode())).toString();
    }


	@Override
	public void doWork(Element xmlIn, InputStream streamIn, Element xmlOut) throws Throwable
	{
        //
        // verify incoming source is allowed to run this request:
        //
        verifySource( XmlUtility.getChildTextMandatory(xmlIn, VERIFICATION_STRING) );

		int             bufferSize      = XmlUtility.getChildTextMandatoryAsInt(xmlIn, BUFFER_SIZE);
		if (bufferSize < 0)
			throw new InfraException(null, "cannot perform request, invalid buffer size: " + bufferSize);

		// Consumes exactly bufferSize bytes. Only after that are the id and queue type taken from
		// the XML.
		byte[]          buffer          = readBuffer(streamIn, bufferSize);
		String uniqueId   	= XmlUtility.getChildTextMandatory(xmlIn, UNIQUE_ID_ELEMENT);
        StsQueueType queueType = StsQueueType.getType(xmlIn);

        DataQueueFactory.getDataQueue(queueType).addToQueue(uniqueId, buffer);
	}


    private void verifySource(String verification) throws PssInternalException
    {
        getVerificationValueClearText();
        // Succeeds only when the decrypted text equals the cached value exactly, which requires
        // both the name and the port to match.
        String clearPassword = new I3Encrypt().decrypt(verification);
        if (clearPassword.equals(m_verificationClearText))
            return; // string verified - good.
        
        //string not verified - error:
        throw new InfraException(null, new StringBuffer()
                                             .append("cannot perform request, invalid verification string. Injector side string: (")
                                             .append(new I3Encrypt().decrypt(verification)).append(") ")
                                             .append("Queue side string: (").append(m_verificationClearText).append(")")
                                             .toString());
    }

	/**
	 * Loops until size bytes are collected, using a chunk of at most 8192 bytes. A size of 0 still
	 * allocates a 1-byte chunk, skips the loop and returns an empty array. For 20000 bytes with
	 * full reads, the reads are 8192, 8192 and 3616. If the stream ends early, an EOFException is
	 * thrown.
	 */
	private static byte[] readBuffer(InputStream in, int size) throws IOException
	{
		byte[] chunk = new byte[Math.min(size, 8192) > 0 ? Math.min(size, 8192) : 1];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0)
		{
			int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (read < 0)
				throw new EOFException("stream ended before " + size + " bytes were read");
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	/**
	 * Encrypts server and port concatenated with no separator. This is the same form verifySource
	 * compares against after decrypting.
	 */
	public static String getVerificationString(String server, int port) throws PssInternalException
	{
	    return new I3Encrypt().encrypt(new StringBuffer().append(server).append(port).toString());
	}


	/**
	 * Only the stream-carrying overload does any work. This XML-only form leaves xmlOut untouched.
	 */
	public void doWork(Element xmlIn, Element xmlOut) throws Throwable
	{
	}


	@Override
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}
}
