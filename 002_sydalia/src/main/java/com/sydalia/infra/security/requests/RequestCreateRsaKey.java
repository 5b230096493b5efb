/*
 * Handles an XML request that generates a new RSA key pair and saves it to the folder given in the
 * request's folder element, passing crypt as the file base argument. It writes nothing to the
 * response and returns no stream.
 */
package com.sydalia.infra.security.requests;

import com.sydalia.infra.security.core.rsa.RsaKeysPair;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCreateRsaKey implements InterfaceRequestXml
{

    public InputStream getReturnedStream() throws Exception
    {
        return null;
    }

    public void doWork(Element request, Element response) throws Throwable
    {
        // get data
        String folder = request.getChildText("folder");

        // generate keys
        RsaKeysPair keysPair = new RsaKeysPair();

        // save to files
        keysPair.saveToFiles(folder, "crypt");
    }

}
