/*
 * Renames a server in place with the same file renames as the move command, ArchiveAgent.xml for
 * the focal point and collector.xml at the root and per JVM for a collector, but installs no
 * service. Each rename runs as a nested command with its own memento, and a step that throws stops
 * the rest. A collector that is not the focal point queues an event with code 4603 so that the
 * remote focal point can be updated; the focal point server name is read from i3fp.xml and is null
 * if that file is missing.
 */
package com.sydalia.javaperf.install.commands.moverename;

import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.I3EventQueue;
import com.sydalia.javaperf.install.moverename.MessageResourceHelper;
import com.sydalia.javaperf.install.moverename.MoveRenameEvent;

import java.util.Iterator;

/**
 * This command attempts to rename a server.
 */
public class RenameServerCmd extends AbstractMoveRenameCmd {

    private static final long serialVersionUID = 1L;

    public RenameServerCmd(I3EventQueue eventQueue, String i3Home)
        throws Exception {
        super(eventQueue, i3Home);
    }

    @Override
    protected String getMementoDescription() {
        return "Attempting to rename server";
    }

    @Override
    protected void doTask(CommandContext context, AuditBean auditor) throws Exception {
        // Reads as focal point and (collector or cleanup), because && binds tighter than ||.
        if (isFocalPoint() && isCollector() || isFocalPoint() && isFocalCleanUp()) {
            // renames root ArchiveAgent.xml
            RenameFPArchiveAgentXmlCmd archiveCmd
                = new RenameFPArchiveAgentXmlCmd(getEventQueue(), getI3Home());
            archiveCmd.setInput(getInput());
            archiveCmd.execute(context, auditor);
        }
        if (isCollector()) {
            // renames root collector.xml
            RenameRootCollectorXmlServerCmd cmd
                = new RenameRootCollectorXmlServerCmd(getEventQueue(), getI3Home());
            cmd.setInput(getInput());
            cmd.execute(context, auditor);
            // One nested command runs per name in config/servers.xml; the first JVM whose file
            // lacks the old name throws and stops the loop.
            Iterator jvmIt = getJVMList().iterator();
            while (jvmIt.hasNext()) {
                //renames collector.xml in each jvm
                RenameJVMCollectorXmlServerCmd jvmCmd
                    = new RenameJVMCollectorXmlServerCmd(getEventQueue(), getI3Home(), (String) jvmIt.next());
                jvmCmd.setInput(getInput());
                jvmCmd.execute(context, auditor);
            }
            // remote focal point needs updating, create event for it
            if (!isFocalPoint()) {
                MoveRenameEvent event = new MoveRenameEvent(input);
                event.setMessage(MessageResourceHelper.getMessage(getI3Home(), 4603));
                event.setCode(4603);
                input.put("psje_script", "psje_fp_move_rename");
                input.put("psje_fp_server", getFocalPointName());
                getEventQueue().addEvent(event);
            }
        }
    }
}
