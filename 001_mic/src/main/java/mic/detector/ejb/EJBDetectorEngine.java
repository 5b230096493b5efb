package mic.detector.ejb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import mic.detector.Detector;
import mic.detector.DetectorException;
import mic.detector.utils.ArchiveUtils;
import mic.detector.utils.DetectUtils;
import mic.detector.utils.DetectorProperties;
import mic.detector.utils.EARReader;
import mic.detector.utils.Zipper;
import mic.detector.vendor.ext.GenericAppServerSupport;

/**
  * The construction of this class invokes EJB Detector engine.
  * The engine will search for EJB components in all classpath entries, including
  * search list provided by user, and also in vendor specific locations.
*/
public class EJBDetectorEngine extends Detector implements IEJBInformer
{
	private Hashtable ejbpath_to_beans_table;
	private Hashtable name_to_bean_table;

	private Hashtable vname_to_bean_table;
	private Hashtable entry_to_domain_name;

	private Hashtable already_checked_entries;

	private int number_of_beans;

	public static Hashtable message_driven_beans = new Hashtable();

	/**
	 * Domain names are loaded before any entry is checked, because addBean copies the domain from
	 * entry_to_domain_name when a bean is registered.
	 */
	public EJBDetectorEngine()
	{
		// hash table of <ejb-path, beans_hash_table>
		ejbpath_to_beans_table = new Hashtable();

		// hash table of <bean-name, Bean-object>
		name_to_bean_table = new Hashtable();

		// hash table of <vname, Bean-object>
		vname_to_bean_table = new Hashtable();

		// hash table of <entry-path, vendor-domain-name>
		entry_to_domain_name = new Hashtable();

		already_checked_entries = new Hashtable();

		number_of_beans = 0;

		try
		{
			// Get all EJB components known to the service provider
			Vector classpath_ejbs = getServiceProvider().getAllEJBComponents();

			// Get vendor specific domain names information
			getBeansDomain();

			// looks for the ejb-jar.xml file with respect to category of the entry.
			for(int i=0; classpath_ejbs!=null && i<classpath_ejbs.size(); ++i)
        		checkEntry((String)classpath_ejbs.elementAt(i));

        	// looks for ejb-jar.xml in user search list
        	lookupUserSearchList();

        	printEJBsTable();
		}
		catch(Exception e)
		{
			System.out.println("EJBDetectorEngine.<init> e=" + e);
			e.printStackTrace();
		}
	}

	public void lookupUserSearchList(String source_path)
	{
		Vector components = getServiceProvider().getAllEJBComponents(source_path);

		if(components==null)
			return;

		for(int i=0; components!=null && i<components.size(); ++i)
        	checkEntry((String)components.elementAt(i));
	}

    public void lookupUserSearchList()
    {
    	if(Detector.user_search_list == null)
    		return;

    	StringTokenizer st = new StringTokenizer(Detector.user_search_list, File.pathSeparator);
		for (int c=0; st.hasMoreTokens(); c++)
		{
			String entry = st.nextToken();
			// When there is no home directory the batch lookup is skipped and only the entry
			// itself is checked.
			File file = new File(entry);

			// if the user search path is not the home directory, do a batch lookup for all EJBs.
			if(getServiceProvider().getHomeDir() != null
				&& file.compareTo(new File(getServiceProvider().getHomeDir())) != 0)
        			lookupUserSearchList(entry);

        	// but also check if the search path is ejb jar or dir containing only ejbs
        	checkEntry(entry);
		}
    }

    public IEJBServiceProvider getServiceProvider()
    {
    	return (IEJBServiceProvider)Detector.vendor_support;
    }

