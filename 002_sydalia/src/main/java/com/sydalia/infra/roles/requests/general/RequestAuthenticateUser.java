package com.sydalia.infra.roles.requests.general;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.infraRequest.Login;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.login.ExternalLogin;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.jdom.Element;

/**
 * Answers with user-id and user-authentication elements, and keeps the outcome in m_user and
 * m_authentic for subclasses that run after doWork.
 */
public class RequestAuthenticateUser
		implements InterfaceRequestXml
{
	public static final String USER_AUTHENTICATION = "user-authentication";
	public static final String USER_NAME = "user-name" ;
	public static final String PASSWORD = "password" ;
	public static final String CLIENT_AUTHENTICATED = "client-authenticated" ;

	protected User m_user ;

	/**
	 * Reset at the start of every doWork, so a reused instance never carries over an earlier
	 * success.
	 */
	protected boolean m_authentic ;

	public void doWork ( Element request, Element response )
					throws Throwable
	{
		// not authentic until the login succeeds
		m_authentic = false ;

		// get user name and password from request
		String userName = request.getChildText ( USER_NAME ) ;
		String encryptedPassword = request.getChildText ( PASSWORD ) ;
		boolean clientAuthentication = 
					XmlUtility.getChildTextAsBooleanWithDefault(
							request, CLIENT_AUTHENTICATED, false) ;
		
		// while the PMDB is not ready, answer a verified login as user 500
		if(!PmdbManager.getInstance().isReady()){
			// While the PMDB is not ready, m_user stays unset and m_authentic stays false even
			// after a good login, so subclasses stop after super.doWork.
			try
			{
				authenticateInMain ( userName, encryptedPassword, clientAuthentication ) ;
			}
			catch ( FailedLoginException e )
			{
				// authentication failed
				setAuthenticationFailed ( response ) ;
				return ;
			}
			// No user lookup happens on this path, so the fixed id 500 is reported.
			response.addContent(new Element("user-id").setText(Integer.toString(500)));
			response.addContent(new Element(USER_AUTHENTICATION).setText(Boolean.toString(true)));
			return;
		}

		// load user from cache or from DB
		m_user = Users.loadUserByName ( userName, false ) ;
		
		// An unknown name is answered as failed without attempting a login.
		if ( m_user == null )
		{
			// set that authentication failed and quit
			setAuthenticationFailed ( response ) ;
			return ;
		}

		// Only FailedLoginException becomes a failed answer; any other LoginException or
		// PssInternalException propagates out of doWork.
		try
		{
			// authenticate the user
			authenticateInMain (userName, encryptedPassword, clientAuthentication ) ;

			// set the user is authentic
			m_authentic = true ;

			// add user-id and user-authentication
			// to response xml
			response.addContent (
					new Element ( "user-id" ).setText (
									Integer.toString (
											m_user.getKey().intValue() ) ) ) ;
			response.addContent (
					new Element ( USER_AUTHENTICATION ).setText (
									Boolean.toString (true ) ) ) ;
		}
		catch ( FailedLoginException e )
		{
			// authentication failed
			setAuthenticationFailed ( response ) ;
			return ;
		}
	}

	/**
	 * A failure still emits both elements, with an empty user-id and user-authentication set to
	 * false.
	 */
	private void setAuthenticationFailed ( Element response )
	{
		// set the user as not authentic
		m_authentic = false ;

		// add user-id and user-authentication
		// to response xml
		response.addContent (
				new Element ( "user-id" ).setText ( "" ) ) ;
		response.addContent (
				new Element ( USER_AUTHENTICATION ).setText (
								Boolean.toString ( m_authentic ) ) ) ;
	}

	public InputStream getReturnedStream () throws Throwable
	{
		return null ;
	}

	protected boolean authentic ()
	{
		return m_authentic ;
	}

	public static void authenticateInMain ( String userName, String encryptedPassword, 
			boolean clientAuthentication )
			throws PssInternalException, LoginException
	{
		// In the main JVM the login runs on this thread; otherwise ExternalLogin is used.
		if ( MainThread.isMainJvm () )
		{
			// authentication is in this thread (main thread)
			Login.performLogin ( userName, encryptedPassword, clientAuthentication);
		}
		else
		{
			// authenticates in main
			new ExternalLogin (
					userName, encryptedPassword,
					true, null, null, 0,
					true, false, clientAuthentication);
		}
	}
}
