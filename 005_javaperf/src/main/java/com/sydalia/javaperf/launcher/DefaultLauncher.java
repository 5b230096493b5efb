/*
 * Concrete Launcher whose only member is a public no-argument constructor.
 */
package com.sydalia.javaperf.launcher;

public class DefaultLauncher extends Launcher {

    public DefaultLauncher() {
        super();
    }


}
