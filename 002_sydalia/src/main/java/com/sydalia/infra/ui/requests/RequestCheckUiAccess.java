/*
 * Handles the check-ui-access request by first making sure it runs in the main JVM, then handing
 * both the request and answer elements to the UiAccessManager singleton.
 */
package com.sydalia.infra.ui.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.ui.core.UiAccessManager;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCheckUiAccess implements InterfaceRequestXml
{
    public static final String REQUEST_TYPE = "check-ui-access";

	public static final String UI_IDENTIFIER = "ui-identifier";


	public void doWork(Element requestRoot, Element answerRoot) throws Throwable
	{
        MainThread.verifyMainJvm();
		UiAccessManager.getInstance().checkAccess(requestRoot, answerRoot);
	}
	
	
	/**
	 * Null: this request produces no stream alongside the XML answer.
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
