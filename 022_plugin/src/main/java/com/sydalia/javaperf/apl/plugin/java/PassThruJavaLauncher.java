/*
 * Turns the context's Java description into the argument list for the launched JVM without
 * changing anything, then asks the context to start it with the same prefix, executable and
 * environment.
 */
package com.sydalia.javaperf.apl.plugin.java;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Always passes everything through to the java launched.
 */
public class PassThruJavaLauncher
    implements JavaLauncher {


    /**
     * Creates a new PassThruJavaLauncher.
     */
    public PassThruJavaLauncher() {
        super();
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.apl.plugin.java.JavaLauncher
     *      #launch(com.sydalia.javaperf.apl.plugin.java.JavaLauncherContext) */
    public void launch(JavaLauncherContext javaLauncherContext) throws Exception {
        Java java = javaLauncherContext.getJava();

        // Arguments follow the java command layout: every JVM option in list order, then either
        // the JAR option or the main class name, then the program arguments.
        LinkedList arguments = new LinkedList();
        Iterator optionIterator = java.getOptionList().iterator();
        while (optionIterator.hasNext()) {
            Option option = (Option)optionIterator.next();
            arguments.addAll(Arrays.asList(option.toArguments()));
        }

        // A JAR option, when present, takes the place of the main class name, so the main class
        // name is never added in that case.
        if (java.getJAROption() != null) {
            arguments.addAll(Arrays.asList((java.getJAROption()).toArguments()));
        }
        else {
            arguments.add(java.getMainClassName());
        }

        arguments.addAll(java.getArgumentList().toList());

        javaLauncherContext.launch(java.getPrefix(), java.getExecutable(), (String[])arguments.toArray(new String[0]), java.getEnvironment());
    }
}
