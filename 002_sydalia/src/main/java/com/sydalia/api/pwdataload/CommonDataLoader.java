/*
 * Loads product data from XML row-set files into the loader inherited from ProductLoader. getFiles
 * walks each configured file type, finds token files whose names start with a prefix built from
 * request parameters, and for each token file whose matching data file exists runs
 * parseFileContent and then loadFile. parseFileContent fills four maps keyed by the data file's
 * name, and the overridden callbacks read those maps back through m_curFile's name. preLoadProcess
 * must run before getFiles or the post-load hooks, because it creates the handler that failed and
 * loaded file names are passed to.
 */
package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.configuration.FPConf;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.loader.productDirectLoad.ProductLoader;
import com.sydalia.shared.loader.productDirectLoad.PwLoadException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Common product data loader
 */
public class CommonDataLoader extends ProductLoader
{

   /**
    * Set by init to the data-load-files section, which supplies the prefix fields and the
    * separator.
    */
   protected Conf m_dataLoadConf = null;

	/**
	 * Names in the expected data file layout: a rowset root with object, name, single-commit,
	 * ignore-duplicates and single-inserts attributes, one columns child, and row children.
	 */
	protected static final String ROWSET_XML_TAG_ELEMENT = "rowset";
	protected static final String COLUMNS_XML_TAG_ELEMENT = "columns";
	protected static final String ROW_XML_TAG_ELEMENT = "row";
	protected static final String OBJECT_XML_ATTR = "object";
   protected static final String SINGLE_COMMIT_XML_ATTR = "single-commit";
   protected static final String IGNORE_DUPLICATES_XML_ATTR = "ignore-duplicates";
   protected static final String SINGLE_INSERTS_XML_ATTR = "single-inserts";
	
   protected static final String FILE_NAME_XML_ATTR = "name";
   protected static final String XML = ".xml";
   protected static final String CLASS_NAME = "class-name";
   private static final String DEFAULT_HANDLER = "com.sydalia.api.pwdataload.LoadedFilesHandler";
   
   /**
    * Request parameter names whose values, in this order, make up the token file name prefix; a
    * null array gives an empty prefix.
    */
   protected String []m_prefixFieldOrder = null;
   protected String m_fieldSeparator;
	
   /**
    * Per-file parse results keyed by data file name: the table named by the object attribute, the
    * column values in document order, the encoded row strings and the root attributes.
    */
   protected Map<String, Set<String > > m_fileTables = null;
   protected Map<String, List<Object> > m_fileColumns = null;
   protected Map<String, Set<String > > m_fileRows = null;
   protected Map<String, Map<String, String> > m_fileAttributes = null;

   protected LoadedFilesHandler m_loadedFilesHandler = null;
	
   /**
    * Constructor
    * 
    * @param pwResponse
    * @param procId process ID
    * @param jobGroupId job group ID
    * @param jobGroupStart job group start time
    * @param data ServerClass data
    */
	public CommonDataLoader(boolean pwResponse, int procId, int jobGroupId,
					Timestamp jobGroupStart, ServerClassDataInterface data)
	{
		super(pwResponse, procId, jobGroupId, jobGroupStart, data);
		init();
	}

   /**
    * Constructor
    * 
    * @param pwResponse
    * @param jobGroup
    *            Job group object for the loading
    * @param data
    *            Data from the client
    */
   
	public CommonDataLoader(boolean pwResponse,JobGroup jobGroup, ServerClassDataInterface data)
	{
		super(pwResponse, jobGroup, data);
		init();
	}

   /**
    * Initialize
    */
	protected void init()
   {
	   Conf pwDataLoadConf = FPConf.getConf().getConf("pw-data-load");    
      m_dataLoadConf = pwDataLoadConf.getConf("data-load-files");
      // Without configured entries the prefix falls back to the name field and the separator to an
      // underscore.
      m_prefixFieldOrder = m_dataLoadConf.getStringArray("prefix-fields", FILE_NAME_XML_ATTR);
      m_fieldSeparator = m_dataLoadConf.getString("file-name-separator", "_");
		
      // All four maps start empty; getFiles fills them for one file and clears them after that
      // file loads.
      m_fileColumns    = new HashMap<String, List<Object> >();
      m_fileTables     = new HashMap<String, Set<String> >();
      m_fileRows       = new HashMap<String, Set<String> >();
      m_fileAttributes = new HashMap<String, Map<String, String> >();
   }

