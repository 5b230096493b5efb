package com.sydalia.javaperf.survey.plugin;

/**
 * Holds five string status fields, each starting empty and changed only through its setter.
 */
public class SurveyJVMStatus 
{
  private String hsflag="";
  private String aiflag="";
  private String clflag="";
  private String status="";
  private String error="";
  
  /**
   * The hostname and JVM id passed in are not stored.
   */
  public SurveyJVMStatus(String hostname , String jvmid)
  {

  }
  
  public String getHSEnabled()
  {
   return hsflag;
  }
  
  public String getCLEnabled()
  {
   return clflag;
  }
  
  public String getAIEnabled()
  {
   return aiflag;
  }
  
  public String getExecutionStatus()
  {
   return status;
  }

  public String getError()
  {
   return error;
  }
  
  public void setHSEnabled(String flag)
  {
   this.hsflag=flag;
  }
  
  public void setCLEnabled(String flag)
  {
   this.clflag=flag;
  }

  public void setAIEnabled(String flag)
  {
   this.aiflag=flag;
  }
  
  public void setExecutionStatus(String flag)
  {
   this.status=flag;
  }
  
  public void setError(String flag)
  {
   this.error=flag;
  }

}
