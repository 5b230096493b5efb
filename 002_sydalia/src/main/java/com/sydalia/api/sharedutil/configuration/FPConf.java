package com.sydalia.api.sharedutil.configuration;

import com.sydalia.api.retriever.FocalPoint.FocalPointConfig;

/**
 * The Conf of the Focal Point's configuration file, config/focalpoint-config.xml under the
 * product path that FocalPointConfig was initialized with; read once, on first use.
 */
public class FPConf {

	private static Conf m_conf = null;

	/**
	 * Synchronized so that concurrent first calls read the file only once.
	 */
	public static synchronized Conf getConf() {
		if (m_conf == null) {
			// If reading throws, m_conf stays null and the next call tries again.
			m_conf = ConfFactory.createXMLConf(FocalPointConfig.getConfig().getConfigFolder() + "focalpoint-config.xml");
		}
		return m_conf;
	}
}
