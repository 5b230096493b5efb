package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A CLI driver that may be run on any proxy's machine: there its arguments are sent to the main,
 * whose listener (service in-cli-driver-through-main, this class) runs the driver and returns
 * what it reported. On the main's machine it runs locally.
 */
public class DriverRunThroughMainFromAnyProxy extends DriverRunThroughMainLocally implements ServerClassInterface {
    /**
     * The listener service that this class answers; a proxy's CLI sends its driver's class name
     * and arguments under this id.
     */
    public static final String SERVICE_ID = "in-cli-driver-through-main";
    private static final String DRIVER_CLASS = "driver-class";

    /**
     * @return true for a driver that may also be run on a machine without an I3FP
     */
    protected boolean isAllowedFromNonI3fpMachine() {
        return false;
    }

    /**
     * Only the drivers that extend this class do work of their own.
     */
    protected void doWorkOnMainJvm() throws PssInternalException {
        throw new InfraException(null, "no driver to run on the main");
    }

    public void doWork() throws PssInternalException {
        // Runs locally while the Infra DB is not ready, or on the main server itself; only
        // otherwise is the work sent to the main.
        if (!PmdbManager.getInstance().isReady() || MainInformation.isMainServer()) {
            runAsMain();
            return;
        }
        // On another machine, i3fp.xml in the configuration folder must exist unless the driver
        // allows running without an I3FP.
        if (!isAllowedFromNonI3fpMachine() && !new File(CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml").exists()) {
            throw new InfraException(null, "this action must be run on an i3 FocalPoint machine");
        }
        sendToMain();
    }

    private void sendToMain() throws PssInternalException {
        Element request = new Element("request");
        // The main instantiates this class by name, so it must be a subclass with a public
        // no-argument constructor.
        request.addContent(new Element(DRIVER_CLASS).setText(getClass().getName()));
        request.addContent(getArguments().toXml());

        ClientRequestor requestor = new ClientRequestor(SERVICE_ID, MainInformation.getMainHost(), MainInformation.getMainPort());
        ClientData data = requestor.sendAndReceive(new ClientData(new Document(request)));
        // The main's captured output is echoed here; an empty reply prints nothing.
        String output = new EnhancedInputStream(data.getReturnedInputStream()).loadToString();
        if (output.length() > 0) {
            System.out.print(output);
        }
    }

    /**
     * Runs, on the main, the driver that a proxy's CLI sent, and returns what it reported.
     */
    public void serverClassFunction(ServerClassDataInterface data) throws Exception {
        Element request = data.getXml().getRootElement();
        String className = request.getChildText(DRIVER_CLASS);
        Class<?> driverClass = Class.forName(className);
        // The check comes before instantiation, so no class outside this hierarchy is constructed.
        if (!DriverRunThroughMainFromAnyProxy.class.isAssignableFrom(driverClass)) {
            throw new InfraException(null, "class (" + className + ") is no driver to run through the main");
        }
        DriverRunThroughMainFromAnyProxy driver = (DriverRunThroughMainFromAnyProxy) driverClass.newInstance();
        driver.setArguments(new Arguments(request.getChild("root")));
        // runAsMain, not doWork: the driver is already on the main and must not be sent on again.
        driver.runAsMain();
        // What the driver wrote to stdout becomes the reply that the proxy prints.
        new EnhancedString(CliLogger.getStdout()).write(data.getOutputStream());
    }
}
