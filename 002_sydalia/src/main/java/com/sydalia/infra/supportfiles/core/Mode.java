package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * How much a support collection gathers: the express set, or the full set (which holds the
 * express set too). The code names the element of the support settings that lists the items.
 */
public class Mode extends Code
{
   public static final Mode EXPRESS = new Mode("express");
   public static final Mode FULL = new Mode("full");

   /**
    * Private, so EXPRESS and FULL are the only instances and can be compared with ==.
    */
   private Mode(String code)
   {
      super(code);
   }

   /**
    * Matches case-insensitively, so "Full" gives FULL; any other text, null included, throws
    * InfraException.
    */
   public static Mode produce(String code) throws PssInternalException
   {
      if (EXPRESS.getCode().equalsIgnoreCase(code))
      {
         return EXPRESS;
      }
      if (FULL.getCode().equalsIgnoreCase(code))
      {
         return FULL;
      }
      throw new InfraException(null, "unknown support mode (" + code + ")");
   }

   protected String getResourceTextPrefix()
   {
      return "SUPPORT_MODE_";
   }
}
