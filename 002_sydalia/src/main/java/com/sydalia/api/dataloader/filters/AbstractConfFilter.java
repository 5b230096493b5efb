package com.sydalia.api.dataloader.filters;

import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * Abstract class for filters that use the instance_conf
 */
public abstract class AbstractConfFilter implements FilterInterface {

  /** The instance conf. */
  protected InstanceConf instanceConf;

  /** The field name. */
  public String fieldName;

  /** The conf field name. */
  public String confFieldName;

  /** The field instance id. */
  public String fieldInstanceID;

  /**
   * {@inheritDoc}
   */
  public void init(Conf conf) {
    // All four keys are read on every init, so each must be present in the filter's configuration.
    fieldName = conf.getString("field-name");
    confFieldName = conf.getString("conf-field-name");
    fieldInstanceID = conf.getString("instance-id");
    // Subclasses look up the per-instance record here, keyed by the value of the fieldInstanceID
    // field of each incoming record.
    instanceConf = (InstanceConf) InstanceFactory.newInstance(
            conf.getConf("instance-conf"));
  }
}
