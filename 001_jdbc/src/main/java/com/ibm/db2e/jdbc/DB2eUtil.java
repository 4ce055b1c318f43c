/*
 * Static helpers: one writes an SQLException's message, SQL state and error code to the
 * DriverManager log; the other decides from java.version whether JDBC 2.0 applies.
 */
package com.ibm.db2e.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

class DB2eUtil
{

    static private String javaVersion;
	static private boolean jdbc20;

    static void printSQLMsg(SQLException sqlexception)
    {
        DriverManager.println("Message:   " + sqlexception.getMessage());
        DriverManager.println("SQL State: " + sqlexception.getSQLState());
        DriverManager.println("Code:      " + sqlexception.getErrorCode());
    }

	/**
	 * A missing version, or one starting with 1.00, 1.0. or 1.1., gives false; for example, 1.1.8
	 * gives false and 1.8.0 gives true.
	 */
	static boolean isJDBCVersion20OrHigher ()
	{
			if (javaVersion == null){
		           String ver = System.getProperty("java.version");
		           if (ver == null)
		               jdbc20 = false;
		           else if(ver.startsWith("1.00") || ver.startsWith("1.0.") || ver.startsWith("1.1."))
		               jdbc20 = false;
		           else
		               jdbc20 = true;
			}
           return jdbc20;
	}
	
}
