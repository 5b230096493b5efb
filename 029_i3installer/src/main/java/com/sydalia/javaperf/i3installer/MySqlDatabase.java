package com.sydalia.javaperf.i3installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Builds the precise schema by running four SQL scripts in a fixed order: the first two as root on
 * the mysql database, the last two as the indepth user on the precise database.
 */
public class MySqlDatabase {
    // Constants
    static final String SQL_COMMENT = "--";
    static final String SEMICOLON = ";";
    /**
     * Connection retries wait this many milliseconds between attempts; with maxDelayAttempts of
     * 120 that is about 300 seconds, or five minutes, of waiting before giving up.
     */
    static final int JDBCDelay = 2500;
    static final int maxDelayAttempts = 120;

    // Filenames
    String mySQLDirectory = "/db/mysql/";
    String initializeFilename = mySQLDirectory + "initializeDatabase.sql";
    String createUserFilename = mySQLDirectory + "createUser.sql";

    String createTablesFilename = mySQLDirectory + "createTables.sql";
    String createIndexesFilename = mySQLDirectory + "createIndexes.sql";

    // Hardcoded connection properties
    static final String driverClass = "org.gjt.mm.mysql.Driver";
    static final String URLPrecise = "jdbc:mysql://localhost:20713/precise";
    static final String URLmysql = "jdbc:mysql://localhost:20713/mysql";

    // JDBC objects
    Connection connSystem = null;
    Connection connIndepth = null;
    Statement stmt = null;

    /**
     *  This method will call in order to setup or initalase the MY SQL schema
     *  @param userInstallDir - Location to get the sql script files from
     *  @throws JDBCSetupException if we have a failure or if we fail to start the process.
     */
    public void setup( String userInstallDir ) throws JDBCSetupException
    {
        // The indepth connection is opened only after createUser.sql has run, since the scripts
        // before it set up what that login and URL rely on.
        try {
            // Open connection to mysql database to create indepth user
            connSystem = getJDBCConnection(driverClass, URLmysql, "root", null);
            // Auto-commit is off so that statements which can be rolled back are undone if a later
            // script fails.
            connSystem.setAutoCommit(false);

            // Run initialization script to create and use precise database
            processSQLFile(userInstallDir + initializeFilename, connSystem);

            processSQLFile(userInstallDir + createUserFilename, connSystem);

            // Now open a connection to the new precise database to create tables and indexes.
            connIndepth = getJDBCConnection(driverClass, URLPrecise,
                    "indepth", "indepth");
            connIndepth.setAutoCommit(false);

            processSQLFile(userInstallDir + createTablesFilename, connIndepth);
            processSQLFile(userInstallDir + createIndexesFilename, connIndepth);

            // Commit everything.
            connSystem.commit();
            connIndepth.commit();

            closeConnection(connSystem);
            closeConnection(connIndepth);
        }
        catch(Exception e) {
            // rollback uncommited statements.
            try {
                // If the failure came while opening connSystem, both connections are still null
                // and the first rollback throws; the empty catch below then skips all cleanup.
                connSystem.rollback();
                connIndepth.rollback();

                closeConnection(connSystem);
                closeConnection(connIndepth);
            } catch(Exception eNew) {}

            // Only the message of the first failure is kept; any error from rollback or close is
            // discarded.
            throw new JDBCSetupException(e.getMessage());
        }
    }

    /**
     * Reads the script line by line, gathers lines into one statement until a trimmed line ends in
     * ';', and runs each statement on conn. Text after the last ';' is never run.
     */
    protected void processSQLFile(String filename, Connection conn)
            throws JDBCSetupException {
        try {
            // Open and read in the sql jdbc statements in as a formated SQL string.
            File sqlFile = new File(filename);
            StringBuffer sqlStatement = new StringBuffer();

            BufferedReader bufferedReader = new BufferedReader(new FileReader(
                    sqlFile.getCanonicalPath()));
            String inputString = bufferedReader.readLine();

            while (inputString != null) {
                // remove comments and empty lines
                if (!inputString.trim().startsWith(SQL_COMMENT)
                        & inputString.length() != 0) {
                    // Lines are joined with a single space, so a statement that spans several
                    // lines runs as one line of text.
                    sqlStatement.append(inputString.trim() + " ");

                    if (sqlStatement.toString().trim().endsWith(SEMICOLON)) {
                        String tempString = sqlStatement.toString().trim();

                        // This should execute the statement
                        processSQLStatement(tempString.substring(0, tempString
                                .length()), conn);

                        // Creates a new sql statment buffer
                        sqlStatement = new StringBuffer();
                    }
                }

                // Read next line
                inputString = bufferedReader.readLine();
            }

        } catch (Exception e) {
            throw new JDBCSetupException(e.getMessage());
        }

    } // processSQLFile


    protected void processSQLStatement(String sqlStatement, Connection conn)
            throws JDBCSetupException {
        try {
            // The statement is stored in a field, so calls on one instance are not independent of
            // each other.
            stmt = conn.createStatement();

            stmt.executeUpdate(sqlStatement);
            stmt.close();

        }
        catch (SQLException e) {
            // Close statement
            try {
                stmt.close();
            }
            catch (Exception e2) {
            }
            throw new JDBCSetupException(e.getMessage() + " Error in Stmt: "
                    + sqlStatement);
        }
    } // processSQLStatement

    // Method to get a JDBC connection, retrying while the database is not reachable
    protected Connection getJDBCConnection(String driver, String URL,
            String username, String password) throws JDBCSetupException {
        int loopCount = 0;
        long startConnecting = System.currentTimeMillis();
        while (true) {
            try {
                Class.forName(driver);
                return DriverManager.getConnection(URL, username, password);
            } catch (SQLException e) {
                try {
                    Thread.sleep(JDBCDelay);
                } catch (InterruptedException ie) {
                    throw new JDBCSetupException(ie.getMessage());
                }
                // The check comes after the sleep, so failing outright takes maxDelayAttempts + 1
                // tries and about that many delays.
                if (++loopCount > maxDelayAttempts) {
                    final StringWriter sw = new StringWriter();
                    final PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    throw new JDBCSetupException(
                            "Exceeded max wait for JDBC connection ("
                                    + loopCount
                                    + " tries, "
                                    + (System.currentTimeMillis() - startConnecting)
                                    + "ms): " + e.getMessage() + ":"
                                    + sw.toString());
                }
            } catch (Exception e) {
                throw new JDBCSetupException(e.getMessage());
            }
        }
    } // getJDBCConnection


    protected void closeConnection(Connection conn)  {
        try {
            conn.close();
        }
        catch (SQLException e) {
        }
    } // closeConnection


    public static void main(String[] args) {
        try {
            (new MySqlDatabase()).setup(args[0]);
        } catch(ArrayIndexOutOfBoundsException e) {
            System.out.println("java MySqlDatabase i4j2ee_home");
        } catch(Exception e) {
            e.printStackTrace();
        }
    } // main

}
