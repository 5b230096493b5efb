package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQConfig;
import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQManager;
import com.sydalia.pulse.pulsefocal.action.mom.MomIntegrationManager;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.snmp.PulseSnmpController;
import com.sydalia.pulse.pulsefocal.snmp.i3AlertsSNMPUtil;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;

import edu.drexel.gicl.sevy.snmp.SNMPIPAddress;
import edu.drexel.gicl.sevy.snmp.SNMPObjectIdentifier;
import edu.drexel.gicl.sevy.snmp.SNMPOctetString;
import edu.drexel.gicl.sevy.snmp.SNMPTimeTicks;
import edu.drexel.gicl.sevy.snmp.SNMPTrapSenderInterface;
import edu.drexel.gicl.sevy.snmp.SNMPVarBindList;
import edu.drexel.gicl.sevy.snmp.SNMPVariablePair;
import edu.drexel.gicl.sevy.snmp.SNMPv1TrapPDU;
import edu.drexel.gicl.sevy.snmp.SNMPv2TrapPDU;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * <p>
 * Description: This class process actions, that can be asynchronously invoked
 * </p>
 */

public class ActionManager {
  /**
   * the mtq manazer for this Action manager.
   */
  protected MTQManager m_mtqManager;
  /**
   * Set only by init; stays null until init has run.
   */
  protected MomIntegrationManager momManager;

  public MTQManager getMtqManager() {
    return m_mtqManager;
  }

  public void setMtqManager(MTQManager mtqManager) {
    m_mtqManager = mtqManager;
  }

  public MomIntegrationManager getMim() {
    return momManager;
  }

  /**
   * ActionManager::addAction method inserts an action to the MTQ for handling
   * these alerts.
   * 
   * @param action
   *          <code>Action</code> the action to be added for processing
   * @exception PssException
   *              error if the MTQ can not handle that action.
   */
  public void addAction(Action action, boolean urgent) throws PssException {

    // Throws NullPointerException, wrapped as a PssException, if called before init has set the
    // MTQ manager.
    try {
      m_mtqManager.handle(action, urgent);
      // A successful insert resets the status, so the next full-queue failure is logged again.
      FocalController
          .setActionManagerQueueStatus("QUEUE_AVAILABLE");
      if (FocalController.rLogger.finerActive()) {
        FocalController.rLogger.finer("3570020: ActionManager : Adding an action of type "
                + action.getActionType() + ", for metric:" + action.getMetricName() + " into the actions queue.");
      }

    } catch (Exception ex) {
      // The status is compared by reference, so it matches only while it holds the same string
      // object set here, and the full-queue message is then logged once per run of failures rather
      // than on every rejected action.
      String status = FocalController.getActionManagerQueueStatus();
      if (status == "QUEUE_AVAILABLE") {
        FocalController.rLogger
            .log(3, "3570021");
        FocalController.setActionManagerQueueStatus("QUEUE_FULL");
      }
      // Callers always receive PssException 23267 here, whatever the MTQ threw; the original cause
      // is not attached.
      throw new PssException(
          23267, "ActionManager.addAction",
          "error trying to insert an action to the actions queue");
    }

  }

