/*
 * Chooses how to check a login. When LDAP is off, or the user is admin, the inherited database
 * check is used. With LDAP on but management off, the module binds to LDAP directly with the
 * entered name and decrypted password. With management on, it resolves the LDAP domain, builds the
 * domain-qualified name, finds that LDAP user, authenticates with the user's DN, and then requires
 * an infra user with the same name. PssInternalException is turned into a LoginException with a UI
 * message, and every LoginException is logged before it is rethrown.
 */
package com.sydalia.infra.login;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.infra.login.ldap.core.LdapDomain;
import com.sydalia.infra.login.ldap.core.LdapDomains;
import com.sydalia.infra.login.ldap.core.LdapUser;
import com.sydalia.infra.login.ldap.core.LdapUsersFactory;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
* InfraDbLdapSupportLoginModule handles authentication of the system users.
* When LDAP authentication is enabled the user is authenticated against the
* LDAP server, otherwise against the infra database.
* The 'admin' user is always authenticated against the infra database.
*/
public class InfraDbLdapSupportLoginModule extends InfraDbLoginModule 
{
   /** 
    * @throws LoginException failure or exception occurred during login. 
    */
   protected boolean isValidLogin() throws LoginException
   {
      boolean validationResult;
      boolean usesLDAP;
      String  userName;      
      
      // userName stays null unless LDAP is on, because extractUserName only runs in the second
      // branch.
      userName          = null;
      validationResult  = false;
      
      try
      {             
         usesLDAP = LDAPServices.isUsingLDAPAuthentication();
         if (!usesLDAP)
         {
            validationResult = super.isValidLogin();
         }
         else if ("admin".equals(userName = extractUserName()))
         {
        	 validationResult = super.isValidLogin();
         }
         else 
         {
        	 //if manager feature is not enabled, then we support only login with infra user name and password
	         boolean isUseLDAPManager = LDAPServices.isUsingLDAPManagment();
	         if (! isUseLDAPManager)
	         {
				 LDAPServices ldap = LDAPServices.getInstance(false);
				 // This path binds with m_username exactly as entered, including any domain
				 // prefix, and returns without checking for an infra user.
				 validationResult = ldap.authenticate(m_username, new I3Encrypt().decrypt(m_passwordEncrypted));
				 return validationResult;
	         }
	 		
	         //if manager feature is  enabled, then we have infra user and LDAP user with same name
	         //LDAP user name and password are used, and for correct login the LDAP value should match the infra one
            
	         LdapDomain	domain = getDomain();
	         // From here on, m_username holds the domain-built name. The LDAP map lookup and
	         // checkInfraUserExists both use this name.
	         m_username = domain.getNameWithDomainName(userName);
	         
	         // The key is lowercased only when LDAP matching is not case-sensitive, so that it
	         // matches how the user map is keyed.
	         if (! LDAPServices.isUseCaseSensitive())
	        	 m_username = EnhancedString.lower(m_username);
	         
	         LdapUser ldapUser = LdapUsersFactory.getUsersApi().loadByDomain(domain).getMap().get(m_username);
	          
	         // An unknown user is logged with the attribute used for the lookup, while the caller
	         // only sees the generic message 11204.
	         if (ldapUser == null)
	         {
	        	LdapLogger.getLogger().severe("-1",
	        			"User '" + m_username + "' was not found by attribute '" + LDAPServices.getLdapUserLoginAttribute() + "' in LDAP directory", new Object[0]);
	        	throw new FailedLoginException(new UiMessageConstants().getConstant("11204"));
	         }
	         
			 // Authentication uses the user's distinguished name from the directory, not the login
			 // name that was typed.
			 validationResult = LDAPServices.getInstance().authenticate(ldapUser.getUserDN(), new I3Encrypt().decrypt(m_passwordEncrypted));
			 if (!validationResult)
			 {
		         String uiErrorMessage = new UiMessageConstants().getConstant("11204");
		         throw new FailedLoginException(uiErrorMessage);
			 }
			 
			 // A correct LDAP password is not enough on this path: an infra user with the same
			 // m_username must also exist.
			 checkInfraUserExists();
		} 
     }catch(PssInternalException e){
    	 LdapLogger.getLogger().severe(e);
    	 
    	 // Code 11203 is only applied when the exception carries no code. If the resulting text is
    	 // empty, a generic message is used instead.
    	 e.getUiMessage().setCodeIfNotSet(11203);
		 String message = e.getUiMessage().getTextSafe();
		 if (message == null || message.equals("")) 
		 {
			 message = "Internal error occurred, please refer to the log files for more details";
		 }
		 throw new LoginException(message);
	}catch(LoginException ex){
            LdapLogger.getLogger().severe("-1", ex.getMessage(), new Object[0]);
            throw ex;
     }
     
     return validationResult;
  }
  
  private String extractUserName() throws FailedLoginException, PssInternalException
  {
	  String userName;
	  
      if (m_username.indexOf("\\") == -1)
      {
    	  userName = m_username;
      }
      else
      {
    	  // The regex matches one literal backslash. Because split drops trailing empty strings,
    	  // "corp\" yields a single token and is rejected.
    	  String [] userNameTokens = m_username.split("\\\\");
    	  if (userNameTokens.length != 2)
    	  {
    		  throw new FailedLoginException(new UiMessageConstants().getConstant("17871"));
    	  }
    	  else
    	  {
    		  userName = userNameTokens[1];
    	  }
      }
      
      return userName;
  }
  
  private LdapDomain getDomain() throws PssInternalException, FailedLoginException
  {
      LdapDomains ldapDomains = LdapDomains.loadAll();
      
      // When more than one domain is configured, the name must carry a domain prefix to say which
      // domain to use.
      if (ldapDomains.getList().size() > 1 && m_username.indexOf("\\") == -1)
      {
    	  throw new FailedLoginException(new UiMessageConstants().getConstant("17871"));
      }
      
      // A single configured domain is always used, and any prefix in the name is ignored.
      if (ldapDomains.getList().size() == 1)
    	  return ldapDomains.getList().getFirst();
      
      // This split is reached with zero domains or with several. With zero domains, a name without
      // a prefix splits into one token and fails with 17871.
      String [] userNameTokens = m_username.split("\\\\");
      if (userNameTokens.length != 2)
      {
    	  throw new FailedLoginException(new UiMessageConstants().getConstant("17871"));
      }
      
      // The domain is looked up by the prefix text, and an unknown prefix fails with 17872.
      LdapDomain domain = ldapDomains.getDomain(userNameTokens[0]);
      if (domain == null)
      {
    	  throw new FailedLoginException(new UiMessageConstants().getConstant("17872"));
      }
      
      return domain;
  }
}
