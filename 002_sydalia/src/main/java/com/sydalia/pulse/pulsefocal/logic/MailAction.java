package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.jdom.Element;

/**
 * This class represents the Mail action, by creating an object
 * from this type, the program enables the sending of mail to the relevant
 * admins while detecting problems.
 * 
 */
public class MailAction extends Action
{	
	protected String m_from ;
	protected String m_to ;
	protected String m_subject ;
	protected String m_host ;
	protected String m_port ;
	protected String m_ssl;
	
	/**
	 * Constructs the Mail action object, To send e-mail's
	 * 
	 * @param displayText - the message inside the e-mail
	 * @param from - the from address
	 * @param to - the recieving email addresses, separated by ';'
	 * @param subject - the subject that will be attached to the e-mail
	 * @param host - the SMTP used host address
	 * @param port - the SMTP port used
	 * @param instanceName - name of the instance this Mail action is activated for
	 * @param metricName - name of the metric this Mail action is activated for
	 * @param serverMachineName - name of the server machine that activated this Mail action
	 * @param ssl - Should connection beusing the SSL.
	 */
	public MailAction(String displayText, String from, String to, String subject, String host, String port
			, String instanceName, String metricName, String serverMachineName , String ssl)
	{
		super(instanceName,metricName,serverMachineName);
		m_actionType = "MAIL";
		m_displayText = displayText;
		m_from = from;
		m_to = to;
		m_subject = subject;
		m_host = host;
		m_port = port;
		m_ssl=ssl;
	}
	
	/**
	 * Returns the Mail Action From address
	 * 
	 * @return - the mailAction from address
	 */
	public String getFrom()
	{
		return (m_from);
	}
	
	
	/**
	 * Sets the Mail Action From address
	 */
	public void setFrom(String from)
	{
		this.m_from = from;
	}

	
	/**
	 * Returns the Mail Action To address
	 * 
	 * @return - the mailAction To address
	 */
	public String getTo()
	{
		return (m_to);
	}
	

	/**
	 * Sets the Mail Action To address
	 */
	public void setTo(String to)
	{
		this.m_to = to;
	}

	/**
	 * Returns the Mail Action subject
	 * 
	 * @return - the mailAction subject
	 */
	public String getSubject()
	{
		return (m_subject);
	}
	
	/**
	 * Sets the Mail Action subject
	 */
	public void setSubject(String subject)
	{
		this.m_subject = subject;
	}

	/**
	 * Returns the Mail Action host address
	 * 
	 * @return - the mailAction host address
	 */
	public String getHost()
	{
		return (m_host);
	}
	
	/**
	 * Sets the Mail Action host address
	 */
	public void setHost(String host)
	{
		this.m_host = host;
	}
	
	/**
	 * Returns the Mail Action port address
	 * 
	 * @return - the mailAction port address
	 */
	public String getPort()
	{
		return (m_port);
	}
	
	/**
	 * Sets the Mail Action port address
	 */
	public void setPort(String port)
	{
		this.m_port = port;
	}
	