  /**
   * ActionManager::init method is the initialization method for the
   * ActionManager that generates the MTQManager object.
   * 
   * @exception PssException
   *              error if the initialization fails
   */
  public void init() throws PssException {

    try {

      // Queue size, bulk sizes, bulk timeouts and thread counts come from the Util settings;
      // urgent support is always on, so addAction may pass urgent as true.
      int maxElements = Util.actionManagerMTQmaxElements;
      boolean urgentSupport = true;

      int regularBulkSize = Util.action_manager_regular_bulk_size;
      long regularBulkTimeout = Util.action_manager_regular_bulk_timeout;
      int regularThreadPoolLimit = Util.action_manager_regular_threads_number;

      int urgentBulkSize = Util.action_manager_urgent_bulk_size;
      long urgentBulkTimeout = Util.action_manager_urgent_bulk_timeout;
      int urgentThreadPoolLimit = Util.action_manager_urgent_threads_number;
      // Only creates the SNMP controller early; a failure here is ignored so the action queue can
      // still start without SNMP.
      try {
        // make sure that the snmp controller has instance...
        PulseSnmpController
            .getPulseSnmpController(DataController.connectionPool);
      } catch (PssException pssEx) {
        // Do Nothing
      }

      MTQConfig mtqConfig = new MTQConfig(maxElements, urgentSupport,
          regularBulkSize, urgentBulkSize, regularBulkTimeout,
          urgentBulkTimeout, regularThreadPoolLimit, urgentThreadPoolLimit);

      ActionHandlerTaskFactory actionHandlerTaskFactory = new ActionHandlerTaskFactory();

      m_mtqManager = new MTQManager(mtqConfig, actionHandlerTaskFactory);

      String useMail = String.valueOf(Util.pulseRunMail);
      FocalController.rLogger.log(4, "3570147", new Object[] {
          useMail, Util.mailServer, Util.mailPort, Util.mailFrom,
          Util.mailSubject });

      // Any failure up to here leaves init with PssException 23018, and momManager may then still
      // be null.
      momManager = MomIntegrationManager.getInstance("pf");
    } catch (Exception ex) {
      throw new PssException(23018,
          "ActionManager:init ",
          "error initializing alerts FocalPoint Action Manager:"
              + ex.getMessage());
    }

    /*
     * invoke an initTechnologySpecific for MomAction which alone refers to the
     * technology depended integration class
     */
    MomAction.initTechnologySpecific();

  }

  /**
   * ActionManager::shutdown method is the shutdown method for the ActionManager
   * that clears and shuts down the MTQManager object.
   * 
   * @exception PssException
   *              error if the MTQManager could not be shut down
   */
  public void shutdown() throws PssException {

    try {
      // Queued actions are dropped before shutdown, so pending actions never run.
      m_mtqManager.clear();

      m_mtqManager.shutdown();

    } catch (Exception ex) {
      throw new PssException(23019,
          "ActionManager:shutdown ",
          "error shuting down the alerts FocalPoint ActionManager:" + ex.getMessage());
    }
  }

  /**
   * This is not a real main method but a way to call supporting methods of
   * this class from the command line:
   * <p>
   * <ul>
   * <li>sendtrap
   * <li>sendmail
   * </ul>
   * 
   * In all cases, the return is done thru SDTOUT, before exiting with the
   * appropriate Err/rtn code.
   * 
   * @param <code>String[]</code> the array of argument from command line. Only
   *        argument[0] is of interest.
   **/
  public static void main(String argv[]) {
    // Command-line entry for sendmail and sendtrap; parameters are read from STDIN and results are
    // printed with a "+code" prefix, exiting 5 on error and 0 on success.
    Hashtable param = new Hashtable();
    // a. Read parameters from STDIN and put is in nice collection...
    getStdin(param);

    // argv[0] must be present, otherwise this throws before any message is printed.
    if (argv[0].equalsIgnoreCase("sendmail")) {
      String from = (String) param.get("from");
      String to = (String) param.get("to");
      String subject = (String) param.get("subject");
      String msgText = (String) param.get("msg");
      String host = (String) param.get("host");
      String port = (String) param.get("port");

      // 3. Test if we got all
      if (null == from || null == to || null == subject || null == msgText
          || null == host || null == port) {
        System.out.println("+2107:Error getting parameters from STDIN for mail sending");
        System.exit(5);
      }
      // 4. Send mail;
      try {
        String msg = PulseMail(from, to, subject, msgText, host, port);
        // PulseMail returns an empty string on success; newlines are turned into spaces so the
        // error stays on a single output line.
        if (!(msg.equals(""))) {
          System.out.println("+2108:Mail Test Error:"
              + (msg.trim()).replace('\n', ' '));
          System.exit(5);
        }
      } catch (Exception e) {
        System.out.println("+2109:Internal Error sending test mail:"
            + e.getMessage());
        System.exit(5);
      }
    } else {
      // sendtrap checks that host, port, community and version are present, then sends one test
      // trap.
      if (argv[0].equalsIgnoreCase("sendtrap")) {
        try {
          String host = (String) param.get("host");
          String port = (String) param.get("port");
          String community = (String) param.get("community");
          String version = (String) param.get("version");
          // 3. Test if we got all
          if (null == host || null == port || null == community
              || null == version) {
            System.out.println("+2110:Error getting parameters from STDIN for trap sending");
            System.exit(5);
          }
          PulseTrap(host, port, community, version);
        } catch (Exception e) {
          System.out.println("+2111:Internal Error sending test trap :"
              + e.getMessage());
          System.exit(5);
        }
      } // fi sendtrap
      else { // not supported
        System.out.println("+2112:Unknown action request:" + argv[0]);
        System.exit(5);
      }
    }

    System.exit(0);
  }

