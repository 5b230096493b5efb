/*
 * Base for the server move and rename commands: execute reads the old and new server names from
 * the context, derives the focal point, collector and cleanup flags, registers a memento with the
 * auditor and then runs the subclass's doTask. Subclasses read the names and flags only through
 * the protected getters, so those values are set during execute and are null or false before it
 * runs. Helpers parse XML under the home directory with JDOM: one finds the focal point address,
 * another lists the JVM server names. Any failure in doTask is recorded on the memento and
 * rethrown as a CommandException that carries only the message.
 */
package com.sydalia.javaperf.install.commands.moverename;

import com.sydalia.javaperf.install.AbstractCommand;
import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.Command;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.CommandMemento;
import com.sydalia.javaperf.install.I3EventQueue;
import com.sydalia.javaperf.install.Memento;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class AbstractMoveRenameCmd extends AbstractCommand {

    private I3EventQueue eventQueue;

    /**
     * Home directory that every XML path in this hierarchy is resolved against.
     */
    private String i3Home;
    private String oldServerName;
    private String newServerName;
    private boolean isCollector;
    private boolean isFocalPoint;
    private boolean isFocalCleanUp;
    /**
     * Created lazily by getMemento, so one memento per command instance is shared by the auditor
     * and by the result recording in execute.
     */
    private Memento memento;

    public AbstractMoveRenameCmd(I3EventQueue eventQueue, String i3Home)
        throws Exception {
        this.eventQueue = eventQueue;
        this.i3Home = i3Home;
    }

    public Command.CommandResult execute(CommandContext context, AuditBean auditor)
        throws CommandException {
        oldServerName = (String) context.getValue("h");
        newServerName = (String) context.getValue("f");
        // Only the exact string "true" enables cleanup; any other value, including a missing one,
        // leaves it false.
        isFocalCleanUp = "true".equals(context.getValue("fpcleanup"));
        // The focal point role comes from a JVM system property, not from the context, and only
        // "1" enables it.
        isFocalPoint = "1".equals(System.getProperty("ENABLE_FOCALPOINT"));
        // Reset before the check so that a reused instance does not keep an earlier true.
        isCollector = false;
        try {
            // is collector in EJE activated
            if (getHostname().equalsIgnoreCase(newServerName)
                && "1".equals(System.getProperty("ENABLE_COLLECTOR"))) {
                isCollector = true;
            }
        } catch (UnknownHostException uhe) {
            throw new CommandException(uhe.getMessage());
        }
        // The memento is added before the task runs, so the auditor holds an entry even when
        // doTask fails.
        auditor.addMemento(getMemento());
        try {
            doTask(context, auditor);
            getMemento().setTaskCompleted(true);
        } catch (Throwable t) {
            cause = t;
            getMemento().setCause(cause);
            getMemento().setTaskCompleted(false);
            throw new CommandException(t.getMessage());
        }
        return new Result();
    }

    protected I3EventQueue getEventQueue() {
        return eventQueue;
    }

    protected String getI3Home() {
        return i3Home;
    }

    protected boolean isCollector() {
        return isCollector;
    }

    protected boolean isFocalPoint() {
        return isFocalPoint;
    }

    protected boolean isFocalCleanUp() {
        return isFocalCleanUp;
    }

    protected String getOldServerName() {
        return oldServerName;
    }

    protected String getNewServerName() {
        return newServerName;
    }

    /**
     * Local host name as the JVM resolves it; execute compares it case-insensitively with the new
     * server name.
     */
    protected String getHostname() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * Reads the trimmed address element of i3fp.xml two directories above the home, e.g. home
     * /a/b/c gives /a/infra/listener/etc/i3fp.xml, and returns null when that file does not exist.
     */
    protected String getFocalPointName() throws Exception {
        SAXBuilder sax = new SAXBuilder();
        File filePath =
            new File(getI3Home(), new StringBuffer().append("..").append(File.separatorChar)
                .append("..").append(File.separatorChar).append("infra").append(File.separatorChar)
                .append("listener").append(File.separatorChar).append("etc")
                .append(File.separatorChar).append("i3fp.xml").toString());
        if (filePath.exists()) {
            Document document = sax.build(filePath);
            Element rootElement = document.getRootElement();
            Element address = rootElement.getChild("address");
            return address.getTextTrim();
        }
        return null;
    }

    protected Memento createMemento() {
        CommandMemento memento = new CommandMemento(this.commandName);
        memento.setDescription(getMementoDescription());
        return memento;
    }

    protected Memento getMemento() {
        if (memento == null) {
            memento = createMemento();
        }
        return memento;
    }

    /**
     * Collects the trimmed name text of each server child of the root in config/servers.xml, in
     * document order; a missing or malformed file makes the parse throw.
     */
    @SuppressWarnings("unchecked")
    protected List getJVMList() throws Exception {
        List jvms = new ArrayList();
        SAXBuilder sax = new SAXBuilder();
        File filePath =
            new File(getI3Home(), new StringBuffer().append("config").append(File.separatorChar)
                .append("servers.xml").toString());
        Document document = sax.build(filePath);
        Element rootElement = document.getRootElement();
        List servers = rootElement.getChildren("server");
        Iterator serverIt = servers.iterator();
        while (serverIt.hasNext()) {
            Element server = (Element) serverIt.next();
            jvms.add(server.getChild("name").getTextTrim());
        }
        return jvms;
    }

    /**
     * Performs the actual work; execute calls it only after the names and flags are set.
     */
    protected abstract void doTask(CommandContext context, AuditBean auditor) throws Exception;

    protected abstract String getMementoDescription();

    /**
     * Empty result returned on success; its constructor is package-private, so only code in this
     * package creates it.
     */
    public class Result implements Command.CommandResult, Serializable {
        static final long serialVersionUID = 1L;

        Result() {}
    }
}
