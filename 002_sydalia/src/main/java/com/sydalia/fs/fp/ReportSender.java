/*
 * Emails a report, given as a file path or a byte array, as an attachment to the recipients
 * recorded in the database mailing lists for one context and report. The constructor does all the
 * setup: it reads mail settings from registry elements, loads the localized body text, subject and
 * file name from a dictionary, queries the report name and recipient addresses over one pooled
 * connection, and builds a JavaMail session. It sets `sendFlag` only when every step succeeds.
 * Both `reportSend` overloads do nothing until then; otherwise they wrap the content in a body
 * part and pass it to `MessageSend`. `MessageSend` builds a two-part message, sends it over SMTP
 * and, on failure, logs each exception in the cause chain.
 */
package com.sydalia.fs.fp;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.fs.util.RegistryElement;
import com.sydalia.fs.util.ReportLangUtil;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.encryption.I3Encrypt;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class ReportSender {

    /**
     * Registry settings read once in the constructor; the code treats a null value as "not set".
     */
    private static final RegistryElement sendMailElement = new RegistryElement("/registry/products/foresight/focalpoint/mail/sendMail");
    private static final RegistryElement mailServerElement =new RegistryElement("/registry/products/foresight/focalpoint/mail/mailServer");
    private static final RegistryElement mailPortElement =new RegistryElement("/registry/products/foresight/focalpoint/mail/port"); 
    private static final RegistryElement useAuthElement = new RegistryElement("/registry/products/foresight/focalpoint/mail/useAuth"); 

    private static final RegistryElement mailUserElement = new RegistryElement("/registry/products/foresight/focalpoint/mail/user"); 
    private static final RegistryElement mailPasswordElement = new RegistryElement("/registry/products/foresight/focalpoint/mail/password"); 
    private static final RegistryElement senderElement = new RegistryElement("/registry/products/foresight/focalpoint/mail/sender"); 
    private static final RegistryElement recipientTypeElement = new RegistryElement("/registry/products/foresight/focalpoint/mail/recipientType"); 

    private static final RegistryElement debugElement =new RegistryElement("/registry/products/foresight/focalpoint/mail/debug"); 
        
    /**
     * Dictionary set to the report language; it supplies the body text, the subject and the
     * translated report name.
     */
    protected MultiLevelDictionary repDict=null;
    protected String repLanguage=null;
    
    protected String reportsDir=null;

    /**
     * Filled from the address query rows, then copied into `toRecipients`, the array the message
     * actually uses.
     */
    protected ArrayList<InternetAddress> toRecipientsAL = new ArrayList<>();

    Transport tr;
    Session session;
    String mailhost;
    String mailport;
    String user;
    String password;
    String reportName;
    int m_ctxId;
    int m_repId;
    String subject;
    String text;
    String fromDName;
    String fromMail;
    String recipientType;
    InternetAddress[] toRecipients;


    /**
     * Set only as the last step of a fully successful constructor; each early return leaves it
     * false, so later sends do nothing.
     */
    boolean sendFlag=false;
    boolean debug=false;    

    /**
     * Takes twelve parameters, alternating context id and report id. It unions two sources of
     * address ids: members of address groups linked from mailing-list entries, and addresses named
     * directly on entries. An entry matches in one of two ways. It may point at a report group
     * (FSMR) for this context and report while its own context is null. Or it may have no report
     * group, name this context and report itself, and a properties row for that pair must have
     * send flag 'T'.
     */
    public static final String GET_MAIL_ADDRESS = 
    "SELECT FSMA_EMAIL " +
    "FROM PS_FSMA_MAIL_ADDRESS " +
    "WHERE (FSMA_ID IN " +
    "( "+
    "SELECT DISTINCT FSMG_FSMA_ID " +
    "FROM PS_FSML_MAIL_LIST, PS_FSMG_MAIL_ADDRESS_GROUP  " +
    "WHERE FSML_FSMG_ID = FSMG_ID " +
    "AND "+
    "((FSML_FSMR_ID IN "+
        "( "+
        "SELECT FSMR_ID "+
        "FROM PS_FSMR_MAIL_REPORT_GROUPS "+
        "WHERE FSMR_CTX_ID = ? "+
        "AND FSMR_FSRP_ID = ?"+
        ") "+
    "AND FSML_CTX_ID IS NULL) "+
    "OR "+
    " (FSML_FSMR_ID IS NULL "+
    "AND FSML_CTX_ID = ? "+
    "AND FSML_FSRP_ID = ? "+
    "AND EXISTS ("+
    "SELECT 1 "+
    "FROM PS_FSMP_MAIL_REPORT_PROPERTIES "+
    "WHERE FSMP_CTX_ID = ? "+
    "AND FSMP_FSRP_ID = ? "+
    "AND FSMP_SEND_FLAG = 'T'))"+
    ") "+
    " UNION SELECT DISTINCT FSML_FSMA_ID "+ 
    "FROM PS_FSML_MAIL_LIST "+ 
    "WHERE FSML_FSMA_ID IS NOT NULL "+ 
    "AND "+
    "((FSML_FSMR_ID IN "+
    "( "+
    "SELECT FSMR_ID "+
    "FROM PS_FSMR_MAIL_REPORT_GROUPS "+
    "WHERE FSMR_CTX_ID = ? "+
    "AND FSMR_FSRP_ID = ?"+
    ") "+
    "AND FSML_CTX_ID IS NULL) "+
    "OR "+
    " (FSML_FSMR_ID IS NULL "+
    "AND FSML_CTX_ID = ? "+
    "AND FSML_FSRP_ID = ? "+
    "AND EXISTS ("+
    "SELECT 1 "+
    "FROM PS_FSMP_MAIL_REPORT_PROPERTIES "+
    "WHERE FSMP_CTX_ID = ? "+
    "AND FSMP_FSRP_ID = ? "+
    "AND FSMP_SEND_FLAG = 'T'))"+
    ")"+
    ")"+
    ")";
    
    /**
     * The report id is appended to this text as its integer form rather than bound as a parameter.
     */
    public static final String GET_REPORT_NAME = "SELECT FSRP_NAME FROM PS_FSRP_REPORTS WHERE FSRP_ID = ";

    public static void main (String[] argv)
        throws SQLException, ConnectionPoolException, Exception {
        
        // Sample run: context 26, report 100055, attachment name ending ".xls", content read from
        // a relative file path.
        new ReportSender(26,100055,".xls").reportSend("distribution/foresight/xls/26_100055.xls");

    }

    /** Creates a new instance of ReportSender 
    * ctxId - context
    * repId - report id
    * repFileExt - extension of the report file
    */
    public ReportSender(int ctxId, int repId, String repFileExt) throws Exception {

        // debug output
        String debugEl=debugElement.getString();
        // Any value other than a case-insensitive "true", including a missing one, leaves debug
        // output off.
        if (debugEl != null && (debugEl.equalsIgnoreCase("true"))) {
            debug=true;
		}
        
		// report id
    	m_repId=repId;          
        m_ctxId=ctxId;          

        // if send report with email?    
        String sendmail = sendMailElement.getString();
    	if (debug) System.out.println("sendmail: " + sendmail);    
        if (sendmail != null && sendmail.equalsIgnoreCase("true")) {

            // is mail sever defined
            mailhost = mailServerElement.getString();
    	    if (debug) System.out.println("mailhost: " + mailhost);
			// Logged as severe; returning here leaves the session unbuilt and `sendFlag` false.
			if (mailhost == null) {
            	ForesightLogger.log(ForesightLogger.SEVERE, "2510225", "No mail server defined. Report: "+ctxId+"_"+repId, new Object[] {ctxId+"_"+repId});
		    	return;
		    }
            
            // mail port        
            mailport = mailPortElement.getString();
        	if (debug) System.out.println("mailport: " + mailport);    
			if (mailport == null) {
		    	// Falls back to the standard SMTP port 25 when none is configured.
		    	mailport="25";
            }
            
            // use authentication    
            String useAuth = useAuthElement.getString();
        	if (debug) System.out.println("useAuth: " + useAuth);    
            
            if (useAuth != null && useAuth.equalsIgnoreCase("true") ) {
                // authentication
                user = mailUserElement.getString();
                password = mailPasswordElement.getString();
            
        	    if (debug) System.out.println("user: " + user);    
        	    if (debug) System.out.println("password: " + (password != null ? "********" : null));

                // Authentication needs both values; if either is missing, the sender stays
                // disabled.
                if( user == null || password == null) {
                	ForesightLogger.log(ForesightLogger.SEVERE, "2510226", "No user/password defined. Report: "+ctxId+"_"+repId, new Object[] {ctxId+"_"+repId});
		        	return;
		        }
                
    			// The registry holds the password encrypted. With authentication off, user and
    			// password stay null and are passed to `connect` as null.
    			password = new I3Encrypt().decrypt(password);
            }

            // from address
            fromDName = senderElement.getString();
            if (debug) System.out.println("from Display Name: " +fromDName);

            // encode the sender
            fromMail = (fromDName != null) ? MimeUtility.encodeText(fromDName) : null;
            if (debug) System.out.println("from mail encoded: " +fromMail);

            // recipient type
            recipientType = recipientTypeElement.getString();

            // load dictionaries
            repDict = new MultiLevelDictionary();
            repLanguage = ReportLangUtil.getReportLanguage();
            repDict.setDict(repLanguage,DictionaryManager.getTheDictionary());

            // load email body from dictionary
            text = repDict.get("${MsgContent}",null,null);
            if (debug) System.out.println("text: " +text);
                
            Connection con=null;
            PreparedStatement pstmt = null;
            ResultSet rset = null;
            Statement stmt = null;

            try {

                con = PWUtil.getPWConnection();


                // report name
                stmt=con.createStatement();
                rset = stmt.executeQuery(GET_REPORT_NAME+repId);

                // If several rows match, the last one wins; with no rows, `reportName` stays null.
                while (rset.next()) {
                    reportName = rset.getString(1);
                }

                    // With no stored name, the generic subject key is used. Otherwise the report
                    // name itself is the dictionary key for the subject.
                    if (reportName == null) {
                        reportName = "No Report Name";
                        subject = repDict.get("${MsgSubject}",null,null);
                    }
                    else {
                        subject = repDict.get(reportName,null,null);
                    }

                // The translated name plus the extension passed in becomes the attachment name.
                // For example, a name translating to "Sales" with ".xls" gives "Sales.xls".
                reportName=repDict.get(reportName,null,null)+repFileExt;

			    if (debug) System.out.println("subject: " +subject);
			    if (debug) System.out.println("reportName: " +reportName);

                rset.close();
                rset = null;
                stmt.close();
                stmt=null;

                // Parameter pairs 1–2, 3–4, … 11–12 are each (ctxId, repId), matching the
                // placeholder order in `GET_MAIL_ADDRESS`.
                pstmt = con.prepareStatement(GET_MAIL_ADDRESS);
                pstmt.setInt(1,ctxId);
                pstmt.setInt(2,repId);
                pstmt.setInt(3,ctxId);
                pstmt.setInt(4,repId);
                pstmt.setInt(5,ctxId);
                pstmt.setInt(6,repId);
                pstmt.setInt(7,ctxId);
                pstmt.setInt(8,repId);
                pstmt.setInt(9,ctxId);
                pstmt.setInt(10,repId);
                pstmt.setInt(11,ctxId);
                pstmt.setInt(12,repId);

                rset = pstmt.executeQuery();
                if (debug) System.out.println("rset: " +rset);
				if (debug) System.out.println("rset: " +rset);
                
                // recipient
                while (rset.next()) {
                    // Spaces are replaced with underscores before parsing, so "a b@x" becomes
                    // "a_b@x". An address that still fails to parse throws out of the constructor.
                    toRecipientsAL.add(new InternetAddress(rset.getString(1).replaceAll(" ","_")));
                }

                rset.close();
                pstmt.close();
                // The connection is freed here and reset to null so the finally block does not
                // free it again.
                PWUtil.freePWConnection(con);
                con = null;

                toRecipients=new InternetAddress[toRecipientsAL.size()];
                for (int i=0; i<toRecipients.length;i++) {
			         toRecipients[i]=toRecipientsAL.get(i);
			    }
                // An empty list is logged only at debug level and disables sending. The connection
                // was already freed, so the finally block closes only the statements.
                if (toRecipients.length == 0) {
				    if (debug) System.out.println("No recipient addresses defined for Report: "+ctxId+"_"+repId);
            	    ForesightLogger.log(ForesightLogger.DEBUG, "2510227", "No recipient addresses defined for Report: "+ctxId+"_"+repId, new Object[] {ctxId+"_"+repId});
		    	    return;
		        }

                // mail session properties
                Properties props = System.getProperties();

                props.put("mail.smtp.host", mailhost);
                props.put("mail.smtp.port", mailport);
        
                    // The auth property follows the same case-insensitive "true" test used to
                    // decide whether to load credentials.
                    if (useAuth != null && useAuth.equalsIgnoreCase("true") ) {
                        props.put("mail.smtp.auth", "true");
                    }
                    else {
                        props.put("mail.smtp.auth", "false");
                    }

                // With sendpartial on, JavaMail still delivers to the valid addresses when some
                // are rejected and reports the rest through `SendFailedException`.
                props.put("mail.smtp.sendpartial", "true");
            
                // get session object
                session = Session.getInstance(props, null);
                if (debug) session.setDebug(true);
                // Reached only after the session exists, so both send methods can rely on
                // `session`, `toRecipients`, `subject` and `text` being set.
                sendFlag=true;
            
            }   
            finally {
                // close all
                if (stmt !=null) stmt.close(); 
                // Runs on every exit from the try block and closes whatever an exception left
                // open.
                if (pstmt !=null) pstmt.close();   
                if (con != null) PWUtil.freePWConnection(con);
            }
        }
    }
    
       
    // send report
    public void reportSend (byte[] reportContent) {

       // Does nothing when the constructor disabled sending.
       if (!(sendFlag)) return;

        //set document content to body
            MimeBodyPart mbp = new MimeBodyPart();
                        
            try {
            // The byte array is labelled "application/pdf" whatever extension was given to the
            // constructor.
            mbp.setDataHandler(new DataHandler(new ArrayDataSource(reportContent)));
            MessageSend(mbp);
            }
            catch (Exception ex) {
                // Failures are printed, not rethrown, so the caller gets no signal that sending
                // failed.
                ex.printStackTrace(); }
    }
    
    // send report
    public void reportSend (String  reportPath) {

       if (!(sendFlag)) return;

            // set file content to body
            MimeBodyPart mbp = new MimeBodyPart();

            try {
                // set document content to body
                mbp.setDataHandler(new DataHandler(new FileDataSource(reportPath)));
                MessageSend(mbp);
            }
            catch (Exception ex) {
            ex.printStackTrace(); }
    }

    /**
     * Builds and sends one message with the given attachment part. Subject and attachment name
     * come from the fields prepared by the constructor.
     */
    private void MessageSend(MimeBodyPart mbp) throws Exception  {

        MimeMessage msg = new MimeMessage(session);

        // create the Multipart And its parts to it
        Multipart mp = new MimeMultipart();
		// With no display name configured, `setFrom()` with no arguments takes the sender from the
		// session's local address.
		if ((fromMail != null) && !fromMail.isEmpty()) { 
			// addresses may not contain spaces
			fromMail = fromMail.replaceAll(" ","_");
			msg.setFrom(new InternetAddress(fromMail, fromDName));
		}
        else {
            msg.setFrom();    
        }
        // "cc" or "bcc" (any case) picks that header; null or any other value sends to TO.
        if (recipientType == null) {
            msg.setRecipients(Message.RecipientType.TO, toRecipients);
        }
        else {

            if (recipientType.equalsIgnoreCase("cc")) {
                msg.setRecipients(Message.RecipientType.CC, toRecipients);
            } else if (recipientType.equalsIgnoreCase("bcc")) {
                msg.setRecipients(Message.RecipientType.BCC, toRecipients);
            } else {
                msg.setRecipients(Message.RecipientType.TO, toRecipients);
            }
        }

        // The multipart is attached before its parts are added, which works because the message
        // holds the multipart object itself. The body text goes first and the report second.
        msg.setContent(mp);
        // create and fill the first message mbptext
        MimeBodyPart mbpText = new MimeBodyPart();
        mbpText.setText(text);
        // add the parts to the Multipart
        mp.addBodyPart(mbpText);            
        mp.addBodyPart(mbp);

        // set header of the message
        String mailer = "ReportSender";
        msg.setHeader("X-Mailer",mailer);
        msg.setSentDate(new java.util.Date());
        // Encoding overwrites the `subject` and `reportName` fields themselves, so every call
        // encodes the value left by the previous call.
        subject=MimeUtility.encodeText(subject);
        reportName=MimeUtility.encodeText(reportName);
        if (debug) System.out.println("subject encoded: " +subject);
        if (debug) System.out.println("reportName encoded: " +reportName);
        msg.setSubject(subject);
        // Sets the attachment name seen by recipients; `ArrayDataSource.getName` plays no part
        // here.
        mbp.setFileName(reportName);


        // connect to a mail server
        try {
		    tr = session.getTransport("smtp");
            // The port is parsed from the registry string. A non-numeric value throws
            // `NumberFormatException`, which is not caught here and ends in `reportSend`'s catch.
            tr.connect(mailhost, Integer.parseInt(mailport), user, password);	
			// Updates the message headers to match its content before sending.
			msg.saveChanges();
            if (debug) System.out.println("sendMessage");	            
            // `getAllRecipients` gathers TO, CC and BCC, so the same list is used whichever
            // recipient type was chosen.
            tr.sendMessage(msg, msg.getAllRecipients());	            
			tr.close();
        }	
        catch (MessagingException mex) {
            try {Thread.sleep(5);} catch (InterruptedException e){};

          // walk the exception chain and log each known cause
          Exception ex = mex;
          // Walks the `getNextException` chain. Each step is checked against every known type, so
          // `ConnectException` or `FileNotFoundException` are logged when they appear as nested
          // causes.
          do {

          // SendFailedException
            if (ex instanceof SendFailedException) {
                SendFailedException sfex = (SendFailedException)ex;
                String localizedMessage = sfex.getMessage();

                    // Invalid, valid-unsent and valid-sent addresses are each logged at debug
                    // level, one entry per address; then the failure message is logged as severe.
                    Address[] invalid = sfex.getInvalidAddresses();
                    if (invalid != null) {

                        for (int i=0; i<invalid.length; i++)
						ForesightLogger.log(ForesightLogger.DEBUG, "2510228", "Invalid Address: "+invalid[i], new Object[] {invalid[i]}); 

                    } // invalid
                    Address[] validUnsent = sfex.getValidUnsentAddresses();
                    if (validUnsent  != null) {
                        
						for (int i=0; i<validUnsent.length; i++)
                        	ForesightLogger.log(ForesightLogger.DEBUG, "2510229", "ValidUnsent Address: "+validUnsent[i], new Object[] {validUnsent[i]}); 

                    } // validUnsent
                    Address[] validSent = sfex.getValidSentAddresses();
                    if (validSent  != null) {
                        
                        for (int i=0; i<validSent.length; i++)
                            ForesightLogger.log(ForesightLogger.DEBUG, "2510230", "ValidSent Address: "+validSent[i], new Object[] {validSent[i]}); 

                    } // validSent
                ForesightLogger.log(ForesightLogger.SEVERE, "-1", localizedMessage+"\n Report: "+m_ctxId+"_"+m_repId, new Object[] {m_ctxId+"_"+m_repId});

            } // SendFailed Exception
			
			// AuthenticationFailedException
            if (ex instanceof AuthenticationFailedException){
            	ForesightLogger.log(ForesightLogger.SEVERE, "2510231", "Authentication Failed Exception. Check user and password in the registry file.\n Report: "+m_ctxId+"_"+m_repId, new Object[] {m_ctxId+"_"+m_repId});
            } // AuthenticationFailed Exception

            if (ex instanceof ConnectException) {
            	ForesightLogger.log(ForesightLogger.SEVERE, "2510232", "Connect Exception. Check mail server and port in the registry file.\n Report: "+m_ctxId+"_"+m_repId, new Object[] {m_ctxId+"_"+m_repId});
            }

            if (ex instanceof FileNotFoundException) {
            	ForesightLogger.log(ForesightLogger.DEBUG, "2510233", "File Not Found Exception. Check report files directory.\n Report: "+m_ctxId+"_"+m_repId, new Object[] {m_ctxId+"_"+m_repId});
			}

            // A cause that is not a `MessagingException` has no next link, which ends the loop.
            if (ex instanceof MessagingException ) 
                ex = ((MessagingException)ex).getNextException();
            else 
                ex = null; 
          } 
          while (ex != null);     
        }
        finally {
            // Runs after a successful send as well, closing the transport a second time.
            tr.close();
        } 
    }

    /**
     * Read-only `DataSource` over the caller's byte array. Each `getInputStream` call returns a
     * new stream from the start, so the content can be read more than once.
     */
    static class ArrayDataSource implements DataSource  {
        byte[] myByteArray; // source to make data source from

        public InputStream getInputStream() throws IOException {
  	    return new ByteArrayInputStream(myByteArray);         
        }
  
        public OutputStream getOutputStream() throws IOException {
            // Returns null because this source does not support writing.
            return null; // can't write
        }

        public String getContentType () {
            // A fixed content type, whatever the bytes actually contain.
            return "application/pdf";
        }

        public String getName() {
            return "unused.pdf";
        }
    
        public ArrayDataSource (byte[] byteAr) {
            myByteArray = byteAr;
        }
    }    
}
