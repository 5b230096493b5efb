/*
 * Tests the metrics engine and its worker threads against this JVM's own MBeans. Each collection
 * test writes a measurements.xml in a server folder under the global configuration directory,
 * naming collector OTHER 1.5 and a group JVM of one or two metrics. It then asks an engine or a
 * MetricsWorkerThread to collect and receives the AppServerMetrics through a callback that counts
 * down a latch. Some tests first copy the installed home and edit its metrics-collector.xml;
 * others give a worker scripted task descriptors through configuration. ConfigManager is static
 * state, so each test's changes to it are undone after the test.
 */
package com.sydalia.javaperf.metrics.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.lib.aggregator.AppServerMetrics;
import com.sydalia.javaperf.lib.aggregator.MetricData;
import com.sydalia.javaperf.lib.aggregator.MetricInstance;
import com.sydalia.javaperf.lib.aggregator.MetricsGroup;
import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.plugin.extension.simulator.JVM15Connector;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.EngineConfiguration;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableGroupDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableMeasurementDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableTaskDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.management.file.FileBasedEngineConfiguration;
import com.sydalia.javaperf.metrics.plugin.metric.MetricContext;
import com.sydalia.javaperf.metrics.plugin.metric.PassThruMetric;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.util.ConfigManager;

/** The metrics plug-in, loaded by the plug-in manager, collecting this JVM's MBeans (collector OTHER 1.5). */
class MetricsPlugInTest {

    /** The home and server that the other tests' agent configuration reads, put back after this one. */
    private final String home = ConfigManager.getHomeDirectoryName();
    /**
     * Read together with home when JUnit creates the test instance, before the test changes
     * ConfigManager; putTheServerBack restores both.
     */
    private final String serverId = ConfigManager.getServerId();

    @AfterEach
    void putTheServerBack() {
        ConfigManager.initializeConfiguration(home, serverId, false);
    }

    @Test
    void engineCollectsTheMeasuredMBeanAttributesOfThisJvm() throws Exception {
        // the build's installed home, with the collectors' descriptors, whatever an agent started before says
        ConfigManager.initializeConfiguration(System.getProperty("indepth.j2ee.home"), "metricsTestJvm", false);
        // The server's folder is named after the server id just configured; measurements.xml
        // inside it selects what the engine measures.
        File serverDir = new File(ConfigManager.getGlobalConfigDirectoryName(), "metricsTestJvm");
        serverDir.mkdirs();
        try (FileWriter out = new FileWriter(new File(serverDir, "measurements.xml"))) {
            // Two metrics in one group: the thread count and the loaded class count of this JVM.
            out.write("<measurements enabled=\"true\"><collector><name>jvm</name><type>OTHER</type><version>1.5</version></collector>"
                + "<group><name>JVM</name>"
                + "<measurement><collector-name>jvm</collector-name><metric-name>Threading.ThreadCount</metric-name><enabled>true</enabled></measurement>"
                + "<measurement><collector-name>jvm</collector-name><metric-name>ClassLoading.LoadedClassCount</metric-name><enabled>true</enabled></measurement>"
                + "</group></measurements>");
        }
        Engine engine = Engine.getInstance();
        assertTrue(engine instanceof EngineImpl);
        Thread.sleep(1000); // the worker waits for the request
        final List<AppServerMetrics> received = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The callback stores the sent metrics and releases the latch, which is awaited for at
        // most 10 s.
        engine.collect(System.currentTimeMillis(), 10000, metrics -> { received.add(metrics); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));

        MetricsGroup group = (MetricsGroup) received.get(0).getGroups().get(0);
        assertEquals("JVM", group.getName());
        // One instance per measured metric; both values must be above 0, as a running JVM has at
        // least one thread and one loaded class.
        assertEquals(2, group.getInstances().size());
        for (Iterator i = group.getInstances().values().iterator(); i.hasNext();) {
            MetricData data = (MetricData) ((MetricInstance) i.next()).getMetrics().get(0);
            Number value = (Number) data.getValues().get("value");
            assertNotNull(value);
            assertTrue(value.intValue() > 0);
        }
    }

