/*
 * Stand-in for the JDK's Windows-only NT login information (not in the JDKs of other systems).
 * Only the member the program calls; the domain is taken from the USERDOMAIN variable.
 */
package com.sun.security.auth.module;

public class NTSystem {

    public String getDomain() {
        // USERDOMAIN can be unset, and then this gives null; the JDK's class asks Windows for the
        // domain itself.
        return System.getenv("USERDOMAIN");
    }
}
