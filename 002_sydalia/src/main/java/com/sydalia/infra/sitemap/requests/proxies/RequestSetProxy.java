package com.sydalia.infra.sitemap.requests.proxies;

import com.sydalia.infra.communication.relay.install.RelayProxy;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Updates Proxy fields specified in the request.
 */
public class RequestSetProxy implements InterfaceRequestXml {

   /** XML Element name for True or False of whether to set proxy to relay to servers. */
   public static final String PROXY_RELAY_TO_SERVER = "proxy-relay-to-server";
   /** XML Element name for True or False of whether to set proxy to relay to main. */
   public static final String PROXY_RELAY_TO_MAIN = "proxy-relay-to-main";
   /** XML Element name for the proxy URL. */
   public static final String PROXY_URL = "proxy-url";
   /** XML Element name for the proxy full name. */
   public static final String PROXY_FULL_NAME = "proxy-full-name";
   /** XML Element name for the proxy alias. */
   public static final String PROXY_ALIAS = "proxy-alias";
   /** XML Element name for the proxy id. */
   public static final String PROXY_ID = "proxy-id";

   /** The request type string constant */
   public static final String REQUEST_TYPE = "set-proxy";

   @Override
   public InputStream getReturnedStream() throws Throwable { return null; }

   @Override
   public void doWork(Element request, Element response) throws Throwable {
      // A non-numeric proxy id raises NumberFormatException before any permission check.
      int proxyId = Integer.parseInt(XmlUtility.getChildTextMandatory(request, PROXY_ID));
      int userId = XmlUtility.getChildTextMandatoryAsInt(request, "login-user-id");
      //check for the required permissions
      User user = User.loadById(userId);
      // Needs execute permission on this particular proxy, checked before anything is loaded or
      // changed.
      user.verifyPermissionOnI3TechnologySpecificProxy(UserPermissionsManager.ADMINISTRATE_EXECUTE, proxyId);
      String proxyAlias = XmlUtility.getChildTextMandatory(request, PROXY_ALIAS);
      // Fails with error 11776 when another proxy already uses the alias, so aliases stay unique.
      checkUniqueAlias(proxyId, proxyAlias);
      // Two separate loads hold the stored state and the new state, so RelayProxy can compare
      // them.
      DbProxy database = DbProxy.loadById(proxyId, true);
      database.load();
      DbProxy modified = DbProxy.loadById(proxyId, true);
      modified.setAlias(proxyAlias);
      modified.setFullName(XmlUtility.getChildTextMandatory(request, PROXY_FULL_NAME));
      modified.setUrl(XmlUtility.getChildTextMandatory(request, PROXY_URL));
      modified.setRelayToMain(Boolean.parseBoolean(XmlUtility.getChildTextMandatory(request, PROXY_RELAY_TO_MAIN)));
      modified.setRelayToServers(Boolean.parseBoolean(XmlUtility.getChildTextMandatory(request, PROXY_RELAY_TO_SERVER)));
      //set the proxy relay feature before making the db updates
      new RelayProxy(database, modified).doWork();
      modified.update();
      // Synchronization runs only after the update, so the proxy receives the saved values.
      SyncProxy.syncToProxy(proxyId, true, false, false, true, true);
   }

   private void checkUniqueAlias(int proxyId, String proxyAlias) throws PssInternalException {
      DbProxy proxy = DbProxy.loadByAlias(proxyAlias, false);
      if (proxy == null) //no proxy uses this alias
         return;
      // Keeping its own alias is allowed, so saving without renaming passes the check.
      if (proxy.getId() == proxyId) //proxy was updated with its own alias
         return;
      InfraException xcp = new InfraException(11776, "already exists");
      xcp.setParameter("name", proxyAlias);
      throw xcp;
   }
}
