/*
 * Prints an operation report. The "+ SUCCESS" or "+ FAIL" line and the current status go to
 * standard output on success and to standard error on failure, and log and support lines follow.
 */
package com.sydalia.javaperf.admin;

public class I3Output
{
  public final static String LOG_TRACE = "4480";

  public I3Output()
  {
  }

  public static void log(boolean success, String currentStatus, String[] logs, String support)
  {
    String status = null;

    if(success)
      status = "+ SUCCESS";
    if(!success)
      status = "+ FAIL";

   if(success)
   {
     System.out.println(status);
     System.out.println(currentStatus);
   }
   else
   {
     System.err.println(status);
     System.err.println(currentStatus);
   }

    // Log and support lines always go to standard output. Each non-null log becomes, e.g., "+ LOG
    // 4480 :logs/j2ee.log", and null entries are skipped.
    if(logs != null){
        outputLogs(success, logs);
    }
    if(support != null){
        System.out.println("+ SUPPORT:" + support);
    }
  }

  public static void outputLogs(boolean success, String[] logs)
  {
    for(int x = 0; x<logs.length; x++)
    {
      if(logs[x] != null)
      {
        System.out.print("+ LOG");
        System.out.println(" " + LOG_TRACE + " :" + logs[x]);
      }
    }
  }
}