	/**
	 * Entries are deduplicated by absolute path, so the same archive reached from the provider,
	 * the user list and a directory scan is checked only once; missing and ignored entries are not
	 * recorded.
	 */
	public void checkEntry(String entry)
	{
		entry = entry.trim();
		File entry_file = new File(entry);
		String canonical_path = entry_file.getAbsolutePath();

		if(!entry_file.exists())
		{
			System.out.println("Warning: File or directory does not exist: " + entry);
			return;
		}

		if(ignoreArchive(entry))
			return;

		// The mark is set before the home directory test, so a home directory skipped once is
		// never revisited.
		if(already_checked_entries.get(canonical_path) != null)
			return;

		already_checked_entries.put(canonical_path, canonical_path);

		// make sure that this entry is not the home directory
		String home_dir = getServiceProvider().getHomeDir();
		// The home directory is skipped only when the text matches exactly; the generic provider
		// is exempt and scans it.
		if(home_dir != null && home_dir.equals(entry) == true && !(getServiceProvider() instanceof GenericAppServerSupport))
			return;

		if(DetectorProperties.DEBUG_DETECTOR)
			System.out.println("Checking Entry: " + entry + " ...");

		Detector.detect_cloader.addSource(entry);

		// Despite the name this is true for directories, so a directory named *.jar falls through
		// to the EAR or directory branches.
		boolean is_file = entry_file.isDirectory();
		String lower_case_entry = entry.toLowerCase();

		// check if the entry is Jar file
		if(is_file==false && (lower_case_entry.endsWith(".zip") || lower_case_entry.endsWith(".jar")))
			checkEJBArchive(entry);
		else if(lower_case_entry.endsWith(".ear"))	// Enterprise Archive
			checkEJBEAR(entry, is_file);
		else if(is_file)	// It is a directory
			checkEJBPath(entry);
		else
			System.out.println("Unknown archive/directory format. Ignoring ..." + entry);
	}

	private void checkEJBArchive(String entry)
	{
		try
		{
			if(ArchiveUtils.isEntryExist(entry, "META-INF/ejb-jar.xml"))
				checkXMLDD(entry, false);
			else if(ArchiveUtils.isManifestExist(entry))
				checkSerDD(entry, false);
			else if(DetectorProperties.DEBUG_DETECTOR)
				System.out.println(" - Do not contain 'META-INF/ejb-jar.xml' or Manifest file for looking .ser files.");
		}
		catch(Exception e)
		{
			System.out.println("checkEJBArchive: e="+e);
			// check that the XML library is installed in Classpath
			if(e instanceof NullPointerException)
				System.out.println("Check that xerces.jar is in Classpath!");
			e.printStackTrace();
		}
	}

	private void checkEJBPath(String entry)
	{
		// check if the path contains the dd META-INF\ejb-jar.xml
		// meaning that it is part of an expanded ejb-jar.
		if(DetectUtils.isPathExistInDir(entry, "META-INF" + File.separator + "ejb-jar.xml"))
			checkXMLDD(entry, true);
		// or if it contains the META-INF\Manifest.mf listing *.ser file(s)
		else if(DetectUtils.isPathExistInDir(entry, "META-INF" + File.separator + "Manifest.mf"))
			checkSerDD(entry, true);
		else if(DetectUtils.isPathExistInDir(entry, "META-INF" + File.separator + "application.xml"))
			checkEJBEAR(entry, true);
		else				// try to check for EJBs inside the dir
			lookupAllEJBsInDir(entry);
	}

