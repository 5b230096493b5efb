/*
 * Removes the Windows focal point and collector services from a server, each only when the
 * matching flag set by the base execute is true.
 */
package com.sydalia.javaperf.install.commands.moverename;

import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.I3EventQueue;
import com.sydalia.javaperf.install.commands.RemoveWinFPServiceCmd;
import com.sydalia.javaperf.install.commands.RemoveWinJECOLServiceCmd;

/**
 * This command attempts to clean up a server by removing its focal point
 * and collector services.
 */
public class CleanServerCmd extends AbstractMoveRenameCmd {

    private static final long serialVersionUID = 1L;

    public CleanServerCmd(I3EventQueue queue, String i3Home)
        throws Exception {
        super(queue, i3Home);
    }

    @Override
    protected void doTask(CommandContext context, AuditBean auditor) throws Exception {
        // Focal point removal runs before collector removal; if it throws, the collector step is
        // skipped and the failure is recorded on this command's memento.
        if (isFocalPoint()) {
            // The removal commands are built with no-argument constructors and are not handed this
            // command's input.
            RemoveWinFPServiceCmd fpCmd = new RemoveWinFPServiceCmd();
            fpCmd.execute(context, auditor);
        }

        if (isCollector()) {
            RemoveWinJECOLServiceCmd jecolCmd = new RemoveWinJECOLServiceCmd();
            jecolCmd.execute(context, auditor);
        }
    }

    @Override
    protected String getMementoDescription() {
        return "Attempting to clean server";
    }

}