  /**
   * The Method composes and send mail using parameters as input. Verify the
   * parameters to make sure the send mail command is correct; uses
   * "javax.mail"
   * 
   * @param <code>String</code> the from mail address
   * @param <code>String</code> the to mail address. several recipients can appear
   *        as a list with the ";" as seperator
   * @param <code>String</code> to form a subject of the mail
   * @param <code>String</code> is the body of the mail as plain text
   * @param <code>String</code> the name of the mail server (e.g. smtp)
   * @param <code>String</code> the port on the mail server from which it will
   *        listen.
   * @return <code>String</code> a return message, which is empty on success,
   *         otherwise an error message.
   **/
  public static synchronized String PulseMail(String from, String to,
      String subject, String msgText, String host, String port) throws Exception {
    // Sends one message per recipient in the ";" separated "to" list and returns "" on success or
    // the collected error text.
    String ErrMsg = "";
    // 1. Pass the server host name to Properties
    Properties props = new java.util.Properties();
    // Host and port go in as strings, as read from STDIN.
    props.put("mail.smtp.host", host);
    props.put("mail.smtp.port", port);

    // 2. Get a new instance of the mail session
    Session session = Session.getInstance(props, null);
    // 3. To see the server Interaction with the session If desired :
    String debug = "true";
    // mail.debug is set after the session is created and setDebug(false) is called, so the session
    // runs with debug off.
    props.put("mail.debug", debug); // the string "true" turns the debug On
    session.setDebug(false); // turns debug Off

    try {
      // 4. Generate the MimeMessage from the session...
      Message msg = new MimeMessage(session);

      // 5. Set the header info and message body
      // 5.1 the mail Sender:
      msg.setFrom(new InternetAddress(from));
      // 5.2 ckeck Multiply recepient
      String to1 = to;
      // to1 holds the remaining list and to2 the current recipient; for "a@x;;b@y" the inner loop
      // drops the empty entry and sends to a@x, then b@y.
      String to2 = to1;
      int i = 0;
      // Check if thers's ";" seperator in the to1
      while (to1.length() > 2) {
        // If seperator starting immidately and no mail address , step to
        // another recipient
        while (to1.indexOf(";") == 0) {
          to1 = to1.substring(1);
        }
        // prepare for loop up
        i = to1.indexOf(";");
        // Leftover text of 2 characters or fewer ends the loop unsent, so a very short last entry
        // is skipped.
        if (i > -1) {
          to2 = to1.substring(0, i);
          to1 = to1.substring(i + 1);
        } else { // .; not found
          to2 = to1;
          to1 = "";
        }
        // 5.3 And send it to the
        InternetAddress[] address = { new InternetAddress(to2) };
        // The same message object is reused, with its recipient replaced, for each send.
        msg.setRecipients(Message.RecipientType.TO, address);
        // 5.4 The subject Line
        msg.setSubject(subject);
        // 5.5 The data of interest
        msg.setSentDate(new Date());
        // 5.6 The plain text body message
        msg.setText(msgText);
        // 6. Send the message, with transport statement. If exception sendfail
        // exception - see what happen:
        Transport.send(msg);
        // End loop of recpient
      }
    } catch (MessagingException excp) {

      // Exception may be a nested set ...
      Exception ex = excp;
      // generate massage....
      ErrMsg = ex.getLocalizedMessage();
      // Walks the chain of nested exceptions and appends the invalid, valid-unsent and valid-sent
      // addresses from every SendFailedException in it.
      do {
        // Check if the exception instanceof SendFaikedException
        if (ex instanceof SendFailedException) {
          // check if this is the mail exception to accumulate further address
          // exception details
          SendFailedException sfex = (SendFailedException) ex;
          // Handle invalid addresses
          Address[] invalid = sfex.getInvalidAddresses();
          if (invalid != null) {
            ErrMsg = ErrMsg.concat("    ** Invalid Addresses");
            for (int i = 0; i < invalid.length; i++) {
              ErrMsg = ErrMsg.concat(" " + invalid[i]);
            }
          }
          // Handle valid unset addresses
          Address[] validUnsent = sfex.getValidUnsentAddresses();
          if (validUnsent != null) {
            ErrMsg = ErrMsg.concat("  ** ValidUnsent Addresses");
            for (int i = 0; i < validUnsent.length; i++) {
              ErrMsg = ErrMsg.concat(" " + validUnsent[i]);
            }
          }
          // Handle valid sent address
          Address[] validSent = sfex.getValidSentAddresses();
          if (validSent != null) {
            ErrMsg = ErrMsg.concat("  ** ValidSent Addresses");
            for (int i = 0; i < validSent.length; i++) {
              ErrMsg = ErrMsg.concat(" " + validSent[i]);
            }
          }
        }

      } while (ex instanceof MessagingException
          && (ex = ((MessagingException) ex).getNextException()) != null);
    } // all done
    // Exceptions other than MessagingException, such as a null "to", reach the caller instead of
    // being returned as text.
    return (ErrMsg);
  } // end

