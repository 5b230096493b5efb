/*
 * Builds and runs a command line that starts a Java virtual machine. The constructor points the
 * command at the java executable in the bin directory under the bootstrap java.home, and seeds the
 * class path from java.class.path. When the command is started, prepareCommandLine builds the
 * command line in this order: the executable, the JVM arguments, one -D option per system
 * property, -classpath with the joined path, the main class, and finally the program arguments.
 */
package com.sydalia.javaperf.util.runtime;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JavaCommand extends Command {
    public JavaCommand() {
        classPath=new Path(BootstrapProperties.getInstance().getProperty("java.class.path"));
        String javaHome=BootstrapProperties.getInstance().getProperty("java.home");
        File bin=new File(javaHome+File.separator+"bin");
        setCommand(OsOperations.getInstance().findCommand(bin, "java").getAbsolutePath());
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass=mainClass;
    }
    
    /**
     * Returns the live list, so anything a caller adds here shows up on the next command line that
     * is built.
     */
    public List getJVMArguments() {
        return jvmArguments;
    }
    
    public Path getClassPath() {
        return classPath;
    }
    
    protected void prepareCommandLine(String command,
                                      List arguments,
                                      List commandLine) {
        commandLine.add(command);
        diagnostic("\n\n starting prepareCommandLine - command:"+command);
        diagnostic("starting prepareCommandLine arguments:"+arguments);
        diagnostic("starting prepareCommandLine commandLine:"+commandLine);

        for (Iterator ijvmArgument=getJVMArguments().iterator();
             ijvmArgument.hasNext(); ) {
            String jvmParam=(String)ijvmArgument.next();
            commandLine.add(jvmParam);
        }
        
        // Properties come out in the order they were first set, because the list records each name
        // once and the map holds the latest value; setting "a" to "1" and then to "2" yields a
        // single -Da=2.
        for(Iterator isystemProperty=systemProperties.iterator();
            isystemProperty.hasNext(); ) {
            String name=(String)isystemProperty.next();
            String value=(String)systemPropertiesMap.get(name);
            commandLine.add("-D"+name+"="+value);
        }

        commandLine.add("-classpath");
        commandLine.add(classPath.toPath());
        commandLine.add(mainClass);
        
        commandLine.addAll(arguments);
        diagnostic("finishing prepareCommandLine with all  arguments :"+commandLine);
    }

    public void setSystemProperty(String name, String value) {
        if (!systemPropertiesMap.containsKey(name))
            systemProperties.add(name);
        systemPropertiesMap.put(name, value);
    }
    
    /**
     * Despite its name, this appends one argument rather than replacing the list; it is
     * addJvmArgument without the diagnostic output.
     */
    public void setJvmArguments(String  arg) {
        jvmArguments.add(arg);
    }

    public void addJvmArgument(String  arg) {
        getJVMArguments().add(arg);
        diagnostic("!!JvmArgument ADDED. jvmArguments now:"+getJVMArguments());
    }


    private List systemProperties=new LinkedList();
    private Map systemPropertiesMap=new HashMap();
    private String mainClass;
    private Path classPath;
    private List jvmArguments=new ArrayList();
}