	private void checkXMLDD(String source, boolean is_dir)
	{
		try
		{
			InputStream is = null;

			if(!is_dir)
			{
				is = ArchiveUtils.getInputStream(source, "META-INF/ejb-jar.xml");
				if(is == null)
					return;
			}
			else
			{
				String ddPath = source + File.separator + "META-INF" + File.separator;
				File file = new File(ddPath + "ejb-jar.xml");
				is = new FileInputStream(file);
			}

			// extract the bean(s) information: ejb-class, home, remote
			Vector beans = XMLDD.parseEJBDescriptor(is);
			if(beans == null)
				return;

			// register each bean that was not found yet
			for(int j=0; j < beans.size(); ++j)
			{
				Bean bean = (Bean)beans.elementAt(j);

				// check if the bean is already found
				if(name_to_bean_table.get(bean.m_bean_name) != null)
					continue;

				addBean(source, bean);

				// find the bean byte-code, copy it to a an archive, and use it as a source for this Bean.
				if(is_dir == true)
					jarEJBDir(bean);
			}

			// Outside unit-test mode, JNDI names from a plain ejb-jar are not applied here; EARs
			// always apply them.
			if(Detector.UNITEST_MODE == true)
				updateJNDINames(source);
		}
		catch(Exception ex)
		{
			System.out.println("EJBDetectorEngine.checkXMLDD: Exception while reading: " + source);
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	private void checkSerDD(String source, boolean is_dir)
	{
		InputStreamReader reader = null;

		try
		{
			if(!is_dir)
			{
				InputStream is = ArchiveUtils.getManifestInputStream(source);
				reader = new InputStreamReader(is);
			}
			else
			{
				String ddPath = source + File.separator + "META-INF" + File.separator + "Manifest.mf";
				File file = new File(ddPath);
				reader = new FileReader(file);
			}
		}
		catch(Exception ex)
		{
			System.out.println("EJBDetectorEngine.checkSerDD: Exception while reading: " + source);
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			return;
		}

		// check all entries only ones ended with ".ser"
		Vector ser_names = DetectUtils.grep(reader, ".ser", false);
		for(int i=0; i < ser_names.size(); ++i)
		{
			String name = (String)ser_names.elementAt(i);
			// Assumes each grep hit starts with the six characters "Name: ", e.g. "Name: a/B.ser"
			// becomes "a/B.ser".
			name = name.substring(6);				// trim the "Name: " parts
			// Slashes become the platform separator for directory use, and are turned back into
			// '/' when reading from an archive.
			name = name.replace('/', File.separatorChar);	// replace file separator for UNIX

			Bean bean = null;

			if(!is_dir)
				bean = SerDD.parse(ArchiveUtils.getInputStream(source, name.replace('\\','/')));

			else
			{
				name = source + File.separator + name;
				bean = SerDD.parse(new File(name));
			}

			if(bean == null)
				continue;

			if(name_to_bean_table.get(bean.m_bean_name) != null)
				continue;

			addBean(source, bean);

			// find the bean byte-code, copy it to a an archive, and use it as an entry for this Bean.
			if(is_dir == true)
				jarEJBDir(bean);
		}
	}

	private void checkEJBEAR(String ear_path, boolean is_dir)
	{
		EARReader earReader = new EARReader(ear_path);
		Vector entry_names = earReader.getBeans();

		if(entry_names == null || entry_names.size() == 0)
		{
			if(DetectorProperties.DEBUG_DETECTOR)
				System.out.println("No EJBs found in EAR file.");
			return;
		}

		if(is_dir)		// contains ejb jars only (extracted version)
		{
			for(Enumeration e = entry_names.elements(); e.hasMoreElements();)
			{
				String ejb_jar_name = (String)e.nextElement();
				ejb_jar_name = ejb_jar_name.replace('\\', File.separatorChar);

				String ejb_path = ear_path + File.separator + ejb_jar_name;

				// The EAR's application name is passed down to each contained jar path so that
				// beans found there inherit it.
				String domain_name = (String)entry_to_domain_name.get(ear_path);
				if(domain_name != null)
					entry_to_domain_name.put(ejb_path, domain_name);

				checkEntry(ejb_path);
			}
		}
		else
		{
			if(!checkEJBsFromEAR(ear_path, entry_names))
				return;
		}

		updateJNDINames(ear_path);
	}

	private boolean checkEJBsFromEAR(String entry, Vector ejb_paths)
	{
		File entry_file = new File(entry);

		// The temp dir sits two levels above the EAR, e.g. /x/y/app.ear gives /x/merc_tmp; a
		// failure for one jar is logged and the rest continue.
		String parent_parent_dir = new File(entry_file.getAbsoluteFile().getParent()).getParent();
		String temp_dir_path = parent_parent_dir + File.separator + "merc_tmp";
		File tmp_dir = new File(temp_dir_path);

		if(!tmp_dir.mkdirs() && !tmp_dir.exists())
		{
			System.out.println("EJBDetectorEngine.checkEJBsFromEAR: Failed to create temporary directory: " +
			                   temp_dir_path);
			return false;
		}

		for(int i=0; i<ejb_paths.size(); ++i)
		{
			try
			{
				String path_in_ear = (String)ejb_paths.elementAt(i);
				path_in_ear = path_in_ear.replace('\\', '/');

				int begin = path_in_ear.lastIndexOf('/');
				if(begin == -1) begin = 0;

				// lastIndexOf keeps the leading '/', so the destination becomes temp_dir plus
				// separator plus "/name.jar"; jars with equal names from different folders
				// overwrite each other.
				String ejb_jar_name = path_in_ear.substring(begin);

				String dest_path = temp_dir_path + File.separator + ejb_jar_name;
				File dest_file = new File(dest_path);

				if(DetectorProperties.DEBUG_DETECTOR)
					System.out.println("extracting... " + path_in_ear);

				ArchiveUtils.extractEntry(entry_file, path_in_ear, dest_file);

				String domain_name = (String)entry_to_domain_name.get(entry);
				if(domain_name != null)
					entry_to_domain_name.put(dest_path, domain_name);

				checkEJBArchive(dest_path);
			}
			catch(Exception e)
			{
				System.out.println("EJBDetectorEngine.checkEJBsFromEAR: exception occued when extracting " +entry);
				e.printStackTrace();
			}
		}

		return true;
	}

    /**
     * Keys are trimmed before every lookup; message-driven beans are skipped because they have no
     * Bean object.
     */
    private void updateJNDINames(String source)
    {
    	Properties jndis = getServiceProvider().getJNDINames(source);
    	if(jndis==null)
    		return;

    	for(Enumeration e = jndis.keys(); e.hasMoreElements();)
    	{
    		// the bean's name here is its v_name
    		String vname = (String)e.nextElement();

    		// if message_driven_beans contains this bean
    		// then it is a message driven bean, skip it.
    		if(message_driven_beans.get(vname.trim()) != null)
    			continue;

    		String jndi_name = jndis.getProperty(vname.trim());

    		// get the bean to set its JNDI name
    		Bean bean = (Bean)vname_to_bean_table.get(vname.trim());
    		if(bean != null)
    			bean.m_jndi_name = jndi_name;
    		else
    		{
    			System.out.println("EJBDetectorEngine.updateJNDINames: Didn't find matching Bean Object to vname: " + vname);
    		}
    	}
    }

	private void jarEJBDir(Bean bean)
	{
		String temp_dir_path = null;
		String home_dir = getServiceProvider().getHomeDir();
		if(home_dir!=null)
			temp_dir_path = home_dir + File.separator + "merc_tmp";
		else	// use the EJBDir Parent as Temp Dir
		{
			File ejb_dir = new File(bean.m_source);
			temp_dir_path = ejb_dir.getParent() + File.separator + "merc_tmp";
		}

		File tmp_dir = new File(temp_dir_path);
		if(!tmp_dir.mkdirs() && !tmp_dir.exists())
		{
			System.out.println("Detector.jarEJBDir: Failed to create temporary directory: " +
			                   temp_dir_path);
			return;
		}

		// The jar name comes from the class name, e.g. a.b.C gives a_b_C.jar, so the same class
		// always reuses one file.
		String dest_path = temp_dir_path + File.separator + bean.m_bean_name.replace('.','_') + ".jar";

		if(DetectorProperties.DEBUG_DETECTOR)
			System.out.println("creating ... " + dest_path);

		Zipper.zipIt(dest_path, new String[] { bean.m_source });

		// Now use the archive as an entry for this Bean.
		bean.m_source = dest_path;
	}

	// Look in the directory for any entries ending with .jar or .ear
	private void lookupAllEJBsInDir(String dir_path)
	{
		File dir = new File(dir_path);

		if(!dir.exists())
			return;

		// Only direct children ending in .jar or .ear are checked; subdirectories are not
		// descended.
		String [] all_entries_in_dir = dir.list();
		for(int i=0; i < all_entries_in_dir.length; ++i)
		{
			String entry_name = all_entries_in_dir[i];

			// ignore any non-jar/ear entries
			String lower_case_entry = entry_name.toLowerCase();
			if(!lower_case_entry.endsWith(".jar") && !lower_case_entry.endsWith(".ear"))
				continue;

			String entry_path = dir.getPath() + File.separator + entry_name;

			String domain_name = (String)entry_to_domain_name.get(dir_path);
			if(domain_name != null)
				entry_to_domain_name.put(entry_path, domain_name);

			// check for ejb-jar.xml or the Manifest & *.ser files
			checkEntry(entry_path);
		}
	}

	/**
	 * Beans are keyed first by source path, then by class name; number_of_beans counts every call,
	 * so getAllBeanNames sizes its array from it.
	 */
	private void addBean(String source, Bean bean)
	{
		// attach application name to the bean
		String domain_name = (String)entry_to_domain_name.get(source);
		if(domain_name != null)
			bean.m_app_domain = domain_name;

		if(DetectorProperties.DEBUG_DETECTOR)
			System.out.println("Bean=" + bean);

       	// add the bean entry to the ejb-path hash table
		Hashtable path_table = (Hashtable)ejbpath_to_beans_table.get(source);
		if(path_table == null)
		{
			// the path/entry is not added to table yet
			path_table = new Hashtable();
			ejbpath_to_beans_table.put(source, path_table);
		}

        // Source is set before the hook and class loader calls, which rely on it; jarEJBDir may
        // later change it.
        bean.m_source = source;
		path_table.put(bean.m_bean_name, bean);
		number_of_beans++;

		// add the bean entry to the class-name hash table
       	name_to_bean_table.put(bean.m_bean_name, bean);

       	// add the bean entry to the vname hash table, then we'll have JNDI name to each bean
       	if(bean.m_vname != null)
       		vname_to_bean_table.put(bean.m_vname.trim(), bean);

       	Detector.hooks_generator.hookClass(bean.m_bean_name, bean);
		Detector.detect_cloader.addSource(bean.m_source);
	}

	public void printEJBsTable()
	{
		System.out.println("\n------------------------- Found " + number_of_beans + " EJBs ---------------------------");

		for(Enumeration path_enum = ejbpath_to_beans_table.keys() ; path_enum.hasMoreElements() ;)
		{
			String path = (String)path_enum.nextElement();
			System.out.println(" ** PATH: " + path);

			Hashtable beans_in_path = (Hashtable) ejbpath_to_beans_table.get(path);
			for(Enumeration name_enum = beans_in_path.keys(); name_enum.hasMoreElements();)
			{
				String name = (String)name_enum.nextElement();
				Bean bean = (Bean)name_to_bean_table.get(name);
				System.out.println("          - BEAN: " + name);
			}
		}

		System.out.println("");
	}

	/*
		Retrieve the beans names under the given path. To get their classes, use getBeanPath() then load them.
	*/
	public String[] getBeanNames(String src_path)
		throws DetectorException
	{
		Hashtable beans_table = (Hashtable)ejbpath_to_beans_table.get(src_path);
		if(beans_table == null)
		{
			System.out.println("EJBDetectorEngine.getBeanNames: No beans found under : " + src_path);
			throw new DetectorException("EJBDetectorEngine.getBeanNames: No beans found under : " + src_path);
		}

		int i = 0;
		String[] names = new String[beans_table.size()];

		for(Enumeration name_enum = beans_table.keys(); name_enum.hasMoreElements();)
		{
			names[i] = (String)name_enum.nextElement();
			++i;
		}

		return names;
	}

	/*
		Gets the context (Jar file or directory) from which the named bean was detected.
	*/
	public String getBeanPath(String bean_name)
		throws DetectorException
	{
		Bean b = (Bean)name_to_bean_table.get(bean_name);

		if(b==null)
		{
			throw new DetectorException("EJBDetectorEngine.getBeanPath: Bean name not found: " + bean_name);
		}

		return b.m_source;
	}

	/*
		Bean properties:
        "ejb-class"		== class
        "home"			== home
        "remote"		== remote
        "jndi-name"		== jndi-name
        "type"			== STATELESS/STATETFUL/ENTITY
        "application-name" == app_name
	*/
	public Properties getBeanProperties(String bean_name)
		throws DetectorException
	{
		Bean b = (Bean)name_to_bean_table.get(bean_name);
		if(b==null)
		{
			System.out.println("EJBDetectorEngine.getBeanProperties: Bean name not found: " + bean_name);
			throw new DetectorException("EJBDetectorEngine.getBeanProperties: Bean name not found: " + bean_name);
		}

		Properties props = null;
		try
		{
			props = b.toProperties();
		}
		catch(Exception e)
		{
			System.out.println("EJBDetectorEngine.getBeanProperties: " + e);
			throw new DetectorException("Exception retrieving bean properties: with nested exception[ "+e.getMessage() +" ]");
		}

		return props;
	}

	/* Gets all bean names available... disregarding where they came from */
	public String[] getAllBeanNames()
	{
		int i = 0;
		String[] names = new String[number_of_beans];
		String[] ejb_paths = getEJBPathEntries();

		for(int pc=0; pc<ejb_paths.length; ++pc)
		{
  			Hashtable beans_in_path = (Hashtable) ejbpath_to_beans_table.get(ejb_paths[pc]);

  			for(Enumeration name_enum = beans_in_path.keys(); name_enum.hasMoreElements();)
  			{
 				names[i] = (String)name_enum.nextElement();
 				++i;
 			}
 		}
 		return names;
    }

	/*
		Return the EJB path entries (contexts) that make this EJB detector.
    */
	public String[] getEJBPathEntries()
	{
		String[] paths = new String[ejbpath_to_beans_table.size()];

		int i = 0;
		for(Enumeration path_enum = ejbpath_to_beans_table.keys();
			path_enum.hasMoreElements();)
		{
			paths[i] = (String)path_enum.nextElement();
			++i;
		}

		return paths;
    }

    /*
     	Returns the service provider's description
    */
    public String getVendorInfo()
    {
    	return getServiceProvider().getDescription();
    }

    /*
    	Get the EAR file to application name mapping
    */
    public void getBeansDomain()
    {
    	Properties domain_names = getServiceProvider().getDomainNames();
    	if(domain_names==null)
    		return;

    	for(Enumeration e = domain_names.keys(); e.hasMoreElements();)
    	{
    		String entry = (String)e.nextElement();
    		String domain = domain_names.getProperty(entry.trim());
    		entry_to_domain_name.put(entry.trim(), domain.trim());
    	}
    }
}
