/*
 * Holds one server's license-relevant details (database name, host name, OS, flavor, version,
 * model, CPU count, bits) and moves them between XML elements, the database and license checks. An
 * object is built from an XML element, from a name alone, or from explicit values, and toElement
 * writes it back as a server-data element. updateDB chooses between reading the details from the
 * database, writing all fields in one query, or writing each filled field separately and then
 * rereading. Before either write path, OS and flavor are normalized through the platform factories
 * and cross-checked. isServerValid compares requested values with the stored ones, and "*" matches
 * anything.
 */
package com.sydalia.shared.util.license;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class LCServerData
{
    /**
     * Tag of the root element that toElement builds.
     */
    static final String ELEMENT_MAIN = "server-data";
    private static final String ELEMENT_FLAVOR = "flavor";
    private static final String ELEMENT_SERVER_DB = "server-db-name";
    private static final String ELEMENT_HOSTNAME = "hostname";
    private static final String ELEMENT_OS = "os";
    private static final String ELEMENT_VERSION = "version";
    private static final String ELEMENT_MODEL = "model";
    private static final String ELEMENT_CPUS = "cpu";
    private static final String ELEMENT_BITS = "bits";

    /**
     * Wildcard that isServerValid accepts in place of any compared value.
     */
    private static final String ALL_DATA_VALLID = "*";

    /**
     * Every database query is keyed by this value, and it is the only field that toElement always
     * writes.
     */
    private String m_serverDBName = null;
    /**
     * Set only by getDetailsFromElement, and hasDetails does not consider it.
     */
    private String m_hostName = null;
    private String m_flavor = null;
    private String m_os = null;
    private String m_model = null;
    private String m_cpus = null;
    private String m_bits = null;
    private String m_version = null;

    public LCServerData( Element e ) throws PssInternalException
    {
        buildFromElement( e );
    }

    /**
     * The details stay null, so hasDetails is false and updateDB only loads them from the
     * database.
     */
    public LCServerData( String serverName ) throws PssInternalException
    {
        m_serverDBName = serverName;
    }

    public LCServerData( String sName, String sOs, String sModel, String sCpus )
    {
        m_serverDBName = sName;
        m_os = sOs;
        m_model = sModel;
        m_cpus = sCpus;
    }

    public LCServerData( String sName, String sOs, String sModel, String sCpus, String sFlavor, String sBits, String sVersion )
    {
        m_serverDBName = sName;
        m_os = sOs;
        m_model = sModel;
        m_cpus = sCpus;

        m_flavor = sFlavor;
        m_bits = sBits;
        m_version = sVersion;
    }

    /**
     * True when at least one of the six detail fields is non-empty; server name and host name are
     * ignored. toElement uses it to decide whether to write detail children, and updateDB uses it
     * to decide whether to write at all.
     */
    private boolean hasDetails()
    {
        if( LCUtils.isFilled(m_bits) ) return true;
        if( LCUtils.isFilled(m_cpus) ) return true;
        if( LCUtils.isFilled(m_flavor) ) return true;
        if( LCUtils.isFilled(m_model) ) return true;
        if( LCUtils.isFilled(m_os) ) return true;
        if( LCUtils.isFilled(m_version) ) return true;                

        return false;
    }

    public String toString()
    {
        return m_serverDBName;
    }

    public Element toElement() throws PssInternalException
    {
        return toElement(false);
    }    
    
    /**
     * server-db-name is always written; the seven detail children follow only when hasDetails
     * holds. Each detail child is written even when its value is null or empty, unless avoidEmpty
     * replaces that value with "LicEmpty".
     */
    public Element toElement(boolean avoidEmpty) throws PssInternalException
    {
        Element main = new Element( ELEMENT_MAIN );
        main.addContent( new Element( ELEMENT_SERVER_DB ).setText( m_serverDBName ) );

        if (hasDetails())
        {
            addChild( avoidEmpty, main, ELEMENT_FLAVOR, m_flavor );
            addChild( avoidEmpty, main, ELEMENT_HOSTNAME, m_hostName );
            addChild( avoidEmpty, main, ELEMENT_OS, m_os );
            addChild( avoidEmpty, main, ELEMENT_VERSION, m_version );
            addChild( avoidEmpty, main, ELEMENT_MODEL, m_model );
            addChild( avoidEmpty, main, ELEMENT_CPUS, m_cpus );
            addChild( avoidEmpty, main, ELEMENT_BITS, m_bits );
        }
        return main;
    }

    private void addChild( boolean avoidEmpty, Element main, String name, String value )
    {
        if( avoidEmpty && ( value == null || value.length() == 0 ) )
            value = "LicEmpty";

        main.addContent( new Element( name ).setText( value ) );
    }

    /**
     * When called from the element constructor the name is still null, so it is read with
     * getSubElementText, which throws if server-db-name is missing.
     */
    private void buildFromElement( Element main ) throws PssInternalException
    {
        if( m_serverDBName == null )
            m_serverDBName = LCUtils.getSubElementText( main, ELEMENT_SERVER_DB );

        getDetailsFromElement( main, false );
    }

    /**
     * The upper flag selects upper-cased tag names, which database rows need (see getDataFromDB).
     * A missing child yields null and overwrites any earlier value. The release tag is looked up
     * without upper-casing, and its value is appended to the version: version "5" with release "2"
     * gives "5.2", and a missing version gives "null.2".
     */
    public void getDetailsFromElement( Element main, boolean upper ) throws PssInternalException
    {
        m_flavor = main.getChildText( uc( ELEMENT_FLAVOR, upper ) );
        m_hostName = main.getChildText( uc( ELEMENT_HOSTNAME, upper ) );
        m_os = main.getChildText( uc( ELEMENT_OS, upper ) );
        m_version = main.getChildText( uc( ELEMENT_VERSION, upper ) );
        String release = main.getChildText( "release" );
        if( release != null )
            m_version = m_version + "." + release;

        m_model = main.getChildText( uc( ELEMENT_MODEL, upper ) );
        m_cpus = main.getChildText( uc( ELEMENT_CPUS, upper ) );
        m_bits = main.getChildText( uc( ELEMENT_BITS, upper ) );
    }

    private String uc( String str, boolean upper )
    {
        if( upper ) return EnhancedString.upper( str );

        return str;
    }

    /**
     * The result is true unless a write path rejects the platform. When the details are only
     * partly filled, the database is reread after the per-field writes, so the object ends up
     * holding the stored state.
     */
    public boolean updateDB() throws PssInternalException
    {
        if( !hasDetails() )
        {
            // only the server name is known, so load the details from DB
            getDataFromDB();
            return true;
        }

        // Even when details were supplied, a server with an INBA or FP installation is only read
        // back and never written.
        if( serverHasInfraAgent() )
        {
            // the infrastructure agent maintains the details; only read them back
            getDataFromDB();
            return true;
        }

        // When all six fields are filled, one query writes them, and no reread follows. The fields
        // keep the normalized OS and flavor values that isValidPlatform set.
        if(    LCUtils.isFilled( m_flavor )
            && LCUtils.isFilled( m_os )
            && LCUtils.isFilled( m_model )
            && LCUtils.isFilled( m_cpus )
            && LCUtils.isFilled( m_bits )
            && LCUtils.isFilled( m_version) )
        {
            return updateDbAllFields();
        }
        else
        {
            // update each filled field with its own query
            boolean isUpdated = updateInMultiQueries();

            // here we actually getting back the details from the DB
            getDataFromDB();

            return isUpdated;
        }
    }

    /**
     * Runs one or two queries; the FP query runs only when no INBA installation is found.
     */
    private boolean serverHasInfraAgent() throws PssInternalException
    {
        // check if the server has an INBA or FP installation of the IN product
        if         ( !serverHasInstallation( "INBA" )
                  && !serverHasInstallation( "FP" ) )
            return false;
        else
            return true;

    }

    /**
     * True when the IN-product installation query affects at least one row. A RetrieverException
     * is wrapped in an InfraException.
     */
    private boolean serverHasInstallation( String installationCode ) throws PssInternalException
    {
        Parameters queryParameters = new Parameters();
        queryParameters.setParameter( "server_name", m_serverDBName );
        queryParameters.setParameter( "installation_code", installationCode );
        queryParameters.setParameter( "product_code", "IN" );

        try
        {
            I3DbQuery query = new I3DbQuery( "GetInstallationByServerAndInstallationCode", "in_in_predefined_queries.xml", queryParameters );
            if( query.getAffectedRows() > 0 )
                return true;
            else
                return false;
        }
        catch( RetrieverException e )
        {
            throw new InfraException( e, "error checking server installation" );
        }
    }

    /**
     * A failed platform check returns false before anything is written. Otherwise each filled
     * field gets its own query, and empty fields are left untouched in the database.
     */
    private boolean updateInMultiQueries() throws PssInternalException
    {
        if( !isValidPlatform() )
        {
            // error already reported
            return false;
        }

        updateOneField( ELEMENT_FLAVOR, m_flavor );
        updateOneField( ELEMENT_OS, m_os );
        updateOneField( ELEMENT_MODEL, m_model );
        // The query key is "cpus", not the "cpu" element name, so the query used is
        // UpdateServerDetail_cpus.
        updateOneField( "cpus", m_cpus );
        updateOneField( ELEMENT_BITS, m_bits );
        updateOneField( ELEMENT_VERSION, m_version );

        return true;
    }

    /**
     * All checks run even after one fails, so each problem is logged. OS and flavor are first
     * replaced by their canonical database names, so checkPlatform compares the normalized values.
     */
    private boolean isValidPlatform()
    {
        boolean valid = true;
        if( !new EnhancedString(m_os).isEmptyOrNull() )
        {
            if( !checkAndUpdatePlatformOs() )
            {
                valid = false;
            }
        }
        if( !new EnhancedString(m_flavor).isEmptyOrNull() )
        {
            if( !checkAndUpdatePlatformFlavor() )
            {
                valid = false;
            }
        }
        if( !new EnhancedString(m_os).isEmptyOrNull() && !new EnhancedString(m_flavor).isEmptyOrNull() )
        {
            if( !checkPlatform() )
            {
                valid = false;
            }
        }
        return valid;
    }

    private boolean checkAndUpdatePlatformOs()
    {
        try
        {
            // Looks the OS up by its database name and stores the factory's own database name. An
            // unknown name throws, is logged, and leaves m_os unchanged.
            m_os = new FactoryOsType().getByDbName(m_os).getDbName();
            return true;
        }
        catch (PssInternalException e)
        {
            LCLogger.logError(e, "1002400");
            return false;
        }
    }

    private boolean checkAndUpdatePlatformFlavor()
    {
        try
        {
            // Same normalization as for the OS; on failure m_flavor is left unchanged.
            m_flavor = new FactoryOsFlavor().getByDbName(m_flavor).getDbName();
            return true;
        }
        catch (PssInternalException e)
        {
            LCLogger.logError(e, "1002400");
            return false;
        }
    }

    /**
     * The flavor must equal the flavor of the OS type. A mismatch is thrown and caught in this
     * same method, so it is logged and reported exactly like a lookup failure.
     */
    private boolean checkPlatform()
    {
        try
        {
            OsType osType = new FactoryOsType().getByDbName( m_os );
            
            if (!osType.getOsFlavor().getDbName().equals(m_flavor))
            {
                throw new InfraException( null, "can not update server details, the platform ('"+m_os+","+m_flavor+"') is not a valid platform.");
            }
            return true;
        }
        catch (PssInternalException e)
        {
            LCLogger.logError(e, "1002400");
            return false;
        }
    }

    /**
     * Null or empty values are skipped. The query name is built from the field name, so "bits"
     * runs UpdateServerDetail_bits with the server name bound to "name".
     */
    private void updateOneField( String name, String value ) throws PssInternalException
    {
        if( !LCUtils.isFilled( value ) ) return;
        
        Parameters hash = new Parameters();
        hash.setParameter( "name", m_serverDBName );
        hash.setParameter( name, value );

        LCUtils.performQuery( hash, "in_license.xml", "UpdateServerDetail_" + name );
    }

    /**
     * Being public, this method can be called directly and then skips updateDB's installation
     * check.
     */
    public boolean updateDbAllFields() throws PssInternalException
    {
        if( !isValidPlatform() )
        {
            // error already reported
            return false;
        }
        
        Parameters hash = new Parameters();
        hash.setParameter( "name", m_serverDBName );
        hash.setParameter( "flavor", m_flavor );
        hash.setParameter( "os", m_os );
        hash.setParameter( "model", m_model );
        hash.setParameter( "cpus", m_cpus );
        hash.setParameter( "bits", m_bits );
        hash.setParameter( "version", m_version );

        LCUtils.performQuery( hash, "in_license.xml", "UpdateServerDetails" );

        return true;
    }

    /**
     * The server database name is bound to the "hostname" parameter. When no rows are affected the
     * fields stay unchanged; otherwise the first row is read with upper-cased tags.
     */
    private void getDataFromDB() throws PssInternalException
    {
        Parameters hash = new Parameters();
        hash.setParameter( "hostname", m_serverDBName );

        Element result = LCUtils.performQuery( hash, "in_license.xml", "GetServerByName" ); // This is done with Capital in the tags
        if( LCUtils.affectedRows( result ) == 0 ) return;

        Element rowset = LCUtils.getSubElement( result, "rowset" );
        Element row = LCUtils.getSubElement( rowset, "row" );

        getDetailsFromElement( row, true );
    }

    /**
     * Name, OS and model must match exactly unless the argument is "*". equals is called on each
     * argument, so the three string arguments must be non-null. CPUs are compared numerically, and
     * the request must be at least the stored count: got "8" and need "4" passes, got "2" and need
     * "4" fails. A non-numeric or null value on either side raises an exception, and the method
     * returns false.
     */
    public boolean isServerValid( String serverName, String Cpus, String Os, String Model )
    {
        LCLogger.logFine( "Server name got(" + serverName + ") need(" + m_serverDBName + ")" );
        if( !serverName.equals( ALL_DATA_VALLID ) )
        {
            if( !serverName.equals( m_serverDBName ) )
            {
                return false;
            }
        }

        LCLogger.logFine( "OS name got(" + Os + ") need(" + m_os + ")" );
        if( !Os.equals( ALL_DATA_VALLID ) )
        {
            if( !Os.equals( m_os ) )
            {
                return false;
            }
        }

        LCLogger.logFine( "model name got(" + Model + ") need(" + m_model + ")" );
        if( !Model.equals( ALL_DATA_VALLID ) )
        {
            if( !Model.equals( m_model ) )
            {
                return false;
            }
        }
        try
        {
            LCLogger.logFine( "CPUs number got(" + Cpus + ") need(" + m_cpus + ")" );
            if( !Cpus.equals( ALL_DATA_VALLID ) )
            {
                if( Long.parseLong( Cpus ) < Long.parseLong( m_cpus ) )
                {
                    return false;
                }
            }
        }
        catch( Exception ex )
        {
            return false;
        }

        return true;
    }
}
