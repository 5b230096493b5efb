/*
 * Builds mutable task, schema and connector descriptors and checks what their copies and read-only
 * views preserve. This covers parameter values and encrypted flags, XML escaping, lookup of
 * schemas by name, and the splitting of delimited properties.
 */
package com.sydalia.javaperf.metrics.plugin.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class MutableDescriptorsTest {

	@Test
	void taskCopyKeepsEditableParametersAndEncryptedFlags() {
		MutableTaskDescriptor.MutableCollectorReference reference = new MutableTaskDescriptor.MutableCollectorReference();
		reference.setCollectorName("DefaultConnector");
		reference.getMutableParameters().setString("user", "scott", false);
		reference.getMutableParameters().setString("secret", "tiger", true);
		reference.getMutableParameters().setString("url", "a?b=1&c<2", false);
		MutableTaskDescriptor task = new MutableTaskDescriptor();
		task.setEnabled(true);
		task.addCollectorReference(reference);
		// This edit comes after the reference was added to the task, and the copy below still
		// reads scott, so the task kept the parameters as they stood when the reference was added.
		reference.getMutableParameters().setString("user", "changed later", false);

		MutableTaskDescriptor copy = new MutableTaskDescriptor(task);
		MutableParameters parameters = (MutableParameters)
				((MetricsWorkerThreadDescriptor.CollectorReference) copy.getCollectorReferences().get(0)).getParameters();
		assertEquals("scott", parameters.getString("user"));
		// setString without the flag keeps the parameter's existing encrypted flag, as isEncrypted
		// confirms below.
		parameters.setString("secret", "lion");
		// Index 1 depends on the parameters keeping their insertion order: user, secret, url.
		Parameters.Parameter secret = (Parameters.Parameter) parameters.getParameters().toArray()[1];
		assertEquals("lion", secret.getString());
		assertTrue(secret.isEncrypted());
		assertNull(parameters.getString("missing"));

		String xml = copy.toString();
		assertTrue(xml.startsWith("<measurements enabled=\"true\">"), xml);
		// The value a?b=1&c<2 is written with & and < escaped as entities.
		assertTrue(xml.contains("<value>a?b=1&amp;c&lt;2</value>"), xml);
		assertTrue(xml.contains("<name>DefaultConnector</name>"));
		assertTrue(xml.contains("<value>scott</value>"));
		// The encrypted parameter's new value never appears as plain text in the XML.
		assertFalse(xml.contains("lion"));
	}

	@Test
	void schemasAreFoundByNameWithTheirColumns() {
		MutableSchemaDescriptor.MutableColumnDescriptor column = new MutableSchemaDescriptor.MutableColumnDescriptor();
		column.setColumnName("count");
		column.setDefaultValue("0");
		MutableSchemaDescriptor schema = new MutableSchemaDescriptor();
		schema.setSchemaName("pool");
		schema.addColumnDescriptor(column);
		MutableMetricsCollectorDescriptor collector = new MutableMetricsCollectorDescriptor();
		collector.addSchemaDescriptor(schema);

		SchemaDescriptor found = collector.getSchemaDescriptor("pool");
		SchemaDescriptor.ColumnDescriptor foundColumn = (SchemaDescriptor.ColumnDescriptor) found.getColumnDescriptors().get(0);
		assertEquals("count", foundColumn.getColumnName());
		assertEquals("0", foundColumn.getDefaultValue());
		// A copy of the collector descriptor still finds the schema by its name.
		assertEquals("pool", new MutableMetricsCollectorDescriptor(collector).getSchemaDescriptor("pool").getSchemaName());
	}

	@Test
	void delimitedPropertyIsSplitAndTrimmed() {
		MutableConnectorDescriptor connector = new MutableConnectorDescriptor();
		connector.getMutableProperties().setString("requiredStartupExtensions", " a, b ,c");
		// ConnectorDescriptor wraps the mutable descriptor to give read-only properties.
		Properties properties = new ConnectorDescriptor(connector).getProperties();
		// The value is split on commas and each part trimmed, so " a, b ,c" becomes a, b, c; a
		// missing key gives an empty list rather than null.
		assertEquals(Arrays.asList("a", "b", "c"), properties.getDelimitedProperty("requiredStartupExtensions", ","));
		assertEquals(Collections.emptyList(), properties.getDelimitedProperty("missing", ","));
	}
}
