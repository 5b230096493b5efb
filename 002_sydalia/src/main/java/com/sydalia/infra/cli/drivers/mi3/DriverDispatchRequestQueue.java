/*
 * Inspects a proxy request queue backup file on the main JVM. It always logs the queue's general
 * statistics and, when asked, removes the head message and logs that removal.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.main.core.dispatch.MainDispatchLogger;
import com.sydalia.infra.main.core.dispatch.ProxyRequestQueueFactory;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

public class DriverDispatchRequestQueue extends DriverRunThroughMainLocally {

    private final static String REMOVE= "remove";
    private final static String QUEUE_BACKUP_FILE = "queue-backup-file";
      /*
       *  **************************************************
       *  ******                  main                *****
       *  **************************************************
       */

      protected void addValidArguments() throws PssInternalException {
          super.addValidArguments();
          getArguments().addValidArgument(QUEUE_BACKUP_FILE);
          getArguments().addValidArgument(REMOVE);
      }

      protected void doWorkOnMainJvm() throws PssInternalException {
          String fileName = getArguments().getArgument(QUEUE_BACKUP_FILE, true);
          // The "remove" argument is required and unboxed in the if below, so it must be given
          // explicitly as true or false.
          Boolean remove = getArguments().getArgumentAsBoolean(REMOVE, true);

          File file = new File(fileName);

          // A missing file stops the command before any queue instance is created from it.
          if (!file.exists()) {
        	  throw new InfraException(null, new StringBuffer().append("Queue file does not exist - ").append(fileName).toString());
          }

          //print general stats regarding the queue
          MainDispatchLogger.getLogger().info("-1", ProxyRequestQueueFactory.getRequestQueueInstance(file).getQueueInfo(), null);

          //if remove option was selected - remove head message
          if (remove) {
        	  // A second queue instance is requested from the factory for the same file to remove
        	  // the head message.
        	  ProxyRequestQueueFactory.getRequestQueueInstance(file).removeHeadMessage();
        	  
        	  MainDispatchLogger.getLogger().info("-1", "Message was sucessfuly removed from the queue", null);
          }



      }


}
