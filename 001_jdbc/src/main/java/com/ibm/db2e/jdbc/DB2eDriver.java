package com.ibm.db2e.jdbc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/** 
 * DB2eDriver is the JDBC driver that allocates the DB2eConnection
 * Objects
 *
 */

public class DB2eDriver extends DB2eBase implements Driver {
	/**
	 * Holds the environment handle; -1 means none has been allocated yet.
	 */
	int nEnv = -1 ;
	int nError;

    public native int SQLAllocHandle (int HandleType, int InputHandle) ;
    public native int SQLFreeHandle (int HandleType, int Handle) ;

    /**
     * Failure is detected through the nError field, not through the return value. The returned
     * handle is passed back unchanged.
     */
    int _SQLAllocHandle (int HandleType,
			 int InputHandle,
			 int eHandleType,
			 String strEncoding) throws SQLException {
	int ret;
	ret = SQLAllocHandle (HandleType, InputHandle);
	if (nError != 0) {
	    // Building a DB2eError throws a SQLException for every code except 1, so this line raises
	    // the error rather than just recording it.
	    DB2eError e = new DB2eError (nError, eHandleType, InputHandle, strEncoding);
	}
	return ret;
    }

    /**
     * Unlike allocation, this checks the native return value. Any nonzero code other than 1
     * surfaces as a SQLException.
     */
    void  _SQLFreeHandle (int HandleType, int Handle, String strEncoding)
	throws SQLException {
	int ret;
	ret = SQLFreeHandle (HandleType, Handle);
	if (ret != 0) {
	    DB2eError e = new DB2eError (ret, HandleType, Handle, strEncoding);
	}
    }

    static { 
        // A failure to load the "db2e" library is swallowed, so its absence does not stop the
        // driver loading.
        try {
	    System.loadLibrary ("db2e");
        } 
        catch (Throwable t) {
        }
	// This load is not guarded, so a missing "db2ejdbc" library makes class initialization fail.
	// It must come before registration because the constructor calls native methods.
	System.loadLibrary ("db2ejdbc");
	try {
	    // Registering a fresh instance allocates its own environment handle through the
	    // constructor.
	    DriverManager.registerDriver (new DB2eDriver()) ;
	}
	catch (SQLException e) {
	    DB2eUtil.printSQLMsg(e);
	}
    }

	
    public DB2eDriver() throws SQLException {
	// nEnv is always -1 on a new instance, so every constructed driver allocates an environment
	// handle.
	if (nEnv == -1) {
	    nEnv = _SQLAllocHandle (SQL_HANDLE_ENV, SQL_NULL_HANDLE, SQL_HANDLE_ENV, null);
	}
    }

    /**
     * Releases the environment handle when the driver is collected. The return code is ignored
     * here.
     */
    protected void finalize() {
	SQLFreeHandle (SQL_HANDLE_ENV, nEnv);
    }
	
    /**
     * Attempts to make a database connection to the given URL. 
     * @param String specifies format of the URL to connnect to.
     * @return DB2eConnection Object.
     */
    public  Connection connect (String url,	Properties props) throws SQLException {
	// Stays null when the URL is rejected, so DriverManager can try other drivers.
	Connection con = null ;
	if(acceptsURL(url)) {
	    // The database name is everything after the second colon, e.g. "jdbc:db2e:mydb" gives
	    // "mydb".
	    String dbName = url.substring (url.indexOf (':', url.indexOf (':') + 1) + 1) ;
	    // The connection handle is allocated under this driver's environment handle.
	    int nConn = _SQLAllocHandle (SQL_HANDLE_DBC, nEnv, SQL_HANDLE_ENV, null);
	    String loginTimeoutStr = props != null ? props.getProperty("LOGIN_TIMEOUT") : null;
	    int loginTimeout;
	    if(loginTimeoutStr != null) {
		// A LOGIN_TIMEOUT value that is not a number throws NumberFormatException to the caller.
		loginTimeout = Integer.parseInt (loginTimeoutStr);
	    }
	    else {
		loginTimeout = DriverManager.getLoginTimeout() ;
	    }
	    String encoding = props != null ? props.getProperty("DB2e_ENCODING") : null ;
	    con = new DB2eConnection (this, nConn, encoding);
	    // Zero or a negative timeout skips setting the attribute.
	    if (loginTimeout > 0) {
		/* Here we check if the Call has been made from DriverManager.getConnection */
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The current stack trace is captured as text to find out who the caller is.
		new Throwable().printStackTrace(pw);
		int index = sw.toString().indexOf("DriverManager.getConnection", 0); 
		// The login timeout attribute is set only when the call did not come through
		// DriverManager.getConnection.
		if (index == -1) {
		    ((DB2eConnection)con).SQLSetConnectAttr (nConn, 
							     SQL_ATTR_LOGIN_TIMEOUT, 
							     loginTimeout, 
							     0); 
		}
	    }
	    // Missing user or password properties connect with empty strings.
	    String user = "" , pass = "" ;
	    if (props != null) {
		user = props.getProperty( "user", "") ;
		pass = props.getProperty ("password", "") ;
	    }
	    ((DB2eConnection)con).connect (url, dbName, user, pass) ;
	}

	return con ;
    }

    /** 
     * Returns a list of property choices for connection to a given URL
     * @param String URL to connnect to.
     * @param Properties set of driver properties used in the connection
     * @return DriverPropertyInfo Object.
     */
    public DriverPropertyInfo[] getPropertyInfo(String strUrl,
                                                Properties props) throws SQLException {
        // Callers asking for property info always get an exception.
        throw new DB2eUnsupportedOperationException();
    }

    /** 
     * Returns major version of current DB2e Driver 
     * @return int
     */
    public int getMajorVersion() {
	return 8;
    }

    /** 
     * Returns minor version of current DB2e Driver 
     * @return int
     */
    public int getMinorVersion() {
	return 1;
    }

    /** 
     * Returns whether the Driver is JDBC compliant
     * @return boolean
     */
    public boolean jdbcCompliant() {
	// The driver reports itself as not JDBC compliant.
	return false;
    }

    /** 
     * Returns true if URL connection is allowed to be sent to this Driver
     * @param String URL to be checked.
     * @return boolean
     */
    public boolean acceptsURL(String strUrl) throws SQLException {
	// A null URL is rejected rather than throwing.
	if(strUrl==null) return false;
	String strProtocol=new String() , strSubProtocol=new String() ;
	int nIndex = strUrl.indexOf(':') ;
	if( nIndex != -1 ) {
	    strProtocol = strUrl.substring(0,nIndex) ;
	    int nNewIndex = strUrl.indexOf(':',nIndex+1) ;
	    if(nNewIndex != -1) {
		strSubProtocol = strUrl.substring(nIndex+1,nNewIndex) ;
	    }
	}
	// Both parts compare case-insensitively, so "JDBC:DB2E:x" is accepted. "jdbc:db2e" with no
	// second colon leaves the subprotocol empty and is rejected.
	if(strProtocol.equalsIgnoreCase("jdbc") && strSubProtocol.equalsIgnoreCase("db2e")) {
	    return true ;
	}
	else {
	    return false ;
	}
    }

	// JDBC 4 methods that DB2e does not support
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new DB2eUnsupportedOperationException();
	}
}
