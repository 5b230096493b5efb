package com.sydalia.infra.login;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
* InfraDbLoginModule handles authentication of the system users against the infra database.
* While the database is not ready, only the 'admin' user with the default password can log in.
*/
public class InfraDbLoginModule implements LoginModule 
{
   /** CallbackHandler of the loginModule. */
   private CallbackHandler m_callbackHandler;
   
   /** user name being authenticated. */
   protected String        m_username;
   
   /**
    * The typed password is held only in I3Encrypt-encrypted form. It is decrypted where a plain
    * comparison or an LDAP bind needs it.
    */
   protected String        m_passwordEncrypted;
   
   /**
    * Initialize the LoginModule.
    * 
    * @param subject the subject to bind the login principals
    * @param callbackHandler  the callbackHANDLER
    * @param sharedState state shared with other login modules
    * @param options  configuration options of this login module
    */
   public void initialize(Subject         subject,
                          CallbackHandler callbackHandler,
                          Map<String, ?>  sharedState,
                          Map<String, ?>  options) 
   {
       m_callbackHandler = callbackHandler;
   }

   
   /**
    * boolean for overall login successfully logged in.
    * 
    * @return boolean value for overall logged in.
    * @throws LoginException  failure occured during login or other exception occured. 
    */
   public boolean login() throws LoginException 
   {
     String  clientAuthenticated;
       
     if (m_callbackHandler == null)
     {
       throw new LoginException("Internal login error occured. No CallbackHandler is available. ");
     } 

     // The third callback lets the handler report that the client was already authenticated.
     Callback[] callbacks = new Callback[3];

     NameCallback name = new NameCallback("user name: ");
     callbacks[0] = name;

     PasswordCallback password = new PasswordCallback("password: ", false);
     callbacks[1] = password;
     
     NameCallback clientAuth = new NameCallback("client authenticated: ");
     callbacks[2] = clientAuth;

     try 
     {

        m_callbackHandler.handle(callbacks);
        m_username          = name.getName();
        // Names are lower-cased so that "Admin" matches the "admin" checks and the user lookup.
        m_username          = EnhancedString.lower(m_username);
        char[] tmpPassword  = password.getPassword();
        if (tmpPassword == null) 
        {
            // treat a NULL password as an empty password
            tmpPassword = new char[0];
        }       
        
        m_passwordEncrypted = new String(tmpPassword);
        m_passwordEncrypted = new I3Encrypt().encrypt(m_passwordEncrypted);
        
        // Clears the callback's copy of the password once the encrypted form is stored.
        password.clearPassword();
        
        clientAuthenticated = clientAuth.getName();
        
        // A handler answer of "true", in any letter case, skips every password check. Anything
        // else, including null, goes on to isValidLogin.
        if (Boolean.valueOf(clientAuthenticated).booleanValue() == true)
		{
        	return true;
		}
            
        return isValidLogin();

     } catch (PssInternalException e) {
         try {
              throw new LoginException(e.getMessageStackTrace());
         } catch (Exception x) {
              throw new LoginException(e.getMessage());	    	
         }
     } catch (IOException ioe) {
	    throw new LoginException(ioe.toString());
     } catch (UnsupportedCallbackException uce) {
            throw new LoginException("Internal login error. " + uce.getCallback().toString() +
								                 " is not an available authentication information ");
     }
  }
  

  /**
   * Method to commit the authentication process (phase 2).
   */
  public boolean commit() throws LoginException 
  {
      // Nothing is bound to the subject, so commit, abort and logout only report success.
      return true;
  }


  /**
   * Method to abort the authentication process (phase 2).
   */
  public boolean abort() throws LoginException 
  {
      return true;
  }

  /**
   * Logout the user.
   *  
   */
  public boolean logout() throws LoginException 
  {
      return true;
  }
  
  /**
   * Turns internal errors into a LoginException with the UI text (code 11203 when none is set), so
   * callers see only LoginException.
   */
  protected boolean isValidLogin() throws LoginException
  {
	  try {
		  return isValidLoginSafe();
	  } catch(PssInternalException e) {
    	 e.getUiMessage().setCodeIfNotSet(11203);
		 String message = e.getUiMessage().getTextSafe();
		 if (message == null || message.equals("")) 
		 {
			 message = "Internal error occurred, please refer to the log files for more details";
		 }
    	 
    	 LdapLogger.getLogger().severe(e);
    	 
		 throw new LoginException(message);
	  }
  }
  
  private boolean isValidLoginSafe() throws PssInternalException, LoginException {
	  PmdbManager manager;

	  manager = PmdbManager.getInstance();
      // Until the database manager is ready, only the name "admin" with the password "admin" is
      // accepted.
      if (! manager.isReady())
      {
        //The PMDB is not ready, only the default admin login is accepted
         if (m_username.equals("admin") && 
        		 (new I3Encrypt().decrypt(m_passwordEncrypted)).equals("admin"))
         {
        	 return true;
         }
         
         throw new FailedLoginException("invalid first state login");
      }
      
      User user = checkInfraUserExists();
      
      // A wrong password fails with the same 11204 message as an unknown user.
      if (! user.password(m_passwordEncrypted, false))
      {
    	  String uiErrorMessage = new UiMessageConstants().getConstant("11204");
          throw new FailedLoginException(uiErrorMessage);
      }
      
      return true;
  }

  /**
   * An unknown name fails with message 11204. Callers use the returned user to check the password.
   */
  protected User checkInfraUserExists() throws PssInternalException, FailedLoginException
  {
      User user = Users.loadUserByName(m_username, false);
      if (user == null)
      {
    	  String uiErrorMessage = new UiMessageConstants().getConstant("11204");
          throw new FailedLoginException(uiErrorMessage);
      }
      
      return user;
  }
}
