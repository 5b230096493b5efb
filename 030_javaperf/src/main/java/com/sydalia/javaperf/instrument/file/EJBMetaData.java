package com.sydalia.javaperf.instrument.file;

/**
 * EJB MetaData.
 * <p>
 * <code>getHome()</code>, <code>getRemote()</code>, and <code>getBean()</code>
 * return full class names (e.g. including package name).
 */
public class EJBMetaData {

    private String _home;
    private String _remote;
    private String _bean;
    

    /**
     * Create a new EJBMetaData instance.
     *
     * @param home The home class name.
     * @param remote The remote class name.
     * @param bean The bean class name.
     */
    public EJBMetaData(String home, String remote, String bean) {
        // Stores the three class names as given; null values are kept unchanged.
        _home = home;
        _remote = remote;
        _bean = bean;        
    }
    
    
    /**
     * Get the name of the home class.
     *
     * @return The class name.
     */
    public String getHome() {
        return _home;
    }
    

    /**
     * Get the name of the remote class.
     *
     * @return The class name.
     */
    public String getRemote() {
        return _remote;
    }
    

    /**
     * Get the name of the bean class.
     *
     * @return The class name.
     */
    public String getBean() {
        return _bean;
    }
    

}
