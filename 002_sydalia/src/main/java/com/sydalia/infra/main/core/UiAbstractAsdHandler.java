package com.sydalia.infra.main.core;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.lang.reflect.Method;

/**
 *  Base for services that run a static method of AdaptersSettingsManager
 *  on UI nodes.
 */
public abstract class UiAbstractAsdHandler implements ServerClassInterface {

    /**
     * Runs the UI ASD method and reports done.
     */
    public void serverClassFunction(ServerClassDataInterface myData)
            throws Exception {
        // There are no parameters
        EnhancedInputStream stream = new EnhancedInputStream(
                myData.getInputStream());
        // The input is read in full even though no parameters are expected, so the request stream
        // is consumed before the call.
        stream.loadToString();
        
        try{
            Class<?>[] params = new Class[]{};
            Object[] paramVal = new Object[]{};

            // call the static no-argument method by reflection
            Class<?> requiredClass = Class.
             forName("com.sydalia.portal.installation.AdaptersSettingsManager");
            // The method must be public, static and take no arguments; otherwise getMethod or the
            // null-target invoke fails.
            Method method = requiredClass.getMethod(getUiAsdMethod(), params);
            method.invoke(null, paramVal);
        } catch (Exception e){
            // Any reflection or method failure is wrapped with the subclass error text, and in
            // that case done is not reported.
            throw new InfraException(e, getError());
        }

        // Done is reported only after the method has returned normally.
        ScriptOutputHandler.reportDone(myData.getOutputStream());
    }
    
    /**
     * Returns the name of a public static method with no arguments on AdaptersSettingsManager.
     */
    protected abstract String getUiAsdMethod();

    protected String getError(){
        // For example, "updateASDInstallation" gives "Failed running UI ASD updateASDInstallation
        // method.".
        return "Failed running UI ASD "+getUiAsdMethod()+" method.";
    }

}
