package com.sydalia.javaperf.admin.j2c.plugin;

import com.sydalia.javaperf.admin.plugin.AbstractAdminJ2CPlugIn;
import com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel;
import com.sydalia.javaperf.j2c.rmi.J2CRMIPlugIn;
import com.sydalia.javaperf.j2c.rmi.XMLResultWrapper;
import com.sydalia.javaperf.xml.objects.Jvm;

import java.io.InputStream;
import java.io.StringWriter;

/**
 * Implementation of the j2c admin plugin: hands a JVM's configuration to the collector over its
 * j2c-management command channel.
 */
public class AdminJ2CPlugIn extends AbstractAdminJ2CPlugIn
{
    /**
     * Sends SetJvmConfig with the JVM's XML; the collector answers with the result, which is
     * printed. The channel finds the collector by host name, so the port is not used here.
     */
    public void sendCollectorConfigToCCCC(Jvm jvm, String collectorHost, int collectorPort) throws Exception
    {
        StringWriter xml = new StringWriter();
        // The JVM is marshalled into memory first, so a marshalling failure throws before any
        // channel is created.
        jvm.marshal(xml);
        CollectorClientCommandChannel channel = J2CRMIPlugIn.getInstance().createCollectorClientCommandChannel("j2c-management", collectorHost);
        InputStream is = channel.sendCommand("SetJvmConfig", new String[] { xml.toString() });
        XMLResultWrapper.Result result = channel.createXMLResultWrapper(is).unwrap();
        // The result is only printed to stderr. A failure reported by the collector is not thrown,
        // so callers see no error from it.
        System.err.println(result.getResultType() + ": " + result.getResultDescription());
    }
}
