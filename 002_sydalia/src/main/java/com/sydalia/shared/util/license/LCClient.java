package com.sydalia.shared.util.license;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Document;

/**
 * Checks a license for a product, installation and feature on a server (by default this machine).
 * A valid answer cached on this machine is used while it is fresh; otherwise the license manager
 * (LM) sends the license that the database holds, and it is validated and cached here.
 */
public class LCClient
{
	/**
	 * Days that a cached valid license is used before the license manager is asked again.
	 */
	private static final int CACHE_TTL_DAYS = 1;

	private LC m_lc;

	public LCClient(String product, String installation, String feature) throws PssInternalException
	{
		m_lc = new LC(product, installation, feature);
	}

	public LCClient(String product, String installation, String feature, String serverName) throws PssInternalException
	{
		m_lc = new LC(product, installation, feature, serverName);
	}

	public boolean isValid() throws PssInternalException
	{
		LCCache cache = new LCCache();
		// 0 checks the license dates against this machine's time
		if (cache.getData(m_lc, CACHE_TTL_DAYS, 0))
		{
			// A fresh cached answer is enough; the license manager is not asked.
			return m_lc.isValid();
		}

		ClientRequestor requestor = new ClientRequestor(LM.SERVICE_ID);
		ClientData answer = requestor.sendAndReceive(new ClientData(m_lc.toDocument()));
		Document doc = answer.getReturnedXml();
		// An error reply at any level throws before a license is built from it.
		XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());

		// The license built from the reply, not m_lc, is the one that is cached and checked.
		LC license = new LC(doc);
		// validates the license and keeps it when valid
		cache.addLicense(license, 0);
		// Logged at FINE only when the license manager was asked, not on cache hits.
		LCLogger.logFine("license " + license.getKey() + " valid: " + license.isValid());
		return license.isValid();
	}
}
