/*
 * Each record supplies its fields as a map, and dump writes them as one row element per call.
 * Values are written through toString without encoding, so subclasses use getXmlSafeText for text
 * that needs XML escaping.
 */
package com.sydalia.shared.util.sdk;

import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A single SDK record, written as a &lt;row&gt; element of its fields.
 */

public abstract class SdkRecord {
	protected abstract HashMap<?, ?> getFields() throws Exception;

	public void dump(PrintStream file) {
		HashMap<?, ?> fields;
		try { // call the implementor code, catch any errors
			fields = getFields();
		} catch (Exception ex) {
			SdkLogger
					.getLogger()
					.warning(
							"1002103",
							"failed getting record fields",
							null, ex);
			// Nothing at all is written when fields cannot be obtained, so a failing record never
			// leaves a partial row in the file.
			return;
		}

		file.println("<row>");
		// HashMap iteration order is unspecified, so the order of elements within a row is not
		// fixed.
		Iterator<?> iterator = fields.keySet().iterator();

		while (iterator.hasNext()) {
			Object key = iterator.next();
			Object value = fields.get(key);
			String key_string = key.toString();
			String value_string;
			if (value == null) {
				// A null value produces an empty element such as <name></name>.
				value_string = "";
			} else {
				value_string = value.toString();
			}

			file.println("<" + key_string + ">" + value_string + "</"
					+ key_string + ">");
		}

		file.println("</row>");
	}

	// xml-encode the text
	protected String getXmlSafeText(String instring) {
		if (instring == null) {
			return null;
		}

		String new_instring = XmlUtility.xmlEncoder(instring);
		return new_instring;
	}

	public static String getXmlSafeTextForDuration(long duration) {
		// Pads the millisecond part to three digits. For example, 1234 gives "1.234" and 5 gives
		// "0.005".
		String ms_part = "000" + Long.toString(duration % 1000);
		ms_part = ms_part.substring(ms_part.length() - 3); // take right 3 char

		long sec_part = duration / 1000;
		return sec_part + "." + ms_part;
	}
}
