/*
 * Installs, repairs or upgrades a database schema described by DDML table files for the "oracle",
 * "mssql" and "udb" database types. createSchema reads the input parameters and DDML files and
 * creates the "mssql" database when it is missing. It then runs createEntireSchema, which loads
 * the JDBC driver and builds m_url, reads the server version into dbVersion, optionally refuses a
 * database that already holds data, and creates tables entry by entry. After the tables it runs
 * install classes, SQL scripts and Windows service commands. ddmlFix follows the same path but
 * only applies fixes to tables, while upgradeSchema works on a pooled connection: it drops the old
 * foreign keys, upgrades or creates each entry's tables, then recreates the foreign keys. Steps
 * share state through fields that earlier steps set, such as m_url, dbVersion, dbaUserid and
 * dbaConnected, and the first step that returns false stops the chain.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.dbms.utils.SQLScriptHandler;
import com.sydalia.shared.ddml.exceptions.SqlDetailException;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Implementations which handles schema installation. This class uses several JDOM objects and parses several XML
 * documents containing information about the structure of shared tables.
 */
public class SchemaInstaller extends BaseSchemaInstaller
{
	// handles multi product installation
	private String m_specificProduct = "NO_PROD";

	/**
	 * Keeps the default product value "NO_PROD", which createSchema, ddmlFix and upgradeSchema
	 * pass on to setInputParameters.
	 */
	public SchemaInstaller(InputStream iIn, PrintStream iOut)
	{
		super(iIn, iOut);
	}

	/**
	 * The given product replaces "NO_PROD" and is what each public entry method passes to
	 * setInputParameters.
	 */
	public SchemaInstaller(InputStream iIn, PrintStream iOut, String product)
	{
		super(iIn, iOut);
		m_specificProduct = product;
	}


	/**
	 * Returns false only when the target database already has a row in
	 * PW_PWGI_GENERAL_INFORMATION, after reporting error 8536; every other outcome returns true so
	 * installation goes on, including a failed connection or a failed query.
	 */
	private boolean checkPreviousInstall()
	{
		// The check runs only when shortDdmlName is "in" in any letter case; other DDML sets skip
		// it entirely.
		if (!shortDdmlName.equalsIgnoreCase("in"))
		{
			return true;
		}
		Connection conn = null;
		Statement stmt = null;
		try
		{
			if (!useWinAuthentication)
			{
				conn = DriverManager.getConnection(m_url, m_userid, m_password);
			}
			else
			{
				conn = DriverManager.getConnection(m_url);
			}
		}
		catch (SQLException e)
		{
			// An unreachable server is treated as having no previous install; this method does not
			// report connection errors.
			return true;
		}
		try
		{
			stmt = conn.createStatement();
			if (dbmsType.equals("mssql"))
			{
				// On "mssql" the session is switched to the sid database by name before the table
				// is queried.
				stmt.execute("use [" + sid + "]");
			}
			ResultSet rs = stmt.executeQuery("SELECT * FROM PW_PWGI_GENERAL_INFORMATION");
			if (rs.next())
			{
				UiMessage message = new UiMessage(8536, "The selected database already contains a PMDB");
				reportError(message);
				return false;
			}
		}
		catch (SQLException e)
		{
			// A query error, such as the table not existing yet, counts as a fresh database.
			return true;
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (SQLException exp)
			{
			}
		}
		return true;
	}


