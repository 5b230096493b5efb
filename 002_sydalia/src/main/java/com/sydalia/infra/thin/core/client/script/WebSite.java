package com.sydalia.infra.thin.core.client.script;

/**
 * An IIS web site as the detection script reports it: its IIS number, its name (the detected
 * value) and its real name.
 */
public class WebSite
 {
   private int m_id;
   private String m_name;
   private String m_realName;

   /**
    * Keeps the values as given, with no check; name and real name may differ.
    */
   public WebSite(int id, String name, String realName)
    {
     m_id = id;
     m_name = name;
     m_realName = realName;
    }

   public int getId()
    {
     return m_id;
    }

   public String getName()
    {
     return m_name;
    }

   public String getRealName()
    {
     return m_realName;
    }
 }