    @Test
    void explorerDescribesTheMBeansOfThisJvmWhenAMetricNameHasNoDot(@TempDir File dir) throws Exception {
        File home = InstalledHome.copy(dir);
        File collector = new File(home, "etc/metrics/OTHER/1.5/metrics-collector.xml");
        String xml = new String(Files.readAllBytes(collector.toPath()), "UTF-8");
        // Renames the ThreadCount metric in the collector descriptor so its name has no dot, the
        // case the explorer must still describe.
        Files.write(collector.toPath(), xml.replace("<name>Threading.ThreadCount</name>", "<name>ThreadCount</name>").getBytes("UTF-8"));
        ConfigManager.initializeConfiguration(home.getPath(), "metricsTestJvm", false);
        final List descriptors = new ArrayList();
        // "queryMBeanServer(1)" is evaluated against the connector, and each MBean description it
        // reports arrives through the listener; at least one is expected.
        new JVM15Connector().evaluate("queryMBeanServer(1)", new MetricsExplorer.QueryMBeanServerListener() {
            public void receiveMBeanData(Object data) {
                descriptors.add(data);
            }
        });
        assertFalse(descriptors.isEmpty());
    }

    @Test
    void eachMBeanThatAMetricsPatternMatchesGivesItsOwnInstance(@TempDir File dir) throws Exception {
        File home = InstalledHome.copy(dir);
        File collector = new File(home, "etc/metrics/OTHER/1.5/metrics-collector.xml");
        String xml = new String(Files.readAllBytes(collector.toPath()), "UTF-8");
        // Besides renaming the metric, the object name gets ",*", a JMX pattern matching every
        // MBean of type GarbageCollector whatever its other key properties; the "<" in both search
        // strings pins each match to the end of an element's text.
        Files.write(collector.toPath(), xml.replace("<name>Threading.ThreadCount</name>", "<name>GarbageCollector.CollectionCount</name>")
            .replace("java.lang:type=Threading<", "java.lang:type=GarbageCollector,*<").getBytes("UTF-8"));

        MetricsGroup group = collect(home, "GarbageCollector.CollectionCount");
        // Each garbage collector MXBean of this JVM must give its own instance, so the two counts
        // match.
        assertEquals(ManagementFactory.getGarbageCollectorMXBeans().size(), group.getInstances().size());
    }

    /** A metric that takes its current table while it initializes and passes it on when evaluated. */
    public static class TableKeepingMetric extends PassThruMetric {
        /**
         * Set by initialize from the context, which must be a MetricHandle or the cast throws
         * ClassCastException; evaluate copies whatever it holds into the results.
         */
        private Table current;

        protected void initialize(MetricContext metricContext) throws CollectorException {
            current = ((MetricHandle) metricContext).getCurrentTable();
        }

        public void evaluate(Database database, Table results) throws CollectorException {
            results.load(current);
        }
    }

    @Test
    void aMetricThatTakesItsTableWhileItInitializesIsMeasured(@TempDir File dir) throws Exception {
        File home = InstalledHome.copy(dir);
        File collector = new File(home, "etc/metrics/OTHER/1.5/metrics-collector.xml");
        String xml = new String(Files.readAllBytes(collector.toPath()), "UTF-8");
        // Replaces the class of the Threading.ThreadCount metric with TableKeepingMetric; the
        // search text includes the PassThruMetric class, so only a metric using that class is
        // changed.
        Files.write(collector.toPath(), xml.replace("<name>Threading.ThreadCount</name><class>com.sydalia.javaperf.metrics.plugin.metric.PassThruMetric<",
            "<name>Threading.ThreadCount</name><class>" + TableKeepingMetric.class.getName() + "<").getBytes("UTF-8"));

        MetricsGroup group = collect(home, "Threading.ThreadCount");
        // One instance shows the metric was measured through the table it took while initializing.
        assertEquals(1, group.getInstances().size());
    }

    /** What a worker of server srv, measuring one metric of collector OTHER 1.5 in the given home, sends for it. */
    private static MetricsGroup collect(File home, String metricName) throws Exception {
        // Server srv of the given home; the folder srv under its global configuration directory is
        // created when absent.
        ConfigManager.initializeConfiguration(home.getPath(), "srv", false);
        File serverDir = new File(ConfigManager.getGlobalConfigDirectoryName(), "srv");
        serverDir.mkdirs();
        try (FileWriter out = new FileWriter(new File(serverDir, "measurements.xml"))) {
            out.write("<measurements enabled=\"true\"><collector><name>jvm</name><type>OTHER</type><version>1.5</version></collector>"
                + "<group><name>JVM</name><measurement><collector-name>jvm</collector-name><metric-name>" + metricName
                + "</metric-name><enabled>true</enabled></measurement></group></measurements>");
        }
        // the collector's class loader asks an engine for its extensions
        MetricsWorkerThread worker = new MetricsWorkerThread(new EngineImpl(null), new ServerID("srv"));
        // measurements.xml is written before the worker is initialized and started, so it is in
        // place when the configuration is read.
        worker.initialize(new FileBasedEngineConfiguration());
        worker.start();
        // collect(worker) returns null when nothing arrives within a second, which then fails here
        // with a NullPointerException.
        return (MetricsGroup) collect(worker).getGroups().get(0);
    }