   /**
    * Each value is encoded as one digit giving the width of the length field,
    * the value length in that many digits, the value itself and one separator character.
    */
	public List<String> buildRowValues(String row)
   {
      List<String> values = new ArrayList<String>();
      String currValue = null;
      
      int charLength = 0;
      int charNum = 0;
      int mul = 1;
      
      for (int currChar = 0; currChar < row.length();)
      {
         // The width digit says how many of the following digits hold the value length, and the
         // inner loop reads those digits right to left, multiplying the place value by ten each
         // step. For the row "15hello;13abc;", position 0 gives width 1 and length 5, so the value
         // is characters 2 to 6, "hello".
         charLength = Character.digit(row.charAt(currChar),10);
         charNum = 0;
         mul = 1;
         for (int i = charLength; i > 0; i--)
         {
            charNum += (Character.digit(row.charAt(currChar + i),10)* mul);
            mul = mul * 10;
         }
         // The value starts right after the length digits; a length larger than what remains of
         // the row makes substring throw.
         currValue = row.substring(currChar + charLength + 1,charNum + currChar + charLength + 1);	
			if (currValue != null)
			{
				// Each "]|>" in a value becomes "]]>", the sequence that closes an XML CDATA
				// section.
				currValue = StringUtil.findAndReplace( currValue, "]|>", "]]>" );
			}
         values.add(currValue);
         currValue = null;
         // Skips the width digit, the length digits, the value and one separator: in the example,
         // from 0 to 8, where "13abc;" yields "abc" and the next start, 14, ends the loop.
         currChar = currChar + charLength + charNum +1 + 1;
      }
      
      return values;
   }
	
	/**
	 * Returns null when reading the request or listing a directory fails; a data file that fails
	 * to parse is logged and handed to the handler, and the remaining files still load.
	 */
	public Set<File> getFiles() 
	{
		Set<File> fileNames = new HashSet<File>();
		try 
		{
			Document request = m_responseData.getXml();

			DataLoadRequest dataLoadRequest = new DataLoadRequest(request);
			
			Iterator<FileExtensions> fileTypeIter = FileTypesHolder.getInstance().getIterator();
			while (fileTypeIter.hasNext())
			{
				FileExtensions fe = fileTypeIter.next();
				
				// The prefix depends only on the request, so every file type is filtered by the
				// same prefix.
				String prefix = getFilePrefix( dataLoadRequest );
				Iterator<File> filesIter = new FileIterator(fe.dirPath, prefix,
						fe.sigFileExt);
				if (!filesIter.hasNext()) 
				{
					Logger.finest(LoggerContextInterface.PW_DATA_LOAD_CONTEXT, "No " + fe.sigFileExt
							+ " files were found in " + fe.dirPath, null);
				}
				else
				{
					Logger.finer(LoggerContextInterface.PW_DATA_LOAD_CONTEXT, "Before loading - " + fe.sigFileExt
							+ " files found in " + fe.dirPath, null);
				}
				
				while (filesIter.hasNext()) 
				{
					File tokFile = filesIter.next();
					// The data file sits beside its token file and differs only in its extension.
					File dataFile = getFileFromTok( tokFile, fe.sigFileExt, fe.dataFileExt );
					if( dataFile.exists() )
					{
						try 
						{
							parseFileContent(dataFile);
							loadFile(dataFile);
							// Cleared after each successful load so that entries of earlier files
							// do not accumulate.
							m_fileColumns.clear();
							m_fileTables.clear();
							m_fileRows.clear();
							m_fileAttributes.clear();
						}
						catch( PWDataLoadException e )
						{
							Logger.info(LoggerContextInterface.PW_DATA_LOAD_CONTEXT,
											"Failed to parse file: " + dataFile.getName(),
											null);
							try
							{
								// The token file's name is passed here, and m_loadedFilesHandler
								// must already be set by preLoadProcess; a false return only logs
								// a warning.
								if( !m_loadedFilesHandler.handleFailLoad( tokFile.getName() ))
								{
									String[] param = { dataFile.getName() };
									Logger.warning( "9080014", param );
								}
							}
							catch( IOException ioe )
							{
								String[] param = { dataFile.getName() };
								Logger.severe( "9080014", new Object[] { param }, new Object[] { ioe } );
							}
						}
					}
					else
					{
						Logger.fine(LoggerContextInterface.PW_DATA_LOAD_CONTEXT,  
								dataFile.getName() + " does not exist!!! deleting tok file " + tokFile,
								null);
						// A token file with no data file is deleted, so later scans no longer list
						// it.
						tokFile.delete();
					}
				}
			}
		} 
		catch (PWDataLoadException e) 
		{
			// Any of these failures ends the whole scan, including file types not yet visited.
			Logger.severe("9080010", e);
			return null;
		} 
		catch (CommunicationException e) 
		{
			Logger.severe("9080010", e);
			return null;
		} 
		catch (ParseException e) 
		{
			Logger.severe("9080010", e);
			return null;
		}
		
		return fileNames;
	}
	
