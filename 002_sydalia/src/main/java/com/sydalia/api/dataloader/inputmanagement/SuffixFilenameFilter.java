/*
 * Accepts file names that end with a configured suffix, read from the signature-file-ext key of
 * the files configuration.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

public class SuffixFilenameFilter implements java.io.FilenameFilter, Configurable {
	private String m_ender;

	public SuffixFilenameFilter() {
	}

	public SuffixFilenameFilter(String ender) {
		m_ender = ender;
	}

	public void init(Conf conf) {
		m_ender = conf.getConf("files").getString("signature-file-ext");
	}

	/**
	 * m_ender must be set by init or the one-argument constructor first; String.endsWith throws on
	 * null. The test runs on the name after EnhancedString.lower, while m_ender is used as given.
	 */
	public boolean accept(File dir, String name) {
		String lowerName;
		lowerName = EnhancedString.lower(name);
		if (lowerName.endsWith(m_ender)) {
			return true;
		}
		return false;
	}
}