    /** A configuration whose task, for any server, is the next one given (the last repeated); an exception given is thrown. */
    private static EngineConfiguration configuration(final Object... tasks) {
        // Example: configuration(changed, exception, null) returns changed on the first call,
        // throws the IllegalStateException on the second, and returns null on the third and every
        // later call, since Math.min keeps the index at the last element.
        return new EngineConfiguration() {
            // Counts only calls to getTaskDescriptor; the other methods return null for every
            // argument.
            private int calls;

            public MetricsWorkerThreadDescriptor getTaskDescriptor(ServerID serverID) {
                Object task = tasks[Math.min(calls++, tasks.length - 1)];
                if (task instanceof RuntimeException)
                    throw (RuntimeException) task;
                // A null entry is returned as null, a server without a task.
                return (MetricsWorkerThreadDescriptor) task;
            }

            public Collection getServerIDs() {
                return null;
            }

            public Collection getCollectorIDs() {
                return null;
            }

            public MetricsCollectorDescriptor getCollectorDescriptor(CollectorID collectorID) {
                return null;
            }
        };
    }

    private static MetricsWorkerThread worker(EngineConfiguration configuration) throws Exception {
        // This worker has no engine, unlike the one built in collect(File, String).
        MetricsWorkerThread worker = new MetricsWorkerThread(null, new ServerID("srv"));
        worker.initialize(configuration);
        worker.start();
        return worker;
    }

    /** Asks the waiting worker for one collection: what it sends within a second, or null. */
    private static AppServerMetrics collect(MetricsWorkerThread worker) throws Exception {
        // Spins until the worker thread blocks waiting for a request, so the collect below is not
        // issued before the worker waits; the loop never ends if the worker never waits.
        while (worker.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        final List<AppServerMetrics> received = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        worker.collect(System.currentTimeMillis(), 10000, metrics -> { received.add(metrics); done.countDown(); });
        // The await's result is ignored: an empty list after one second means nothing was sent,
        // and null is returned.
        done.await(1, TimeUnit.SECONDS);
        return received.isEmpty() ? null : received.get(0);
    }

    @Test
    void aWorkerWithoutATaskForItsServerAnswersEachRequest() throws Exception {
        // The cast makes the varargs array hold one null element rather than be a null array, so
        // getTaskDescriptor returns null instead of failing.
        assertNotNull(collect(worker(configuration((Object) null))));
    }

    @Test
    void aWorkerAnswersAgainAfterAFailedReload() throws Exception {
        // A task that always reports itself changed.
        MutableTaskDescriptor changed = new MutableTaskDescriptor() {
            public boolean isChanged() {
                return true;
            }
        };
        // The scripted descriptors run changed, then the failure, then null for every later call;
        // the first collection sends nothing within a second and the second one answers.
        MetricsWorkerThread worker = worker(configuration(changed, new IllegalStateException("unreadable"), null));

        assertNull(collect(worker));
        assertNotNull(collect(worker));
    }

    @Test
    void aMeasurementOfAnUnknownCollectorStillSendsItsGroup() throws Exception {
        MutableMeasurementDescriptor measurement = new MutableMeasurementDescriptor();
        // The configuration knows no collector, as getCollectorDescriptor returns null for any id,
        // yet the JVM group must still be sent.
        measurement.setCollectorName("none");
        measurement.setMetricName("Threading.ThreadCount");
        MutableGroupDescriptor group = new MutableGroupDescriptor();
        group.setGroupName("JVM");
        group.addMeasurementDescriptor(measurement);
        MutableTaskDescriptor task = new MutableTaskDescriptor();
        task.setEnabled(true);
        task.addGroupDescriptor(group);

        AppServerMetrics sent = collect(worker(configuration(task)));
        assertEquals("JVM", ((MetricsGroup) sent.getGroups().get(0)).getName());
    }
}
