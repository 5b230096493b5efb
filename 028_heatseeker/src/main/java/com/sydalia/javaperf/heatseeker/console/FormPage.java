package com.sydalia.javaperf.heatseeker.console;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.swing.JPanel;

/**
 * Wraps a panel representing a page that is part of a wizard
 * or form that gathers information from the user.
 */

abstract class FormPage
    extends JPanel
    implements Page
{
    /**
     * Constructs a new <code>FormPage</code> instance.
     */

    protected FormPage()
    {
    }

    /**
     * Retrieves a URL to be used as the help context.
     * The default implementation queries for an HTML resource with
     * the same name as the class but with the package
     * qualifications removed.
     *
     * @return The URL, or null if no such resource is found.
     */
        
    public URL getHelpURL()
        throws IOException
    {
        Class cls = getClass();
        String className = cls.getName();
        // lastIndexOf gives -1 for a class in no package, so the whole name is used.
        int    index     = className.lastIndexOf(".");
        String helpHTML  = className.substring(index + 1) + ".html";
        // getResource looks for the name next to the class, in its package; for a nested class the
        // name keeps its $ part.
        return cls.getResource(helpHTML);
    }

    /**
     * Retrieves the component to be displayed as part of the page.
     * The default implementation returns the object on which this method
     * is called.
     *
     * @return The <code>Component</code> associated with the page.
     */
    
    public Component getComponent()
    {
        return this;
    }
}
