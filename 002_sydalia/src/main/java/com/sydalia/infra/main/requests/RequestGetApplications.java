/*
 * Builds a rowset of applications a user may view. Environments are loaded for one proxy, or for
 * every proxy when the proxy id is -1. They are then filtered to those where the user holds the
 * administrate-view permission and written as rows after a leading "all" row.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetApplications implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "get-applications-list";

  public static final String PROXY_ID = "proxy-id";

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }

  public void doWork(Element request, Element response) throws Throwable
  {
    UserPermissionsManager user = new UserPermissionsManager(request);
    int proxyId = XmlUtility.getChildTextMandatoryAsInt(request, PROXY_ID);
    UiLanguage language = new UiLanguage(request);
    DbEnvironments dbEnvironments = getEnvironmentsByProxy(proxyId);
    dbEnvironments = getPermittedEnvironments(dbEnvironments, user);
    response.addContent(getEnvironmentsXml(dbEnvironments, language));
  }

  /**
   * The first row is the default "all" choice with id -1, its name localized to the request's UI
   * language; environment rows follow in load order, so two permitted environments give three
   * rows.
   */
  private Element getEnvironmentsXml(DbEnvironments dbEnvironments, UiLanguage language) throws PssInternalException
  {
    Element rowset = new Element("rowset");
    rowset.addContent(getRow(Code.ALL.getResourceText(language), -1, true));
    for (DbEnvironment dbEnvironment : dbEnvironments)
      rowset.addContent(getRow(dbEnvironment.getName(), dbEnvironment.getId(), false));

    return rowset;
  }

  private Element getRow(String name, int id, boolean isDefault)
  {
    Element row = new Element("row");
    row.addContent(new Element("APPLICATION_NAME").setText(name));
    row.addContent(new Element("APPLICATION_ID").setText(Integer.toString(id)));
    // Only the default row carries the attribute; other rows have none rather than false.
    if (isDefault)
      row.setAttribute("default", Boolean.TRUE.toString());
    return row;
  }

  private DbEnvironments getEnvironmentsByProxy(int proxyId) throws PssInternalException
  {
    DbEnvironments dbEnvironments;
    // A proxy id of -1 selects no single proxy, so environments of all proxies are loaded.
    if (proxyId == -1)
      dbEnvironments = DbEnvironments.loadAll();
    else
    {
      DbProxy dbProxy = DbProxy.loadById(proxyId, true);
      dbEnvironments = DbEnvironments.loadByProxy(dbProxy);
    }
    return dbEnvironments;
  }

  private DbEnvironments getPermittedEnvironments(DbEnvironments dbEnvironments, UserPermissionsManager user) throws PssInternalException
  {
    DbEnvironments result = new DbEnvironments();
    for (DbEnvironment dbEnvironment : dbEnvironments)
    {
      // Each environment is checked on its own; if none pass, the response still holds the "all"
      // row alone.
      if (user.hasPermission(UserPermissionsManager.RESOURCE_TYPE_ENVIRONMENT, dbEnvironment.getId(), new Permission[] {UserPermissionsManager.ADMINISTRATE_VIEW}))
        result.add(dbEnvironment);
    }
    return result;
  }
}
