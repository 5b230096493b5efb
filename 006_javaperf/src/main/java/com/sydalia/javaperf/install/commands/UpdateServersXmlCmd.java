package com.sydalia.javaperf.install.commands;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.install.AbstractCommand;
import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.Command;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.CommandMemento;
import com.sydalia.javaperf.install.Memento;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

@SuppressWarnings("nls")
public class UpdateServersXmlCmd extends AbstractCommand {
    /**
     * Prevents backward compatibility problems during serialization.
     */
    static final long serialVersionUID = 1L;

    private String jvmId;

    /**
     * variable to hold on the servers.xml file
     */
    private File serversXML;

    /**
     * The path is relative to the indepth.j2ee.home property, not to the working directory.
     */
    private final String CONFIG_FILE = "config/servers.xml";

    public UpdateServersXmlCmd() throws Exception {}

    /**
     * Creates the memento for this command.
     */
    protected Memento createMemento() {
        // No description is set here; execute adds one only after the file has parsed, so an
        // earlier failure leaves the memento without one.
        final CommandMemento cm = new CommandMemento(this.commandName);
        return cm;
    }

    /**
     * Attempts to remove the JVM from the servers.xml file.
     */
    public Command.CommandResult execute(final CommandContext context, final AuditBean audit) throws CommandException {
        final Memento m = createMemento();

        try {
            audit.addMemento(m);
            // the instance id comes from the command's own input
            jvmId = input.getString("INSTANCE_ID");

            // If we are here remove the TEMPLATE
            if (jvmId.endsWith("_TEMPLATE")) {
                // This cuts at the first "_TEMPLATE", so "APP_TEMPLATE" becomes "APP"; the
                // endsWith check keeps ids without the suffix unchanged.
                jvmId = jvmId.substring(0, jvmId.indexOf("_TEMPLATE"));
            }

            serversXML = new File(BootstrapProperties.getInstance().getProperty("indepth.j2ee.home"), CONFIG_FILE);
            final SAXBuilder sax = new SAXBuilder();

            final Document doc = sax.build(serversXML);

            // This is set only after a successful parse, so a missing or malformed file leaves an
            // entry with no description.
            m.setDescription("removing the <server></server> entry for the " + jvmId + " JVMID, from  " + serversXML);

            // If no matching server entry exists, the document is still rewritten unchanged.
            removeJVM(doc);
            // Writing happens only after the whole document is built in memory, so a parse failure
            // never truncates the file.
            writeFile(doc);
            m.setTaskCompleted(true);
        } catch (Throwable t) {
            cause = t;
            m.setCause(cause);
            m.setTaskCompleted(false);
            throw new CommandException(t.getMessage());
        }
        // jvmId holds the value with any _TEMPLATE suffix already removed.
        final Result r = new Result(jvmId, serversXML);

        return r;
    }

    /**
     * Do the actual removal of the JVM from the XML file.
     */
    private void removeJVM(final Document doc) {
        // get the root of the section that the <server> node belongs to
        final Element rootElement = doc.getRootElement();

        // get all of the <server> nodes
        final List servers = rootElement.getChildren("server");
        // An empty list is a plain return, so the caller still rewrites the file.
        if (servers == null || servers.size() <= 0) {
            return;
        }

        // loop through to look for our jvmid
        for (int i = 0; i < servers.size(); i++) {
            final Element e_server = (Element) servers.get(i);
            // Every server must have a name child, or getChild returns null and this throws; the
            // text is trimmed before comparing.
            if (e_server.getChild("name").getTextTrim().equals(jvmId)) {
                // The list is live, so removing from it changes the document; only the first match
                // is removed and the loop then stops.
                servers.remove(i);
                return;
            }
        }
    }

    /**
     * Write the document back to the xml file.
     */
    private void writeFile(final Document doc) throws IOException {
        final XMLOutputter outputter = new XMLOutputter();
        // FileWriter uses the platform default encoding, whatever encoding the file was read in.
        final FileWriter writer = new FileWriter(serversXML);
        outputter.output(doc, writer);
        // If output throws, this close is skipped and the writer is left open.
        writer.close();
    }

    public class Result implements Command.CommandResult, Serializable {
        /**
         * Prevents backward compatibility problems during serialization.
         */
        static final long serialVersionUID = 1L;
        private String jvmId;
        private String serversXML;

        /**
         * Creates a Result object for auditing purposes.
         */
        Result(final String jvmId, final File serversXML) {
            this.jvmId = jvmId;
            // The path is kept as a string, so the Result stays serializable without holding the
            // File.
            this.serversXML = serversXML.toString();
        }
    }
}