	/**
	 * Assumes the path ends with tokExt and replaces that many trailing characters with dstExt:
	 * /in/a_b.sig with .sig and .dat gives /in/a_b.dat.
	 */
	protected File getFileFromTok(File tokFile, String tokExt, String dstExt)
	{
		String tokFileAbsolutePath = tokFile.getAbsolutePath();
		String newFileAbsolutePath = new StringBuffer().append( tokFileAbsolutePath.substring(0, tokFileAbsolutePath.length() - tokExt.length()) ).append( dstExt ).toString();
		return new File(newFileAbsolutePath);
	}
	
	/**
	 * Appends each prefix field's request parameter value followed by the separator: fields name
	 * and region with values shop and eu and separator _ give shop_eu_.
	 */
	protected String getFilePrefix( DataLoadRequest dataLoadRequest )
	{
	    String prefix = "";

		if ( m_prefixFieldOrder == null)
		{
			return prefix;
		}
		
		for (int i = 0; i < m_prefixFieldOrder.length; i++)
		{
			prefix = new StringBuffer().append( prefix ).append( dataLoadRequest.getParameter( m_prefixFieldOrder[ i ] )).append(  m_fieldSeparator ).toString();
		}
		return prefix;
	}
	
	/**
	 * Only a root named rowset is recorded; any other root leaves no entries for this file. Absent
	 * attributes are stored as null, and XML errors are logged and rethrown as
	 * PWDataLoadException.
	 */
	protected void parseFileContent(File file) throws PWDataLoadException 
	{
		
		Set<String> tables        = new HashSet<String>();
      List<Object> curColumnList = new ArrayList<Object>();
      Set<String> curRows = new HashSet<String>();
      Map<String, String> curProperties = new HashMap<String, String>();
		try
		{
         Document doc     = new XmlBuilder(file).getDocument();
         Element root = doc.getRootElement();

         if (root.getName().equals(ROWSET_XML_TAG_ELEMENT))
         {
            tables.add(root.getAttributeValue(OBJECT_XML_ATTR));
            curProperties.put(FILE_NAME_XML_ATTR           , root.getAttributeValue(FILE_NAME_XML_ATTR));
            curProperties.put(SINGLE_COMMIT_XML_ATTR       , root.getAttributeValue(SINGLE_COMMIT_XML_ATTR));
            curProperties.put(IGNORE_DUPLICATES_XML_ATTR   , root.getAttributeValue(IGNORE_DUPLICATES_XML_ATTR));
            curProperties.put(SINGLE_INSERTS_XML_ATTR      , root.getAttributeValue(SINGLE_INSERTS_XML_ATTR));
            m_fileAttributes.put(file.getName(), curProperties);
            
            Element columns = root.getChild(COLUMNS_XML_TAG_ELEMENT);
            List<Element> column = XmlUtility.getChildren(columns);
            for (Element curColumn : column)
            {
               // Each column child's text, in document order, becomes one entry of the column
               // list.
               curColumnList.add(curColumn.getValue());
            }
            m_fileColumns.put(file.getName(), curColumnList);
            
            List<Element> rows = XmlUtility.getChildren(root,ROW_XML_TAG_ELEMENT);
            for(Element curRow : rows)
            {
               // Rows go into a HashSet, so identical row strings load only once and document
               // order is not kept.
               curRows.add(curRow.getValue());
            }
            m_fileRows.put(file.getName(), curRows);
            
            m_fileTables.put(file.getName(), tables);
         }
      } catch (PssInternalException e)
      {
         Logger.severe("9080011", e);
         throw new PWDataLoadException(e);
      }
		
	}

	@Override
	public void rowLoading() throws PwLoadException 
	{
		// Decodes each stored row of the current file with buildRowValues and passes the values to
		// m_loader.
		Set<String> tableRows = m_fileRows.get(m_curFile.getName());
      List<String> curValues = null;
      for(String row : tableRows)
      {
         curValues = buildRowValues(row);
         m_loader.addRow(curValues);
      }
	}
   
