/*
 * Runs one move, rename or clean command, chosen by the context value "o", and passes itself to it
 * as the event queue so the command can report through addEvent. After the command returns, the
 * queued events' texts are joined in the order they were added, or the done marker is returned
 * when nothing was queued. A failure becomes one error event whose code is taken from the
 * exception message. The audit record is serialized whether or not the command succeeds.
 */
package com.sydalia.javaperf.install.moverename;

import com.sydalia.javaperf.install.AuditBean;
import com.sydalia.javaperf.install.CommandException;
import com.sydalia.javaperf.install.I3EventQueue;
import com.sydalia.javaperf.install.I3InputParams;
import com.sydalia.javaperf.install.I3OutputEvent;
import com.sydalia.javaperf.install.I3Script;
import com.sydalia.javaperf.install.commands.moverename.CleanServerCmd;
import com.sydalia.javaperf.install.commands.moverename.MoveServerCmd;
import com.sydalia.javaperf.install.commands.moverename.RenameServerCmd;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MoveRenameScript extends I3Script implements I3EventQueue {

  private static final long serialVersionUID = 1L;
  private static Trace trace = Trace.getInstance(MoveRenameScript.class);
  public static final String MOVERENAME_SER = "MoveRename.ser";

  /**
   * Success event sent when the script completes successfully
   */
  public static final String SUCCESS_MSG = "===done===";

  /** Events to be written to the outputstream by the installer script */
  protected List eventQueue = new ArrayList();

  public MoveRenameScript(final I3InputParams input) throws Exception {
    super(input);
  }

  public String run() {
    final AuditBean auditor = new AuditBean();
    StringBuffer result = new StringBuffer();

    try {
      trace.log(TraceLevel.DEBUG, "run()");
      // Any other value, null included, leads to the unsupported-command exception and so to a
      // general error event.
      String cmd = (String) getContext().getValue("o");
      if ("rename".equals(cmd)) {
        RenameServerCmd command = new RenameServerCmd(this, getIndepthJ2EEHome());
        command.setInput(input);
        command.execute(getContext(), auditor);
      } else if ("move".equals(cmd)) {
        MoveServerCmd command = new MoveServerCmd(this, getIndepthJ2EEHome());
        command.setInput(input);
        command.execute(getContext(), auditor);
      } else if ("clean".equals(cmd)) {
        CleanServerCmd command = new CleanServerCmd(this, getIndepthJ2EEHome());
        command.setInput(input);
        command.execute(getContext(), auditor);
      } else {
        throw new CommandException("Unsupported command");
      }

      // Queued events are written only after the command returns, so a command that throws
      // part-way contributes none of its queued events.
      if (eventQueue.size() > 0) {
        Iterator i = eventQueue.iterator();
        while (i.hasNext()) {
          I3OutputEvent event = (I3OutputEvent) i.next();
          result.append(event.getEvent());
        }
      } else {
        result.append(SUCCESS_MSG);
      }

    } catch (Exception ce) {
      MoveRenameErrorEvent event = new MoveRenameErrorEvent(input);
      try {
        // An exception whose message is a number, such as "4601", is used as a message id; a null
        // or non-numeric message makes parseInt throw and falls through to the general error.
        int code = Integer.parseInt(ce.getMessage());
        event.setMessage(MessageResourceHelper.getMessage(getIndepthJ2EEHome(), code));
        event.setCode(code);
      } catch (NumberFormatException nfe) {
        event
            .setMessage(MessageResourceHelper.getMessage(getIndepthJ2EEHome(),
                                                         MessageResourceHelper.ERROR_GENERAL));
        event.setCode(MessageResourceHelper.ERROR_GENERAL);
        // The raw exception text is kept in the input under ERROR_MESSAGE, so it stays available
        // next to the general message.
        input.put("ERROR_MESSAGE", ce.getMessage());
      }
      result.append(event.getEvent());
      trace.log(TraceLevel.FATAL, "Move/Rename failed", ce);
    } finally {
      serializeAuditor(auditor, MOVERENAME_SER);
    }

    return result.toString();
  }

  public void addEvent(I3OutputEvent event) {
    this.eventQueue.add(event);
  }
}