	/**
	 * Creates the "mssql" database named by sid when it does not exist yet, then sets its options;
	 * any other dbmsType returns true at once. It connects through a URL built against the
	 * "master" database and leaves that URL in m_url, which loadJdbcDriver later rebuilds against
	 * sid.
	 */
	private boolean createDatabase()
	{
		if (!dbmsType.equals("mssql"))
		{
			return true;
		}
		// A null port reaches JdbcUrlBuilder as 0.
		int portInt = 0;
		if (m_port != null)
		{
			portInt = Integer.parseInt(m_port);
		}
		String useAuth = "false";
		if (useWinAuthentication)
		{
			useAuth = "true";
		}
		try
		{
			m_url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType), host, portInt, "master", null, null, m_instanceName, m_userid, m_password, m_srvName, useAuth);
		}
		catch (InvalidDbmsTypeException e)
		{
			UiMessage message = new UiMessage(8529, "Unable to connect to URL: %url%. The following error occurred: %message%.");
			message.setParameterSafe("url", m_url);
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}
		Connection conn = null;
		try
		{
			if (!useWinAuthentication)
			{
				conn = DriverManager.getConnection(m_url, m_userid, m_password);
			}
			else
			{
				conn = DriverManager.getConnection(m_url);
			}
		}
		catch (SQLException e)
		{
			UiMessage message = new UiMessage(8529, "Unable to connect to URL: %url%. The following error occurred: %message%.");
			message.setParameterSafe("url", m_url);
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			return false;
		}
		Statement stmt = null;
		String createDbStmt = null;
		try
		{
			stmt = conn.createStatement();
			// The name is matched ignoring case, so an existing database whose name differs only
			// in letter case is reused and nothing below runs.
			ResultSet rs = stmt.executeQuery("select * from sys.databases where upper(name) = upper(N'" + sid + "')");
			if (rs.next())
			{
				return true;
			}

			// Each of the seven path, size, growth and collation parameters must be present; the
			// first missing one is reported and stops creation before any SQL runs. The values are
			// kept in fields as well as used here.
			if ((dataPath = parameters.get("data-path")) == null)
			{
				reportMissingParameter("data-path");
				return false;
			}
			m_logger.fine("DATA_PATH: " + dataPath);

			if ((dataSize = parameters.get("data-size")) == null)
			{
				reportMissingParameter("data-size");
				return false;
			}
			m_logger.fine("DATA_SIZE: " + dataSize);

			if ((dataGrowth = parameters.get("data-growth")) == null)
			{
				reportMissingParameter("data-growth");
				return false;
			}
			m_logger.fine("DATA_GROWTH: " + dataGrowth);

			if ((logPath = parameters.get("log-path")) == null)
			{
				reportMissingParameter("log-path");
				return false;
			}
			m_logger.fine("LOG_PATH: " + logPath);

			if ((logSize = parameters.get("log-size")) == null)
			{
				reportMissingParameter("log-size");
				return false;
			}
			m_logger.fine("LOG_SIZE: " + logSize);

			if ((logGrowth = parameters.get("log-growth")) == null)
			{
				reportMissingParameter("log-growth");
				return false;
			}
			m_logger.fine("LOG_GROWTH: " + logGrowth);

			if ((collation = parameters.get("collation")) == null)
			{
				reportMissingParameter("collation");
				return false;
			}
			m_logger.fine("COLLATION: " + collation);

			createDbStmt = "CREATE DATABASE [" + sid + "] ON PRIMARY";

			// With sid "PW", data-path "D:\data", data-size "100" and data-growth "10" this
			// appends (NAME = N'PW', FILENAME = N'D:\data\PW.mdf' , SIZE = 100 MB , FILEGROWTH =
			// 10 MB); paths and file names are joined with a backslash.
			createDbStmt = createDbStmt + " (NAME = N'" + sid + "', FILENAME = N'" + dataPath + "\\" + sid + ".mdf' , SIZE = " + dataSize + " MB , FILEGROWTH = " + dataGrowth + " MB)";
			String logName = sid + "_log";

			// A named filegroup other than PRIMARY gets its own .ndf file with the same size and
			// growth as the primary data file; filegroup "IDX" with sid "PW" gives the file
			// PW_IDX.ndf.
			if (filegroupName != null && !filegroupName.equals("PRIMARY"))
			{
				String fgFileName = sid + "_" + filegroupName;
				createDbStmt = createDbStmt + ", FILEGROUP [" + filegroupName + "] (NAME = N'" + fgFileName + "', FILENAME = N'" + dataPath + "\\" + fgFileName + ".ndf' , SIZE = " + dataSize + " MB , FILEGROWTH = " + dataGrowth + " MB)";
			}

			// Unlike the data files, log growth is given in percent, so log-growth "10" means the
			// log grows by 10 %.
			createDbStmt = createDbStmt + " LOG ON (NAME = N'" + logName + "', FILENAME = N'" + logPath + "\\" + logName + ".ldf' , SIZE = " + logSize + " MB , FILEGROWTH = " + logGrowth + " %)";

			createDbStmt = createDbStmt + " COLLATE " + collation;

			// The database is created first and the options are then applied one statement at a
			// time; if one fails, the database stays created and the error is reported together
			// with the CREATE text.
			stmt.execute(createDbStmt);
			stmt.execute("ALTER DATABASE [" + sid + "] SET ANSI_NULL_DEFAULT OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET ANSI_NULLS OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET ANSI_PADDING OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET ANSI_WARNINGS OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET ARITHABORT OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET AUTO_CLOSE OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET AUTO_CREATE_STATISTICS ON");
			stmt.execute("ALTER DATABASE [" + sid + "] SET AUTO_SHRINK OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET AUTO_UPDATE_STATISTICS ON");
			stmt.execute("ALTER DATABASE [" + sid + "] SET CURSOR_CLOSE_ON_COMMIT OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET CURSOR_DEFAULT GLOBAL");
			stmt.execute("ALTER DATABASE [" + sid + "] SET CONCAT_NULL_YIELDS_NULL OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET NUMERIC_ROUNDABORT OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET QUOTED_IDENTIFIER OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET RECURSIVE_TRIGGERS OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET DISABLE_BROKER");
			stmt.execute("ALTER DATABASE [" + sid + "] SET AUTO_UPDATE_STATISTICS_ASYNC ON");
			stmt.execute("ALTER DATABASE [" + sid + "] SET DATE_CORRELATION_OPTIMIZATION OFF");
			stmt.execute("ALTER DATABASE [" + sid + "] SET PARAMETERIZATION SIMPLE");
			stmt.execute("ALTER DATABASE [" + sid + "] SET READ_WRITE");
			stmt.execute("ALTER DATABASE [" + sid + "] SET RECOVERY SIMPLE");
			stmt.execute("ALTER DATABASE [" + sid + "] SET MULTI_USER");
			stmt.execute("ALTER DATABASE [" + sid + "] SET PAGE_VERIFY CHECKSUM");
		}
		catch (SQLException e)
		{
			UiMessage message = new UiMessage(8529, "Unable to create database using command: %createDbStmt%. The following error occurred: %message%.");
			message.setParameterSafe("createDbStmt", createDbStmt);
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			m_logger.severe("2050401", null, null, e);
			reportError(message);
			return false;
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (SQLException exp)
			{
			}
		}
		return true;
	}


	/**
	 * Runs the create or fix pipeline in a fixed order: the driver and m_url must exist before
	 * setDBVersion connects, and dbVersion must be set before tables are built. With isDdmlFixOnly
	 * true, the previous-install check is skipped, as are the defaults, scripts and services that
	 * follow the tables.
	 */
	private boolean createEntireSchema(boolean isDdmlFixOnly) throws PssInternalException
	{
		if (!loadJdbcDriver())
		{
			return false;
		}
		if (!setDBVersion())
		{
			return false;
		}
		m_outputHandler.reportProgress(0, 100, "CONNECT", "START", "Connecting to database...");
		if (!isDdmlFixOnly)
		{
			if (!checkPreviousInstall())
			{
				return false;
			}
		}
		// One ProgressDetails is shared by tables, defaults, scripts and services so that the bar
		// advances across all of them.
		ProgressDetails progress = new ProgressDetails();
		if (!createTables(progress, isDdmlFixOnly))
		{
			return false;
		}
		if (!isDdmlFixOnly)
		{
			// Defaults and scripts run on a fresh connection as m_userid, separate from the
			// per-user connections used to build tables.
			Connection conn = getConnectionAfterTablesCreated();
			if (conn == null)
			{
				return false;
			}
			if (!createDefaults(conn, progress))
			{
				return false;
			}
			if (!runSqlScripts(conn, progress))
			{
				return false;
			}
			// Services run last and do not use the connection.
			if (!createServices(progress))
			{
				return false;
			}
			try
			{
				conn.close();
			}
			catch (SQLException e)
			{
			}
		}
		m_outputHandler.reportProgress(100, 100, "CREATE", "END", "Schema creation completed successfully.");
		return true;
	}


	/**
	 * Opens a connection as m_userid, or through Windows authentication, and for "mssql" points it
	 * at the sid database. On any failure it closes whatever was opened, reports error 8539 and
	 * returns null, which the caller treats as failure.
	 */
	private Connection getConnectionAfterTablesCreated()
	{
		Statement stmt = null;
		Connection conn = null;
		try
		{
			if (!useWinAuthentication)
			{
				conn = DriverManager.getConnection(m_url, m_userid, m_password);
			}
			else
			{
				conn = DriverManager.getConnection(m_url);
			}
			// For MSSQL - switch the connection to the target database
			if (dbmsType.equals("mssql"))
			{
				stmt = conn.createStatement();
				stmt.execute("use [" + sid + "]");
				stmt.close();
			}
			return conn;
		}
		catch (Exception e)
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e1)
				{
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (Exception e1)
				{
				}
			}
			UiMessage message = new UiMessage(8539, "Unable to create schema defaults using url: %url% and user: %user%. The following error occurred: %message%.");
			message.setParameterSafe("url", m_url);
			message.setParameterSafe("user", m_userid);
			if (e.getMessage() != null)
			{
				message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			}
			else
			{
				message.setParameterSafe("message", e.getMessage());
			}
			m_logger.severe("2050405", null, null, e);
			reportError(message);
			return null;
		}
	}


	/**
	 * Builds each DDML entry in list order. tables, descriptions and users are parallel lists, so
	 * entry i is shown with descriptions.get(i) and run as users.get(i). The first error stops the
	 * loop.
	 */
	private boolean createTables(ProgressDetails progress, boolean isDdmlFixOnly) throws PssInternalException
	{
		Connection conn = null;
		progress.setCurrent(0);

		// This one step size covers every later stage as well, so all of them together fill 98 of
		// the 100 units, and integer division drops the remainder. For example, 3 tables, 2
		// install classes, 1 service and 1 script give 98 / 7 = 14 per item.
		int totalSize = tables.size() + installClasses.size() + serviceClasses.size() + sqlScriptFiles.size();

		// Keeps the division defined when nothing is configured.
		if (totalSize == 0)
		{
			totalSize = 1;
		}
		progress.setIncrement(98 / totalSize);
		String lastUser = "";
		for (int i = 0; i < tables.size(); i++)
		{
			Tables tabs = tables.get(i);
			m_outputHandler.reportProgress(progress.getCurrent(), 100, "CREATE", "START", descriptions.get(i) + " ...");
			m_logger.info("2050037", "%s.", new Object[]
			{
				descriptions.get(i)
			});
			String currentUser = users.get(i);
			// A new connection is opened only when the user differs from the previous entry's, so
			// consecutive entries for the same user share one connection. The first entry connects
			// whenever its user differs from the initial empty string.
			if (!lastUser.equals(currentUser))
			{
				try
				{
					if (conn != null)
					{
						conn.close();
					}
					
					if (!useWinAuthentication)
					{
						// Entries whose user is "DBA" in any letter case connect with the DBA
						// credentials set by setDBVersion; the others use m_userid. Windows
						// authentication ignores this split.
						if (currentUser.equalsIgnoreCase("DBA"))
						{
							conn = DriverManager.getConnection(m_url, dbaUserid, dbaPassword);
						}
						else
						{
							conn = DriverManager.getConnection(m_url, m_userid, m_password);
						}
					}
					else
					{
						conn = DriverManager.getConnection(m_url);
					}
					lastUser = currentUser;
				}
				catch (SQLException e)
				{
					UiMessage message = new UiMessage(8537, "Unable to connect to URL: %url% with user: %user%. The following error occurred: %message%.");
					message.setParameterSafe("url", m_url);
					// The user named in the message depends on dbaConnected, which becomes true
					// once any "DBA" entry has finished.
					if (dbaConnected)
					{
						message.setParameterSafe("user", m_userid);
					}
					else
					{
						message.setParameterSafe("user", dbaUserid);
					}
					message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
					m_logger.severe("2050403", null, null, e);
					reportError(message);
					return false;
				}
			}
			try
			{
				// Each entry gets its own ConnectionTimestamp around the current connection, with
				// activation turned on before the DDL runs.
				ConnectionTimestamp conT = new ConnectionTimestamp(conn, dbmsType, dbVersion, usePartitions, 4, 30, "schema creator", false, false);
				conT.setActivatePres(true);
				// Fix mode runs ddmlFix against the existing objects; otherwise the full DDL for
				// this database type and version is executed.
				if (isDdmlFixOnly)
				{
					tabs.ddmlFix(dbmsType, dbVersion, usePartitions, conT, acceptExistingObjects, m_logger, installationType);
				}
				else
				{
					tabs.executeDBMSSpecificDDL(dbmsType, dbVersion, usePartitions, conT, acceptExistingObjects, m_logger, installationType);
				}
			}
			catch (SqlDetailException sde)
			{
				// The detailed message adds the inner SQL exception and the failing statement to
				// the text.
				UiMessage message = new UiMessage(8538, "Unable to create Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sde.getMessage(), "\n", " ") + " with exception " + sde.getSQLException() + " on statement " + sde.getStatement());
				m_logger.severe("2050404", null, null, sde);
				reportError(message);
				return false;
			}
			catch (SQLException sqle)
			{
				UiMessage message = new UiMessage(8538, "Unable to create Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sqle.getMessage(), "\n", " "));
				m_logger.severe("2050404", null, null, sqle);
				reportError(message);
				return false;
			}
			catch (Throwable th)
			{
				UiMessage message = new UiMessage(8538, "Unable to create Database Entities. The following error occurred: %message%.");
				if (th.getMessage() != null)
				{
					message.setParameterSafe("message", StringUtil.findAndReplace(th.getMessage(), "\n", " "));
				}
				else
				{
					message.setParameterSafe("message", th.getMessage());
				}
				m_logger.severe("2050404", null, null, th);
				reportError(message);
				return false;
			}
			// The step is added only after the entry succeeds, so a failing entry leaves the bar
			// where it was.
			progress.addIncrement();
			if (currentUser.equalsIgnoreCase("DBA"))
			{
				dbaConnected = true;
			}
		}
		return true;
	}


	/**
	 * Instantiates and registers the driver class that JdbcUrlBuilder names for dbmsType, then
	 * builds m_url for host, port and sid. Each failure is reported and returns false.
	 */
	private boolean loadJdbcDriver()
	{
		try
		{
			m_driver = (Driver)Class.forName(JdbcUrlBuilder.getDriverClassName(dbmsType)).newInstance();
			DriverManager.registerDriver(m_driver);
		}
		catch (Exception e)
		{
			UiMessage message = new UiMessage(8528, "Unable to load JDBC driver: %driver%. The following error occurred: %message%.");
			// Looking up the driver name again can fail the same way, so the message falls back to
			// "Unknown".
			try
			{
				message.setParameter("driver", JdbcUrlBuilder.getDriverClassName(dbmsType));
			}
			catch (Throwable th)
			{
				message.setParameterSafe("driver", "Unknown");
			}
			if (e.getMessage() != null)
			{
				message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			}
			else
			{
				message.setParameterSafe("message", e.getMessage());
			}
			m_logger.severe("2050402", null, null, e);
			reportError(message);
			return false;
		}
		String useAuth = "false";
		if (useWinAuthentication)
		{
			useAuth = "true";
		}
		try
		{
			int portInt = 0;
			if (m_port != null)
			{
				portInt = Integer.parseInt(m_port);
			}
			// m_url now points at sid, replacing any "master" URL left by createDatabase; every
			// later connection uses it.
			m_url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(dbmsType), host, portInt, sid, null, null, m_instanceName, m_userid, m_password, m_srvName, useAuth);
		}
		catch (Exception e)
		{
			UiMessage message = new UiMessage(8529, "Unable to connect to URL: %url%. The following error occurred: %message%.");
			message.setParameterSafe("url", m_url);
			if (e.getMessage() != null)
			{
				message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			}
			else
			{
				message.setParameterSafe("message", e.getMessage());
			}
			m_logger.severe("2050403", null, null, e);
			reportError(message);
			return false;
		}
		return true;
	}


	/**
	 * Runs each configured install class on conn in order. The element's "name" attribute must
	 * name a class that implements SchemaInstall and can be created through newInstance. The first
	 * exception stops the loop and reports error 8540.
	 */
	private boolean createDefaults(Connection conn, ProgressDetails progress) throws PssInternalException
	{
		for (int counter = 0; counter < installClasses.size(); counter++)
		{
			// The step is added before the class runs, unlike in createTables, where it is added
			// after.
			progress.addIncrement();
			Element element = installClasses.get(counter);
			String className = element.getAttributeValue("name");
			// Without a description, the progress text names the class instead.
			String description = element.getAttributeValue("description");
			if (description != null)
			{
				m_outputHandler.reportProgress(progress.getCurrent(), 100, "CREATE", "START", description + " ...");
			}
			else
			{
				m_outputHandler.reportProgress(progress.getCurrent(), 100, "CREATE", "START", "Executing class " + className + " ...");
			}
			try
			{
				Class<?> object = Class.forName(className);
				SchemaInstall sci = (SchemaInstall)object.newInstance();
				sci.install(conn);
			}
			catch (Exception e)
			{
				m_logger.log(Level.SEVERE, "2050149", null, new Object[]
				{
					className
				}, e);
				UiMessage message = new UiMessage(8540, "Unable to create schema defaults from class: %class%. The following error occurred: %message%.");
				message.setParameterSafe("class", className);
				if (e.getMessage() != null)
				{
					message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
				}
				else
				{
					message.setParameterSafe("message", e.getMessage());
				}
				reportError(message);
				return false;
			}
		}
		return true;
	}


	/**
	 * Runs the service commands only when osFlavor is "Windows" in any letter case. On other
	 * systems nothing runs, no progress is added and the method returns true.
	 */
	private boolean createServices(ProgressDetails progress) throws PssInternalException
	{
		if (osFlavor.equalsIgnoreCase("Windows"))
		{
			for (int counter = 0; counter < serviceClasses.size(); counter++)
			{
				progress.addIncrement();
				Element element = serviceClasses.get(counter);
				String command = element.getAttributeValue("command");
				String description = element.getAttributeValue("description");
				if (description != null)
				{
					m_outputHandler.reportProgress(progress.getCurrent(), 100, "CREATE", "START", description + " ...");
				}
				else
				{
					m_outputHandler.reportProgress(progress.getCurrent(), 100, "CREATE", "START", "Executing command " + command + " ...");
				}
				InputStream inputStream = null;
				OutputStream outputStream = null;
				InputStream errorStream = null;
				try
				{
					// Runtime.exec splits the command string on whitespace, and waitFor blocks
					// until the process ends.
					Process p = Runtime.getRuntime().exec(command);
					int returnCode = p.waitFor();
					inputStream = p.getInputStream();
					outputStream = p.getOutputStream();
					errorStream = p.getErrorStream();

					// close streams - otherwise, we run out of resources
					if (inputStream != null)
					{
						inputStream.close();
					}
					if (outputStream != null)
					{
						outputStream.close();
					}
					if (errorStream != null)
					{
						errorStream.close();
					}

					// A non-zero exit code fails the step with error 8541 and a hint about the
					// services console.
					if (returnCode != 0)
					{
						m_logger.severe("2050150", null, new Object[]
						{
							command, new Integer(returnCode)
						});
						UiMessage message = new UiMessage(8541, "Unable to create service from command: %command%. The following error occurred: %message%.");
						message.setParameter("command", command);
						message.setParameter("message", "received " + returnCode + " as return code. Make sure the services console is not open and retry");
						reportError(message);
						return false;
					}
				}
				catch (Exception e)
				{
					// Streams may already be closed or may never have been obtained; close errors
					// are ignored so that the original error is the one reported.
					try
					{
						if (inputStream != null)
						{
							inputStream.close();
						}
						if (outputStream != null)
						{
							outputStream.close();
						}
						if (errorStream != null)
						{
							errorStream.close();
						}
					}
					catch (IOException ioExp)
					{
					}
					m_logger.severe("2050150", null, new Object[]
					{
						command, e.getMessage()
					}, e);
					UiMessage message = new UiMessage(8541, "Unable to create service from command: %command%. The following error occurred: %message%.");
					message.setParameterSafe("command", command);
					if (e.getMessage() != null)
					{
						message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
					}
					else
					{
						message.setParameterSafe("message", e.getMessage());
					}
					reportError(message);
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Runs each SQL script through SQLScriptHandler on conn, passing shortDdmlName, dbmsType and
	 * dbVersion. The first failure reports error 8542 and stops the loop.
	 */
	private boolean runSqlScripts(Connection conn, ProgressDetails progress)
	{
		for (int counter = 0; counter < sqlScriptFiles.size(); counter++)
		{
			progress.addIncrement();
			Element element = sqlScriptFiles.get(counter);
			String name = element.getAttributeValue("name");
			String description = element.getAttributeValue("description");
			try
			{
				SQLScriptHandler sqlh = new SQLScriptHandler();
				new InstallParamsManager(true);
				// Auto-commit is turned off on the shared connection before every script, so the
				// driver does not commit each statement on its own.
				conn.setAutoCommit(false);
				sqlh.run(conn, name, shortDdmlName, dbmsType, dbVersion);
				// The progress text for a script is shown after it has run, not before.
				if (description != null)
				{
					m_outputHandler.reportProgress(progress.getCurrent(), 100, "CREATE", "START", description + " ...");
				}
				else
				{
					m_outputHandler.reportProgress(progress.getCurrent(), 100, "CREATE", "START", "Loading SQL script " + name + " ...");
				}
			}
			catch (Exception e)
			{
				m_logger.severe("2050151", null, new Object[]
				{
					name, e.getMessage()
				}, e);
				UiMessage message = new UiMessage(8542, "Unable to run SQL script: %script%. The following error occurred: %message%.");
				message.setParameterSafe("script", name);
				if (e.getMessage() != null)
				{
					message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
				}
				else
				{
					message.setParameterSafe("message", e.getMessage());
				}
				reportError(message);
				return false;
			}
		}
		return true;
	}


	/**
	 * Connects with the DBA credentials and stores the server version in dbVersion in a format
	 * that depends on the database type. It also settles which DBA credentials createTables uses
	 * for "DBA" entries.
	 */
	private boolean setDBVersion()
	{
		// For DDML sets other than "in", the DBA account is the normal user, so dbaUserid and
		// dbaPassword are copied from m_userid and m_password.
		if (!shortDdmlName.equalsIgnoreCase("in"))
		{
			dbaUserid = m_userid;
			dbaPassword = m_password;
		}
		Connection conn = null;
		try
		{
			if (!useWinAuthentication)
			{
				conn = DriverManager.getConnection(m_url, dbaUserid, dbaPassword);
			}
			else
			{
				conn = DriverManager.getConnection(m_url);
			}
		}
		catch (SQLException e)
		{
			UiMessage message = new UiMessage(8537, "Unable to connect to the selected database with user %user%. The following error occurred: %message%.");
			message.setParameterSafe("user", dbaUserid);
			message.setParameterSafe("url", m_url);
			
			message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			reportError(message);
			m_logger.log(Level.SEVERE, "2050152", null, null, e);
			return false;
		}
		try
		{
			if (dbmsType.equals("oracle"))
			{
				DatabaseMetaData dbData = conn.getMetaData();
				String ver = dbData.getDatabaseProductVersion();
				// Skips "Release " (seven letters and a space) and keeps the text up to the next
				// dot, so "... Release 11.2.0.1.0 - Production" gives "11".
				int index = (ver.indexOf("Release") + 8);
				dbVersion = ver.substring(index, ver.indexOf(".", index));
				return true;
			}
			else if (dbmsType.equals("mssql"))
			{
				DatabaseMetaData dbData = conn.getMetaData();
				// The full product version string is kept unchanged.
				dbVersion = dbData.getDatabaseProductVersion();
				return true;
			}
			else if (dbmsType.equals("udb"))
			{
				DatabaseMetaData dbData = conn.getMetaData();
				// Drops the first three characters and regroups the rest as 2.2.1 digits:
				// "SQL09074" becomes "09074" and then "09.07.4".
				String productVersion = dbData.getDatabaseProductVersion().substring(3);
				dbVersion = productVersion.substring(0, 2) + "." + productVersion.substring(2, 4) + "." + productVersion.substring(4, 5);
				return true;
			}
			else
			{
				// Any other type is rejected with error 17311.
				UiMessage message = new UiMessage(17311, "Received invalid dbms type: %dbtype%.");
				message.setParameter("dbtype", dbmsType);
				reportError(message);
				return false;
			}
		}
		catch (Exception e)
		{
			m_logger.log(Level.SEVERE, "2050154", null, null, e);
			UiMessage message = new UiMessage(8543, "Unable to validate database. The following error occurred: %message%.");
			if (e.getMessage() != null)
			{
				message.setParameterSafe("message", StringUtil.findAndReplace(e.getMessage(), "\n", " "));
			}
			else
			{
				message.setParameterSafe("message", e.getMessage());
			}
			reportError(message);
			return false;
		}
		finally
		{
			try
			{
				// conn is non-null here, because a failed connect has already returned above.
				conn.close();
			}
			catch (Exception ee)
			{
			}
		}
	}


	/**
	 * Runs the full install: parameters, DDML files, database creation, then the schema. A failure
	 * in any of these steps except createDatabase renames the DDML file to ddmlName + ".failed".
	 * The boolean from renameTo is ignored, and a runtime exception it throws is swallowed, so the
	 * method simply returns.
	 */
	public void createSchema() throws PssInternalException
	{
		m_logger.fine("create schema starting");
		if (!setInputParameters(m_specificProduct))
		{
			try
			{
				File file = new File(ddmlName);
				file.renameTo(new File(ddmlName + ".failed"));
			}
			catch (RuntimeException e)
			{
			}
			return;
		}

		if (!readDdmlFiles())
		{
			try
			{
				File file = new File(ddmlName);
				file.renameTo(new File(ddmlName + ".failed"));
			}
			catch (RuntimeException e)
			{
			}
			return;
		}

		// When database creation fails, the DDML file keeps its name.
		if (!createDatabase())
		{
			return;
		}
		if (!createEntireSchema(false))
		{
			try
			{
				File file = new File(ddmlName);
				file.renameTo(new File(ddmlName + ".failed"));
			}
			catch (RuntimeException e)
			{
			}
			return;
		}
	}


	/**
	 * Applies the DDML fixes to the existing schema.
	 */
	public void ddmlFix() throws PssInternalException
	{
		// Unlike createSchema, this path neither creates a database nor renames the DDML file; a
		// false step just ends the run.
		if (!setInputParameters(m_specificProduct))
		{
			return;
		}
		if (!readDdmlFiles())
		{
			return;
		}
		if (!createEntireSchema(true))
		{
			return;
		}
	}


	/**
	 * Upgrades the schema of the specific product.
	 */
	public void upgradeSchema()
	{
		setInputParameters(m_specificProduct, "UPGRADE");
		if (!readDdmlFiles())
		{
			return;
		}
		// The boolean result is discarded, so failures surface only through reportError or the
		// log.
		upgradeEntireSchema();
	}


	/**
	 * inner method close connection.
	 */
	private void closeConnection(Connection conn)
	{
		// Close failures are logged as warnings and never propagate.
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch (SQLException e)
			{
				m_logger.warning("Could not close connection", e);
			}
		}
	}


	/**
	 * Upgrades the entire schema using a pooled connection.
	 */
	private boolean upgradeEntireSchema()
	{
		// The pool name comes from m_inputStreamProduct through getPoolName, and the connection is
		// taken from ConnectionManager rather than DriverManager.
		String poolName = getPoolName(m_inputStreamProduct);

		try
		{
			m_outputHandler.reportProgress(0, 100, "CONNECT", "START", "Connecting to database...");
		}
		catch (Exception exp)
		{
			m_logger.warning("Could not report progress", exp); // we will ignore
																// this for now
		}

		Connection conn = null;
		try
		{
			conn = ConnectionManager.getInstance().getConnection(poolName);
		}
		catch (ConnectionPoolException e1)
		{
			// Failing to get a pooled connection is only logged; no error is reported through
			// reportError.
			m_logger.warning("Could not get DB connection for pool " + poolName, e1);
			return false;
		}
		try
		{
			// dbVersion is read through the pool definition here, not through setDBVersion.
			dbVersion = ConnectionPoolsDefinition.getInstance().getDbmsVersion(conn, dbmsType);
		}
		catch (ConnectionPoolException e1)
		{
			m_logger.warning("Could not get DB version", e1);
			closeConnection(conn);
			return false;
		}

		int currentWeight = 0;
		int totalSize = tables.size() + installClasses.size() + serviceClasses.size() + sqlScriptFiles.size();
		if (totalSize == 0)
		{
			totalSize = 1;
		}
		// currentWeight is still 0, so this is 98 / totalSize; for example, 4 tables and no other
		// items give 24 per table.
		int weightIncrement = (98 - currentWeight) / totalSize;

		// Old foreign keys are dropped for every entry before any table is upgraded, and new ones
		// are created only after all entries are done, so no foreign key is in place while tables
		// are being changed.
		if (!dropForiegnKeysLoop(conn))
		{
			closeConnection(conn);
			return false;
		}

		for (int i = 0; i < tables.size(); i++)
		{
			Tables tabs = tables.get(i);
			Tables oldDDMLTab = null;

			// The old file name is the old DDML path concatenated directly with the entry's
			// upgrade file name, so "/old/" and "tables.xml" give "/old/tables.xml".
			String oldDDMPath = getUpgradeOldDDMLPath();
			String fileName = tabs.getOriginFileNameForUpgrade(true);
			String oldFileName = oldDDMPath + fileName;
			Document oldDoc;
			try
			{
				oldDoc = new XmlBuilder(oldFileName).getDocument();
				oldDDMLTab = new Tables(oldDoc, System.out, tabs.getsubStitutions(), dbmsType, dbVersion);
				// Progress for an entry is reported only when its first old file loads.
				m_outputHandler.reportProgress(currentWeight, 100, "UPGRADE", "START", descriptions.get(i) + " ...");
			}
			catch (Exception exp)
			{
				// If the first name fails and the entry flags a former-version file, the alternate
				// name from getOriginFileNameForUpgrade(false) is tried. If nothing loads,
				// oldDDMLTab stays null and only an info line is logged.
				if (tabs.isFormerVersionFileWasInUse())
				{
					try
					{
						oldFileName = oldDDMPath + tabs.getOriginFileNameForUpgrade(false);
						oldDoc = new XmlBuilder(oldFileName).getDocument();
						oldDDMLTab = new Tables(oldDoc, System.out, tabs.getsubStitutions(), dbmsType, dbVersion);
					}
					catch (Exception e)
					{
						m_logger.info("2050037", "%s", new Object[]
						{
							"old ddml file is null, install the schema. Tring to load file: " + oldFileName
						}, exp);
					}
				}
				else
				{
					m_logger.info("2050037", "%s", new Object[]
					{
						"old ddml file is null, install the schema: " + oldFileName
					}, exp);
				}
			}
			try
			{
				ConnectionTimestamp conT = new ConnectionTimestamp(conn, dbmsType, dbVersion, usePartitions, 4, 30, "schema creator", false, false);
				conT.setActivatePres(true);
				// Without old definitions the entry is installed from scratch; with them,
				// executeUpdateDDL receives the old definitions alongside the new ones.
				if (oldDDMLTab == null)
				{
					tabs.executeDBMSSpecificDDL(dbmsType, dbVersion, usePartitions, conT, acceptExistingObjects, m_logger, installationType);
				}
				else
				{
					tabs.executeUpdateDDL(dbmsType, dbVersion, usePartitions, conT, acceptExistingObjects, m_logger, installationType, oldDDMLTab);
				}
			}
			catch (SqlDetailException sde)
			{
				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sde.getMessage(), "\n", " ") + " with exception " + sde.getSQLException() + " on statement " + sde.getStatement());
				m_logger.severe("2050400", null, new Object[]
				{
					tabs.getProduct()
				}, sde);
				reportError(message);
				// Each failure path closes the connection before returning false.
				closeConnection(conn);
				return false;
			}
			catch (SQLException sqle)
			{
				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sqle.getMessage(), "\n", " "));
				m_logger.severe("2050400", null, new Object[]
				{
					tabs.getProduct()
				}, sqle);
				reportError(message);
				closeConnection(conn);
				return false;

			}
			catch (InvalidDbmsTypeException idte)
			{
				UiMessage message = new UiMessage(17311, "Received invalid dbms type: %dbtype%.");
				message.setParameterSafe("dbtype", dbmsType);
				m_logger.severe("2050400", null, new Object[]
				{
					tabs.getProduct()
				}, idte);
				reportError(message);
				closeConnection(conn);
				return false;
			}
			catch (Throwable th)
			{
				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				if (th.getMessage() != null)
				{
					message.setParameterSafe("message", StringUtil.findAndReplace(th.getMessage(), "\n", " "));
				}
				else
				{
					message.setParameterSafe("message", th.getMessage());
				}
				m_logger.severe("2050400", null, new Object[]
				{
					tabs.getProduct()
				}, th);
				reportError(message);
				closeConnection(conn);
				return false;
			}
			// The weight advances only after an entry succeeds.
			currentWeight += weightIncrement;

		}
		if (!createForiegKeysLoop(conn))
		{
			closeConnection(conn);
			return false;
		}

		try
		{
			m_outputHandler.reportProgress(100, 100, "UPGRADE", "Finished", "Upgrade schema ...");
		}
		catch (PssInternalException e)
		{
			m_logger.warning("Could not report progress", e); // we will ignore
																// this for now
		}
		closeConnection(conn);
		return true;

	}


	/**
	 * For product "ORTUN" in any letter case the pool is "sid-host", with logical_host used in
	 * place of host when it is set; for example, sid "PROD" and host "db1" give "PROD-db1". Any
	 * other product, including null, uses the pool "pw".
	 */
	private String getPoolName(String specificProduct)
	{
		String poolName = null;
		if (specificProduct != null && specificProduct.equalsIgnoreCase("ORTUN"))
		{
			if (logical_host == null)
			{
				poolName = sid + "-" + host;
			}
			else
			{
				poolName = sid + "-" + logical_host;
			}
		}
		else
		{
			poolName = "pw";
		}

		return poolName;
	}


	/**
	 * this method creates FK
	 */
	private boolean createForiegKeysLoop(Connection conn)
	{
		// Creates foreign keys from each entry's new DDML in list order; the first failure is
		// reported and returns false.
		for (int i = 0; i < tables.size(); i++)
		{
			Tables tabs = tables.get(i);

			try
			{
				ConnectionTimestamp conT = new ConnectionTimestamp(conn, dbmsType, dbVersion, usePartitions, 4, 30, "schema creator", false, false);
				conT.setActivatePres(true);
				tabs.executeDBMSSpecificCreateForiegnKeys(dbmsType, dbVersion, usePartitions, conn, acceptExistingObjects, m_logger, installationType);
			}
			catch (SqlDetailException sde)
			{
				UiMessage message = new UiMessage(8538, "Unable to create foreign keys. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sde.getMessage(), "\n", " ") + " with exception " + sde.getSQLException() + " on statement " + sde.getStatement());
				m_logger.severe("2050406", null, null, sde);
				reportError(message);
				return false;
			}
			catch (SQLException sqle)
			{
				UiMessage message = new UiMessage(8538, "Unable to create foreign keys. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sqle.getMessage(), "\n", " "));
				m_logger.severe("2050406", null, null, sqle);
				reportError(message);
				return false;
			}
			catch (InvalidDbmsTypeException idte)
			{
				UiMessage message = new UiMessage(17311, "Received invalid dbms type: %dbtype%.");
				message.setParameterSafe("dbtype", dbmsType);
				m_logger.severe("2050406", null, null, idte);
				reportError(message);
				return false;
			}
			catch (Throwable th)
			{
				UiMessage message = new UiMessage(8538, "Unable to create foreign keys. The following error occurred: %message%.");
				if (th.getMessage() != null)
				{
					message.setParameterSafe("message", StringUtil.findAndReplace(th.getMessage(), "\n", " "));
				}
				else
				{
					message.setParameterSafe("message", th.getMessage());
				}
				m_logger.severe("2050406", null, null, th);
				reportError(message);
				return false;
			}

		}
		return true;

	}


	/**
	 * this method drops FK
	 */
	private boolean dropForiegnKeysLoop(Connection conn)
	{
		// Loads each entry's old DDML the same way upgradeEntireSchema does and drops the foreign
		// keys it defines; entries without a loadable old file have nothing to drop and are
		// skipped.
		for (int i = 0; i < tables.size(); i++)
		{
			Tables tabs = tables.get(i);
			Tables oldDDMLTab = null;

			String oldDDMPath = getUpgradeOldDDMLPath();
			String fileName = tabs.getOriginFileNameForUpgrade(true);
			String oldFileName = oldDDMPath + fileName;
			Document oldDoc;
			try
			{
				oldDoc = new XmlBuilder(oldFileName).getDocument();
				oldDDMLTab = new Tables(oldDoc, System.out, tabs.getsubStitutions(), dbmsType, dbVersion);

			}
			catch (Exception exp)
			{

				if (tabs.isFormerVersionFileWasInUse())
				{
					try
					{
						oldFileName = oldDDMPath + tabs.getOriginFileNameForUpgrade(false);
						oldDoc = new XmlBuilder(oldFileName).getDocument();
						oldDDMLTab = new Tables(oldDoc, System.out, tabs.getsubStitutions(), dbmsType, dbVersion);
					}
					catch (Exception e)
					{
						// If the former-version file also fails to load, this entry has no old
						// foreign keys to drop and the loop moves on to the next one.
						continue;
					}
				}
				else
				{
					continue;
				}
			}
			try
			{
				ConnectionTimestamp conT = new ConnectionTimestamp(conn, dbmsType, dbVersion, usePartitions, 4, 30, "schema creator", false, false);
				conT.setActivatePres(true);
				// The keys are taken from oldDDMLTab, so the keys dropped are the ones the
				// previous DDML defined.
				oldDDMLTab.executeDBMSSpecificDropForiengnKeys(dbmsType, dbVersion, usePartitions, conT, acceptExistingObjects, m_logger, installationType);
			}
			catch (SqlDetailException sde)
			{

				UiMessage message = new UiMessage(8538, "Unable to drop foreign keys. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sde.getMessage(), "\n", " ") + " with exception " + sde.getSQLException() + " on statement " + sde.getStatement());
				m_logger.severe("2050407", null, null, sde);
				reportError(message);
				return false;

			}
			catch (SQLException sqle)
			{

				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				message.setParameterSafe("message", StringUtil.findAndReplace(sqle.getMessage(), "\n", " "));
				m_logger.severe("2050407", null, null, sqle);
				reportError(message);
				return false;

			}
			catch (InvalidDbmsTypeException idte)
			{
				UiMessage message = new UiMessage(17311, "Received invalid dbms type: %dbtype%.");
				message.setParameterSafe("dbtype", dbmsType);
				m_logger.severe("2050407", null, null, idte);
				reportError(message);
				return false;

			}
			catch (Throwable th)
			{

				UiMessage message = new UiMessage(8538, "Unable to upgrade Database Entities. The following error occurred: %message%.");
				if (th.getMessage() != null)
				{
					message.setParameterSafe("message", StringUtil.findAndReplace(th.getMessage(), "\n", " "));
				}
				else
				{
					message.setParameterSafe("message", th.getMessage());
				}
				m_logger.severe("2050407", null, null, th);
				reportError(message);
				return false;

			}
		}
		return true;
	}


	public static void main(String[] args)
	{
		// The end-of-statement indicator is set to "^" before any DDML is parsed.
		Table.patchEndOfStatementIndicator("^");

		try
		{
			// Runs createSchema with standard input and output as the installer's streams; any
			// exception is swallowed, so failures show only through the installer's own reports.
			SchemaInstaller installer = new SchemaInstaller(System.in, System.out);
			installer.createSchema();
		}
		catch (Exception e)
		{
		}
	}

}
