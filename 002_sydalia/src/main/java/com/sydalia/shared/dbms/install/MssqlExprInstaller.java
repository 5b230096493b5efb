/*
 * Installs SQL Server Express into a SqlServer folder under the working directory, then creates a
 * database on it. main checks free disk space, runs the .NET framework installer and then a silent
 * SQL Server Express setup with SQL authentication and the sa password. The constructor then calls
 * installDatabase, which loads the JDBC driver, connects as sa to localhost\SQLEXPRESS and creates
 * pw_7. Progress and errors go to standard output, and most failures are printed and the run
 * continues.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.StringUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class MssqlExprInstaller {

	/**
	 * 200*1024 = 204800 KB, which is 200 MB.
	 */
	public static final int SQLSERVER_INSTALLATION_SIZE	= 200*1024; // in kilo-bytes
	/**
	 * Also in kilobytes: 4*1024*1024 KB is 4 GB, the database limit named in the warning below.
	 */
	public static final int SQLSERVER_INSTALLATION_DB_SIZE = 4*1024*1024; 
	/**
	 * The same password is passed to setup as SAPWD and later used to log in as sa.
	 */
	private static String userid = "sa";
	private static String password = "CHANGE_ME_PASSWORD";
	private Connection conn;
	private String  url;
	public static void main(String args[]) throws Exception {
        // first - check for disk size:
		String localPath = System.getProperty("user.dir");
        try {
			FilesHandler fileUtil = new FilesHandler(SiteConfigParms.getLocalBindAddress(),20920 );
			// Below 204800 KB the process exits with status 1 before any installer runs.
			if (fileUtil.freeSpaceKilobytes(localPath) < SQLSERVER_INSTALLATION_SIZE) {
				System.out.println("not enough storage to install SqlServer");
				System.exit(1);
			}
			// Between 200 MB and 4 GB free, only a warning is printed and installation goes on.
			if( fileUtil.freeSpaceKilobytes(localPath) < SQLSERVER_INSTALLATION_DB_SIZE) {
				System.out.println("The Database will not be able to reach its maximum size of 4G");
			}
		} catch (PssInternalException e) {
			System.out.println("cannot get Folder size. folder " + localPath);
			System.out.println("error " + e.getMessage());
		}
		// After Java unescaping the command is distribution\SqlServer\dotnetfx.exe with
		// /C:\"install.exe /q /l\", keeping the inner command quoted.
		String dotNetInstall = "distribution\\SqlServer\\dotnetfx.exe /Q:a /C:\\\"install.exe /q /l\\\"";
		// With working directory C:\app, every directory option becomes C:\app\SqlServer. The
		// instance name SQLEXPRESS matches the one in the JDBC URL in installDatabase.
		String SqlServerInstallCommand = "distribution\\SqlServer\\SQLEXPR.EXE /qn addlocal=all instancename=SQLEXPRESS  SQLAUTOSTART=1 INSTALLSQLDIR=" + localPath + "\\SqlServer "+
										 "INSTALLSQLSHAREDDIR="  + localPath + "\\SqlServer " +
										 "SZDIR="  + localPath + "\\SqlServer " +
										 "SZDATADIR=" + localPath + "\\SqlServer " +
										 "ERRORREPORTING=2  DISABLENETWORKPROTOCOLS=0 SECURITYMODE=SQL " +
										 " SAPWD=" + password;
		// .NET runs first; if it throws, SQL setup is skipped, but the database step below is
		// still tried.
		try{
			Command dotNet = new Command(dotNetInstall);
			dotNet.run();
			System.out.println(dotNet.getStdout());
			Command sqlInstall = new Command (SqlServerInstallCommand);
			sqlInstall.run();
			System.out.println(sqlInstall.getStdout());
		} catch (PssInternalException e) {
			System.out.println("error running command" + e.getMessage());
		}
		// The constructor does all the database work, and any exception from it is ignored.
		try {
			new MssqlExprInstaller();
		}catch(Exception e) {
		}
	}
	MssqlExprInstaller() {
		installDatabase();
	}
	/**
	 * Each step prints its own error and, except for URL building, lets the next step run.
	 */
	protected void  installDatabase() {
		try {
			//Load the driver
			Driver driver = (Driver)Class.forName (JdbcUrlBuilder.getDriverClassName("mssql")).newInstance();
			DriverManager.registerDriver(driver);
		} 
		catch (ClassNotFoundException e1){
			System.out.println ("Class not found");
			System.out.println(e1.getMessage());
			}
		catch (Exception e) {
			System.out.println("+0 100 DRIVERLOAD FAIL Error.");
			System.out.println("+FAIL");
			System.out.println("+8528:Unable to load JDBC driver: %driver%. The following error occurred: %message%.");
			try {
				System.out.println("+PARAM driver=" + JdbcUrlBuilder.getDriverClassName("mssql"));
			}
			catch (Throwable th) {
				System.out.println("+PARAM driver=Unknown");
			}
			System.out.println("+PARAM message=" + StringUtil.findAndReplace(e.getMessage(), "\n", " "));
		}
		try {
			// The Java literal yields localhost\SQLEXPRESS as the server, with master as the
			// catalog.
			url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType("mssql"), null, 0, "master", null, null, "localhost\\SQLEXPRESS", userid, password, null);
		} catch (Exception e) {
				System.out.println("+FAIL"); 
				System.out.println("+17364:Error connecting to the instance because: %reason%");
				System.out.println("+PARAM reason=" +StringUtil.findAndReplace(e.getMessage(), "\n", " "));
				return;
		}		
		try{
			conn = DriverManager.getConnection(url,userid,password);	     
		}catch (SQLException e){
			System.out.println("exception " + e.getMessage());
		}
		try {
			Statement stmt = conn.createStatement();
			 // If pw_7 already exists, the server raises an SQLException, which is printed.
			 stmt.execute("create database pw_7") ;
		}catch(SQLException e) {
			System.out.println("exception " + e.getMessage());
		}
	}
}
