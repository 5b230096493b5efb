/*
 * Answers status, configuration, shutdown and logger commands arriving through a CommandContext,
 * replying with the sendResponse and sendErrorResponse methods inherited from CommandProcessor.
 * Each run method reads the context's argument list, checks how many arguments it has, then calls
 * the plugin, an XML broker, ConfigFilesManager or the Collector singleton. Read commands return
 * XML as the response payload, and write commands parse or forward the supplied text and report
 * success. Shutdown replies first and stops the collector later on a separate thread. The four
 * logger commands funnel into two shared helpers that take an enable flag.
 */
package com.sydalia.javaperf.j2c.management.plugin.status;

import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.management.JVMAdmin;
import com.sydalia.javaperf.j2c.management.broker.CollectorAdminXmlBroker;
import com.sydalia.javaperf.j2c.management.broker.JVMAdminXmlBroker;
import com.sydalia.javaperf.j2c.management.plugin.command.CommandContext;
import com.sydalia.javaperf.j2c.management.plugin.command.CommandProcessor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.xml.XMLEncoder;

import java.io.File;
import java.util.List;

public class StatusCommandProcessor extends CommandProcessor {

       /**
        * One static logger is shared by every instance; handlers use it for DEBUG begin and end
        * markers and for ERROR reports during shutdown.
        */
       private static final Trace trace = Trace.getInstance(StatusCommandProcessor.class);

       public void runGetStatus(CommandContext ctx) {
          trace.log(TraceLevel.DEBUG, "runGetStatus: BEGIN");
          try {
             // Passes true for both flags to getCollectorAdmin, whereas runGetJvmStatus passes
             // false for both and runGetJvmConfig passes false then true, so the admin object
             // being serialized differs by command.
             String xml = CollectorAdminXmlBroker.getXml(ctx.getPlugin().getCollectorAdmin(true, true));
             // A null message with the XML as payload marks this as a data reply rather than a
             // status text.
             sendResponse(ctx, null, xml);
          } catch (Exception e) {
            e.printStackTrace();
             // The exception text is XML-encoded so characters such as angle brackets cannot break
             // the XML error response.
             sendErrorResponse(ctx, "Error creating XML: " + XMLEncoder.encode(e.toString()), null);
          }
          trace.log(TraceLevel.DEBUG, "runGetStatus: END");
       }
       public void runGetJvmStatus(CommandContext ctx) {
          trace.log(TraceLevel.DEBUG, "runGetJvmList: BEGIN");
          try {
             String xml = CollectorAdminXmlBroker.getXml(ctx.getPlugin().getCollectorAdmin(false, false));
             sendResponse(ctx, null, xml);
          } catch (Exception e) {
            e.printStackTrace();
             sendErrorResponse(ctx, "Error creating XML: " + XMLEncoder.encode(e.toString()), null);
          }
       }	
       public void runGetJvmConfig(CommandContext ctx) {
          trace.log(TraceLevel.DEBUG, "runGetJvmConfig: BEGIN");
          List args = ctx.getArguments();
          // Exactly one argument, the JVM ID, is accepted; a null list or any other count is
          // rejected before the plugin is touched.
          if(args != null && args.size() == 1) {
             try {
                // The argument is cast to String, so a non-String argument throws
                // ClassCastException, which the catch below reports as an XML error.
                JVMAdmin jvm = ctx.getPlugin().getCollectorAdmin(false, true).getJVM((String)args.get(0));
                // An ID the collector admin does not know yields null here and gets its own error
                // message instead of an exception.
                if(jvm == null) {
                   sendErrorResponse(ctx, "Invalid JVM ID", null);
                } else {
                   String xml = JVMAdminXmlBroker.getXml(jvm);
                   sendResponse(ctx, null, xml);
                }
             } catch (Exception e) {
             	e.printStackTrace();
                sendErrorResponse(ctx, "Error creating XML: " + XMLEncoder.encode(e.toString()), null);
             }
          } else {
             sendErrorResponse(ctx, "GetJvmConfig requires a JVM ID argument", null);
          }
          trace.log(TraceLevel.DEBUG, "runGetJvmConfig: END");
       }
       
