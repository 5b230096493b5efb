/*
 * Carries a command name plus an ordered argument list, both stored as event headers.
 */
package com.sydalia.javaperf.lib.event;

import java.util.ArrayList;
import java.util.List;

public class CommandEvent extends Event {
    private static final long serialVersionUID = 1L;
    
    // message header keys
    private static final String H_CMD = "Command";
    private static final String H_ARGS = "Arguments";

    public CommandEvent (String command) {
        setObject(H_CMD, command);
        // The argument list is created empty here, so the argument methods below rely on it.
        setObject(H_ARGS, new ArrayList());
    }
    public String getCommand() {
        return (String)getObject(H_CMD);
    }
    public void addArgument(Object o) {
        ((ArrayList)getObject(H_ARGS)).add(o);
    }
    public int getArgumentCount() {
        return ((ArrayList)getObject(H_ARGS)).size();
    }
    public Object getArgument(int index) {
        List args = (ArrayList)getObject(H_ARGS);
        // An index past the end returns null instead of throwing, while a negative index still
        // throws from the list.
        if (index < args.size()) return args.get(index);
        return null;
    }
}
