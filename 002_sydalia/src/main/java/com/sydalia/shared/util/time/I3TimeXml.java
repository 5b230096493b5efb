package com.sydalia.shared.util.time;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;

import java.io.File;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The XML and logging side of I3Time: reads the offset cache file that updateLocalOffsetFile
 * writes (&lt;clock&gt;&lt;create-time&gt;..&lt;/create-time&gt;&lt;offset&gt;..&lt;/offset&gt;&lt;/clock&gt;)
 * and logs its warnings.
 */
class I3TimeXml {

	/**
	 * The offset in milliseconds of the local machine from the i3FP machine.
	 * @throws PssInternalException when the file is missing or holds no number
	 */
	static long getOffsetFromFile() throws PssInternalException {
		// The cache file path is resolved under the communication root folder.
		File file = new File(CommunicationRootFolder.getFullPath(I3Time.CACHE_FILE));
		try {
			Element clock = new SAXBuilder().build(file).getRootElement();
			// A missing offset element gives null text, which Long.parseLong rejects. That case, a
			// missing file and malformed xml all end in the same InfraException.
			return Long.parseLong(clock.getChildTextTrim(I3Time.ELEMENT_OFFSET));
		} catch (Exception e) {
			throw new InfraException(e, "cannot read time offset from file " + file.getPath());
		}
	}

	/**
	 * The resource id is passed in its string form.
	 */
	static void logWarning(int resourceId, String message, Throwable e, Object[] parameters) {
		LogService.loadLogger("com.sydalia.shared.util.time").warning(String.valueOf(resourceId), message, parameters, e);
	}
}
