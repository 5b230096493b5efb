package com.sydalia.javaperf.lib.aggregator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class ProtocolBuffersSerializerTest {

	/** An HTTP request calling one method, as the aggregator builds it. */
	private static GlobalData globalData() {
		// The last argument is the aggregation interval that is read back after deserializing.
		GlobalData gd = new GlobalData(1000L, 500L, "jvm1", "host1", "SUN", 30000L);
		PerformanceTreeNode request = new PerformanceTreeNode(
				new Event("HTTP", "/cart", null, 0, "GET", "/cart", "GET", null, 0L, 0.0d, 7, 1),
				new GenericInvocationName("/cart", "http://shop/cart", null), 5, null);
		PerformanceTreeNode method = new PerformanceTreeNode(
				new Event("Java", "com.shop.Cart", null, 0, "total", null, null, null, 0L, 0.0d, 7, 2),
				new ClassMethod("com.shop.Cart", "total", null), 5, null);
		method.setDestination("db1");
		request.addChild(method);
		gd.performanceTree.addChild(request);
		MetricsGroup group = new MetricsGroup("memory");
		MetricInfo info = new MetricInfo("heap", "Heap in use");
		group.getMetricsInfo().add(info);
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

	/**
	 * Returns the single child of a node and fails if the node has a second one.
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
		// The version string selects how the bytes are read; this one needs no conversion.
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
		// The instance was stored under "k1" but is looked up under "jvm", its second constructor
		// argument, because the read-back map is keyed by that argument.
		MetricInstance instance = (MetricInstance) group.getInstances().get("jvm");
		assertEquals("12", ((MetricData) instance.getMetrics().get(0)).getValues().get("value_num"));
	}

	@Test
	void convertsDataOfAnOlderVersionAndRefusesAnUnknownOne() throws Exception {
		byte[] bytes = new ProtocolBuffersSerializer().serializeData(globalData());
		// Read as an older version, both the HTTP and the Java node come back with the type
		// "Test".
		PerformanceTreeNode request = only(new ProtocolBuffersSerializer().deserializeData(bytes, "9.5").getPerformanceTree());
		assertEquals("Test", request.getType());
		assertEquals("Test", only(request).getType());
		// An unknown version and bytes that are not serialized data both yield null rather than an
		// exception.
		assertNull(new ProtocolBuffersSerializer().deserializeData(bytes, "1.0"));
		assertNull(new ProtocolBuffersSerializer().deserializeData(new byte[] {1, 2, 3}, "9.6.1"));
	}

	@Test
	void javaSerializationKeepsTheTree() throws Exception {
		// Plain Java serialization must keep the same tree and invocation names without the
		// protocol buffers path.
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
