package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Implements the communication protocol between Agent and Windows Source Host<P>
 * This session
 * uses the session/connection mechanism (
 * {@link com.sydalia.autodiscovery.shared.session.ConnectionProperties},
 * {@link com.sydalia.autodiscovery.shared.SessionException}).<P>
 * For connecting and executing commands on the target server the session
 * uses the cppi utility located on the Agent machine.
 */
public class CPPSession extends AbstractSession {
	
	private final static String CREATE_DIR_COMMAND = "mkdir";
	
	private final static String ADT_EXISTS = "ADT_EXISTS";

	private final static String ADT_SUCCESS = "ADT_SUCCESS";

	private final static String SWITCH_INPUT_STREAM = " -is ";

	private final static String COMMAND_SWITCH = " ";

	private final static String TERMINATE_SWITCH = " -terminate ";

	private final static String NO_WAIT_SWITCH = " -nowait ";
	
	private final static String SWITCH_WORKING_DIR = " -wd:";

	/**
	 * The Java literal is a space followed by two backslashes, giving the UNC form " \\host".
	 */
	private static final String SWITCH_HOST_NAME = " \\\\";

	private static final String SWITCH_PASSWORD = " -p:";

	private static final String SWITCH_USER_NAME = " -u:";
	
	/**
	 * This is a relative path, so it depends on the agent's working directory.
	 */
	private static final String CPP_COMMAND = "products\\auto-discovery\\bin\\cppi.exe";
	
	public static final String SWITCH_TEMP_FOLDER = " -gt ";
	
	private static final String SWITCH_COPY_FILE = " -cp ";
	
	private String m_sessionTempFolder;

	private String m_TempFolderToDelete;
	
	/**
	 * Constructor for CPPSession
	 * @param connectionProperties the connection properties for this session
	 * @param sessionConfig the session configurations for this session
	 * @throws SessionException
	 */
	protected CPPSession(ConnectionProperties connectionProperties,SessionConfig sessionConfig)throws SessionException {
		// the session type is "cpp"
		super(connectionProperties, "cpp",sessionConfig);
	}

	/**
	 * Every command starts its own cppi process, so there is no connection to open and the session
	 * always reports connected.
	 */
	protected void connect() throws SessionException {
	}

	public boolean isConnected() {
		return true;
	}

