package com.sydalia.infra.downtime;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeInstance;
import com.sydalia.shared.util.roles.core.users.User;

import org.jdom.Element;

/**
 * The instances that downtime rules may be set for.
 */
public class DTInstances
{
  /**
   * @return the instances that the user may view
   */
  public Element toXML(int userId) throws PssInternalException
  {
    // The user is loaded by id on each call. The list follows that user's environment permissions.
    return ResourceTypeInstance.listInstancesByEnvironmentsPermissions(User.loadById(userId));
  }
}