	/**
	 * Activates the Mail action
	 */
	public void activate()
	{
		// ErrMsg stays "" unless a MessagingException is caught; a non-empty value is rethrown
		// below so the outer handler marks mail as DOWN.
		String ErrMsg = "";
		String to = "";
		try
		{ 

			Properties props = new Properties();
	        // Only the exact string "true" selects the smtps properties; null or any other value
	        // uses plain smtp host and port.
	        if (m_ssl != null && m_ssl.equals("true") ) {  	
	        	props.put("mail.smtps.host", getHost());
	        	props.put("mail.smtps.port", getPort());
	        }
	        else {
	        	props.put("mail.host", getHost());
	            props.put("mail.smtp.port", getPort());
	        }
	        Session session = Session.getInstance(props, null);
			// mail.debug is put after the Session is created, and setDebug(false) turns session
			// debugging off here.
			String debug="true";
			props.put("mail.debug", debug);
			session.setDebug(false);
			
			try
			{
				String toList = getTo();
				to = toList;
				int i = 0;
				// one message per recipient in the ';' separated list
				while (toList.length() > 2){     
				MimeMessage msg = new MimeMessage(session);//Create a blank message object.
				msg.setFrom(new InternetAddress(getFrom()));
				msg.setContentLanguage(new String [] {Util.mailContentLanguage});
				// Strips leading ';' characters so empty entries such as "a@x;;b@y" are skipped.
				for ( ;toList.indexOf(";")==0; toList =toList.substring(1) );
					
				// Example: "a@x;b@y" sends to "a@x" and leaves "b@y"; the last entry takes the
				// whole remainder and empties toList.
				i = toList.indexOf(";");        
				if ( i > -1 ){
					to = toList.substring(0,i);
					toList = toList.substring(i+1);
				}
            	else{
            		to = toList;
            		toList = "";
            		}
				InternetAddress[] address = {new InternetAddress(to)};

            	msg.setRecipients(Message.RecipientType.TO, address);		            	
				msg.setSubject(getSubject());
			    msg.setSentDate(new Date());
			    if (null != Util.encoding) {
			    	msg.setContent(getDisplayText(), Util.contentType + "; " + Util.encoding);
			    } else {
			    	msg.setContent(getDisplayText(), Util.contentType);
			    	}
			    if (null != Util.contentTransferEncoding) {
			    	msg.setHeader("Content-Transfer-Encoding",Util.contentTransferEncoding);
			    	}
			    if (FocalController.rLogger.finerActive()) {
			    	FocalController.rLogger.finer("3570003: Sending the e-mail: " + this.getDisplayText() + " \nto address " + this.getTo() + ", metric name:" + this.getMetricName() + ", instance name:" + this.getInstanceName() + ", server machine name:" + this.m_serverMachineName );
			    	}
			    // A new transport is connected for every recipient and closed after sending.
			    Transport transport = session.getTransport((m_ssl != null && m_ssl.equals("true")) ? "smtps" : "smtp");
			    try {
			    	transport.connect();
			    	transport.sendMessage(msg, address);
			    } finally {
			    	transport.close();
			    }
				}
			}
			catch (MessagingException excp)
			{ 
				excp.printStackTrace();
				Exception ex = excp;
				ErrMsg = ex.getLocalizedMessage();
				// Walks the getNextException chain and logs one entry per exception; ErrMsg keeps
				// growing, so later entries also contain earlier address lists.
				do {
					if (ex instanceof SendFailedException) {
						SendFailedException sfex = (SendFailedException)ex;
						Address[] invalid = sfex.getInvalidAddresses();
						if (invalid != null) {
							ErrMsg = ErrMsg.concat("    ** Invalid Addresses");
							for (int i = 0; i < invalid.length; i++)
								ErrMsg = ErrMsg.concat(" " + invalid[i]);
						}
						Address[] validUnsent = sfex.getValidUnsentAddresses();
						if (validUnsent != null) {
							ErrMsg = ErrMsg.concat("  ** ValidUnsent Addresses");
							for (int i = 0; i < validUnsent.length; i++)
								ErrMsg = ErrMsg.concat(" " + validUnsent[i]);
						}
						Address[] validSent = sfex.getValidSentAddresses();
						if (validSent != null) {
							ErrMsg = ErrMsg.concat("  ** ValidSent Addresses");
							for (int i = 0; i < validSent.length; i++)
								ErrMsg = ErrMsg.concat(" " + validSent[i]);
						}
					}
					FocalController.rLogger.log(2,
							"3570004",
 							new Object[]{getMetricName(),
 	 							getInstanceName() ,
 	 							m_serverMachineName,
 	 							ErrMsg});
				} while ((ex instanceof MessagingException) && (ex = ((MessagingException)ex).getNextException()) != null);
			}                    
				// Reference comparison: only the initial literal "" counts as empty, so any caught
				// exception message leads to the throw.
				if (ErrMsg != "")
					throw new Exception(ErrMsg);
				
				if(to.equals(""))
					FocalController.rLogger.log(4, "3570150");
					
				String status=FocalController.getMailStatus();
				// "3570005" is logged only when mail goes from DOWN back to UP, and the retry
				// count is reset to 0.
				if (status == "DOWN")
					FocalController.rLogger.log(3, "3570005");
				FocalController.setMailStatus("UP");
				FocalController.setMailNumberOfRetries(0);
		} 
		catch (Exception e) {
			e.printStackTrace();
			FocalController.setMailStatus("DOWN");
			int numberOfMailRetries = FocalController.getMailNumberOfRetries();

			FocalController.setMailNumberOfRetries(numberOfMailRetries + 1);
			String status=FocalController.getMailStatus();
			// Status was set to "DOWN" just above, so "3570007" is logged for each failure until
			// the retry count passes Util.actionManagerNumberOfRetries.
			if((FocalController.getMailNumberOfRetries() <= Util.actionManagerNumberOfRetries) && 
					(status == "DOWN")) {
				FocalController.rLogger.log(3, "3570007");

			}
					
		}
	}
	
	/**
	 * Test code which tests the mail action functionality
	 */
	public static void main(String[] args){
		FocalController.rLogger = com.sydalia.shared.util.logger.wrapper.LogWizard.getLogger("com.sydalia.alerts.focalpoint", "PF", "FP", true);
		
		// Reads from, host, port, to and ssl from mailParams.xml; if the file or an element is
		// missing, the value stays null.
		String fileName = "mailParams.xml";
	    Element root = null;
			
		try{
			// We create the builder
			XmlBuilder builder = new XmlBuilder(fileName);

			root = builder.getRoot();
		}
		catch(Exception exp){
			exp.printStackTrace();
		}	
		
		String from = null;
		String host = null;
		String port = null;
		String to = null;
		String ssl = null;
		
		try{
			if(root != null){
				// From value
				from = root.getChildText("from");
				// Host value		
				host = root.getChildText("host");
				// Port value
				port = root.getChildText("port");
				// To value
				to = root.getChildText("to");
				// ssl 
				ssl = root.getChildText("ssl");
			}
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
		
		String msgText = "testing mail action";
		String subject = "Precise Inform Alerts Action Test Mail";
		// Set the content type of the mail
		Util.contentType = "text/plain";
		
		MailAction mAction = new MailAction(msgText,from,to,subject,host,port,"Test","Test","Test",ssl);
		mAction.activate();
	}
}