   /**
    * A missing or empty attribute selects the default: single commit true, ignore duplicates
    * false, single inserts false. Other values go through Boolean.parseBoolean, so anything except
    * "true" in any letter case means false.
    */
   public void setTableOptions()
   {
      String singleCommitStr = m_fileAttributes.get(m_curFile.getName()).get(SINGLE_COMMIT_XML_ATTR);
      if(singleCommitStr != null && !singleCommitStr.equals(""))
         m_loader.setSingleCommit(Boolean.parseBoolean(singleCommitStr));
      else
         m_loader.setSingleCommit(true);
      
      String ignoreDuplicatesStr = m_fileAttributes.get(m_curFile.getName()).get(IGNORE_DUPLICATES_XML_ATTR);
      if(ignoreDuplicatesStr != null && !ignoreDuplicatesStr.equals(""))
         m_loader.setIgnoreDups(Boolean.parseBoolean(ignoreDuplicatesStr));
      else
         m_loader.setIgnoreDups(false);
      
      String singleInsertsStr = m_fileAttributes.get(m_curFile.getName()).get(SINGLE_INSERTS_XML_ATTR);
      if(singleInsertsStr != null && !singleInsertsStr.equals(""))
         m_loader.setSingleInserts(Boolean.parseBoolean(singleInsertsStr));
      else
         m_loader.setSingleInserts(false);
   }

	/**
	 * Fixed answers: instance ID 0, no table statements, no timestamp, and every table is loaded.
	 */
	@Override
	public int getInstanceID(String arg0) 
	{
		return 0;
	}

	@Override
	public List<Object> getTableColumns(String arg0) 
   {
		// The argument is ignored; the columns always come from the current file.
		return m_fileColumns.get(m_curFile.getName());
	}

	@Override
	public Set<String> getTableStatments(String arg0) 
	{
		return null;
	}

	@Override
	public Set<String> getTables() {
		return m_fileTables.get(m_curFile.getName());
	}

	@Override
	public Timestamp getTimestamp(String arg0) 
	{
		return null;
	}

	@Override
	public boolean isLoadDataToTable(String tableName) {
		return true;
	}

	public void preLoadProcess() 
	{
		String className = DEFAULT_HANDLER;
		try
      {
	      // The handler class is read from pw-data-load, loaded-files-handler, class-name; a
	      // ConfigurationException falls back to the default class.
	      Conf dataLoadConf = FPConf.getConf().getConf("pw-data-load").getConf( "loaded-files-handler" );
	      className = dataLoadConf.getString( CLASS_NAME, DEFAULT_HANDLER);
      } catch (ConfigurationException ce)
      {
         Logger.fine(ce.getMessage() + "\n" + "Using default loaded files handler.");
         className = DEFAULT_HANDLER;
      }
		
		try
      {
         // The class needs an accessible no-argument constructor and must extend
         // LoadedFilesHandler; loading or instantiation failures are logged and rethrown as
         // ApiRTException, so loading stops without a handler.
         Class<?> handlerClass = Class.forName( className );
         m_loadedFilesHandler = (LoadedFilesHandler) handlerClass.newInstance();
      } catch (ClassNotFoundException ex)
      {
         Logger.severe("9080012", new Object[] { className, ex } , new Object[] { ex });
         throw new ApiRTException(ex);
      } catch (InstantiationException e)
      {
         Logger.severe("9080012", new Object[] { className, e } , new Object[] { e });
         throw new ApiRTException(e);
      } catch (IllegalAccessException e)
      {
         Logger.severe("9080012", new Object[] { className, e } , new Object[] { e });
         throw new ApiRTException(e);
      }
	}
	
	public void postFileLoading() 
	{
		if( m_loadedFilesHandler == null )
		{
			Logger.severe( "9080013" );
			return;
		}
		
		// The handler gets the rowset's name attribute, not the data file's own name.
		String fileName = m_fileAttributes.get(m_curFile.getName()).get(FILE_NAME_XML_ATTR);
		Logger.fine(LoggerContextInterface.FILE_HANDLER_CONTEXT, "loaded file handler - file " + fileName + " loaded status is OK", null);
		// A false return from the handler only logs a warning.
		if( ! m_loadedFilesHandler.handleFineFiles( fileName ))
		{
			String[] param = { fileName };
			Logger.warning( "9080002", param );
		}
	}
	public void postFileLoadingWithError() 
	{
		if( m_loadedFilesHandler == null )
		{
			Logger.severe( "9080013" );
			return;
		}
		
		String fileName = m_fileAttributes.get(m_curFile.getName()).get(FILE_NAME_XML_ATTR);
		Logger.fine(LoggerContextInterface.FILE_HANDLER_CONTEXT, "loaded file handler - file " + fileName + " loaded status is FAIL", null);
		try
		{
			// Errors raised by the handler are logged and not rethrown, so a failed file never
			// interrupts the caller.
			if( !m_loadedFilesHandler.handleFailLoad( fileName ))
			{
				String[] param = { fileName };
				Logger.warning( "9080003", param );
			}
		}
		catch( IOException e )
		{
			String[] param = { fileName };
			Logger.severe( "9080003", new Object[] { param }, new Object[] { e } );
		}
		catch( PWDataLoadException e )
		{
			String[] param = { fileName };
			Logger.severe( "9080003", new Object[] { param }, new Object[] { e } );
		}
	}

}
