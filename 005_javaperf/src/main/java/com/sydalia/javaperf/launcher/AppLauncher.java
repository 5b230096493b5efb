package com.sydalia.javaperf.launcher;

public class AppLauncher {

    /**
     * Application entry method
     * @param arguments application arguments
     */
    public static void main(String[] arguments) {
    	// Hands the arguments to Launcher unchanged.
    	Launcher.main(arguments);
    }

}
