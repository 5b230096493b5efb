/*
 * PRODUCT_ID is computed once, when the class initializes. A dotNetCollectorMode property equal to
 * "TRUE", ignoring case, picks the first identifier, and any other value, including an absent one,
 * picks the second.
 */
package com.sydalia.javaperf.trace;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

public abstract class TraceConstants {
   protected TraceConstants() {
   }

   private static String getProductId() {
      String dotNetCollectorModeProperty = BootstrapProperties.getInstance().getProperty("indepth.j2ee.dotNetCollectorMode");
      boolean isDotNetCollectorMode = dotNetCollectorModeProperty != null && "TRUE".equalsIgnoreCase(dotNetCollectorModeProperty);
      if (isDotNetCollectorMode)
         return "PSDN";
      return "PSJE";
   }

   public static final String PRODUCT_ID = getProductId();
}
