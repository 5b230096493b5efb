package com.sydalia.shared.util.sync.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.sync.SyncProxy;

import org.jdom.Document;
import org.jdom.Element;

/**
 * performs synch all backward.
 *
 */
public class RequestSyncAllBackward implements ServerClassInterface {

	/**
	 * service id/name for this request.
	 */
	public static final String SERVICE_ID = "in-sync-all";

	/**
	 * @throws PssInternalException 
	 * @see com.sydalia.shared.util.communication.ServerClassInterface#serverClassFunction(com.sydalia.shared.util.communication.ServerClassDataInterface)
	 */
	public void serverClassFunction(ServerClassDataInterface data) throws PssInternalException {
		Document reqDocument = data.getXml();
		Element eRequest = reqDocument.getRootElement();
		// Unlike the Boolean parsing in the other requests, only the exact text "true" turns
		// waiting on; "TRUE" or " true" leave it false.
		Element eWaitToComplete =  eRequest.getChild("wait-to-complete");
		boolean isWaitToComplete = false;
		if((eWaitToComplete != null) && (eWaitToComplete.getText().equals("true")))
		{	//verify if we need to wait for complete
			isWaitToComplete = true;
		}
		
		// The thread check runs before the sync is started.
		MainThread.verifyNotMainThread();
		try {
			//here this is forward sync to PW (because this is from Focal Point to PW) but with the notion of backward sync
			SyncProxy.syncToProxy(RegisteredProductInfrastructure.TYPE_FOCAL.getProxyAnywhereInDb().getId(), false, true, false, true, isWaitToComplete);
		} catch (PssInternalException exp) {
			SyncLogger.getLogger().config("1001104", "Cannot run sync.", null, exp);
		}
		// The reply is always an empty "main" document, even when the sync failed and was only
		// logged.
		Element main = new Element("main");
		reqDocument = new Document(main);
		data.putXml(reqDocument);

	}

}
