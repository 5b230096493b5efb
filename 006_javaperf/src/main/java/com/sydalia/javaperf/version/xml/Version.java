package com.sydalia.javaperf.version.xml;

/**
 * Class Version: one named product version of the version identification file, with the range
 * of build numbers that belong to it.
 */
public class Version implements java.io.Serializable {

    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _name;

    /**
     * Both bounds are 0 until set. The setters accept any int, and nothing keeps minBuild at or
     * below maxBuild.
     */
    private int _minBuild;

    private int _maxBuild;

    //-----------/
    //- Methods -/
    //-----------/

    public int getMaxBuild() {
        return this._maxBuild;
    }

    public int getMinBuild() {
        return this._minBuild;
    }

    /**
     * Null until set.
     */
    public java.lang.String getName() {
        return this._name;
    }

    public void setMaxBuild(final int maxBuild) {
        this._maxBuild = maxBuild;
    }

    public void setMinBuild(final int minBuild) {
        this._minBuild = minBuild;
    }

    public void setName(final java.lang.String name) {
        this._name = name;
    }
}
