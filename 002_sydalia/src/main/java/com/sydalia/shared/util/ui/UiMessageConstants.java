/*
 * Resolves UI text constants, and the product code that owns each one, for one language, caching
 * them per language in static tables that every instance shares. The first lookup for a language
 * calls loadConstants, which fills a fresh table from XML resource files on disk or, in the server
 * JVM, from a get-ui-resources request whose reply has the resources/consts/product shape that
 * toXml produces. Lookups use "t" plus the lowercased code as the key, and the returned text
 * passes through expandConsts, which replaces #name# references with other constants.
 * setConstantOnLocalProxy writes an override into a product file's updates section and into the
 * caches, and getUpdatesResources reads those sections back.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

public class UiMessageConstants {

	
	public static final String GUI_I3_PATH = "./products/gui/website/webapps/i3/";
	public static final String GUI_SHARED_FILES_PATH = GUI_I3_PATH+"Shared/resource/";
	public static final String GUI_ADMIN_FILES_PATH = GUI_I3_PATH+"Admin/language/";
	
	private static final String PRODUCT_FILE_PREFIX = "ServerError_";
	public static final String SDK_FILE_PREFIX = "resSDK";
	public static final String RESOURCE_INCLUDE_PREFIX = "##RESOURCE";
	public static final String RESOURCE_INCLUDE_SUFFIX = "##";

	public static final String UPDATES_SECTION = "added-updates-resources";
	
	public static final String SERVER = "/server/";
	
	private static final String RESOURCES = "resources";
	private static final String CONSTS = "consts";
	private static final String PRODUCT = "product";

	/**
	 * Maps a language's toString() to its constants table; clearCache swaps in a whole new map,
	 * and volatile lets other threads see the new reference.
	 */
	private static volatile Hashtable<String, Hashtable<String, String>> m_languages = new Hashtable<String, Hashtable<String, String>>();

	/**
	 * Maps a resource key to its product code and is shared by all languages; the loaders and
	 * setConstantOnLocalProxy add to it, and clearCache leaves it as it is.
	 */
	private static volatile Hashtable<String, String> m_productResources = new Hashtable<String, String>();

	private UiLanguage m_language;

	public UiMessageConstants(UiLanguage userLanguage)
			throws PssInternalException {

		if (userLanguage == null) {
			throw new InfraException(null, "language is null");
		}

		m_language = userLanguage;
	}

	public UiMessageConstants() {
		m_language = UiLanguage.DEFAULT;
	}

	//TODO why 2 characters?
	public String getProduct(String code) throws PssInternalException {
		// Loading comes first because loading is what fills the product map; the code is looked up
		// exactly as given, while the loaders store lowercased element names.
		loadConstants();
		return m_productResources.get(code);
	}

	public String getConstantNotSafe(String code) throws PssInternalException {
		return getConstantNotSafe(code, new UiTranslations());
	}

	private String getConstantNotSafe(String code,
			UiTranslations uiTranslations) throws PssInternalException {
		Hashtable<String, String> constants = loadConstants();
		// Keys carry the "t" prefix found on resource element names, so code "AB12" reads key
		// "tab12"; a missing key gives null, which expandConsts passes through unchanged.
		String text = constants.get("t" + EnhancedString.lower(code));
		text = expandConsts(text, uiTranslations);
		return text;		
	}

	public void setConstantInMemory(String code, String text)
			throws PssInternalException {
			Hashtable<String, String> constants = loadConstants();
			// Changes only this language's cached table, not the files or other languages, and
			// clearCache discards the change.
			constants.put("t"+ EnhancedString.lower(code), text);
			
	}
