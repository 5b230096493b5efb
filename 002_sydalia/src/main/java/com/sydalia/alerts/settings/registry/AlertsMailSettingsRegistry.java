package com.sydalia.alerts.settings.registry;

/**
 * The mail alert provider settings, under the same names that the alerts focal reads (mail/run-mail,
 * mail/mail-server, mail/from). The run flag is kept as "Y"/"N" and shown as "true"/"false".
 */
public class AlertsMailSettingsRegistry
{
	/*-- Registry paths --*/
	public static final String MAIL_SETTINGS = "alerts-settings/mail/";
	public static final String RUN_MAIL = "run-mail";
	public static final String MAIL_SERVER = "mail-server";
	public static final String EMAIL_FROM = "from";

	private String runMail;
	private String mailServer;
	private String emailFrom;

	public AlertsMailSettingsRegistry()
	{
		runMail = AlertsRegistry.getValue(MAIL_SETTINGS + RUN_MAIL);
		mailServer = AlertsRegistry.getValue(MAIL_SETTINGS + MAIL_SERVER);
		emailFrom = AlertsRegistry.getValue(MAIL_SETTINGS + EMAIL_FROM);
	}

	public String getRunMail()
	{
		// Any stored value other than "Y", including null or "y", reads as "false".
		return "Y".equals(runMail) ? "true" : "false";
	}

	/** only "true" or "yes" turn mail on */
	public void setRunMail(String value)
	{
		// The match is case-sensitive, so "True" or "YES" store "N". A null value throws
		// NullPointerException.
		runMail = (value.equals("true") || value.equals("yes")) ? "Y" : "N";
		AlertsRegistry.setValue(MAIL_SETTINGS + RUN_MAIL, runMail);
	}

	public String getMailServer()
	{
		return mailServer;
	}

	public void setMailServer(String value)
	{
		mailServer = value;
		AlertsRegistry.setValue(MAIL_SETTINGS + MAIL_SERVER, value);
	}

	public String getEmailFrom()
	{
		return emailFrom;
	}

	public void setEmailFrom(String value)
	{
		emailFrom = value;
		AlertsRegistry.setValue(MAIL_SETTINGS + EMAIL_FROM, value);
	}

	/**
	 * The run flag is compared in its "true"/"false" form.
	 * @return true if one of the values differs from the stored one
	 */
	public boolean isDifferentFrom(String newRunMail, String newMailServer, String newEmailFrom)
	{
		// The new values must not be null. newRunMail must be "true" or "false" to match; "yes"
		// always counts as different.
		return !newRunMail.equals(getRunMail()) || !newMailServer.equals(getMailServer()) || !newEmailFrom.equals(getEmailFrom());
	}
}
