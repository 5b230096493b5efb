/*
 * Moves a server by renaming it in the focal point ArchiveAgent.xml, the root collector.xml and
 * each JVM's collector.xml, then installing the Windows collector and focal point services as the
 * flags allow. Each step is a nested command run through its own execute, so it derives the names
 * and flags again from the same context and adds its own memento to the auditor. A step that
 * throws stops the remaining steps and fails this command too. When the server is a collector but
 * not the focal point, an event is queued so that the remote focal point can be updated.
 */
package com.sydalia.javaperf.install.commands.moverename;

import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.CommandContext;
import com.sydalia.javaperf.install.I3EventQueue;
import com.sydalia.javaperf.install.commands.InstallWinFPServiceCmd;
import com.sydalia.javaperf.install.commands.InstallWinJECOLServiceCmd;
import com.sydalia.javaperf.install.moverename.MessageResourceHelper;
import com.sydalia.javaperf.install.moverename.MoveRenameEvent;

import java.util.Iterator;

/**
 * This command attempts to move a server from one location to another by
 * renaming the server in the configuration files and installing the services.
 */
public class MoveServerCmd extends AbstractMoveRenameCmd {

    private static final long serialVersionUID = 1L;

    public MoveServerCmd(I3EventQueue eventQueue, String i3Home)
        throws Exception {
        super(eventQueue, i3Home);
    }

    @Override
    protected void doTask(CommandContext context, AuditBean auditor) throws Exception {
        // && binds tighter than ||, so this reads as focal point and (collector or cleanup); e.g.
        // a focal point with cleanup but no collector renames ArchiveAgent.xml, skips the
        // collector block and then installs the focal point service.
        if (isFocalPoint() && isCollector() || isFocalPoint() && isFocalCleanUp()) {
            // renames root ArchiveAgent.xml
            RenameFPArchiveAgentXmlCmd archiveCmd
                = new RenameFPArchiveAgentXmlCmd(getEventQueue(), getI3Home());
            archiveCmd.setInput(getInput());
            archiveCmd.execute(context, auditor);
        }
        if (isCollector()) {
            // renames root collector.xml server entries
            RenameRootCollectorXmlServerCmd cmd
                = new RenameRootCollectorXmlServerCmd(getEventQueue(), getI3Home());
            cmd.setInput(getInput());
            cmd.execute(context, auditor);
            // JVM names come from config/servers.xml; a JVM whose collector.xml lacks the old name
            // throws and ends the loop.
            Iterator jvmIt = getJVMList().iterator();
            while (jvmIt.hasNext()) {
                //renames collector.xml in each jvm
                RenameJVMCollectorXmlServerCmd jvmCmd
                    = new RenameJVMCollectorXmlServerCmd(getEventQueue(), getI3Home(), (String) jvmIt.next());
                jvmCmd.setInput(getInput());
                jvmCmd.execute(context, auditor);
            }
            // renames server in ArchiveAgent.xml unless the focal point rename already did it
            if (!isFocalPoint()) {
                RenameFPArchiveAgentXmlCmd archiveAgainCmd
                    = new RenameFPArchiveAgentXmlCmd(getEventQueue(), getI3Home());
                archiveAgainCmd.setInput(getInput());
                archiveAgainCmd.execute(context, auditor);
            }
            // install collector service
            InstallWinJECOLServiceCmd jecolCmd = new InstallWinJECOLServiceCmd();
            jecolCmd.setInput(getInput());
            jecolCmd.execute(context, auditor);
            // remote focal point needs updating, create event for it
            if (!isFocalPoint()) {
                // Code 4603 serves both to look up the event message and as the event's code; the
                // focal point name is null when i3fp.xml is absent.
                MoveRenameEvent event = new MoveRenameEvent(input);
                event.setMessage(MessageResourceHelper.getMessage(getI3Home(), 4603));
                event.setCode(4603);
                input.put("psje_script", "psje_fp_move_rename");
                input.put("psje_fp_server", getFocalPointName());
                getEventQueue().addEvent(event);
            }

        }
        // The focal point service is installed last, after any collector work.
        if (isFocalPoint()) {
            InstallWinFPServiceCmd fpServiceCmd = new InstallWinFPServiceCmd();
            fpServiceCmd.setInput(getInput());
            fpServiceCmd.execute(context, auditor);
        }
    }

    @Override
    protected String getMementoDescription() {
        return "Attempting to move server";
    }
}
