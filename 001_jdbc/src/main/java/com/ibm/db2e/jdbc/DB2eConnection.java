package com.ibm.db2e.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;

/**
 * JDBC connection over native handle nDbc; stays closed until connect succeeds.
 */
public class DB2eConnection extends DB2eBase implements Connection {
	int nEnv;
	int nDbc;  // handle of the database connection
	DB2eDriver driver;
	DB2eDatabaseMetaData dbMD;
	int nError;
	int autoCommitMode;
	int attrVal;
	
	private int tempResultSetType = ResultSet.TYPE_FORWARD_ONLY;
	private int tempResultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
	String strEncoding;

	int encodingValue = DB2eConst.SQL_INVALID_ENCODING;	
	/**********************************************************/
	/*   warnings */
	/**********************************************************/
	SQLWarning warnings;

	/**********************************************************/
	/*	Connection variables                                  */
	/**********************************************************/
	String url, user;
	boolean isClosed;
	private boolean handleFreed = false;

	/**********************************************************/
	/*	Native Function Declare                               */
	/**********************************************************/	

	// Wrapper function of SQLConnect
	public native int SQLConnect(
		int nDbc,
		String serverName,
		String user,
		String pwd,
		String encoding);

	// Wrapper function of SQLPrepare
	public native int SQLPrepare(int nStmt, String strSql, String encoding); 

	// Wrapper function of SQLEndTran
	public native int SQLEndTran(int nHandle, int compType);

	// Wrapper function of SQLSetConnectAttr
	public native int SQLSetConnectAttr(int nHandle, int attr, int value,
			int strLen);
	// Wrapper function of getDefaultEncoding
	public native int getDefaultEncoding();

	// Wrapper function of SQLGetConnectAttr
	public native int SQLGetConnectAttr(int nHandle, int attr);

	/**********************************************************/
	/*	functions that call wrapper functions                 */
	/**********************************************************/
	void _SQLConnect(String serverName, String user, String pwd) throws SQLException 
	{
		// Any return other than SQL_SUCCESS goes to DB2eError, tagged with the connection handle.
		int sqlRet = SQLConnect(nDbc, serverName, user, pwd, strEncoding);
		if (sqlRet != DB2eConst.SQL_SUCCESS)
		{
			new DB2eError(sqlRet, DB2eConst.SQL_HANDLE_DBC, nDbc, strEncoding);
		}
	}

	void _SQLPrepare(int nStmt, String strSql) throws SQLException 
	{
		int sqlRet = SQLPrepare(nStmt, strSql, strEncoding);
		if (sqlRet != DB2eConst.SQL_SUCCESS)
		{
			new DB2eError(sqlRet, DB2eConst.SQL_HANDLE_STMT, nStmt, strEncoding);
		}
	}
	
	void _SQLEndTran(int compType) throws SQLException 
	{
		int sqlRet = SQLEndTran(nDbc, compType);	
		if (sqlRet != DB2eConst.SQL_SUCCESS)
		{
			new DB2eError(sqlRet, DB2eConst.SQL_HANDLE_DBC, nDbc, strEncoding);
		}
	}
	
	void _SQLSetConnectAttr(int attr, int value) throws SQLException 
	{
		int sqlRet = SQLSetConnectAttr(nDbc, attr, value, 0);
		if (sqlRet != DB2eConst.SQL_SUCCESS) 
		{
			new DB2eError(sqlRet, DB2eConst.SQL_HANDLE_DBC, nDbc, strEncoding);
		}
	}
	
	int _SQLGetConnectAttr(int attr) throws SQLException 
	{
		// The native return code is checked only; the value handed back is whatever the attrVal
		// field holds.
		int sqlRet = SQLGetConnectAttr(nDbc, attr);
		if (sqlRet != DB2eConst.SQL_SUCCESS) 
		{
			new DB2eError(sqlRet, DB2eConst.SQL_HANDLE_DBC, nDbc, strEncoding);
		}
		return attrVal;
	}
	
	
	/**********************************************************/
	/*	Connection functions(for internal use)                */
	/**********************************************************/
	DB2eConnection(DB2eDriver driver, int nDbc, String encoding) {
		this.nDbc = nDbc;
		this.driver = driver;
		this.dbMD = null;
		this.warnings = null;
		this.url = null;
		this.user = null;
		// Starts closed so close() frees nothing before a successful connect.
		this.isClosed = true;
		this.autoCommitMode = DB2eConst.SQL_AUTOCOMMIT_ON;
					
		//--------------------------------------------------------------------
		// Without an encoding the native default is used. Application can 
		// pass "none" to force encoding off. 
		//--------------------------------------------------------------------
		if (encoding !=null && encoding.length() != 0) 
		{
			// "NONE" in any case turns encoding off by leaving strEncoding null.
			if (encoding.equalsIgnoreCase(DB2eConst.DB2e_NO_ENCODING))
				strEncoding = null;
			else
				strEncoding = encoding;
			
		}
		else 
		{
			// With no encoding given, UTF8 is used only when the native default reports UTF8.
			if (getDefaultEncoding() == DB2eConst.ENCODING_UTF8)
				strEncoding  = DB2eConst.DB2e_UTF8;	   
			else
				strEncoding = null;
		}		
	}


