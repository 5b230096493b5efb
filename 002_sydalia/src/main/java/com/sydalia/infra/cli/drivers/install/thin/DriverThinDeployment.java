/*
 * Builds a thin-client deployment archive for a target platform described by command-line
 * arguments, by asking an SSL-enabled server to produce it and then bringing the file to a local
 * output path. doWork runs a fixed sequence: sanityCheck, building a placeholder server from the
 * arguments, createDeployment, then restartSslJvm. createDeployment resolves the SSL server, sends
 * the deployment request, and moves or downloads the resulting file. The SSL server is resolved
 * twice, once for the deployment and once for the restart, and both times it comes from the same
 * arguments.
 */
package com.sydalia.infra.cli.drivers.install.thin;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.install.files.DriverListRequiredFilesForServerNew;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.InstallerServerIndications;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import org.jdom.Element;

public class DriverThinDeployment extends ScriptDriver {

    /*
     *  **************************************************
     *  ******                  main                *****
     *  **************************************************
     */

    protected void addValidArguments() throws PssInternalException {
        getArguments().addValidArgument("os");
        getArguments().addValidArgument("cpu-model");
        getArguments().addValidArgument("bits");
        getArguments().addValidArgument("output-file");
        getArguments().addValidArgument("proxy-alias");
        getArguments().addValidArgument("environment-name");
        getArguments().addValidArgument("apptier-name");
        getArguments().addValidArgument("server");
        getArguments().addValidArgument("installation-cd-path");
        getArguments().addValidArgument("full");
        getArguments().addValidArgument("products");
        super.addValidArguments();
    }

    public void doWork() throws PssInternalException {
        sanityCheck();
        // The placeholder server is built from the arguments and only describes the target
        // platform; its OS type names the archive and its XML goes into the request.
        DbServer targetPlatform = DriverListRequiredFilesForServerNew.getDummyServer(getArguments());
        createDeployment(targetPlatform);
        // The restart runs only after the archive has been produced and copied, because any
        // exception thrown earlier skips it.
        restartSslJvm();
    }

    /*
     *  **************************************************
     *  ******                consistency           *****
     *  **************************************************
     */

    private void sanityCheck() throws PssInternalException {
        // Fails before any remote work unless this runs against the main server and at least one
        // consumer server is registered.
        MainInformation.verifyMainServer();
        if (DbServers.loadAll(true, false).filterByConsumer(true).size() == 0) {
            throw new InfraException(11289, "consumer not installed");
        }
    }

    /*
     *  **************************************************
     *  ******              deployment              *****
     *  **************************************************
     */

    private void createDeployment(DbServer targetPlatform) throws PssInternalException {
        DbServer sslServer = getSslServer();
        // The archive name joins the SSL server name and the target OS type; for example, server
        // "srv1" and OS type "linux" give "deployment_srv1_linux", with ".zip" passed separately
        // as the extension.
        String deployName = new StringBuffer().
                append("deployment_").
                append(sslServer.getName()).
                append("_").
                append(targetPlatform.getOsType()).
                toString();
        String targetFile = getOutputFile(deployName, ".zip", false);

        // get the file
        String remotePath = requestDeployment(sslServer, targetPlatform);

        // move it from the ssl server
        if (RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer().equals(sslServer)) {
            new LocalFilesUtility().moveFile(remotePath, targetFile);
        } else {
            // For a remote SSL server, the file is fetched before the remote copy is deleted, so a
            // failed download leaves the remote file in place.
            FilesHandler handler = new FilesHandler(sslServer);
            handler.getFile(remotePath, targetFile);
            handler.deleteFile(remotePath);
        }
    }

    private DbServer getSslServer() throws PssInternalException {
        // Resolution order: no SSL servers raises error 11292. Exactly one SSL server is used when
        // no "server" argument is given or its name matches. In every other case the named server
        // is resolved, and it must have an SSL listener.
        DbServers sslServers = DbServers.loadAll(true, false);
        sslServers = sslServers.filterBySsl(true);
        if (sslServers.size() == 0) {
            throw new InfraException(11292, "No SSL server defined.");
        }
        if (sslServers.size() == 1) {
            DbServer server = sslServers.getFirst();
            // If specific server NOT defined, OK
            String serverName = getArguments().getArgument("server", false);
            if ((serverName == null) || (server.getName().equals(serverName))) {
                return server;
            }
        }

        // Chose the defined server, and make sure it is ssl.
        DbServer server = getArguments().getServerByArgumentUsingProxyIfRequired(true, false);
        if (!server.getSsl()) {
            throw new InfraException(11293, "no ssl listener on the server");
        }
        return server;


    }


    /**
     * Builds the request payload and returns the server-side path of the produced archive, which
     * comes from the mandatory "path" child of the first response.
     */
    private String requestDeployment(DbServer sslServer, DbServer targetPlatform) throws PssInternalException {
        Element data = new Element("dummy");
        String application = getArguments().getArgument("environment-name", false);
        // Application, tier, installation media path and products are sent only when given; the
        // proxy id, the server description and the "full" flag are always sent.
        if (application != null) {
            data.addContent(new Element("application").setText(application));
        }
        String tier = getArguments().getArgument("apptier-name", false);
        if (tier != null) {
            data.addContent(new Element("tier").setText(tier));
        }
        String dvd = getArguments().getArgument("installation-cd-path", false);
        if (dvd != null) {
            data.addContent(new Element("dvd").setText(dvd));
        }
        String proxyId = Integer.toString(sslServer.getProxy().getId());
        data.addContent(new Element("proxy").setText(proxyId));
        Element serverXml = targetPlatform.toXml(XmlSyntax.PARAMETERS);
        // The target platform's parameter XML is renamed to "server" so the receiving handler
        // finds it under that element name.
        serverXml.setName("server");
        data.addContent(serverXml);
        // When the "full" argument is absent it defaults to true and is sent as the text "true".
        boolean full = getArguments().getArgumentAsBooleanWithDefault("full", true);
        Element fullXml = new Element("full");
        fullXml.setText(Boolean.toString(full));
        data.addContent(fullXml);
        String products = getArguments().getArgument("products", false);
        if (products != null) {
            data.addContent(new Element("products").setText(products));
        }

        Requestor requestor = new Requestor("in-thin-simple", sslServer);
        requestor.addRequest("thin-deployment", data);
        requestor.sendRequests();

        String path = XmlUtility.getChildTextMandatory(requestor.getFirstResponse(), "path");
        return path;

    }

    private void restartSslJvm() throws PssInternalException {
        DbServer server = getSslServer();
        CliLogger.infoToScreen(new StringBuffer().append("Restarting SSL JVM on ").append(server.getName()).toString());
        InstallerServerIndications.restart(server);
        // Pauses for 5000 ms, which is five seconds, after requesting the restart before the
        // driver returns.
        EnhancedTime.sleep(5000L);
    }
}
