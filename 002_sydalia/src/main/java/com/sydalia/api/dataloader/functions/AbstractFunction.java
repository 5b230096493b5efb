package com.sydalia.api.dataloader.functions;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;

import java.lang.reflect.Field;
import java.util.Iterator;

/**
 * The Abstract class of all Funtions.
 * All functions need to extend this class.
 *
 */
public abstract class AbstractFunction implements FunctionInterface {
  
  /**
   * {@inheritDoc}
   */
  public void init(Conf conf){
    Conf filedsConf = null;
    Field currField = null;
    
    //bind the function out filed
    try{
      // Reflection binds the public field whose name is the "name" value, setting it to the
      // "bind-name" record field name. A subclass must therefore declare that field public.
      currField = this.getClass().getField(conf.getString("name"));
      currField.set(this, conf.getString("bind-name"));
    }
    catch (Exception ex) {
        // Any reflection failure, such as a missing or non-public field, is rethrown as
        // ConfigurationException with the original type and message.
        throw new ConfigurationException(ex.getClass() + ": " + ex.getMessage());
    }
    
    //maped the in fields to the function
    Iterator<Conf> sources = conf.getConf("sources").getConfs("source");
    // Each source binds one more public field the same way. If two sources share a name, the later
    // one wins.
    while (sources.hasNext()) {
      filedsConf = sources.next();
      try {
        currField = this.getClass().getField(filedsConf.getString("name"));
        currField.set(this, filedsConf.getString("bind-name"));
      } catch (Exception ex) {
        throw new ConfigurationException(ex.getClass() + ": " + ex.getMessage());
      }
    }
  }
}
