/*
 * Maps the "type" input parameter to an I3Script subclass and builds it with the same input map.
 */
package com.sydalia.javaperf.install;

import com.sydalia.javaperf.install.actionitems.ActionItems;
import com.sydalia.javaperf.install.detectors.Detectors;
import com.sydalia.javaperf.install.moverename.MoveRenameScript;
import com.sydalia.javaperf.install.uninstaller.Uninstaller;
import com.sydalia.javaperf.install.uninstaller.UninstallerJvmCallback;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class I3ScriptFactory
{
    final static Trace trace = Trace.getInstance(I3ScriptFactory.class);

    public static I3Script getNewInstance(I3InputParams input) throws Exception
    {
        trace.log(TraceLevel.DEBUG, "START I3SCRIPTFACTORY::GETNEWINSTANCE");
        // When this lookup yields null, null is returned, which both agents turn into a failure; a
        // type matching none of the five branches below also returns null.
        I3ScriptType type = I3ScriptType.findByType((String)input.get("type"));

        I3Script script = null;

        if(type == null)
        {
            return null;
        }

        if(type.equals(I3ScriptType.ACTION_ITEM))
        {
            // Script constructors can throw, for example when the resources XML cannot be parsed,
            // and the exception reaches the calling agent.
            script = new ActionItems(input);
        }
        else if(type.equals(I3ScriptType.DETECTOR))
        {
            script = new Detectors(input);
        }
        else if(type.equals(I3ScriptType.UNINSTALLER))
        {
            script = new Uninstaller(input);
        }
        else if(type.equals(I3ScriptType.UNINSTALLERJVMCALLBACK))
        {
            script = new UninstallerJvmCallback(input);
        }
        else if(type.equals(I3ScriptType.MOVERENAME))
		{
			script = new MoveRenameScript(input);
		}
        return script;
    }
}
