/*
 * Builds named function objects from configuration and hands them out by name. init walks each
 * "field" entry under "fields", creates an instance with InstanceFactory and stores it under that
 * entry's function-name.
 */
package com.sydalia.api.dataloader.functions;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.HashMap;
import java.util.Iterator;

public class MapFunctionManager implements Configurable {
   private HashMap<String, FunctionInterface> functionMap;

   public MapFunctionManager() {
      functionMap = new HashMap<String, FunctionInterface>();

   }

   public void init(Conf conf) {
      Iterator<Conf> confIterator = conf.getConf("fields").getConfs("field");
      Conf fieldConf = null;
      FunctionInterface funcObj = null;

      while (confIterator.hasNext()) {
         fieldConf = confIterator.next();
         funcObj = (FunctionInterface) InstanceFactory.newInstance(fieldConf);
         // A duplicate function-name overwrites the earlier entry, so the last one configured
         // wins.
         functionMap.put(fieldConf.getString("function-name"), funcObj);
      }
   }

   public FunctionInterface getFunction(String funcName) {

      Object obj = functionMap.get(funcName);
      // An unknown name logs a warning and returns null, so callers must check the result.
      if (obj == null) {
         Logger.warning("9010018", funcName);
         return null;
      }
      return functionMap.get(funcName);
   }
   
   public Iterator<String> getFunctionNameIter(){
      return functionMap.keySet().iterator();
   }
}
