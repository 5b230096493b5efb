/*
 * Registers the Insight product with the setup framework by naming its product code, its fixed
 * technologies, installation codes and component installation types, and by extending those lists
 * with SDK technologies read from the product database. getComponentsInstallationsTypes and
 * getTechnologies each build a fresh collection from the shared static instances. When
 * m_loadSdkTechnologies is set, they then append the SDK entries that getSdkTechnologies derives
 * from the database. getSdkComponentInstallationType later finds one of those SDK types again
 * through the process-wide RegisteredProducts registry, keyed by this product code and an SDK
 * installation code.
 */
package com.sydalia.insight.setup.components;

import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.components.types.TechnologyCodeSmartLink;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightFocal;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightMq;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightNetwork;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightOa;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightOs;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightRemoteCollector;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightSdk;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightTuxedo;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeVmCollector;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeVmwareCollector;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightMq;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightNetwork;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightOa;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightOs;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightRemoteCollector;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightSdk;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightTuxedo;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightVm;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightVmwareCollector;
import com.sydalia.insight.setup.components.types.ProductCodeInsight;
import com.sydalia.insight.setup.components.types.TechnologyCodeMq;
import com.sydalia.insight.setup.components.types.TechnologyCodeOs;
import com.sydalia.insight.setup.components.types.TechnologyCodeOther;
import com.sydalia.insight.setup.components.types.TechnologyCodeTuxedo;
import com.sydalia.insight.setup.components.types.TechnologyCodeVc;
import com.sydalia.insight.setup.components.types.TechnologyCodeVm;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOa;
import com.sydalia.shared.util.exception.PssInternalException;

public class RegisteredProductInsight extends RegisteredProduct
{
	/**
	 * Static switch read by both getComponentsInstallationsTypes and getTechnologies; when false,
	 * neither method reaches the database and only the fixed Insight entries are returned. Being
	 * static, it applies to every instance of this class at once.
	 */
	public static boolean m_loadSdkTechnologies = true;

	/**
	 * Shared product code returned by getProductCode and used as the product key when the SDK type
	 * is looked up in the registry.
	 */
	public static final ProductCode PRODUCT_CODE = new ProductCodeInsight();

	/**
	 * Fixed technology codes; getTechnologies adds all eight of them, in this order, ahead of any
	 * SDK technologies.
	 */
	public static final TechnologyCodeMq TECHNOLOGY_MQ = new TechnologyCodeMq();
	public static final TechnologyCodeOs TECHNOLOGY_OS = new TechnologyCodeOs();
	public static final TechnologyCodeSmartLink TECHNOLOGY_SMARTLINK = new TechnologyCodeSmartLink();
	public static final TechnologyCodeOther TECHNOLOGY_OTHER = new TechnologyCodeOther();
	public static final TechnologyCodeTuxedo TECHNOLOGY_TUXEDO = new TechnologyCodeTuxedo();
	public static final TechnologyCodeOa TECHNOLOGY_OA = new TechnologyCodeOa();
	public static final TechnologyCodeVc TECHNOLOGY_VC = new TechnologyCodeVc();
	public static final TechnologyCodeVm TECHNOLOGY_VM = new TechnologyCodeVm();

	/**
	 * Installation codes for the fixed Insight components, kept as shared constants; SDK
	 * installation codes are not held here but are built per technology code string.
	 */
	public static final InstallationCodeInsightNetwork INSTALLATION_NETWORK =
		new InstallationCodeInsightNetwork();
	public static final InstallationCodeInsightOa INSTALLATION_OA =
		new InstallationCodeInsightOa();
	public static final InstallationCodeInsightOs INSTALLATION_OS =
		new InstallationCodeInsightOs();
	public static final InstallationCodeInsightTuxedo INSTALLATION_TUXEDO =
		new InstallationCodeInsightTuxedo();
	public static final InstallationCodeInsightMq INSTALLATION_MQ =
		new InstallationCodeInsightMq();
	public static final InstallationCodeInsightVmwareCollector INSTALLATION_VMWARE_CENTER =
		new InstallationCodeInsightVmwareCollector();
	public static final InstallationCodeInsightVm INSTALLATION_VM =
		new InstallationCodeInsightVm();

	public static final InstallationCodeInsightRemoteCollector INSTALLATION_REMOTE =
		new InstallationCodeInsightRemoteCollector();

	/**
	 * Component installation types for the fixed components; getComponentsInstallationsTypes adds
	 * all nine of these same instances on every call.
	 */
	public static final ComponentInstallationTypeInsightFocal TYPE_FOCAL =
		new ComponentInstallationTypeInsightFocal();
	public static final ComponentInstallationTypeInsightNetwork TYPE_NETWORK =
		new ComponentInstallationTypeInsightNetwork();
	public static final ComponentInstallationTypeInsightTuxedo TYPE_TUXEDO =
		new ComponentInstallationTypeInsightTuxedo();
	public static final ComponentInstallationTypeInsightOs TYPE_OS =
		new ComponentInstallationTypeInsightOs();
	public static final ComponentInstallationTypeInsightMq TYPE_MQ =
		new ComponentInstallationTypeInsightMq();
	public static final ComponentInstallationTypeInsightOa TYPE_OA =
		new ComponentInstallationTypeInsightOa();
	public static final ComponentInstallationTypeVmwareCollector TYPE_VMWARE =
		new ComponentInstallationTypeVmwareCollector();
	public static final ComponentInstallationTypeVmCollector TYPE_VM =
		new ComponentInstallationTypeVmCollector();
	public static final ComponentInstallationTypeInsightRemoteCollector TYPE_REMOTE =
		new ComponentInstallationTypeInsightRemoteCollector();

