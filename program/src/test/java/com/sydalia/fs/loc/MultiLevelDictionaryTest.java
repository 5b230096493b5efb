/*
 * Writes a small resource file and checks how the dictionary resolves text: ${key} pulls in
 * another entry, and $P{name} is replaced by that parameter's value, or by null when the parameter
 * is absent. A missing key gives an empty string through getTranslatedStr but the key itself
 * through get.
 */
package com.sydalia.fs.loc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.fs.shared.Parameter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiLevelDictionaryTest {

	@Test
	void translatesNestedKeysAndReportParameters(@TempDir File dir) throws Exception {
		File file = new File(dir, "reports-txtResource.xml");
		Files.write(file.toPath(), ("<resources><text key='title'>Top ${what} of $P{period}</text>"
				+ "<text key='what'>transactions</text><text key='7'>seven</text></resources>").getBytes("UTF-8"));
		MultiLevelDictionary dict = new MultiLevelDictionary();
		dict.setDict("en", file.getPath(), false, new DictionaryManager());

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("period", new Parameter("period", "last week", true, null, false));
		assertEquals("Top transactions of last week", dict.get("${title}", parameters, null));
		assertEquals("Top transactions of null", dict.get("${title}", new HashMap<String, Object>(), null));
		assertEquals("seven", dict.get("7"));
		assertEquals("", dict.getTranslatedStr("missing"));
		assertEquals("missing", dict.get("missing"));
	}
}