//TODO: move this to resource update
	public void setConstantOnProxy(DbProxy dbProxy, String productCode, String code, String text) throws PssInternalException {
		new ResourceUpdater(code,text,m_language.getCode(),productCode).sendToProxy(dbProxy);
	}

	public void setConstantOnLocalProxy(String productCode, String code, String text) throws PssInternalException {

		
		// For example, product "ab" targets ServerError_AB.xml in the language's server folder.
		String path= GUI_SHARED_FILES_PATH+m_language.toString()+SERVER+PRODUCT_FILE_PREFIX+EnhancedString.upper(productCode)+".xml";
		
		if (!new File(path).canWrite()){
			new EnhancedFile(path).makeWritableDefault(); //TODO: what about file permissions ?
		}
		
		Element main = new XmlBuilder(path).getRoot();

		Element updates = main.getChild(UPDATES_SECTION);
		if (updates == null) {
			updates = new Element(UPDATES_SECTION);
			main.addContent(updates);
		}

		// Removing before adding keeps one override per code; the element name keeps the code's
		// case, while the in-memory key is lowercased.
		updates.removeChildren("t" + code);
		updates.addContent(new Element("t" + code).setText(text));

		// The file is written before the caches change, so an exception while printing leaves
		// memory as it was.
		new XmlPrinter(main).print(path);

		setConstantInMemory(code, text);
		m_productResources.put(EnhancedString.lower(code),  productCode);

		
	}

	public ProductsResources getUpdatesResources() throws PssInternalException{

		ProductsResources productsResources=new ProductsResources();
		
		// listFiles returns null when the folder is missing, which leaves no updates. This path
		// uses toString(), as the loaders do.
		File[] productFiles = new File(GUI_SHARED_FILES_PATH+"/"+m_language.toString()+SERVER).listFiles();
		if (productFiles == null) {
			return productsResources;
		}
		for (File productFile : productFiles) {
			addUpdatesResources(productsResources, productFile);
		}
		
		return productsResources;

	}

	private void addUpdatesResources(ProductsResources productsResources, File productFile) throws PssInternalException {
		
		Element updates=new XmlBuilder(productFile).getRoot().getChild(UPDATES_SECTION);
		
		if(updates==null){
			return;
		}
		
		for (Object child:updates.getChildren()) {
			Element childXml=(Element)child;
			// The product code is the two characters after "ServerError_", so ServerError_AB.xml
			// gives "AB".
			String productCode=productFile.getName().substring(PRODUCT_FILE_PREFIX.length(), PRODUCT_FILE_PREFIX.length()+2);
			
			productsResources.add(productCode, childXml.getName(), childXml.getText());
		}
		
	}

	public String getConstant(String code) {

		try {
			String constant = getConstantNotSafe(code);
			if (constant != null) {
				return constant;
			}
		} catch (Exception e) {
		}
		// A missing constant and any exception during loading or expansion both give "_" plus the
		// code, so callers always receive a non-null string.
		return "_" + code;
	}

	private Hashtable<String, String> loadConstants() throws PssInternalException {

		Hashtable<String, String> constants = m_languages.get(m_language.toString());
		
		// Each language is loaded at most once per cache lifetime; two threads that miss at the
		// same moment may both load, and the later put wins.
		if (m_languages.get(m_language.toString()) != null) {
			return constants;
		}
		
		constants = new Hashtable<String, String>();
		
		loadProductFiles(constants);

		// The table is published only after it has been filled, so lookups through m_languages see
		// complete contents.
		m_languages.put(m_language.toString(), constants);

		return constants;
	}

	public static void loadFile(String filePath, Hashtable<String, String> languageConstants, String product, boolean keepFirstChar) throws PssInternalException {

		Element root;
		try {
			root = new XmlBuilder(filePath).getRoot();
		} catch (PssInternalException e) {
			UiLogger.getLogger().warning("1001311", "file not valid", new Object[]{filePath}, e); //TODO: remove the exception
			return;
		}

		addFileContentsToConstants(root, languageConstants, product, keepFirstChar);
	}

	private void loadProductFiles(Hashtable<String, String> languageConstants) throws PssInternalException {
		
		//in the client
		if (I3Time.isThin()) {
			// A thin client reads files under the folder given by the PRECISE_SSL_FOLDER property,
			// a machine that SiteConfigParms flags reads them from the current folder, and any
			// other JVM asks the server.
			String folder= System.getProperty("PRECISE_SSL_FOLDER"); // TODO: check that the client actually use these resources from the site
			loadProductFilesLocal(languageConstants, folder);
			return ;
		}

		//in the main
		if (new SiteConfigParms().isI3fpMachine()) {
			loadProductFilesLocal(languageConstants, EnhancedFile.getCurrentFolder());
			return;
		}
		
		//in the jvm
		loadProductFilesRequest(languageConstants);
	}

	private void loadProductFilesRequest(Hashtable<String, String> languageConstants)
			throws PssInternalException {

		Requestor requestor = new Requestor("in-server-security-handler");
		Element data = new Element("dummy");
		data.addContent(m_language.toXml());
		requestor.addRequest("get-ui-resources", data);
		requestor.sendRequests();
		Element resources = requestor.getFirstResponse();
		// The reply mirrors toXml: consts entries go into the language table under their element
		// names, and product entries go into the shared product map.
		resources = XmlUtility.getChildMandatory(resources, RESOURCES);

		Element consts = XmlUtility.getChildMandatory(resources, CONSTS);
		for (Element resource : XmlUtility.getChildren(consts)) {
			languageConstants.put(resource.getName(), resource.getText());
		}

		Element product = XmlUtility.getChildMandatory(resources, PRODUCT);
		for (Element resource : XmlUtility.getChildren(product)) {
			m_productResources.put(resource.getName(), resource.getText());
		}
	}

	private void loadProductFilesLocal(Hashtable<String, String> languageConstants, String folder) throws PssInternalException {

		String filesPath = folder+"/"+GUI_SHARED_FILES_PATH + m_language.toString()+SERVER;
		loadFiles(filesPath, PRODUCT_FILE_PREFIX, languageConstants);
		
		// SDK files come from the Admin language folder; they do not start with "ServerError_", so
		// they get no product code.
		filesPath = GUI_ADMIN_FILES_PATH + m_language.toString()+"/";
		loadFiles(filesPath, UiMessageConstants.SDK_FILE_PREFIX, languageConstants);
		
	}

	private void loadFiles(String filesPath, String filePrefix, Hashtable<String, String> languageConstants) throws PssInternalException {

		File[] files = new File(filesPath).listFiles();
		if (files == null) { // GUI folder was not found
			return;
		}

		for (File file : files) {

			String fileName = file.getName();
			
			if (!fileName.startsWith(filePrefix)){ 
				continue;
			}
			
			if (!fileName.endsWith(".xml")){ 
				continue;
			}

			String product = null;
			// Only ServerError_ files carry a product code, taken as the two characters after the
			// prefix.
			if (fileName.startsWith(PRODUCT_FILE_PREFIX)) {
				product = fileName.substring(PRODUCT_FILE_PREFIX.length());
				product = product.substring(0, 2);
			}

			// keepFirstChar is true, so the leading "t" of each element name stays part of the
			// key.
			loadFile(filesPath + fileName, languageConstants, product, true);
		}
	}

	private static void addFileContentsToConstants(Element fileContents, Hashtable<String, String> languageConstants, String product, boolean keepFirstChar) {

		// Only leaf elements become entries, and groups are walked depth-first, so a later leaf
		// with the same lowercased name overwrites an earlier one, across files as well.
		if (fileContents.getChildren().size() > 0) {
			Iterator<?> resourcesIterator = fileContents.getChildren().iterator();

			while (resourcesIterator.hasNext()) {
				Element child = (Element) resourcesIterator.next();
				addFileContentsToConstants(child, languageConstants, product, keepFirstChar);
			}
		} else {
			String id = fileContents.getName();
			if (!keepFirstChar) {
				// With keepFirstChar false the first character of the element name is dropped
				// before the name is lowercased.
				id = id.substring(1);
			}
			String text = fileContents.getText();
			languageConstants.put(EnhancedString.lower(id), text);

			if (product != null) {
				m_productResources.put(EnhancedString.lower(id), product);
			}
		}
	}

	public static void clearCache() {
		m_languages = new Hashtable<String, Hashtable<String, String>>();
		
		GuiOnlyPwAdminResource.clearCache();
	}

	
	public String expandConsts(String text) throws PssInternalException{
		return expandConsts(text, new UiTranslations());
	}

	
	private String expandConsts(String text, UiTranslations uiTranslations) throws PssInternalException{

		if (text==null){
			return text;
		}

		// After a replacement the scan resumes inside the inserted value, so references within
		// that value are expanded too. Example: with "tname" = "World", "Hi #name#!" becomes "Hi
		// World!".
		for (int position=0;position<text.length();position++){

			if (text.charAt(position)=='#'){
				text = translateConst(text, position, uiTranslations);
			}
		}
		return text;
	}

	//TODO use an enhanced string method
	private String translateConst(String text, int startPosition, UiTranslations uiTranslations) throws PssInternalException {
		
		// One UiTranslations instance is shared by every nested lookup of a single expandConsts
		// call; once it refuses another translation, the text is returned unchanged.
		if(!uiTranslations.anotherTranslation()){
			return text;
		}
		
		int endPosition=text.indexOf("#", startPosition+1);
		
		// A "#" with no closing "#" leaves the text unchanged.
		if (endPosition==-1){
			return text;
		}
		
		// getConstantNotSafe adds "t" and lowercases the name, so "#Name#" reads key "tname".
		String constName=text.substring(startPosition+1, endPosition);

		UiMessageConstants messageConstants=new UiMessageConstants(m_language);
		String constValue=messageConstants.getConstantNotSafe(constName, uiTranslations);

		if (constValue==null){
			// An unknown name leaves "#...#" in place, and the scan then treats the closing "#" as
			// a new start.
			return text;
		}
		
		String prefix=text.substring(0, startPosition);
		String suffix=text.substring(endPosition+1);
		String result=prefix+constValue+suffix;
		
		return result;
	}

	public Element toXml() throws PssInternalException {
		
		// Produces the resources/consts/product tree that loadProductFilesRequest reads on the
		// requesting side.
		Hashtable<String, String> constants = loadConstants();
		Element resources = new Element(RESOURCES);
		
		Element consts = new Element(CONSTS);
		resources.addContent(consts);
		for (String key : constants.keySet()) {
			String value = constants.get(key);
			consts.addContent(new Element(key).setText(value));
		}
		
		Element product = new Element(PRODUCT);
		resources.addContent(product);
		for (String key : m_productResources.keySet()) {
			String value = m_productResources.get(key);
			product.addContent(new Element(key).setText(value));
		}
		
		return resources;
	}

}