       public void runSetJvmConfig(CommandContext ctx) {
          trace.log(TraceLevel.DEBUG, "runSetJvmConfig: BEGIN");
          List args = ctx.getArguments();
          if(args != null && args.size() == 1) {
             try {
                // The single argument is XML text that the broker parses into a JVMAdmin; parsing
                // must succeed before anything is written.
                JVMAdmin jvm = JVMAdminXmlBroker.createObject((String)args.get(0));
                // Commits the parsed settings under the plugin's J2EE config directory; because
                // the catch takes Throwable, a commit failure is also reported as an invalid XML
                // format.
                jvm.commit(new File(ctx.getPlugin().getJ2EEConfigDir()));
                sendResponse(ctx, "Update successful", null);
             } catch (Throwable e) {
             	e.printStackTrace();
                sendErrorResponse(ctx, "Invalid XML format: " + XMLEncoder.encode(e.toString()), null);
             }
          } else {
             sendErrorResponse(ctx, "SetJvmConfig requires an XML argument", null);
          }
          trace.log(TraceLevel.DEBUG, "runSetJvmConfig: END");
       }
       
       public void runGetCustomConfig(CommandContext ctx) {
           trace.log(TraceLevel.DEBUG, "runGetCustomConfig: BEGIN");
           List args = ctx.getArguments();
           if(args != null && args.size() == 1) {
              try {
            	  // Fetches the contents of Custom.xml for the given JVM ID and sends the returned
            	  // string unchanged as the payload.
            	  String CustomString = ConfigFilesManager.getConfigFile("Custom.xml", (String)args.get(0));
                 sendResponse(ctx, null, CustomString);
              } catch (Exception e) {
              	e.printStackTrace();
                 sendErrorResponse(ctx, "Error creating XML: " + XMLEncoder.encode(e.toString()), null);
              }
           } else {
              sendErrorResponse(ctx, "GetCustomConfig requires a JVM ID argument", null);
           }
           trace.log(TraceLevel.DEBUG, "runGetCustomConfig: END");
        }
       public void runSetCustomConfig(CommandContext ctx) {
           trace.log(TraceLevel.DEBUG, "runSetCustomConfig: BEGIN");
           List args = ctx.getArguments();
           // Requires three arguments, which are passed in order, after the file name, to
           // setConfigFile.
           if(args != null && args.size() == 3) {
              try {
            	  
            	  String result =   ConfigFilesManager.setConfigFile("Custom.xml", (String)args.get(0), (String)args.get(1), (String)args.get(2));
            	  // Unlike runSetJvmConfig, the reply carries both a success message and whatever
            	  // string setConfigFile returned.
            	  sendResponse(ctx, "Update successful", result);           
              } catch (Throwable e) {
              	e.printStackTrace();
                 sendErrorResponse(ctx, "Invalid XML format: " + XMLEncoder.encode(e.toString()), null);
              }
           } else {
              sendErrorResponse(ctx, "SetCustomConfig requires a JVM ID argument and an XML argument", null);
           }
           trace.log(TraceLevel.DEBUG, "runSetCustomConfig: END");
        }
       public void runCheckConfigFileValidationStatus(CommandContext ctx) {
           trace.log(TraceLevel.DEBUG, "runSetCustomConfig: BEGIN");
           List args = ctx.getArguments();
           if(args != null && args.size() == 2) {
              try {
            	  
            	  // The two arguments are forwarded in order, and the manager's returned string
            	  // becomes the response payload.
            	  String result =   ConfigFilesManager.checkConfigFileValidationStatus( (String)args.get(0), (String)args.get(1));
            	  sendResponse(ctx, "Update successful", result);           
              } catch (Throwable e) {
              	e.printStackTrace();
                 sendErrorResponse(ctx, "Invalid XML format: " + XMLEncoder.encode(e.toString()), null);
              }
           } else {
              sendErrorResponse(ctx, "CheckConfigFileValidationStatus requires a JVM ID argument and an XML argument", null);
           }
           trace.log(TraceLevel.DEBUG, "runSetCustomConfig: END");
        }      
	   public void runShutdown(CommandContext ctx) {
		   trace.log(TraceLevel.DEBUG, "runShutdown: BEGIN");
		   try {
			   // The reply is sent before the shutdown thread exists, so the client receives it
			   // while the collector is still running.
			   sendResponse(ctx,"Shutting down in 5 sec...",null);
			   Thread thread =new Thread(){
				   public void run(){
					   try {
						   // The 5000 ms delay gives the reply time to leave; an interrupt is
						   // swallowed and simply starts the shutdown early.
						   Thread.sleep(5000);
					   } catch (InterruptedException e) {}
					   try{ 
						   Collector.getInstance().shutdown();
					   }catch (Exception e){
						   // Shutdown errors can only be logged here, since the client has already
						   // received its reply.
						   trace.log(TraceLevel.ERROR,"runShutdown error",e);
					   }
				   }
			   };
			   thread.start();
		   } catch (Exception e) {
			   trace.log(TraceLevel.ERROR,"Error shutting down collector: "+e);
			   sendErrorResponse(ctx, "Error : " + XMLEncoder.encode(e.toString()), null);
			   e.printStackTrace();
		   }
		   trace.log(TraceLevel.DEBUG, "runShutdown: END");
	   }
       