	void connect(String url, String server, String user, String pswd)
		throws SQLException {
		this.url = url;
		this.user = user;		

		// isClosed becomes false only on SQL_SUCCESS; other returns are passed to DB2eError.
		int sqlRet = SQLConnect(nDbc, server, user, pswd, strEncoding);
		if (sqlRet != DB2eConst.SQL_SUCCESS) {
			new DB2eError(sqlRet, DB2eConst.SQL_HANDLE_DBC, nDbc, strEncoding);
		}
		else {
			isClosed = false;
		}
																										
		//-------------------------------------------------------------------
		// If encoding is not set to NONE, pass the encoding to the 
		// connection as an attribute.
		//-------------------------------------------------------------------
		if (strEncoding != null) 
		{
			// Any encoding other than UTF8 leaves encodingValue at SQL_INVALID_ENCODING when the
			// attribute is set.
			if (strEncoding.equals(DB2eConst.DB2e_UTF8)) 
				encodingValue = DB2eConst.SQL_ENCODING_UTF8;
		
			// The return code of this attribute call is not checked.
			sqlRet = SQLSetConnectAttr(nDbc, DB2eConst.SQL_ENCODING,
								encodingValue , 0);
		}
	}

	/**********************************************************
	* Initial Result Set Type and Concurrency for the current 
	* DB2eStatement.
	**********************************************************/
	private void initResultSetTypeAndConcurrency(DB2eStatement statement)
		throws SQLException {
		// An updatable request becomes read-only, and an SQLState 0100C warning is chained onto
		// the connection warnings.
		if (tempResultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
			// Concurrency may be changed to ResultSet.CONCUR_READ_ONLY
			tempResultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
			SQLWarning warning =
				new SQLWarning(null, DB2eConst.SQL_STATE_0100C);
				if (warnings == null)
					warnings = warning;
				else
					warnings.setNextWarning(warning);
		}

		// Scroll-insensitive sets scrollable plus insensitive; scroll-sensitive sets scrollable
		// only; forward-only sets neither.
		if (tempResultSetType ==
				ResultSet.TYPE_SCROLL_INSENSITIVE) {
			statement._SQLSetStmtAttr(
				DB2eConst.SQL_ATTR_CURSOR_SCROLLABLE,
				DB2eConst.SQL_SCROLLABLE);
			statement._SQLSetStmtAttr(
				DB2eConst.SQL_ATTR_CURSOR_SENSITIVITY,
				DB2eConst.SQL_INSENSITIVE);
		}
		else if (tempResultSetType ==
			ResultSet.TYPE_SCROLL_SENSITIVE) {
			statement._SQLSetStmtAttr(
				DB2eConst.SQL_ATTR_CURSOR_SCROLLABLE,
				DB2eConst.SQL_SCROLLABLE);
		}

		statement.rsType = tempResultSetType;
		statement.rsConcurrency = tempResultSetConcurrency;

	}

	/*****************************************************************/
	/*				 public class public function   	             */
	/*****************************************************************/
	protected void finalize() {
		// Frees the connection handle on collection unless close() has already freed it.
		if (!handleFreed)
			driver.SQLFreeHandle(DB2eConst.SQL_HANDLE_DBC, nDbc);
	}

	/**
	 * Clear SQLWarning when execute the statement.
	 * DB2 Everyplace JDBC/ODBC return SQLWarning.
	 * @exception SQLException Filed to clear SQLWarning.
	 */
	public void clearWarnings() throws SQLException {
		warnings = null;
	}

	/**
	 * Closes the connection and frees its handle.
	 * @exception SQLException Database connect error.
	 * @see com.ibm.db2e.jdbc.DB2eConnection#rollback
	 */
	public void close() throws SQLException {
		if (!isClosed) {
			// isClosed stays false if the free fails, so close() can be called again.
			int sqlRet = driver.SQLFreeHandle(DB2eConst.SQL_HANDLE_DBC, nDbc);
			if (sqlRet != DB2eConst.SQL_SUCCESS) {
				new DB2eError(
					sqlRet,
					DB2eConst.SQL_HANDLE_DBC,
					nDbc, strEncoding);
			}
			else {
				isClosed = true;
				handleFreed = true;
			}
		}
	}

