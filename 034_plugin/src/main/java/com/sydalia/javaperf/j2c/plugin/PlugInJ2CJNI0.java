/*
 * Bridges the J2CJNI0 and IOJNI0 interfaces to native code: each public method passes its
 * arguments unchanged to a private static native method.
 */
package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.J2CJNI0;
import com.sydalia.javaperf.lib.io.IOJNI0;

public class PlugInJ2CJNI0  implements J2CJNI0, IOJNI0 {
  PlugInJ2CJNI0() {
  }

  public Object getField( long address, String type, String field, String signature ) {
    return getField0( address, type, field, signature );
  }

  private final static native Object getField0( long address, String type, String field, String signature );

  public void setField( long address, String type, String field, String signature, Object value ) {
    setField0( address, type, field, signature, value );
  }

  private final static native void setField0( long address, String type, String field, String signature, Object value );

  public Object call( String name, String signature, Object[] parameters ) {
    return call0( name, signature, parameters );
  }

  private static native Object call0( String name, String signature, Object[] parameters );

  public void setFilePermissions( String fileName, int permissions ) {
    // chmod is reached through the generic native call, with a descriptor that takes a String and
    // an int and returns void; the int is boxed to fit the Object array.
    call0( "chmod", "(Ljava/lang/String;I)V", new Object[] { fileName, new Integer( permissions ) } );
  }
}
