/*
 * Represents one pending action item as a dashboard entry. The constructor passes the item's
 * proxy, the ACTION_ITEM detail type and a key built from server, instance, technology and
 * resource to the base class. The load methods then supply a criticality taken from the item's
 * database instance, a fixed pending-item problem and a category text. getParameters adds the
 * item's display fields to the base parameters.
 */
package com.sydalia.infra.dashboard.core.actionitem;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public class DashboardItemActionItem extends DashboardItemBase
{   
  /**
   * Parameter names under which getParameters stores the item's display values.
   */
  public static final String TIME = "time";
  public static final String ORIGIN = "origin";
  public static final String SERVER_NAME = "serverName";
  public static final String INSTANCE_NAME = "instanceName";
  public static final String RESOURCE_ID = "resourceID";    
  public static final String TEXT = "text";
  public static final String STATUS = "status";
  public static final String ERROR = "errorMsg";

  private ActionItem m_item;
  private UserPermissionsManager m_user;

  
  /**
   * The user is kept so that the item's HTML text can be rendered for that user in getParameters.
   */
  public DashboardItemActionItem(UiLanguage a_language, ActionItem a_actionItem, UserPermissionsManager a_user) throws PssInternalException
  {
    super(a_language, a_actionItem.getDisplayProxy(), a_actionItem.getProxyId(), 
        DashboardDetailType.ACTION_ITEM, getKey(a_actionItem));
    m_item = a_actionItem;
    m_user = a_user;
  }    
    
  /**
   * Joins display server, display instance, technology code and resource code with underscores;
   * for example srv1, db1, T and R give srv1_db1_T_R.
   */
  private static String getKey(ActionItem a_item) throws PssInternalException
  {
    StringBuffer key = new StringBuffer();
    key.append(a_item.getDisplayServer());
    key.append("_");
    key.append(a_item.getDisplayInstance());
    key.append("_");
    key.append(a_item.getTechnologyCode());    
    key.append("_");
    key.append(a_item.getResource().getCode());
    return key.toString(); 
  }
  
  
  public Parameters getParameters(Object a_configuration) throws PssInternalException
  {
    Parameters params = super.getParameters(a_configuration);
     
    params.setParameter(RESOURCE_ID, m_item.getResource().getCode());
    // The item's database id goes under the literal name dbID, which has no constant of its own.
    params.setParameter("dbID", m_item.getId());
    params.setParameter(INSTANCE_NAME, m_item.getDisplayInstance()); 
    params.setParameter(SERVER_NAME, m_item.getDisplayServer()); 
    params.setParameter(TEXT, m_item.getHtml(getLanguage(), m_user));
    params.setParameter(STATUS, m_item.getDisplayStatus(getLanguage()));
    params.setParameter(ERROR, m_item.getDisplayError(getLanguage()));
    params.setParameter(ORIGIN, m_item.getDisplayOrigin(getLanguage()));
    params.setParameter(TIME, m_item.getDisplayTime());
     
    return params;
  }
  
  @Override protected Criticality loadCriticality() throws PssInternalException
  {
    // An item with no database instance falls back to MEDIUM; otherwise the instance's own
    // criticality value is converted.
    Criticality crit = Criticality.MEDIUM;
    if (m_item.getDbInstance() != null)
    {
      crit = Criticality.produce(m_item.getDbInstance().getCriticality());
    }
    
    return crit;
  }

  
  @Override protected DashboardProblem loadProblem() throws PssInternalException
  {
    return DashboardProblem.ACTION_ITEM_PENDING;
  }

  
  @Override protected String loadCategory() throws PssInternalException
  {
    // The result reads '<technology or translated none> - <translated Action Items>'.
    String category;
    TechnologyCode technology = m_item.getTechnologyCode();
    if (technology == null)
    {
      // Translate the string 'none' to the current language.      
      category = new UiMessage(17980).getText(getLanguage(), false);      
    }
    else
    {
      category = technology.getResourceText(getLanguage());
    }

    StringBuffer buf = new StringBuffer();
    buf.append(category);
    buf.append(" - ");
    // Translate the string 'Action items' to the current language.
    buf.append(new UiMessage(17985, "Action Items").
        getText(getLanguage(),false));
    return buf.toString();
  } 
  
  
  @Override protected String getItemDescription() throws PssInternalException
  {
    // The description message gets the display server as its server parameter before it is
    // translated.
    UiMessage message = 
        new UiMessage(17994, "item description");
    message.setParameter("server", m_item.getDisplayServer());
    return message.getText(getLanguage(), false);
  }    
}
