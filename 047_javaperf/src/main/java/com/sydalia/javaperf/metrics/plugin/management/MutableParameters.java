package com.sydalia.javaperf.metrics.plugin.management;

/**
 * Editable parameters.
 */
public class MutableParameters extends Parameters
{
    private static final long serialVersionUID = 1L;

    public MutableParameters()
    {
        super();
    }


    public MutableParameters(
            Parameters that)
    {
        super(that);
    }


    /**
     * Sets the value and the encrypted flag of the named parameter, adding it when it is new.
     */
    public void setString(
            String name, String value, boolean encrypted)
    {
        // put replaces the whole Parameter; a name that is already present keeps its original
        // position.
        put(name, value, encrypted);
    }

    /**
     * Sets the value of the named parameter and keeps its encrypted flag; a new one is not
     * encrypted.
     */
    public void setString(
            String name, String value)
    {
        Parameter parameter = (Parameter) this.parameterByName.get(name);
        // An unknown name gives false, so a new parameter is stored unencrypted.
        boolean encrypted = parameter != null && parameter.isEncrypted();
        put(name, value, encrypted);
    }
}