	/**
	 * Commits all SQL statements executed since the last call to commit
	 * and rollback.
	 * @exception SQLException Database connect error.
	 * @see com.ibm.db2e.jdbc.DB2eConnection#close
	 * @see com.ibm.db2e.jdbc.DB2eConnection#rollback
	 */
	public void commit() throws SQLException {
		_SQLEndTran(DB2eConst.SQL_COMMIT);
	}

	/**
	 * This function creates DB2eStatement object.

	 * @exception SQLException conection status error.
	 */
	public Statement createStatement() throws SQLException {
		// Allocates a statement handle under nDbc; its type and concurrency stay at their
		// defaults.
		int nStmt = driver._SQLAllocHandle(
			DB2eConst.SQL_HANDLE_STMT,
			nDbc,
			2, strEncoding);
		DB2eStatement stmtResult = new DB2eStatement(nStmt, this);
		return stmtResult;
	}
	public Statement createStatement(
		int resultSetType,
		int resultSetConcurrency)
		throws SQLException {
		DB2eStatement stmtResult;

		stmtResult = (DB2eStatement) createStatement();
		// The requested type and concurrency are staged in connection fields for
		// initResultSetTypeAndConcurrency.
		tempResultSetType = resultSetType;
		tempResultSetConcurrency = resultSetConcurrency;
		initResultSetTypeAndConcurrency(stmtResult);
		// Resets to the defaults so later plain createStatement calls are not affected.
		tempResultSetType = ResultSet.TYPE_FORWARD_ONLY;
		tempResultSetConcurrency = ResultSet.CONCUR_READ_ONLY;

		return stmtResult;
	}

	/**
	 * Returns whether auto commit mode is on.
	 * @exception SQLException conection status error.
	 */
	public boolean getAutoCommit() throws SQLException {
		// Reports the cached mode; it is not read back from the native layer.
		if (autoCommitMode == DB2eConst.SQL_AUTOCOMMIT_ON) {
			return true;
		}

		return false;
	}

	/**
	 * DB2e doesn't support catalogs. It always returns null.
	 */
	public String getCatalog() throws SQLException {
		return null;
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		// Built lazily on first call and reused afterwards.
		if (dbMD == null)
			dbMD = new DB2eDatabaseMetaData(this);
		return dbMD;

	}

