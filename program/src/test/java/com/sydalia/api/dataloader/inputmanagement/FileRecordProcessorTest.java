/*
 * Checks that FileRecordProcessor, configured from an XML file, reads a file of 25 long records in
 * order, with none lost, split or merged. The settings use "=" between key and value and "#"
 * between records. They map the single String field text through TrimmedStringParser into a
 * DefaultRecord.
 */
package com.sydalia.api.dataloader.inputmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRecordProcessorTest {

	@Test
	void readsEveryRecordOfAFileWhoseRecordsAreLong(@TempDir File dir) throws Exception {
		Logger.init();
		File settings = new File(dir, "processor.xml");
		Files.write(settings.toPath(), ("<record-processor key-val-separator=\"=\" record-separator=\"#\">"
				+ "<records-manager class-name=\"com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypesManager\">"
				+ "<record-manager class-name=\"com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypeSettings\">"
				+ "<data-record class-name=\"com.sydalia.api.dataloader.infra.record.DefaultRecord\">"
				+ "<fields><field type=\"java.lang.String\" name=\"text\"/></fields></data-record>"
				+ "<data-parser class-name=\"com.sydalia.api.dataloader.parser.ParserManager\"><fields>"
				+ "<field name=\"text\" dst-name=\"text\" class-name=\"com.sydalia.api.dataloader.parser.TrimmedStringParser\"/>"
				+ "</fields></data-parser></record-manager></records-manager></record-processor>").getBytes(StandardCharsets.UTF_8));
		FileRecordProcessor processor = new FileRecordProcessor();
		processor.init(ConfFactory.createXMLConf(settings.getPath()));

		// Record i holds 350 copies of the letter 'a' + i, so records 0 to 24 run from 'a' to 'y'.
		// Any swapped or split record then shows up in the final comparison.
		char[] text = new char[350];
		// The file opens with a separator line, and every record is followed by its own "#" line.
		StringBuilder file = new StringBuilder("#\n");
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 25; i++) {
			Arrays.fill(text, (char) ('a' + i));
			expected.add(new String(text));
			file.append("text=").append(text).append("\n#\n");
		}
		File data = new File(dir, "records.dat");
		Files.write(data.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
		List<String> read = new ArrayList<String>();
		// hasNext and process share the reader, which decodes UTF-8 like the bytes written. The
		// loop stops when hasNext reports no further record.
		while (processor.hasNext(reader)) {
			read.add(processor.process(reader).getStringValue("text"));
		}
		reader.close();
		assertEquals(expected, read);
	}
}
