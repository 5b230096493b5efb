/*
 * Tracks, for each package file name, the name of the folder it was taken from when the template
 * was made. Later it compares that folder with the one the distribution source now serves, to push
 * changed packages to a dormant server. The map is filled by addFile when a template is built, or
 * by the Parameters constructor when one is read. toParameter writes it back as a complex "files"
 * parameter with name and folder attributes. handlePackagesVersions collects changed base packages
 * and their partial staging files, then transfers and extracts them and restarts the agent. It
 * skips this when file transfer is disabled and fails when a basic agent or JRE package changed.
 */
package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class DormantPackages
{
    private static String PARAMETER_NAME = "files";
    private static String SUB_PARAMETER_NAME = "name";
    private static String SUB_PARAMETER_FOLDER = "folder";
    /**
     * The key is the package file name and the value is the folder name from getFileFolder; adding
     * a name twice keeps only the last folder.
     */
    private HashMap<String, String> m_packagesFolders = new HashMap<String, String>();

    public DormantPackages()
    {
    }

    public DormantPackages( Parameters parameters ) throws PssInternalException
    {
        // Without a "files" parameter the map stays empty, so handlePackagesVersions later finds
        // nothing to update.
        ComplexParameter files = (ComplexParameter)parameters.getParameter( PARAMETER_NAME, false );
        if ( files == null )
        {
            return;
        }
        for ( ComplexSubParameter sub : files.getSubParameters() )
        {
            String name = sub.getAttributeValue( SUB_PARAMETER_NAME, true );
            String folder = sub.getAttributeValue( SUB_PARAMETER_FOLDER, true );
            m_packagesFolders.put( name, folder );
        }
    }

    public ComplexParameter toParameter() throws PssInternalException
    {
        ComplexParameter files = new com.sydalia.infra.parameters.complex.ComplexParameter( PARAMETER_NAME, "" );
        // HashMap iteration order is unspecified, so the order of sub-parameters in the written
        // file is too.
        for ( String name : m_packagesFolders.keySet() )
        {
            String folder = m_packagesFolders.get( name );
            ComplexSubParameter sub = new com.sydalia.infra.parameters.complex.ComplexSubParameter();
            sub.setAttribute( SUB_PARAMETER_NAME, name );
            sub.setAttribute( SUB_PARAMETER_FOLDER, folder );
            files.addSubParameter( sub );
        }
        return files;
    }

    private String getFileFolder( File file ) throws PssInternalException
    {
        // Only the value from getLastDirectoryName is stored and compared, not the full path.
        return new EnhancedFile( file ).getLastDirectoryName();
    }

    /***
     * Records the folder the given package file was taken from.
     * @param file
     * @throws PssInternalException
     */
    public void addFile( File file ) throws PssInternalException
    {
        m_packagesFolders.put( file.getName(), getFileFolder( file ) );
    }

    /***
     * Transfers and extracts the packages whose folder differs from the one recorded in the template.
     * @param dbServer
     * @throws PssInternalException
     */
    public void handlePackagesVersions( DbServer dbServer ) throws PssInternalException
    {
        LinkedList<String> packagesToUpdate = getPackagesToUpdate( dbServer.getProxy() );
        updateFiles( dbServer, packagesToUpdate );
    }

    private void updateFiles( DbServer dbServer, LinkedList<String> packagesToUpdate ) throws CommunicationException, PssInternalException
    {
        // An empty list returns before the registry setting is read, so the agent is not restarted
        // either.
        if ( packagesToUpdate.size() == 0 )
        {
            return;
        }

        if ( !SetupRegistrySettings.getInstance().getSettingBoolean( "transfer-files" ) )
        {
            return;
        }

        // Changes to packages starting with these prefixes are not applied here; error 17564
        // reports that the template must be recreated.
        if ( containsFile( packagesToUpdate, "psin_ba_" )
            || containsFile( packagesToUpdate, "jre_" ) )
        {
            InfraException e = new InfraException( null, "recreate template" );
            e.setErrorNumber( 17564 );
            e.setParameter( "name", dbServer.getName() );
            throw e;
        }

        FilesHandler filesHandler = new FilesHandler( dbServer );

        DistributionSource distributionSource = DistributionSource.getInstance();
        for ( String packageName : packagesToUpdate )
        {
            // Each package and its ".rsa" companion are sent under their bare names, so "pkg.zip"
            // sends "pkg.zip" and "pkg.zip.rsa", and then the package is extracted as an install.
            File file = distributionSource.getFile( dbServer.getProxy(), packageName, null, true );
            filesHandler.transferFile( file.getPath(), packageName );
            filesHandler.transferFile( file.getPath() + ".rsa", packageName + ".rsa" );
            filesHandler.extractFile( packageName, true, null, FileExtractEventType.INSTALL );
        }
        // The agent restarts once, after all packages have been extracted.
        new BasicAgent( dbServer ).restart();
    }

    /**
     * Prefix test only, so "jre_x.zip" matches "jre_".
     */
    private boolean containsFile( LinkedList<String> packagesToUpdate, String filePrefix )
    {
        for ( String fileName : packagesToUpdate )
        {
            if ( fileName.startsWith( filePrefix ) )
            {
                return true;
            }
        }
        return false;
    }

    private LinkedList<String> getPackagesToUpdate( DbProxy dbProxy ) throws PssInternalException
    {
        LinkedList<String> packagesToUpdate = new LinkedList<String>();

        for ( String basePackageName : m_packagesFolders.keySet() )
        {
            String originalFolder = m_packagesFolders.get( basePackageName );
            // Partial staging files are skipped as keys because checkPartialStaging handles them
            // through their base package.
            if ( DistributionSource.isPartialStaging( basePackageName ) )
            {
                continue;
            }
            addPackageToUpdate( dbProxy, packagesToUpdate, basePackageName, originalFolder );
        }
        return packagesToUpdate;
    }

    private void addPackageToUpdate( DbProxy dbProxy, LinkedList<String> packagesToUpdate, String basePackageName,
        String originalFolder ) throws PssInternalException
    {
        File basePackage = DistributionSource.getInstance().getFile( dbProxy, basePackageName, null, false );
        String newFolder = getFileFolder( basePackage );
        if ( !newFolder.equals( originalFolder ) )
        {
            packagesToUpdate.add( basePackageName );
        }
        // Partial staging files are checked whether or not the base package itself changed.
        checkPartialStaging( dbProxy, packagesToUpdate, basePackageName );
    }

    private void checkPartialStaging( DbProxy dbProxy, LinkedList<String> packagesToUpdate, String basePackageName )
        throws PssInternalException
    {
        LinkedList<File> partialStaging = DistributionSource.getInstance().getPartialStaging( dbProxy, basePackageName );
        for ( File file : partialStaging )
        {
            String newFolder = getFileFolder( file );
            String originalFolder = m_packagesFolders.get( file.getName() );
            // equalsIgnoreNull is used instead of equals because a staging file not recorded in
            // the template has a null original folder.
            if ( !new EnhancedString( newFolder ).equalsIgnoreNull( originalFolder ) )
            {
                packagesToUpdate.add( file.getName() );
            }
        }
    }
}