       public void runEnableLogger(CommandContext ctx) {
          trace.log(TraceLevel.DEBUG, "runEnableLogger: BEGIN");
          // Delegates to the shared helper with true; runDisableLogger passes false.
          enableLogger(ctx, true);
          trace.log(TraceLevel.DEBUG, "runEnableLogger: END");
       }
       
    public void runDisableLogger(CommandContext ctx) {
          trace.log(TraceLevel.DEBUG, "runDisableLogger: BEGIN");
          enableLogger(ctx, false);
          trace.log(TraceLevel.DEBUG, "runDisableLogger: END");
       }

    public void runAlogEnable(CommandContext ctx) {
           trace.log(TraceLevel.DEBUG, "runAlogEnable: BEGIN");
           // Delegates to enableAlogger rather than enableLogger, so it toggles a different
           // collector setting.
           enableAlogger(ctx, true);
           trace.log(TraceLevel.DEBUG, "runAlogEnable: END");
        }
        
     public void runAlogDisable(CommandContext ctx) {
           trace.log(TraceLevel.DEBUG, "runAlogDisable: BEGIN");
           enableAlogger(ctx, false);
           trace.log(TraceLevel.DEBUG, "runAlogDisable: END");
      }     
       
       
       public void enableLogger(CommandContext ctx, boolean enable) {
          List args = ctx.getArguments();
          // The single argument is the JVM ID whose logger is switched; no check here confirms
          // that the ID exists.
          if(args != null && args.size() == 1) {
             try {
                String jvmID = (String)args.get(0);
    			// The Collector singleton applies the flag to the given JVM ID, and "Success" is
    			// sent only if that call returns without throwing.
    			Collector.getInstance().setLoggerEnabled(jvmID,enable);
	        sendResponse(ctx, "Success", null);
             } catch (Exception e) {
                // The exception text is sent without XML encoding.
                sendErrorResponse(ctx, "Error creating XML: " + e.toString(), null);
		e.printStackTrace();
             }
          } else {
             sendErrorResponse(ctx, "Enable/Disable Logger requires a JVM ID argument", null);
          }
       }
       
       /**
        * Mirrors enableLogger in validation and replies but calls setAloggerEnabled on the
        * Collector singleton.
        */
       public void enableAlogger(CommandContext ctx, boolean enable) {
           List args = ctx.getArguments();
           if(args != null && args.size() == 1) {
              try {
                 String jvmID = (String)args.get(0);
     			Collector.getInstance().setAloggerEnabled(jvmID,enable);
 	        sendResponse(ctx, "Success", null);
              } catch (Exception e) {
                 sendErrorResponse(ctx, "Error creating XML: " + e.toString(), null);
 		e.printStackTrace();
              }
           } else {
              sendErrorResponse(ctx, "Enable/Disable alogger requires a JVM ID argument", null);
           }
        }
}