  /**
   * Sends one test trap to host:port with the given community, through the SNMP classes that
   * PulseSNMPTrapSender uses: SNMPv1 when version is 1, SNMPv2c otherwise. A port or version that
   * is not a number, or a host that is not found, throws.
   **/
  public static void PulseTrap(String host, String port, String community,
      String version) throws Exception {
    SNMPObjectIdentifier oid = new SNMPObjectIdentifier(i3AlertsSNMPUtil.OID_PRECISE);
    SNMPVarBindList varBindList = new SNMPVarBindList();
    varBindList.addSNMPObject(new SNMPVariablePair(new SNMPObjectIdentifier(
        i3AlertsSNMPUtil.OID_PRECISE + ".0"), new SNMPOctetString("test i3 trap")));
    SNMPTimeTicks timestamp = new SNMPTimeTicks(System.currentTimeMillis() / 10);
    SNMPTrapSenderInterface sender = new SNMPTrapSenderInterface();
    sender.setDestinationPort(Integer.parseInt(port));
    InetAddress hostAddress = InetAddress.getByName(host);
    if (Integer.parseInt(version) == 1) {
      sender.sendTrap(hostAddress, community, new SNMPv1TrapPDU(oid, new SNMPIPAddress(
          InetAddress.getLocalHost().getAddress()), 6, 1, timestamp, varBindList));
    } else {
      sender.sendTrap(hostAddress, community, new SNMPv2TrapPDU(timestamp, oid, varBindList));
    }
  }

  /**
   * Fills the given table with the data sent on STDIN stream as key->values
   * pairs.
   * <p>
   * getStdin does the following : <br>
   * 1. Reads from the STDIN stream, <br>
   * 2. Writes the result to an instance of the <code>hashtable</code> object;
   * <br>
   * 
   * Assumption : Parameters come as Key<space>-Value, where Keys are expected
   * to be unique - no test to that end is done.
   * 
   * @param <code>Hashtable</code> hashtble instance was instanciated in calling
   *        routine.
   **/
  private static void getStdin(Hashtable param) {
    // Each line is trimmed and split at its first space into key and value; for "to a@x;b@y" the
    // key is "to" and the value "a@x;b@y". Lines without a space are skipped, and a repeated key
    // replaces the earlier value.
    String line = null;
    int index = 0;
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(
          System.in, "UTF-8"));
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // protect against missing value;
        if ((index = line.indexOf(" ")) > -1) {
          param.put(line.substring(0, index), line.substring(index + 1));
        }
      }
    } catch (Exception e) {
      System.out.println("+2106:Error reading STDIN input parameters:"
          + e.getMessage());
      // A read failure ends the process with code 5.
      System.exit(5);
    }
  }

}
