/*
 * Renames the server in one JVM's collector.xml, found at config/<jvm id>/collector.xml under the
 * home, by replacing the first hostname child of the root whose trimmed text equals the old name,
 * ignoring case. The file is rewritten only after a match; otherwise the command fails with code
 * 4601.
 */
package com.sydalia.javaperf.install.commands.moverename;

import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.I3EventQueue;

import java.io.File;
import java.util.List;

import org.jdom.Element;

/**
 * This command attempts to rename a server in a collector.xml for a jvm.
 */
public class RenameJVMCollectorXmlServerCmd
    extends AbstractMoveRenameFileCmd {

    private static final long serialVersionUID = 1L;

    /**
     * JVM name taken from servers.xml; it forms the directory part of the file path.
     */
    private String jvmid;

    public RenameJVMCollectorXmlServerCmd(I3EventQueue eventQueue, String i3Home, String jvmid)
        throws Exception {
        super(eventQueue, i3Home);
        this.jvmid = jvmid;
    }

    protected String getJVMId() {
        return jvmid;
    }

    @Override
    protected String getMementoDescription() {
        return new StringBuffer().append("Renaming server entries in JVM collector.xml: ")
            .append(getJVMId()).toString();
    }

    @Override
    protected void doTask(CommandContext context, AuditBean auditor) throws Exception {
        renameServer();
        writeDocument();
    }

    @SuppressWarnings("unchecked")
    protected void renameServer() throws Exception {
        Element rootElement = getDocument().getRootElement();
        List servers = rootElement.getChildren("hostname");
        // An empty or absent hostname list falls through to the failure below, the same as no
        // match.
        if (servers != null && servers.size() > 0) {
            for (int i = 0; i < servers.size(); i++) {
                Element candidate = (Element) servers.get(i);
                if (candidate.getTextTrim().equalsIgnoreCase(getOldServerName())) {
                    candidate.setText(getNewServerName());
                    return;
                }
            }
        }
        // Records which file lacked the old name before throwing, so writeDocument in doTask is
        // never reached and the file stays unchanged.
        getInput().put("psje_filepath", getFilePath().toString());
        throw new CommandException("4601");
    }

    protected File getFilePath() {
        return new File(getI3Home(), new StringBuffer().append("config").append(File.separatorChar)
            .append(getJVMId()).append(File.separatorChar).append("collector.xml")
            .toString());
    }

}
