/*
 * Builds a small aggregated sample by hand, an HTTP request node with one Java method child plus
 * one memory metrics group, and checks what survives a round trip through
 * ProtocolBuffersSerializer, through Java serialization and through GlobalData.toString as XML.
 * The deserializer is given a version string: 9.6.1 reads the data as sent, 9.5 changes the node
 * types, and an unknown version or bytes that are no message yield null. One test also merges two
 * copies of the request node to check the summed statistics.
 */
package com.sydalia.javaperf.lib.aggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.sql.SQLDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class ProtocolBuffersSerializerTest {

	/** An HTTP request calling one method, as the aggregator builds it. */
	private static GlobalData globalData() {
		// The "jvm1" name and 30000 are the values the round-trip test reads back as JVM name and
		// aggregation interval.
		GlobalData gd = new GlobalData(1000L, 500L, "jvm1", "host1", "SUN", 30000L);
		PerformanceTreeNode request = new PerformanceTreeNode(
				new Event("HTTP", "/cart", null, 0, "GET", "/cart", "GET", null, 0L, 0.0d, 7, 1),
				new GenericInvocationName("/cart", "http://shop/cart", null), 5, null);
		PerformanceTreeNode method = new PerformanceTreeNode(
				new Event("Java", "com.shop.Cart", null, 0, "total", null, null, null, 0L, 0.0d, 7, 2),
				new ClassMethod("com.shop.Cart", "total", null), 5, null);
		// The destination set here is what the round trip expects back on the method node.
		method.setDestination("db1");
		request.addChild(method);
		gd.performanceTree.addChild(request);
		MetricsGroup group = new MetricsGroup("memory");
		MetricInfo info = new MetricInfo("heap", "Heap in use");
		group.getMetricsInfo().add(info);
		// The instance is built with key k1 and stored under k1, yet after deserialization the
		// test finds it under "jvm", its second constructor argument.
		MetricInstance instance = new MetricInstance("k1", "jvm", "The JVM");
		MetricData data = new MetricData(info);
		data.getValues().put("value_num", "12");
		data.getValues().put("value_denom", "1");
		instance.getMetrics().add(data);
		group.getInstances().put("k1", instance);
		AppServerMetrics metrics = new AppServerMetrics();
		metrics.getGroups().add(group);
		gd.setAppServerMetrics(metrics);
		return gd;
	}

	/** A database with every field set, as the statements of all trees are sent with the data. */
	private static SQLDatabase database(String url) {
		SQLDatabase db = new SQLDatabase(url, "Test", "TST", "1.0", "TestDriver", "shop", "7");
		db.setDatabaseServer("dbhost");
		db.setDatabaseName("shop");
		db.setProductName("Test");
		return db;
	}

	/**
	 * Returns the single child of a node and fails the test when there is more than one; with no
	 * child at all, next() throws NoSuchElementException.
	 */
	private static PerformanceTreeNode only(PerformanceTreeNode node) {
		Iterator i = node.getChildren().values().iterator();
		PerformanceTreeNode child = (PerformanceTreeNode) i.next();
		assertEquals(false, i.hasNext());
		return child;
	}

	@Test
	void sendsGlobalDataAndReadsItBack() throws Exception {
		byte[] bytes = new ProtocolBuffersSerializer().serializeData(globalData());
		// The version string tells the deserializer which format the bytes are in; the next test
		// tries other versions.
		GlobalData read = new ProtocolBuffersSerializer().deserializeData(bytes, "9.6.1");

		assertEquals("jvm1", read.getJVMName());
		assertEquals(30000L, read.getAggInterval());
		PerformanceTreeNode request = only(read.getPerformanceTree());
		assertEquals("HTTP", request.getType());
		assertEquals("http://shop/cart", request.getInvocationIdentifier().getFullName());
		PerformanceTreeNode method = only(request);
		assertEquals("com.shop.Cart", ((ClassMethod) method.getInvocationIdentifier()).className);
		assertEquals("db1", method.getDestination());
		MetricsGroup group = (MetricsGroup) read.getAppServerMetrics().getGroups().get(0);
		assertEquals("Heap in use", ((MetricInfo) group.getMetricsInfo().get(0)).getDescription());
		MetricInstance instance = (MetricInstance) group.getInstances().get("jvm");
		assertEquals("12", ((MetricData) instance.getMetrics().get(0)).getValues().get("value_num"));
	}

	@Test
	void convertsDataOfAnOlderVersionAndRefusesAnUnknownOne() throws Exception {
		byte[] bytes = new ProtocolBuffersSerializer().serializeData(globalData());
		// Read as 9.5, both the request and its method child come back with type "Test" instead of
		// HTTP and Java.
		PerformanceTreeNode request = only(new ProtocolBuffersSerializer().deserializeData(bytes, "9.5").getPerformanceTree());
		assertEquals("Test", request.getType());
		assertEquals("Test", only(request).getType());
		// An unknown version and bytes that are no valid message both answer null rather than
		// throwing.
		assertNull(new ProtocolBuffersSerializer().deserializeData(bytes, "1.0"));
		assertNull(new ProtocolBuffersSerializer().deserializeData(new byte[] {1, 2, 3}, "9.6.1"));
	}

	/** The sample as the collector writes it (GlobalData.toString) is XML, with a JVM's fast-thrown exception (no stack trace). */
	@Test
	void theSampleIsXmlAndKeepsAnExceptionWithoutStackTrace() throws Exception {
		GlobalData gd = globalData();
		PerformanceTreeNode method = only(only(gd.getPerformanceTree()));
		// The URL holds an ampersand, which the parse below accepts only if toString escapes it or
		// wraps it in CDATA.
		method.getSQLContributors().addContributor(database("jdbc:test:shop?user=a&ssl=true"),
				"select total from cart", 5, 1);
		NullPointerException fast = new NullPointerException();
		// An empty stack trace, as the JVM leaves on exceptions it throws in fast paths; toString
		// must still write the exception's class.
		fast.setStackTrace(new StackTraceElement[0]);
		method.getMethodExceptions().addNewException(fast, 1000L);

		String sample = gd.toString();
		// Parsing throws if the sample is not well-formed XML, which fails the test.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sample)));
		assertTrue(sample.contains("<class><![CDATA[java.lang.NullPointerException]]></class>"), sample);
	}

	/** Nodes of one invocation merge (addStatistics): the sums of squares add up, and an SQL that ran several times keeps its own extremes. */
	@Test
	void mergingNodesAddsTheSumsOfSquaresAndKeepsTheSqlResponseExtremes() {
		SQLDatabase db = database("jdbc:test:shop");
		// Each call to globalData builds a fresh tree, so node and other are separate request
		// nodes of the same invocation.
		PerformanceTreeNode node = only(globalData().getPerformanceTree());
		node.getSQLContributors().addContributor(db, "select total from cart", 5, 1);
		PerformanceTreeNode other = only(globalData().getPerformanceTree());
		other.getSQLContributors().addContributor(db, "select total from cart", 10, 1);
		other.getSQLContributors().addContributor(db, "select total from cart", 30, 1);
		node.setSumSquares(25);
		other.setSumSquares(1000);
		// Merging adds the sums of squares, 25 + 1000 = 1025, and folds the three runs of the same
		// SQL into one contributor.
		node.addStatistics(null, other);

		assertEquals(1025L, node.getSumSquares());
		SQLContributor sql = (SQLContributor) node.getSQLContributors().iterator().next();
		// Durations 5 + 10 + 30 give 45, while the extremes stay 30 and 5 instead of being summed.
		assertEquals(45L, sql.getDuration());
		assertEquals(30L, sql.getMaxResponse());
		assertEquals(5L, sql.getMinResponse());
	}

	@Test
	void javaSerializationKeepsTheTree() throws Exception {
		// Java serialization of the whole GlobalData must keep the tree's identifiers, not just
		// the header.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(globalData());
		out.close();
		GlobalData read = (GlobalData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		PerformanceTreeNode request = only(read.getPerformanceTree());
		assertEquals("/cart", request.getInvocationIdentifier().getShortName());
		assertEquals("total", ((ClassMethod) only(request).getInvocationIdentifier()).methodName);
	}
}
