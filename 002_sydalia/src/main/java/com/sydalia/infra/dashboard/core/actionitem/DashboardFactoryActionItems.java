/*
 * Builds the dashboard entries for pending action items. It narrows the pending items to the
 * current user, then to the selected proxy and to the environment when each is set. It then keeps
 * only non-blocking items and wraps each one in a DashboardItemActionItem.
 */
package com.sydalia.infra.dashboard.core.actionitem;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.dashboard.core.DashboardCalculation;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class DashboardFactoryActionItems implements DashboardFactoryBase
{
  

  @Override
  public LinkedList<DashboardItemBase> produce(DashboardCalculation a_data) throws      
      PssInternalException
  {        
    ActionItems items = a_data.getPendingItems().filterByUser(a_data.getUser());
    
    if (a_data.getProxy() != null)
    {
      items = items.filterByProxy(a_data.getProxy());
    }

    if (a_data.getEnvironment() != null)
    {
      items = items.filterByEnvironment(a_data.getEnvironment());
    }      
    
    // Blocking items are left out here; DashboardItemAgent reports them on the agent whose
    // installation they belong to.
    items = items.filterByBlocking(false);
    
    LinkedList<DashboardItemBase> list = new LinkedList<DashboardItemBase>();

    for (ActionItem a_item : items.getItems())
    {
      list.add(
          new DashboardItemActionItem(a_data.getLanguage(), a_item, a_data.getUser()));
    }
    
    return list;
  }
}
