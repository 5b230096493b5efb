/*
 * Renames the server in the root config/collector.xml by replacing the first host child of the
 * root whose trimmed text matches the old name, ignoring case. Unlike the per-JVM version, finding
 * no match is not an error: renameServer returns false and doTask skips writing, so the file stays
 * as it was and the command still completes.
 */
package com.sydalia.javaperf.install.commands.moverename;

import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.I3EventQueue;

import java.io.File;
import java.util.List;

import org.jdom.Element;

/**
 * This command attempts to rename a server to it's proposed new name from
 * it's old name.
 */
public class RenameRootCollectorXmlServerCmd
    extends AbstractMoveRenameFileCmd {

    private static final long serialVersionUID = 1L;

    public RenameRootCollectorXmlServerCmd(I3EventQueue eventQueue, String i3Home)
        throws Exception {
        super(eventQueue, i3Home);
    }

    @Override
    protected String getMementoDescription() {
        return "Renaming server entries in root collector.xml";
    }

    protected void doTask(CommandContext context, AuditBean auditor) throws Exception {
        if (renameServer()) {
            writeDocument();
        }

    }

    @SuppressWarnings("unchecked")
    protected boolean renameServer() throws Exception {
        Element rootElement = getDocument().getRootElement();
        // Only direct host children of the root are searched and only the first match changes; a
        // second entry with the old name keeps it.
        List servers = rootElement.getChildren("host");
        if (servers != null && servers.size() > 0) {
            for (int i = 0; i < servers.size(); i++) {
                Element candidate = (Element) servers.get(i);
                if (candidate.getTextTrim().equalsIgnoreCase(getOldServerName())) {
                    candidate.setText(getNewServerName());
                    return true;
                }
            }
        }
        // no specific error condition here, but not successful either
        return false;
    }

    protected File getFilePath() {
        return new File(getI3Home(), new StringBuffer().append("config").append(File.separatorChar)
            .append("collector.xml").toString());
    }
}