	/**
	 * Builds an InstallationCodeInsightSdk from the technology's code string and asks the global
	 * registry for the type stored under the Insight product code. The cast requires that entry to
	 * be a ComponentInstallationTypeInsightSdk, which is what getSdkComponentInstallationTypes
	 * creates for the same code string.
	 */
	public static ComponentInstallationTypeInsightSdk getSdkComponentInstallationType
			(TechnologyCode sdkTechnology)
		throws PssInternalException
	{
		InstallationCode installationCode = new InstallationCodeInsightSdk
			(sdkTechnology.getCode());
		RegisteredProducts registry = RegisteredProducts.getInstance();
		ComponentInstallationTypes installationTypes = registry.getTypes();
		boolean isRequired = true;
		return (ComponentInstallationTypeInsightSdk)installationTypes.
			getType(PRODUCT_CODE,installationCode,isRequired);
	}

	/**
	 * Loads every technology row and returns one SDK technology code per row whose getI3Based
	 * value is "SD", in the order the rows are iterated. When the database manager is not ready,
	 * it returns an empty collection without querying.
	 */
	public static TechnologiesCodes getSdkTechnologies()
		throws PssInternalException
	{
		TechnologiesCodes codes = new TechnologiesCodes();
		// Lets setup run before the product database is available; callers then get no SDK
		// technologies and therefore no SDK installation types.
		if (!PmdbManager.getInstance().isReady())
		{
			return codes;
		}
		DbTechnologies technologies = DbTechnologies.loadAll();
		for (DbTechnology dbTechnology : technologies)
		{
			// Only rows marked exactly "SD" count as SDK technologies; the comparison is
			// case-sensitive, and every other row is skipped.
			if (!dbTechnology.getI3Based().equals("SD"))
			{
				continue;
			}
			String sdkTechCode = dbTechnology.getCode();
			TechnologyCodeSdk techCode = new TechnologyCodeSdk(sdkTechCode);
			codes.add(techCode);
		}
		return codes;
	}

	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	/**
	 * The collection is new on each call, though the fixed type objects in it are the shared
	 * static instances; fixed types come first, followed by one SDK type per SDK technology row.
	 */
	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes()
		throws PssInternalException
	{
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		types.addType(TYPE_FOCAL);
		types.addType(TYPE_TUXEDO);
		types.addType(TYPE_NETWORK);
		types.addType(TYPE_OS);
		types.addType(TYPE_MQ);
		types.addType(TYPE_OA);
		types.addType(TYPE_VMWARE);
		types.addType(TYPE_REMOTE);
		types.addType(TYPE_VM);
		// Example: with two "SD" rows in a ready database the result holds 11 types; with the flag
		// off or the database not ready it holds 9.
		if (m_loadSdkTechnologies)
		{
			types.addTypes(getSdkComponentInstallationTypes());
		}
		return types;
	}

	/**
	 * Creates one new SDK installation type per code from getSdkTechnologies, each keyed by an
	 * InstallationCodeInsightSdk built from the technology's code string. That is the same key
	 * getSdkComponentInstallationType rebuilds to find the type in the registry.
	 */
	private static ComponentInstallationTypes getSdkComponentInstallationTypes()
		throws PssInternalException
	{
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		TechnologiesCodes techCodes = getSdkTechnologies();
		for (TechnologyCode code : techCodes.getAll())
		{
			InstallationCodeInsightSdk installationCode =
				new InstallationCodeInsightSdk(code.getCode());
			ComponentInstallationTypeInsightSdk type =
				new ComponentInstallationTypeInsightSdk(installationCode);
			types.addType(type);
		}
		return types;
	}

	/**
	 * Returns a new handler on each call rather than a shared one.
	 */
	@Override
	public ProductSetupHandler getSetupHandler()
	{
		return new ProductSetupHandlerInsight();
	}

	/**
	 * Same shape as getComponentsInstallationsTypes: eight fixed codes, then the SDK codes, which
	 * are added only when m_loadSdkTechnologies is true and are empty while the database is not
	 * ready.
	 */
	@Override
	public TechnologiesCodes getTechnologies()
		throws PssInternalException
	{
		TechnologiesCodes codes = new TechnologiesCodes();
		codes.add(TECHNOLOGY_MQ);
		codes.add(TECHNOLOGY_OS);
		codes.add(TECHNOLOGY_SMARTLINK);
		codes.add(TECHNOLOGY_OTHER);
		codes.add(TECHNOLOGY_TUXEDO);
		codes.add(TECHNOLOGY_OA);
		codes.add(TECHNOLOGY_VC);
		codes.add(TECHNOLOGY_VM);
		if (m_loadSdkTechnologies)
		{
			codes.add(getSdkTechnologies());
		}
		return codes;
	}
}
