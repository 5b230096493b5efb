package com.sydalia.javaperf.util.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents an external command to be spawned by the {@link
 * CommandContext}.
 *
 */
public class Command {
    /**
     * Construct a Command delegate with no attributes.
     */
    public Command() {
    }
    
    /**
     * Construct a Command with an array of strings representing the
     * command and arguments to the command.
     */
    public Command(String[] arguments) {
        // The first element becomes the command and the rest its arguments; an empty array makes
        // remove(0) throw IndexOutOfBoundsException.
        this.arguments=new ArrayList(Arrays.asList(arguments));
        command=(String)this.arguments.remove(0);
    }
    
    /**
     * Get the name of the command to be executed.
     *
     * @return a string representing the command to be executed.
     */
    public String getCommand() {
        return command;
    }

    /**
     * Set the name of the command to be executed.
     *
     * @param command a string representing the command to be
     * executed.
     */
    public void setCommand(String command) {
        this.command=command;
    }
    
    /**
     * Get the working directory used when spawning the command.
     *
     * @return a File representing the working directory.
     */
    public File getWorkingDir() {
        return workingDir;
    }
    
    /**
     * Set the working directory used when spawning the command.
     *
     * @param workingDir a File representing the working directory.
     */
    public void setWorkingDir(File workingDir) {
        this.workingDir=workingDir;
    }
    
    /**
     * Get the environment variable value for a given name
     *
     * @param name a string representing the name of the environment
     * variable.
     *
     * @return a string representing the value of the named
     * environment variable, or null if it's not set.
     */
    public String getEnvironment(String name) {
        // The environment is copied lazily from the shared default map on first access, so reads
        // and writes after that go to this command's own map.
        if (environment==null)
            environment=new HashMap(getDefaultEnvironment());
            
        return (String)environment.get(name);
    }
    
    /**
     * Set the environment variable value for a given name
     *
     * @param name a string representing the name of the environment
     * variable.
     * @param value a string representing the value of the named 
     * environment variable.
     */
    public void setEnvironment(String name, String value) {
        if (environment==null)
            environment=new HashMap(getDefaultEnvironment());
            
        // This writes into a copy of the map returned by getDefaultEnvironment, so the change is
        // seen only by this Command.
        environment.put(name, value);
    }

    /**
     * Async start the command, returning a handle on the command.
     *
     * @param commandContext a CommandContext instance providing the
     * contextual interface to the command.
     *
     * @return a CommandHandle representiving the handle to the
     * spawned Command.
     */
    public CommandHandle start(CommandContext commandContext)
        throws IOException {
        Runtime runtime=Runtime.getRuntime();

        // Both arrays are built at start time, so changes to the command, arguments or environment
        // made before this call are included.
        String[] command=prepareCommand();
        String[] evn=prepareEnvironment();
        
        Process process=runtime.exec(command, evn, getWorkingDir());
        
        return new CommandHandle(this, process, commandContext);
    }

    /**
     * Spawns with the inherited environment and working directory; getDefaultEnvironment uses this
     * so that building the default map never calls back into prepareEnvironment.
     */
    private CommandHandle start0(CommandContext commandContext)
        throws IOException {
        Runtime runtime=Runtime.getRuntime();

        String[] command=prepareCommand();
        
        Process process=runtime.exec(command);
        
        return new CommandHandle(this, process, commandContext);
    }
    
    private String[] prepareCommand() {
        List narguments=new ArrayList();
        prepareCommandLine(command, arguments, narguments);
        return(String[]) narguments.toArray(new String[0]);
    }
    
    /**
     * Subclasses override this to insert their own tokens between the command and its arguments;
     * commandLine arrives empty and its order becomes the exec argument order.
     */
    protected void prepareCommandLine(String command,
                                      List arguments,
                                      List commandLine) {
        commandLine.add(command);
        commandLine.addAll(arguments);
    }
    
    private String[] prepareEnvironment() {
        if (environment==null)
            environment=new HashMap(getDefaultEnvironment());
        
        // Each entry becomes one "name=value" string, e.g. PATH and /bin give "PATH=/bin"; a null
        // value is written as the text "null".
        String[] env=new String[environment.entrySet().size()];
        
        Iterator ientry=environment.entrySet().iterator();
        
        for(int i=0; ientry.hasNext(); i++) {
            Map.Entry entry=(Map.Entry)ientry.next();
            
            String name=(String)entry.getKey();
            String value=(String)entry.getValue();
            
            env[i]=name+"="+value;
        }
        
        return env;
    }
    
    /**
     * Built once per JVM under the lock by running the platform's listing command and parsing its
     * output; the same mutable map is returned to every caller.
     */
    public static Map getDefaultEnvironment() {
        synchronized(defaultEnvironmentLock) {
            if (defaultEnvironment!=null)
                return defaultEnvironment;
                
            // The map is cached only after the listing has been read, so if spawning fails with
            // IOException the next call tries again.
            final Map env=new HashMap();

            try {
                Command command;
                
                if (Os.getInstance().isFamily("windows")) {
                    command=new Command(new String[] {"cmd", "/c", "set"});
                } else {
                    command=new Command(new String[] {"env"});
                }

                CommandHandle commandHandle=command.start0(new LogCommandContext("set", null) {
                        public void out(byte[] bytes,
                                        int offset, int length,
                                        int endOfLineLength) {
                            // Splits at the first '=' only, so a value that itself contains '='
                            // stays whole; a line with no '=' gives the whole line as the name and
                            // an empty value.
                            int eq=offset;
                            // end excludes the line terminator, e.g. offset 0, length 6 and
                            // endOfLineLength 2 on "A=xy\r\n" give end 4, name "A" and value "xy".
                            int end=offset+length-endOfLineLength;
                            
                            for(; (eq<end)&&(bytes[eq]!='='); eq++); 
                            String name=new String(bytes, offset, eq-offset);
                            String value="";
                            
                            if (eq<end)
                                value=new String(bytes, eq+1, end-(eq+1));
                                
                            env.put(name, value);
                        }
                    });
                    
                // Blocks until the listing process and its stream threads finish, so every line
                // has been put into the map before it is returned.
                commandHandle.waitForExit();
                defaultEnvironment=env;
            } catch(IOException ignored) {
                return env;
            } 

            return defaultEnvironment;
        }
    }

    //////////////////
    // Diagnostic
    
    public List getArguments() {
        return arguments;
    }

    protected void diagnostic(String mess) {
        // Output appears only when the arguments contain both "--diagnostic" and "true", anywhere
        // and in any order.
        boolean diag=getArguments().contains("--diagnostic") && getArguments().contains("true");
        if (diag) {
            System.out.println("@@@ " +getClass().getName()+":"+mess);
        }
    }
    
    private String command;
    private InputStream in;
    private OutputStream out;
    private OutputStream err;
    private List arguments=new ArrayList();
    private Map environment;
    private File workingDir;
    
    private static Map defaultEnvironment;
    private static final Object defaultEnvironmentLock=new Object() {};
}