	/**
	 * DB2e doesn't support this function.
	 * @exception SQLException DB2e does NOT support.
	 */
	public int getTransactionIsolation() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * DB2e doesn't support this function.
	 * @exception SQLException DB2e does NOT support.
	 */
	public Map getTypeMap() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Retrieves the first warning reported by calls on this
	 * Connection object.
	 * @exception SQLException conection status error.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return warnings;
	}

	/**
	 * Retrieves whether this Connection object has been closed.
	 */
	public boolean isClosed() throws SQLException {
		return isClosed;
	}

	/**
	 * DB2e doesn't support this function.
	 * @exception SQLException DB2e does NOT support.
	 */
	public boolean isReadOnly() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * DB2e doesn't support this function.
	 * @exception SQLException DB2e does NOT support.
	 */
	public String nativeSQL(String sql) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Creates a CallableStatement object for calling database stored
	 * procedures.
	 * DB2e doesn't support this function.
	 * @exception SQLException DB2e does NOT support.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Creates a CallableStatement object for calling database stored
	 * procedures.
	 * DB2e doesn't support this function.
	 * @exception SQLException DB2e does NOT support.
	 */
	public CallableStatement prepareCall(
		String sql,
		int resultSetType,
		int resultSetConcurrency)
		throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Creates a PreparedStatement object for a prepared SQL statement.
	 * @param sql A SQL statement that may contain one or more
	 * place holders.
	 * @return A new PreparedStatement containing the prepared statement.
	 * @exception SQLException The statement could not be allocated or prepared.
	 */

	public PreparedStatement prepareStatement(String sql) 
		throws SQLException {

		int nStmt;
		
		nStmt =
			driver._SQLAllocHandle(
				DB2eConst.SQL_HANDLE_STMT,
				nDbc,
				2, strEncoding);
				
		// Count the '?' place holders
		int pos = -1;
		short numParms = 0;
		// Counts every '?', including those inside quoted literals or comments. Example: "a=? and
		// b='?'" gives 2.
		while ((pos = sql.indexOf('?', ++pos)) != -1)
		{
			numParms++;
		}
		
		//Create PreparedStatement object and set type and concurrency		   
		DB2ePreparedStatement psResult =
			new DB2ePreparedStatement(nStmt, this, numParms);
		// Type and concurrency are set on the statement before the SQL is prepared.
		initResultSetTypeAndConcurrency(psResult);
		_SQLPrepare(nStmt, sql);

		return psResult;
	}
	/**********************************************************
	* Creates a PreparedStatement object that will generate ResultSet
	* objects with the given type and concurrency.
	* @param	resultSetType	A result set type.
	* @param	resultSetConcurrency	A concurrency type.
	* @return PreparedStatement object.
	* @exception SQLException The statement could not be allocated or prepared.
	**********************************************************/
	public PreparedStatement prepareStatement(
		String sql,
		int resultSetType,
		int resultSetConcurrency)
		throws SQLException {
		// Staged fields carry the requested type and concurrency into the one-argument
		// prepareStatement.
		tempResultSetType = resultSetType;
		tempResultSetConcurrency = resultSetConcurrency;
		DB2ePreparedStatement ps = (DB2ePreparedStatement) prepareStatement(sql);
		// Not reached if preparing throws, so the staged values then carry over to the next
		// statement.
		tempResultSetType = ResultSet.TYPE_FORWARD_ONLY;
		tempResultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		return ps;
	}

	/**
	 * Roll back all SQL statements executed since the last call to commit
	 * and rollback.<dd>
	 * Throws:<br>
	 * SQLException Unable to connect the database.
	 * @see com.ibm.db2e.jdbc.DB2eConnection#close
	 * @see com.ibm.db2e.jdbc.DB2eConnection#commit
	 */
	public void rollback() throws SQLException {
		_SQLEndTran(DB2eConst.SQL_ROLLBACK);
	}

	/**
	 * Sets auto commit mode
	 *
	 * @param autoCommit auto commit mode to set.
	 * @return void.
	 * @exception SQLException If the set auto commit failed.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// The cached mode is updated before the native call, so it changes even if the call fails.
		if (autoCommit)	{ autoCommitMode = DB2eConst.SQL_AUTOCOMMIT_ON; }
		else {autoCommitMode = DB2eConst.SQL_AUTOCOMMIT_OFF; }
		_SQLSetConnectAttr(DB2eConst.SQL_AUTOCOMMIT, autoCommitMode);
	}

	/**
	 * DB2e doesn't support this function.
	 * @param catalog the catalog to be set.
	 * @exception SQLException DB2e does NOT support.
	 */
	public void setCatalog(String catalog) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * DB2e doesn't support this function.
	 * @param readOnly whether the database should be read only.
	 * @return void.
	 * @exception SQLException DB2e does NOT support.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * DB2e doesn't support this function. The level is ignored.
	 * @param level set the transaction isolation level.
	 * @return void.
	 */
	public void setTransactionIsolation(int level) throws SQLException {
	}

	/**
	 * DB2e doesn't support this function.
	 * @param map new the type map for this Connection object.
	 * @return void.
	 * @exception SQLException DB2e does NOT support.
	 */
	public void setTypeMap(Map map) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Enables or disables 8.3 filename format for this connection.
	 * Calling with param = true turns on the 8.3 mode and calling with 
	 * false turns it off.
	 *
	 * @param isEnable the file format mode ON/OFF
	 * @return void.
	 * @exception SQLException Can't enable/disable this feature.
	 */
	 public void enableFilenameFormat83 (boolean isEnable) throws SQLException {
		 if (isEnable)
		  _SQLSetConnectAttr(DB2eConst.SQL_ATTR_FILENAME_FORMAT, 
			DB2eConst.SQL_FILENAME_FORMAT_83);
		 else 
		  _SQLSetConnectAttr(DB2eConst.SQL_ATTR_FILENAME_FORMAT, 
		   DB2eConst.SQL_FILENAME_FORMAT_LONG);
	 }
	
	/**
	 * Check current status of filename format
	 * Note the status (fake filename format)is a SQL_ATTR for
	 * connection.
	 *
	 * @return true/false status of file format mode.
	 * @exception SQLException Can't check the current status of this feature.
	 */
	 public boolean isEnabledFilenameFormat83() throws SQLException {
		 boolean ret;

		 int mode = _SQLGetConnectAttr(DB2eConst.SQL_ATTR_FILENAME_FORMAT);

		 // Any value other than SQL_FILENAME_FORMAT_LONG counts as 8.3 mode.
		 ret = (mode != DB2eConst.SQL_FILENAME_FORMAT_LONG);
		 return (ret);
	 }

	// JDBC 4 methods that DB2e does not support
	public void abort(java.util.concurrent.Executor arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Array createArrayOf(String arg0, Object[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Blob createBlob() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Clob createClob() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.NClob createNClob() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Statement createStatement(int arg0, int arg1, int arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Struct createStruct(String arg0, Object[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.util.Properties getClientInfo() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public String getClientInfo(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int getHoldability() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int getNetworkTimeout() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public String getSchema() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean isValid(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0, int[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0, String[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void releaseSavepoint(java.sql.Savepoint arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void rollback(java.sql.Savepoint arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setClientInfo(String arg0, String arg1) throws java.sql.SQLClientInfoException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setClientInfo(java.util.Properties arg0) throws java.sql.SQLClientInfoException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setHoldability(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Savepoint setSavepoint(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setSchema(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}
}
