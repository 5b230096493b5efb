/*
 * Renames the server in ArchiveAgent.xml under the home's config directory by walking the
 * listener, collectors, collector and host-name elements and replacing the first host-name equal
 * to the old name, ignoring case. The edit happens only when the focal point flag is set;
 * renameServer either returns after a match, so that writeDocument saves it, or throws, so that
 * the file is left unchanged.
 */
package com.sydalia.javaperf.install.commands.moverename;

import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.I3EventQueue;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;

/**
 * This command attempts to rename a server entry in the focal point's
 * ArchiveAgent.xml file.
 */
public class RenameFPArchiveAgentXmlCmd extends AbstractMoveRenameFileCmd {

    private static final long serialVersionUID = 1L;

    public RenameFPArchiveAgentXmlCmd(I3EventQueue eventQueue, String i3Home)
        throws Exception {
        super(eventQueue, i3Home);
    }

    @Override
    protected void doTask(CommandContext context, AuditBean auditor) throws Exception {
        // Without the focal point flag the task does nothing, and execute still records it as
        // completed.
        if (isFocalPoint()) {
            renameServer();
            writeDocument();
        }
    }

    @Override
    protected String getMementoDescription() {
        return "Attempting to rename server in Focal Point ArchiveAgent.xml";
    }

    protected File getFilePath() {
        return new File(getI3Home(), new StringBuffer().append("config").append(File.separatorChar)
            .append("ArchiveAgent.xml").toString());
    }

    protected void renameServer() throws Exception {
        try {
            Element element;
            boolean serverUpdated = false;
            Element rootElement = getDocument().getRootElement();
            if (rootElement.getChildren() != null) {
                Iterator childIt = rootElement.getChildren().iterator();
                while (childIt.hasNext()) {
                    element = (Element) childIt.next();
                    if (element.getName().equals("listener")) {
                        Iterator listenerIt = element.getChildren().iterator();
                        while (listenerIt.hasNext()) {
                            element = (Element) listenerIt.next();
                            if (element.getName().equals("collectors")) {
                                Iterator collectorsIt = element.getChildren().iterator();
                                while (collectorsIt.hasNext()) {
                                    element = (Element) collectorsIt.next();
                                    if (element.getName().equals("collector")) {
                                        Iterator collectorIt = element.getChildren().iterator();
                                        while (collectorIt.hasNext()) {
                                            element = (Element) collectorIt.next();
                                            // The host-name text is trimmed before the
                                            // case-insensitive comparison, so whitespace around
                                            // the name in the file does not prevent a match.
                                            if (element.getName().equals("host-name") && element
                                                .getTextTrim().equalsIgnoreCase(getOldServerName())) {
                                                element.setText(getNewServerName());
                                                serverUpdated = true;
                                                // The break leaves only the host-name loop; the
                                                // serverUpdated check after it returns from the
                                                // whole walk, so at most one entry is renamed.
                                                break;
                                            }
                                        }
                                        if (serverUpdated) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any parse or traversal failure, such as a missing file, becomes code 4602 in place
            // of the original exception.
            throw new CommandException("4602");
        }
        // Reached only when no matching host-name exists: the file path is put into the input for
        // the error message, and code 4601 is thrown, which the base execute passes on with that
        // message.
        getInput().put("psje_filepath", getFilePath().toString());
        throw new CommandException("4601");
    }
}