	/**
	 * close this session
	 */
	public void close()throws SessionException{
		
		// check that temp folder has been set
		if(m_TempFolderToDelete != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// delete the temp folder - this command will timeout after 30 seconds
				// wrap the delete command in double quotes
				String basicCommand = wrapWithQuotes( new StringBuffer("rmdir /S /Q ").append(m_TempFolderToDelete).toString());
				
				// Builds cppi \\host -u:user -p:"pwd" -nowait -terminate "rmdir /S /Q <folder>",
				// with a fixed timeout of 30 s.
				String fullCommand = getCommandWithSwitches();
				fullCommand = new StringBuffer(fullCommand).append(NO_WAIT_SWITCH).append(TERMINATE_SWITCH).append(basicCommand).toString();
				String hostName = m_connectionProperties.getHostName();
				
				startCPPProcess(basicCommand, null, 30000,
						baos, fullCommand, hostName);
				ADLogger.sharedlogger.log(Level.FINER,
						ADLogger.NO_RESOURCE,
						new StringBuffer("result of del /s /Q").append(m_TempFolderToDelete).append(": ")
							.append(baos.toString()).toString(),
						null);				
				
			}catch(TimeoutException e) {
				// A timeout is raised with severity 4. Other failures are raised with severity 1.
				Object[] errorParms = {m_TempFolderToDelete,m_connectionProperties.getHostName()};
				throw new SessionException("1005059", errorParms,4,e);
			}catch(SessionException e) {
				Object[] errorParms = {m_TempFolderToDelete,m_connectionProperties.getHostName()};
				throw new SessionException("1005059", errorParms,1,e);
			}			
		}
	}

	/**
	 * test that we can login to the source host by echoing a known string.
	 * Also we test that the current session does not point to a unix source
	 *
	 */
	protected void login() throws SessionException {
		String hostName = m_connectionProperties.getHostName();
		
		// Windows-only session. A unix host fails with severity 6 before cppi is ever started.
		if(this.m_connectionProperties.getHostOSType().equals("unix")) {
			throw new SessionException("1005058",new Object[]{hostName},6);
		}
	    	
    	String result = null;
    	String testLoginCommand = new StringBuffer("echo ").append(ADT_SUCCESS).toString();
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		invokeCommandOnRemoteHost(testLoginCommand,null,null, 30000,baos);
    		// trim removes the line break echo appends. Anything other than exactly ADT_SUCCESS
    		// fails the login.
    		result = baos.toString().trim();
			if(!ADT_SUCCESS.equals(result)) {
				String reason = result;
				if(reason.equals("")) {
					reason = "no response recieved";
				}
				Object[] errorArgs = {testLoginCommand,hostName,reason};
				ADLogger.sharedlogger.log(Level.WARNING,"1005057", errorArgs);
	        	throw new SessionException("1005057", errorArgs,3);
			}
		}catch(TimeoutException e) {
			Object[] errorArgs = { testLoginCommand,new Long(15000L), hostName };
			ADLogger.sharedlogger.log(Level.WARNING,"1005054", errorArgs,e);
			throw new SessionException("1005054", errorArgs,3,e);
		}
			
	}

	protected void postLogin() throws SessionException {		
	}

	public void runCommand(String command,InputStream commandInputStream,
			long timeout,OutputStream resultOutputStream)
			throws SessionException, TimeoutException {
			runCommand0(command,null,commandInputStream,timeout, resultOutputStream);	
	}
	
	private void runCommand0(String command,String workingDir,InputStream commandInputStream,long timeout,OutputStream resultOutputStream)throws SessionException, TimeoutException {
		// Defaulting to the session folder runs extra cppi calls on first use to resolve and
		// create that folder.
		if(workingDir == null) {
			// get the session path
			workingDir = getSessionPwd();
		}

		long startTime = System.currentTimeMillis();
			
		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "going to run command:"+command+" timeout is:"+timeout,null);	
		
		// run the command on the remote host
		invokeCommandOnRemoteHost(command,workingDir,commandInputStream,timeout,resultOutputStream);
		
		// log execution time of command
		ADLogger.performanceLogger.log(Level.FINER,
				ADLogger.NO_RESOURCE,
				"Running command: " + command+
				" execution time is: " + (System.currentTimeMillis() - startTime) +
				" milliseconds",
				null);
		
	}
	
	/*
	 call cppi executable to invoke the command on the remote machine
	*/
	private void invokeCommandOnRemoteHost(String command,String workingDir,InputStream commandInputStream,
			long timeout,
			OutputStream resultOutputStream)
			throws SessionException, TimeoutException {

		// Without input: cppi \\host -u:u -p:"p" -wd:"dir" "cmd". With input: ... -is cmd, where
		// the command is left unquoted.
		String fullCommand = getCommandWithSwitches();
		String hostName = m_connectionProperties.getHostName();
		
		// append the working directory switch
		if(workingDir != null) {
			fullCommand = new StringBuffer(fullCommand).append(SWITCH_WORKING_DIR).append(wrapWithQuotes(workingDir)).toString();
		}
		
		
		if(commandInputStream != null) {
			fullCommand = new StringBuffer(fullCommand).append(SWITCH_INPUT_STREAM).append(COMMAND_SWITCH).append(command).toString();			
		}else {
			fullCommand = new StringBuffer(fullCommand).append(COMMAND_SWITCH).append(wrapWithQuotes(command)).toString();
		}	
		
		startCPPProcess(command, commandInputStream, timeout, resultOutputStream, fullCommand, hostName);
		
	}

	/**
	 * start a new CPPProcessWrapper thread and return the output to resultOutputStream - timeout if the thread doesn't return in timeframe
	 * @param command
	 * @param commandInputStream
	 * @param timeout
	 * @param resultOutputStream
	 * @param fullCommand
	 * @param hostName
	 * @throws SessionException
	 * @throws TimeoutException
	 */
	private void startCPPProcess(String command,
			InputStream commandInputStream,
			long timeout,
			OutputStream resultOutputStream,
			String fullCommand, 
			String hostName)throws SessionException,TimeoutException {
		// The wrapper receives the raw timeout, which it applies to each output reader.
		CPPProcessWrapper processThread  = new CPPProcessWrapper(hostName,
				fullCommand,
				command,
				commandInputStream,
				resultOutputStream,
				timeout
				);

		processThread.start();
		
		/*
		A positive timeout is used as is.
		Otherwise (timeout is 0 or less) the timeout value is MAX_VALUE so we effectively wait indefinitely for the thread to
		return.
		*/
		long calculatedTimeout = (timeout > 0) ? timeout : Long.MAX_VALUE;
		
		try {
    		processThread.join(calculatedTimeout);    					
        	
    	}catch(InterruptedException e) {
			Object[] errorArgs = {command,hostName};
			ADLogger.sharedlogger.log(Level.WARNING,"1005055", errorArgs,e);
        	throw new SessionException("1005055", errorArgs,1,e);        		
    	}finally {
    		// Throwing from finally replaces any exception already in flight. A failure reported
    		// by the wrapper wins over the timeout check.
    		SessionException exceptionThrown = processThread.getSessionExceptionThrown();
    		if(exceptionThrown != null) {
    		
    			throw exceptionThrown;
    		}
    		
			// The wrapper thread is not stopped here. The cppi process runs until the wrapper
			// finishes and destroys it.
			if(processThread.isAlive()) {
    				throw new TimeoutException("1005054",new Object[]{command,new Long(timeout),hostName});    					
    			}
    	}	
	}
	
	private String getCommandWithSwitches() {
		
		String userSwitch = new StringBuffer(SWITCH_USER_NAME).append(m_connectionProperties.getUser()).toString();
		// The password is quoted but the user name is not.
		String passwordSwitch = new StringBuffer(SWITCH_PASSWORD).append(wrapWithQuotes (m_connectionProperties.getPassword())).toString();
		String hostSwitch = new StringBuffer(SWITCH_HOST_NAME).append(m_connectionProperties.getHostName()).toString();
		String commandWithSwitches = new StringBuffer(CPP_COMMAND).append(COMMAND_SWITCH).append(hostSwitch).append(userSwitch).append(passwordSwitch).toString();

		return commandWithSwitches;
	}
	
	
	
	public void runCommand(Command command,Properties envp,
			String workingDir,
			long timeout,OutputStream resultOutputStream) throws SessionException,
			TimeoutException {
		
		String commandLine = command.getCommandwithArgs();
		
		if(envp != null) {
			Enumeration envpEnum = envp.keys();
			StringBuffer sb = new StringBuffer();
			while(envpEnum.hasMoreElements()) {
				String key = (String)envpEnum.nextElement();
				String value = (String)envp.get(key);
				// No space before "&&", because cmd's set would keep that space in the value. The
				// order follows the Properties enumeration. Example: {A=1} with dir gives "set
				// A=1&& dir".
				sb.append(new StringBuffer("set ").append(key).append("=").append(value).append("&& ").toString());
			}

			// prefix the environment assignments to the command so they run in the same shell
			commandLine = sb.append(commandLine).toString();
		}
		runCommand0(commandLine, workingDir, command.getInputStream(),timeout, resultOutputStream);
	}

	public String getSessionPwd() throws SessionException{
		String remoteTempFolder;
		// A timeout while resolving the folder is reported as SessionException 1005056.
		try {
			remoteTempFolder = getRemoteTempFolder();
		} catch (TimeoutException e) {
			Object[] errorArgs = {m_connectionProperties.getHostName()};
			ADLogger.sharedlogger.log(Level.CONFIG,"1005056", errorArgs,e);
			throw new SessionException("1005056",errorArgs,1,e);
		}
		return remoteTempFolder;
	}
	
	private void testAndCreateTempFolder(String remoteTempFolder)throws SessionException, TimeoutException {
		invokeCommandOnRemoteHost(new StringBuffer(CREATE_DIR_COMMAND).append(" ").append(wrapWithQuotes(remoteTempFolder)).toString(),null,null,25000,null);
	}
	
	/**
	 * obtain a remote temp folder using cppi.exe
	 * @return the temp folder to uploading files to.
	 */
	private String getRemoteTempFolder() throws SessionException,TimeoutException {
		// Resolved once per session, then reused.
		if(m_sessionTempFolder == null) {
			String remoteFolder = m_sessionConfig.getWindowsRemoteInjectFolder(getConnectionProperties().getHostName());
			// without a prefix, place the folder under the user's temp folder 
			if(FileUtils.getFilePrefix(remoteFolder).equals("")) {
			
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				String fullCommand = getCommandWithSwitches();
				fullCommand = new StringBuffer(fullCommand).append(SWITCH_TEMP_FOLDER).toString();
				String hostName = m_connectionProperties.getHostName();
				
				startCPPProcess(SWITCH_TEMP_FOLDER, null, 30000,
						baos, fullCommand, hostName);
				
				String userTempFolder = baos.toString().trim();
				// throw an exception if we didn't get the temp folder
				if(FileUtils.getFilePrefix(userTempFolder).equals("")) {
					throw new SessionException("1005056",new Object[]{m_connectionProperties.getHostName()},1);
				}
				
				m_sessionTempFolder = new StringBuffer(userTempFolder).append(FileUtils.getPathSeperatorByOs("windows")).append(remoteFolder).toString();
			}
			else {
				// Recorded as the folder for close() to delete.
				m_sessionTempFolder = remoteFolder;
			}
			// record the inject folder for the removal during close
			m_TempFolderToDelete = m_sessionTempFolder;
			// convert the path to the session's OS format
			m_TempFolderToDelete = FileUtils.convertPathByOsType(getSessionType(), m_TempFolderToDelete);
			
			// A unique subfolder is created per session. Example: <temp>\<inject>\<unique>, where
			// close() deletes <temp>\<inject>.
			m_sessionTempFolder = new StringBuffer(m_sessionTempFolder).append(FileUtils.getPathSeperatorByOs("windows")).append(FileUtils.generateUniqueFileName()).toString();
			m_sessionTempFolder = FileUtils.convertPathByOsType(getSessionType(),m_sessionTempFolder);
			// The fields are already set, so a later call neither retries mkdir nor resolves the
			// folder again.
			testAndCreateTempFolder(m_sessionTempFolder);
		}
		
		return m_sessionTempFolder;
	}

	public String copyFile(String sourceFile,String remoteTargetDir) throws SessionException, TimeoutException {

		// convert the target directory to a windows path
		String convertedTargetDir = FileUtils.convertPathByOsType("windows",remoteTargetDir);
		
		String command = new StringBuffer(SWITCH_COPY_FILE).append(wrapWithQuotes(sourceFile)).toString();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
		// extended command prefix with target dir appended
		String fullCommand = getCommandWithSwitches();
		// The target directory goes through -wd. The source file is passed with -cp.
		fullCommand = new StringBuffer(fullCommand).append(SWITCH_WORKING_DIR).append(wrapWithQuotes(convertedTargetDir)).toString();
		fullCommand = new StringBuffer(fullCommand).append(SWITCH_COPY_FILE).append(wrapWithQuotes(sourceFile)).toString();
	
		String hostName = m_connectionProperties.getHostName();
		
		startCPPProcess(command, null, 30000,
				baos, fullCommand, hostName);
	    
		// The raw cppi output is returned unparsed.
		String rc = baos.toString();

		ADLogger.sharedlogger.log(Level.FINER,
				ADLogger.NO_RESOURCE,
				new StringBuffer("result of copying file ").append(sourceFile).append(" to ")
					.append(remoteTargetDir).append(" on ").append(m_connectionProperties.getHostName())
					.append(" is:").append(rc).toString(),
				null);
		return rc;
	}
	
	/**
	 * double quote a string - useful for params that have spaces
	 * @param argument the string to which the quotes are added
	 * @return the string - surrounded by double quotes
	 */
	private String wrapWithQuotes(String argument) {
		return new StringBuffer("\"").append(argument).append("\"").toString();
	}	
	
	/**
	 * single quote a string - useful for params that have spaces
	 * @param argument the string to which the quotes are added
	 * @return the string - surrounded by single quotes
	 */
	private String wrapDirectoryWithSingleQuotes(String argument) {
		return new StringBuffer("'").append(argument).append("'").toString();
	}
	
	public boolean checkProgramExists(String programName) {
		String result = null;
		boolean rc = true;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// This runs the program itself, with a 20 s limit. A program still running after that
			// counts as missing.
			invokeCommandOnRemoteHost(programName, null, null, 20000, baos);
			result = baos.toString();
			// Matches cmd's English message on stdout. If the message arrives on stderr, the
			// wrapper raises a SessionException, which also yields false.
			if(EnhancedString.lower(result).contains("is not recognized as an internal or external command")) {
				rc = false;
			}
		}catch(SessionException e) {
			// Any failure, including stderr output, is treated as the program not existing.
			rc = false;
			ADLogger.sharedlogger.log(Level.FINE,
					ADLogger.NO_RESOURCE,
					"result of check program for program:"+programName,
					null,e);
		}catch(TimeoutException e) {
			rc = false;
			ADLogger.sharedlogger.log(Level.FINE,
					ADLogger.NO_RESOURCE,
					"result of check program for program:"+programName,
					null,e);
		}
		return rc;
	}

	public boolean isDirectoryExists(String targetDir)throws SessionException {
		StringBuffer resultSB = new StringBuffer();
		// The echo runs only when the path exists, so a missing directory gives empty output.
		StringBuffer command = new StringBuffer("if exist ");
		command.append(wrapWithQuotes(targetDir));
		command.append(" echo ");
		command.append(ADT_EXISTS);
		
		boolean rc = false;
		try {
			runCommand(command.toString(), 30000,resultSB);
			if(resultSB.toString().trim().equals(ADT_EXISTS)) {
				rc = true;
			}
		}catch(TimeoutException e) {
			// A timeout is raised with severity 4.
			throw new SessionException("1005017",new Object[]{targetDir},4,e);	
		}
		return rc;
	}

	protected String getDirCreateCommand() {
		return CREATE_DIR_COMMAND;
	}
	

	
}
