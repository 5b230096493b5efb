/*
 * Serializes task and collector descriptors to XML through overloaded static save methods. Each
 * method opens an element, writes its non-null string fields as child elements, recurses into
 * nested descriptors and closes the element. There are two roots: a task descriptor gives a
 * measurements element holding collector references and groups, and a collector descriptor gives
 * connectors, metrics and schemas. A parameter named "password" is sent to the password service
 * instead of the file, keyed by the static jvmid, which TaskConfigurationFile sets through
 * setJvmId before each save; encrypted parameters pass through PWConverter first.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.config.CollectorConfiguration;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.metrics.plugin.management.ConnectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.GroupDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MeasurementDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.Parameters;
import com.sydalia.javaperf.metrics.plugin.management.Properties;
import com.sydalia.javaperf.metrics.plugin.management.SchemaDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.util.PWConverter;
import com.sydalia.javaperf.services.ServiceException;
import com.sydalia.javaperf.services.ServicePlugIn;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;
import java.util.List;

abstract class XMLCodec
{
	/**
	 * Used only to log password handling.
	 */
	private static final Trace trace = Trace.getInstance(XMLCodec.class);
	/**
	 * Static and shared by all callers; read only as a key when a password is stored.
	 */
	private static String jvmid = "";


	/**
	 * All members are static; the constructor only allows subclassing.
	 */
	protected XMLCodec()
	{
	}


	/**
	 * All collector references are written before all groups; with enabled true, one reference and
	 * two groups, the output is a measurements element with enabled="true" holding one collector
	 * element and then two group elements.
	 */
	public static void save(MetricsWorkerThreadDescriptor taskDescriptor, XMLWriter out)
	{
		out.start("measurements");
		out.setAttribute("enabled", String.valueOf(taskDescriptor.isEnabled()));

		List collectorReferences = taskDescriptor.getCollectorReferences();

		Iterator iterator = collectorReferences.iterator();
		while (iterator.hasNext()) {
			MetricsWorkerThreadDescriptor.CollectorReference reference = (MetricsWorkerThreadDescriptor.CollectorReference) iterator.next();
			save(reference, out);
		}
		List groupDescriptors = taskDescriptor.getGroupDescriptors();

		iterator = groupDescriptors.iterator();
		while (iterator.hasNext()) {
			GroupDescriptor groupDescriptor = (GroupDescriptor) iterator.next();
			save(groupDescriptor, out);
		}
		out.end();
	}


	/**
	 * Null name, type or version children are left out, and the parameters follow as direct
	 * children of collector.
	 */
	public static void save(MetricsWorkerThreadDescriptor.CollectorReference collectorReference, XMLWriter out)
	{
		out.start("collector");

		String collectorName = collectorReference.getCollectorName();
		if (collectorName != null) {
			out.start("name");
			out.print(collectorName);
			out.end();
		}
		String collectorType = collectorReference.getCollectorType();
		if (collectorType != null) {
			out.start("type");
			out.print(collectorType);
			out.end();
		}

		String collectorVersion = collectorReference.getCollectorVersion();
		if (collectorVersion != null) {
			out.start("version");
			out.print(collectorVersion);
			out.end();
		}

		save(collectorReference.getParameters(), out);

		out.end();
	}


	/**
	 * The group name comes first, then one measurement element for each descriptor in list order.
	 */
	public static void save(GroupDescriptor groupDescriptor, XMLWriter out)
	{
		out.start("group");

		String groupName = groupDescriptor.getGroupName();
		if (groupName != null) {
			out.start("name");
			out.print(groupName);
			out.end();
		}
		Iterator iterator = groupDescriptor.getMeasurementDescriptors().iterator();
		while (iterator.hasNext()) {
			MeasurementDescriptor measurementDescriptor = (MeasurementDescriptor) iterator.next();
			save(measurementDescriptor, out);
		}
		out.end();
	}


	public static void save(MeasurementDescriptor measurementDescriptor, XMLWriter out)
	{
		out.start("measurement");

		String metricName = measurementDescriptor.getMetricName();
		if (metricName != null) {
			out.start("metric-name");
			out.print(metricName);
			out.end();
		}
		String collectorName = measurementDescriptor.getCollectorName();
		if (collectorName != null) {
			out.start("collector-name");
			out.print(collectorName);
			out.end();
		}
		String unitType = measurementDescriptor.getUnitType();
		if (unitType != null) {
			out.start("unit-type");
			out.print(unitType);
			out.end();
		}

		String description = measurementDescriptor.getDescription();
		if (description != null) {
			out.start("description");
			out.print(description);
			out.end();
		}

		// Unlike the optional string fields, enabled is a primitive and is always written.
		boolean enabled = measurementDescriptor.isEnabled();
		out.start("enabled");
		out.print(enabled);
		out.end();

		save(measurementDescriptor.getParameters(), out);

		out.end();
	}


	/**
	 * Properties are written last, inside the metric element.
	 */
	public static void save(MetricDescriptor metricDescriptor, XMLWriter out)
	{
		out.start("metric");

		String metricName = metricDescriptor.getMetricName();
		if (metricName != null) {
			out.start("name");
			out.print(metricName);
			out.end();
		}
		String connectorName = metricDescriptor.getConnectorName();
		if (connectorName != null) {
			out.start("connector-name");
			out.print(connectorName);
			out.end();
		}
		String className = metricDescriptor.getClassName();
		if (className != null) {
			out.start("class");
			out.print(className);
			out.end();
		}
		String schemaName = metricDescriptor.getSchemaName();
		if (schemaName != null) {
			out.start("schema-name");
			out.print(schemaName);
			out.end();
		}
		String unitType = metricDescriptor.getUnitType();
		if (unitType != null) {
			out.start("unit-type");
			out.print(unitType);
			out.end();
		}

		String description = metricDescriptor.getDescription();
		if (description != null) {
			out.start("description");
			out.print(description);
			out.end();
		}

		save(metricDescriptor.getProperties(), out);

		out.end();
	}


	/**
	 * Uses the same "collector" tag as a collector reference but different children: all
	 * connectors, then all metrics, then all schemas.
	 */
	public static void save(MetricsCollectorDescriptor collectorDescriptor, XMLWriter out)
	{
		out.start("collector");
		Iterator iterator = collectorDescriptor.getConnectorDescriptors().iterator();
		while (iterator.hasNext()) {
			ConnectorDescriptor connectorDescriptor = (ConnectorDescriptor) iterator.next();
			save(connectorDescriptor, out);
		}
		iterator = collectorDescriptor.getMetricDescriptors().iterator();
		while (iterator.hasNext()) {
			MetricDescriptor metricDescriptor = (MetricDescriptor) iterator.next();
			save(metricDescriptor, out);
		}
		iterator = collectorDescriptor.getSchemaDescriptors().iterator();
		while (iterator.hasNext()) {
			SchemaDescriptor schemaDescriptor = (SchemaDescriptor) iterator.next();
			save(schemaDescriptor, out);
		}
		out.end();
	}


	/**
	 * Optional name and class, followed by the connector's properties.
	 */
	public static void save(ConnectorDescriptor connectorDescriptor, XMLWriter out)
	{
		out.start("connector");

		String connectorName = connectorDescriptor.getConnectorName();
		if (connectorName != null) {
			out.start("name");
			out.print(connectorName);
			out.end();
		}
		String className = connectorDescriptor.getClassName();
		if (className != null) {
			out.start("class");
			out.print(className);
			out.end();
		}

		save(connectorDescriptor.getProperties(), out);

		out.end();
	}


	/**
	 * Optional name, followed by one column element for each column descriptor.
	 */
	public static void save(SchemaDescriptor schemaDescriptor, XMLWriter out)
	{
		out.start("schema");

		String schemaName = schemaDescriptor.getSchemaName();
		if (schemaName != null) {
			out.start("name");
			out.print(schemaName);
			out.end();
		}
		Iterator iterator = schemaDescriptor.getColumnDescriptors().iterator();
		while (iterator.hasNext()) {
			SchemaDescriptor.ColumnDescriptor columnDescriptor = (SchemaDescriptor.ColumnDescriptor) iterator.next();
			save(columnDescriptor, out);
		}
		out.end();
	}


	/**
	 * A column with both fields null still produces an empty column element.
	 */
	public static void save(SchemaDescriptor.ColumnDescriptor columnDescriptor, XMLWriter out)
	{
		out.start("column");

		String columnName = columnDescriptor.getColumnName();
		if (columnName != null) {
			out.start("name");
			out.print(columnName);
			out.end();
		}
		String defaultValue = columnDescriptor.getDefaultValue();
		if (defaultValue != null) {
			out.start("default");
			out.print(defaultValue);
			out.end();
		}

		out.end();
	}


	/**
	 * Adds no wrapper element, so each parameter element lands directly inside the caller's
	 * element.
	 */
	public static void save(Parameters parameters, XMLWriter out)
	{
		Iterator iterator = parameters.getParameters().iterator();
		while (iterator.hasNext()) {
			Parameters.Parameter parameter = (Parameters.Parameter) iterator.next();
			String name = parameter.getParameterName();
			String value = parameter.getString();

			// passwords are handed to the password service and never written to the file
			if ("password".equals(name)) {
				try
				{
					trace.log(TraceLevel.DEBUG, "Settings password via service...");
																													// A null password is skipped, and a service failure
																													// is only logged, so the rest of the file is still
																													// written.
																													if (value != null) {
																													  CollectorConfiguration config = ConfigPlugIn.getInstance().createCollectorConfiguration();
																													  ServicePlugIn.getInstance().getPasswordService().setPassword(config.getName(), jvmid, "measurements", value);
																													}
				} catch (ServiceException ex) {
					trace.log(TraceLevel.ERROR, "Error setting password", ex);
				}
			} else {
				out.start("parameter");
				// The attribute is always present and reads "true" or "false"; only the value, not
				// the name, is encrypted.
				out.setAttribute("encrypted", "" + parameter.isEncrypted());

				if (parameter.isEncrypted()) {
					value = encrypt(value);
				}

				// A null name or value omits only that child; the parameter element itself is
				// still written.
				if (name != null) {
					out.start("name");
					out.print(name);
					out.end();
				}
				if (value != null) {
					out.start("value");
					out.print(value);
					out.end();
				}

				out.end();
			}
		}
	}


	public static void save(Properties properties, XMLWriter out)
		{
		// Each property becomes one property element holding its name and value.
		Iterator iterator = properties.getProperties().iterator();
		while (iterator.hasNext()) {
			Properties.Property parameter = (Properties.Property) iterator.next();


			out.start("property");

			String name = parameter.getPropertyName();

			// suffixed required-parameter names are written under the common name
			if (name != null && name.startsWith("requiredParameter$")) {
				// For example, "requiredParameter$2" and "requiredParameter$3" are both written
				// with the name "requiredParameter".
				name = "requiredParameter";
			}

			if (name != null) {
				out.start("name");
				out.print(name);
				out.end();
			}

							  // Property values are written as they are, with no encryption step,
							  // unlike parameters.
							  String value = parameter.getString();
			if (value != null) {
				out.start("value");
				out.print(value);
				out.end();
			}

			out.end();
		}
	}


	/**
	 * Changes the key used for every later password save, whichever caller makes it.
	 */
	public static void setJvmId(String id)
	{
		jvmid = id;
	}


	/**
	 * Delegates to PWConverter.decrypt and returns its result unchanged.
	 */
	public static String decrypt(String value)
	{
		String valueDecrypted = PWConverter.decrypt(value);

		return valueDecrypted;
	}


	/**
	 * Delegates to PWConverter.encrypt; the parameter save above uses it when a parameter is
	 * marked encrypted.
	 */
	public static String encrypt(String value)
	{
		String valueEncrypted = PWConverter.encrypt(value);

		return valueEncrypted;
	}
}
