/*
 * Installs the SDK component for a tier instance using the TechnologyCodeSdk behind the
 * component's installation code. Install first sends the package script the SDK mode, the instance
 * database server's installation folder and the technology code. It then builds a second input for
 * the action-items script, with "none" for whichever value does not apply. That input carries an
 * ARM library path from the sdk-library-path parameter, or a collection directory read from the
 * registry. Uninstall runs only the action-items script, with the library path for ARM. Edit does
 * nothing.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import org.jdom.Element;

public class InstallerInsightSdk extends InstallerComponent
{
    /**
     * Constructor
     * 
     * @param p_process
     *            the setup process
     * @param p_componentInstallation
     *            the component installation
     * @throws PssInternalException
     *             Internal Exception
     */

    /*
     * Constructor method (non-Javadoc)
     */
    public InstallerInsightSdk(SetupProcess p_process, ComponentInstallation p_componentInstallation)
            throws PssInternalException
    {
        super(p_process, p_componentInstallation);
    }

    /*
     * Edit
     * 
     * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doEdit()
     */
    protected void doEdit() throws PssInternalException
    {
        // nothing to do here
    }

    /*
     * do install (non-Javadoc)
     */
    protected void doInstall() throws PssInternalException
    {
        /* get references */
        SetupProcessTier process = ((SetupProcessTier) getSetupProcess());
        /* setup the parameters for the install script */
        ScriptInput input = new ScriptInput();
        // The technology code is cast to TechnologyCodeSdk; a component whose code is of another
        // type fails here with ClassCastException.
        TechnologyCodeSdk technologyCodeSdk = ((TechnologyCodeSdk) getComponentInstallation().getComponentInstallationType().getInstallationCode().getTechnologyCode());
        input.addLine("sdk_mode", technologyCodeSdk.getSdkTechnololgyType());
        input.addLineWithoutValue(process.getInstanceDbServer().getInstallationFolder());
        // The package script that follows gets false as its last flag for ARM technology and true
        // otherwise, the reverse of isArmTechnology.
        input.addLineWithoutValue(technologyCodeSdk.getCode());

        /* install package in destination folder */
        runScriptOnComponentServer("is-sdk-install", input, true, !technologyCodeSdk.isArmTechnology());

        /* run action items */
        input = getActionItemsScriptInput(process, technologyCodeSdk);
        // Action items run only after the package script returns, and they use their own input
        // from getActionItemsScriptInput.
        runScriptOnComponentServer("is-sdk-install-actions-items", input, true, true);

    }

    /**
     * Builds the action-items input: the mode and install folder, then a source directory and a
     * per-instance library path, one of which stays "none" depending on the SDK type.
     */
    private ScriptInput getActionItemsScriptInput(SetupProcessTier process, TechnologyCodeSdk technologyCodeSdk) throws PssInternalException
    {
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLine("sdk_mode", technologyCodeSdk.getSdkTechnololgyType());
        input.addLineWithoutValue(process.getInstanceDbServer().getInstallationFolder());
        String sdkCollectionDir = "none";
        String sdkArmLib = "none";

        // The type string is compared case-insensitively, so "ARM" also matches; this test is
        // separate from the isArmTechnology check used for the package script.
        if (technologyCodeSdk.getSdkTechnololgyType().equalsIgnoreCase("arm"))
        {
            // For ARM, the library path comes from the sdk-library-path setup parameter.
            sdkArmLib = getParameters().getParameterValue("sdk-library-path", true);
        }
        else
        {
            // Other types take the collection directory registered for their technology code.
            sdkCollectionDir = getSDKCollectionDir(technologyCodeSdk.getCode());
        }
        input.addLine("sdk_source_dir", sdkCollectionDir);
        // The library line is named by the instance path; for example, server s1 and instance i1
        // give /instances/sdk/s1/i1/sdk_dynamic_library.
        input.addLine("/instances/sdk/" + process.getInstanceServerName() + "/" + process.getInstanceName() + "/sdk_dynamic_library", sdkArmLib);
        // The instance path itself is added last, as an unnamed line.
        input.addLineWithoutValue("/instances/sdk/" + process.getInstanceServerName() + "/" + process.getInstanceName());
        return input;
    }

    /**
     * Reads the dir attribute of the registry element for the technology; for example, code abc
     * gives the path registry/external/abc/etd/application/collection.
     */
    private String getSDKCollectionDir(String technologyCode) throws PssInternalException
    {
        String techConfigPath = "registry/external/" + technologyCode + "/etd/application/collection";
        Element collection = QuickRegistry.getTree(techConfigPath);
        return collection.getAttributeValue("dir");

    }

    /**
     * Uninstall runs only the action-items script. Its input repeats the mode, the folder and the
     * library line from install, but has neither the source directory nor the bare instance path
     * line.
     */
    protected void doUninstall() throws PssInternalException
    {
        /* get references */
        SetupProcessTier process = ((SetupProcessTier) getSetupProcess());
        ScriptInput input = new ScriptInput();

        TechnologyCodeSdk technologyCodeSdk = ((TechnologyCodeSdk) getComponentInstallation().getComponentInstallationType().getInstallationCode().getTechnologyCode());

        input.addLine("sdk_mode", technologyCodeSdk.getSdkTechnololgyType());
        input.addLineWithoutValue(process.getInstanceDbServer().getInstallationFolder());
        String armLib = "none";
        // This is the same case-insensitive ARM test as in getActionItemsScriptInput, so non-ARM
        // types send "none" as the library.
        if (technologyCodeSdk.getSdkTechnololgyType().equalsIgnoreCase("arm"))
        {
            armLib = getParameters().getParameterValue("sdk-library-path", true);
        }
        input.addLine("/instances/sdk/" + process.getInstanceServerName() + "/" + process.getInstanceName() + "/sdk_dynamic_library", armLib);
        runScriptOnComponentServer("is-sdk-uninstall-action-items", input, true, true);

    }

    /*
     * Priority (non-Javadoc)
     */
    protected InstallerPriority getPriority() throws PssInternalException
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

    protected int getTimeEstimationEdit() throws PssInternalException
    {
        // Edit reports the install estimate of 10.
        return getTimeEstimationInstall();
    }

    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 10;
    }

    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 5;
    }
}
