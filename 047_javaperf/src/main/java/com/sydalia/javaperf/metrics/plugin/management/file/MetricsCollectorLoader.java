/*
 * Builds collector, connector, metric, schema and column descriptors from XML parse callbacks
 * keyed by element path, with paths matched case-insensitively. processXMLContext starts a fresh
 * descriptor for each container path. processXMLValue fills the current descriptor from child
 * values and, on the container path itself, attaches it to its parent, so a container's context
 * call must come before its children's values. The protected fields hold the descriptors currently
 * being filled and are shared by both callbacks. collectorDescriptor and file are never assigned
 * here, so a subclass must set them before parsing starts.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.persistence.XMLFileBasedPersistentObject;
import com.sydalia.javaperf.metrics.plugin.management.MutableConnectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableMetricDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableMetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableSchemaDescriptor;

import java.io.File;

import org.xml.sax.Attributes;

public abstract class MetricsCollectorLoader extends XMLFileBasedPersistentObject {

    protected MutableMetricsCollectorDescriptor collectorDescriptor;

    protected MutableConnectorDescriptor connectorDescriptor;

    protected MutableMetricDescriptor metricDescriptor;

    protected MutableSchemaDescriptor schemaDescriptor;

    protected MutableSchemaDescriptor.MutableColumnDescriptor columnDescriptor;

    /**
     * Accumulates a property name until the matching value arrives. It is emptied only after a
     * connector or metric property value, so a name with no following value carries over into the
     * next property's key.
     */
    protected StringBuffer name = new StringBuffer();

    protected File file;

    protected void processXMLContext(String context, Attributes attrs) {

        // get a proper connector descriptor
        if (context.equalsIgnoreCase("/collector/connector")) {
            this.connectorDescriptor = new MutableConnectorDescriptor();
            // Connector and metric homes are the directory that holds the parsed file, so file
            // must be set before these contexts arrive or getParentFile throws a
            // NullPointerException.
            this.connectorDescriptor.setConnectorHome(this.file.getParentFile());
        } else if (context.equalsIgnoreCase("/collector/metric")) {
            // get a proper metric descriptor
            this.metricDescriptor = new MutableMetricDescriptor();
            this.metricDescriptor.setMetricHome(this.file.getParentFile());
        } else if (context.equalsIgnoreCase("/collector/schema")) {
            // get a proper schema descriptor
            this.schemaDescriptor = new MutableSchemaDescriptor();
        } else if (context.equalsIgnoreCase("/collector/schema/column")) {
            // get a proper column descriptor
            this.columnDescriptor = new MutableSchemaDescriptor.MutableColumnDescriptor();
        }

    }

    protected void processXMLEnd() {
    }

    protected void processXMLValue(String context, String value) {

        // add connector and metric descriptors to collector descriptor
        if (context.equalsIgnoreCase("/collector/connector")) {
            // Attaches whatever connectorDescriptor was last started, so it relies on the matching
            // context call having run for this element.
            this.collectorDescriptor.addConnectorDescriptor(this.connectorDescriptor);
        } else if (context.equalsIgnoreCase("/collector/metric")) {
            this.collectorDescriptor.addMetricDescriptor(this.metricDescriptor);
        } else if (context.equalsIgnoreCase("/collector/schema")) {
            this.collectorDescriptor.addSchemaDescriptor(this.schemaDescriptor);
        } else if (context.equalsIgnoreCase("/collector/schema/column")) {
            // Columns attach to the most recently started schema, so a column element outside a
            // schema goes to whatever schemaDescriptor is left from earlier, or fails on null if
            // none was started.
            this.schemaDescriptor.addColumnDescriptor(this.columnDescriptor);

            // process connector
        } else if (context.equalsIgnoreCase("/collector/connector/name")) {
            this.connectorDescriptor.setConnectorName(value);
        } else if (context.equalsIgnoreCase("/collector/connector/class")) {
            this.connectorDescriptor.setClassName(value);
        } else if (context.equalsIgnoreCase("/collector/connector/property/name")) {

            this.name.append(value);
        } else if (context.equalsIgnoreCase("/collector/connector/property/value")) {
            // Keys starting with requiredParameter get the value folded in: name
            // requiredParameter1 with value host gives key requiredParameter1$host, stored with
            // value host. Other names are stored as given.
            if (this.name.toString().startsWith("requiredParameter")) {
                // append returns the same buffer, so name still refers to the single StringBuffer
                // that the reset below empties.
                this.name = this.name.append("$").append(value);
            }

            this.connectorDescriptor.getMutableProperties().setString(this.name.toString(), value);

            // reset buffer
            this.name.setLength(0);

            // metrics
        } else if (context.equalsIgnoreCase("/collector/metric/property/name")) {
            this.name.append(value);
        } else if (context.equalsIgnoreCase("/collector/metric/property/value")) {
            // Metric properties use the buffered name unchanged, with no requiredParameter
            // rewriting.
            this.metricDescriptor.getMutableProperties().setString(this.name.toString(), value);

            // reset buffer
            this.name.setLength(0);

        } else if (context.equalsIgnoreCase("/collector/metric/name")) {
            this.metricDescriptor.setMetricName(value);
        } else if (context.equalsIgnoreCase("/collector/metric/class")) {
            this.metricDescriptor.setClassName(value);
        } else if (context.equalsIgnoreCase("/collector/metric/connector-name")) {
            this.metricDescriptor.setConnectorName(value);
        } else if (context.equalsIgnoreCase("/collector/metric/schema-name")) {
            this.metricDescriptor.setSchemaName(value);
        } else if (context.equalsIgnoreCase("/collector/metric/unit-type")) {
            this.metricDescriptor.setUnitType(value);
        } else if (context.equalsIgnoreCase("/collector/metric/description")) {
            this.metricDescriptor.setDescription(value);

            // schemas
        } else if (context.equalsIgnoreCase("/collector/schema/name")) {
            this.schemaDescriptor.setSchemaName(value);

            // process column
        } else if (context.equalsIgnoreCase("/collector/schema/column/name")) {
            this.columnDescriptor.setColumnName(value);
        } else if (context.equalsIgnoreCase("/collector/schema/column/default")) {
            this.columnDescriptor.setDefaultValue(value);
        }

    }
}
