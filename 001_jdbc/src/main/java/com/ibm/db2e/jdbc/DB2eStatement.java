package com.ibm.db2e.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Wraps one native statement handle, nStmt, owned by the connection con. Every native call passes
 * this handle, and errors are reported through DB2eError using the connection's encoding.
 */
public class DB2eStatement extends DB2eBase implements Statement
{

    int                  nStmt;
    int                  nError;
    /**
     * nRow of -1 means the affected-row count is not yet known. The constructor and every execute
     * method reset it to -1. nRow of -2 means getMoreResults has moved past the only result.
     */
    int                  nRow;
    int                  nCol;
    /**
     * Passed to column initialization when result-set metadata is loaded.
     */
    int                  dbMD_rsType = -1;
    int                  rsType = ResultSet.TYPE_FORWARD_ONLY;
    int                  rsConcurrency = DB2eResultSet.CONCUR_READ_ONLY;
    int						  attrVal;
    /**
     * Set by the execute methods to record whether the last execution exposes a result set.
     * initResultSet and getUpdateCount read it.
     */
    boolean              rsFlag = false;
    boolean              isClosed = false; // a newly created Statement is open
    
    DB2eConnection       con;
    DB2eResultSet        rs;

	public native int SQLExecDirect (int hStmt, String strStmt, String encoding);
	public native int SQLFreeStmt (int hStmt); 
	public native int SQLCloseStmt (int hStmt); 
	public native int SQLGetStmtAttr(int hStmt, int IntAttribute); 
	public native int SQLSetStmtAttr(int hStmt, int IntAttribute, int value); 
	public native int SQLRowCount (int hStmt);
	
   /**
    * An interface function used by this and other classes to call a JNI
    * wrapper that calls the native SQLFreeStmt function.
    * @exception SQLException If an error occurs
    */
    void _SQLFreeStmt () throws SQLException{
       int rc; 
       rc = SQLFreeStmt (nStmt);    
       if (rc != 0) {
            new DB2eError (rc, 3, nStmt, getEncoding ());
           }
		}
		
   /**
    * An interface function used by this and other classes to call a JNI
    * wrapper that calls the native SQLCloseStmt function.
    * @exception SQLException If an error occurs
    */
    void _SQLCloseStmt () throws SQLException{
       int rc; 
       rc = SQLCloseStmt (nStmt);    
       if (rc != 0) {
            new DB2eError (rc, 3, nStmt,getEncoding ());
           }
		}
		
   /**
    * An interface function used by this and other classes to call a JNI
    * wrapper that calls the native SQLGetStmtAttr function.
    * @param IntAttribute attribute to query
    * @return int The attribute value
    * @exception SQLException If an error occurs
    */
    public int _SQLGetStmtAttr(int IntAttribute) throws SQLException{
       int rc; 
       rc = SQLGetStmtAttr(nStmt, IntAttribute);    
       if (rc != 0) {
            new DB2eError (rc, 3, nStmt,getEncoding ());
           }
       // The value returned is the attrVal field, not rc. rc is used only to detect failure.
       return attrVal;
    }	
	
   /**
    * An interface function used by this and other classes to call a JNI
    * wrapper that calls the native SQLSetStmtAttr function.
    * @param IntAttribute attribute to be changed
    * @param value Statement attribute value
    * @exception SQLException If an error occurs
    */
    void _SQLSetStmtAttr(int IntAttribute, int value) throws SQLException{
       int rc; 
       rc = SQLSetStmtAttr(nStmt, IntAttribute, value);    
       if (rc != 0) {
            new DB2eError (rc, 3, nStmt,getEncoding ());
           }
    }
		
    
   /**
    * An interface function used by this and other classes to call a JNI
    * wrapper that calls the native SQLRowCount function.
    * @return int The number of affected rows.
    * @exception SQLException If an error occurs
    */   
    int _SQLRowCount () throws SQLException
    {
        int rc;

        // The native row count is requested only while nRow is still -1. Return codes 0 and 1 both
        // count as success, and any other code goes to DB2eError.
        if(nRow == -1)
        {   
            rc = SQLRowCount(nStmt);
            
            if(rc != 0 &&
               rc != 1)
            {
                   new DB2eError (rc, 3, nStmt,getEncoding ());
            }
        }

        return nRow;
    }
    
   /**
    * Creates a statement for the given connection.
    * @param i The native statement handle.
    * @param dbconnection The owning connection.
    */  
    DB2eStatement(int i, DB2eConnection dbconnection)
    {
        nStmt = i;
        con = dbconnection;
        nRow = -1;
    }
    
   /**
    * Creates a result set for this statement if the last execution produced one.
    */
    void initResultSet()
    {
        if(rsFlag)
            rs = new DB2eResultSet(nStmt, nCol, this);
        else
            rs = null;
    }
    
   /**
    * Returns a string indicating the encoding being used
    * @return The encoding currently being used
    */
    String getEncoding()
    {
        return con.strEncoding;
    }
    
   /**
    * Runs the query
    * @param s SQL Statement to be run.
    * @return ResultSet 
    * @exception SQLException If an error occurs
    */
    public ResultSet executeQuery(String s)
        throws SQLException
    {
        int i;

        if(rs != null) // this should close caller's previous query before exec. another one
            SQLCloseStmt(nStmt);
            
        // Counts are reset before executing so that values from an earlier statement cannot leak
        // into this one.
        nRow = -1;
        nCol = 0;
        
        i = SQLExecDirect(nStmt, s, con.strEncoding);
        
        // Return code 100 is accepted as an empty result, and 0 and 1 are success. Anything else
        // is passed to DB2eError with the statement handle.
        if (i == 100){
          nRow = -1;
          nCol = 0;
         }
        else if (i != 0 &&
           i != 1)
         {
           new DB2eError (i, 3, nStmt,getEncoding ());
         }
        
        // rsFlag is forced true, so executeQuery always builds and returns a new DB2eResultSet,
        // even when the statement returned code 100.
        rsFlag = true;
        initResultSet();
        return rs;
    }

   /**
    * Runs the query
    * @param s SQL Statement to be run.
    * @return The number of affected rows
    * @exception SQLException If an error occurs
    */
    public int executeUpdate(String s)
        throws SQLException
    {
        int i;
        
        if(rs != null) // this should close caller's previous query before exec. another one
            SQLCloseStmt(nStmt);
            
        nRow = -1;
        nCol = 0;
        rsFlag = false;
        
        i = SQLExecDirect(nStmt, s, con.strEncoding);
        
        // Code 100 is accepted here too, so an update that touches no rows is not treated as an
        // error.
        if (i != 0 &&
           i != 1 &&
           i != 100)
         {
           new DB2eError (i, 3, nStmt,getEncoding ());
         }

        _SQLRowCount();
        
        // An unknown count (-1) is reported as 0 rows.
        if(nRow == -1)
            return 0;
            
        return nRow;
    }

   /**
    * Frees the statements in the database.
    * @exception SQLException If an error occurs
    */ 
    public void close()
        throws SQLException
    {
        int i;
        // isClosed is set only after the native free succeeds. A failed close can therefore be
        // retried, and once it succeeds, further calls do nothing.
        if(! isClosed){
       	    i = SQLFreeStmt(nStmt);
       	    if(i != 0)
                new DB2eError (i, 3, nStmt,getEncoding ());
       	    else
       	        isClosed = true;
        }
    }

   /**
    * This feature is not supported. Generates an exception.
    * @return int
    * @exception SQLException Always
    */ 
    public int getMaxFieldSize()
        throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }
    
   /**
    * This feature is not supported; the call is ignored.
    * @param i
    * @exception SQLException If an error occurs
    */
    public void setMaxFieldSize(int i)
        throws SQLException
    {
    }
    
   /**
    * This feature is not supported. Generates an exception.
    * @return int
    * @exception SQLException Always
    */    
    public int getMaxRows()
        throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

   /**
    * This feature is not supported; the call is ignored.
    * @param maxRow
    * @exception SQLException If an error occurs
    */   
    public void setMaxRows(int maxRow)
        throws SQLException
    {
    }
    
   /**
    * This feature is not supported. 
    * @param flag
    * @exception SQLException If an error occurs
    */
    public void setEscapeProcessing(boolean flag)
        throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }
    
   /**
    * This feature is not supported. 
    * @return int
    * @exception SQLException If an error occurs
    */   
    public int getQueryTimeout()
        throws SQLException
    {
            throw new DB2eUnsupportedOperationException();
    }

   /**
    * This feature is not supported. 
    * @param seconds
    * @exception SQLException If an error occurs
    */   
    public void setQueryTimeout(int seconds)
        throws SQLException
    {
    }
    
   /**
    * This feature is not supported. 
    * @exception SQLException If an error occurs
    */
    public void cancel()
        throws SQLException
    {
    }

   /**
    * This feature is not supported. 
    * @return <code>null</code> 
    * @exception SQLException If an error occurs
    */
    public SQLWarning getWarnings()
        throws SQLException
    {
        return null; 
    }

   /**
    * This feature is not supported. 
    * @exception SQLException If an error occurs
    */
    public void clearWarnings()
        throws SQLException
    {
    }

   /**
    * This feature is not supported. Generates an exception.
    * @param s
    * @exception SQLException If an error occurs
    */
    public void setCursorName(String s)
        throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

   /**
    * Executes the given SQL statement.
    * @param s SQL Statement to be run.
    * @return <code>true</code> if the result has columns, otherwise <code>false</code>
    * @exception SQLException If an error occurs
    */    
    public boolean execute(String s)
        throws SQLException
    {
        int i;

        if(rs != null) // this should close caller's previous query before exec. another one
            SQLCloseStmt(nStmt);
            
        nRow = -1;
        nCol = 0;
        
        i = SQLExecDirect(nStmt, s, con.strEncoding);
        
        if (i == 100){
          nRow = -1;
          nCol = 0;
        }
        else if (i != 0 &&
           i != 1)
         {
           new DB2eError (i, 3, nStmt,getEncoding ());
         }

        // nCol was zeroed before the call, so a nonzero value here must have been set during this
        // execution. That alone decides whether a result set is reported.
        if(nCol == 0)
        {
            rsFlag = false;
            return false;
        } 
        else
        {
            rsFlag = true;
            return true;
        }
    }        
    
   /**
    * Returns the result set of the last execution.
    * @return the result set, or <code>null</code> if there is none.
    * @exception SQLException If an error occurs
    */
    public ResultSet getResultSet()
        throws SQLException
    {
        // Each call builds a fresh DB2eResultSet over the same handle when rsFlag is set. It never
        // hands back an earlier instance.
        initResultSet();
        return rs;
    }
    
   /* (non-Javadoc)
    * @see java.sql.Statement#getUpdateCount()
    */
    public int getUpdateCount()
        throws SQLException
    {    
        // While a result set is pending, -1 is returned, which JDBC uses to mean no update count.
        // The same applies once getMoreResults has moved past the only result. Otherwise an
        // unknown count reads as 0.
        if(rsFlag || nRow == -2)
            return -1;
        
        _SQLRowCount();
        
        if(nRow == -1)
            return 0;
            
        return nRow;
    }
    
   /* (non-Javadoc)
    * @see java.sql.Statement#getMoreResults()
    */
    public boolean getMoreResults()
        throws SQLException
    {
        // Only one result per execution is supported, so there are never further results.
        nRow = -2;
        return false;
    }
    
   /* (non-Javadoc)
    * @see java.sql.Statement#setFetchDirection(int)
    */   
    public void setFetchDirection(int direction)
        throws SQLException
    {
   		  throw new DB2eUnsupportedOperationException();
    }
  
   /* (non-Javadoc)
    * @see java.sql.Statement#getFetchDirection()
    */
    public int getFetchDirection()
        throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }
    
   /* (non-Javadoc)
    * @see java.sql.Statement#setFetchSize(int)
    */
    public void setFetchSize(int i)
        throws SQLException
    {
    }

   /* (non-Javadoc)
    * @see java.sql.Statement#getFetchSize()
    */   
    public int getFetchSize()
        throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }
    
   /* (non-Javadoc)
    * @see java.sql.Statement#getResultSetConcurrency()
    */
    public int getResultSetConcurrency()
        throws SQLException
    {
            // Nothing in this class changes rsType or rsConcurrency, so they stay forward-only and
            // read-only.
            return rsConcurrency;
    }

   /* (non-Javadoc)
    * @see java.sql.Statement#getResultSetType()
    */
    public int getResultSetType()
        throws SQLException
    {
        return rsType;
    }
    
   /* (non-Javadoc)
    * @see java.sql.Statement#addBatch(String sql)
    */
    public void addBatch(String s)
        throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }
    
   /* (non-Javadoc)
    * @see java.sql.Statement#clearBatch()
    */
    public void clearBatch()
        throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }
    
   /* (non-Javadoc)
    * @see java.sql.Statement#executeBatch()
    */
    public int[] executeBatch()
        throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }
    
   /* (non-Javadoc)
    * @see java.sql.Statement#getConnection()
    */
    public Connection getConnection()
        throws SQLException
    {
        return con;
    }
   
   /**
    * Enables physical removal of rows marked as deleted. 
    * @param enable
    * @exception SQLException If an error occurs
	*/
	
		public void enableDeletePhysicalRemove (boolean enable)
		throws SQLException
		{
        // Each attribute id and its enabled value are passed straight to SQLSetStmtAttr. The
        // enabled value differs per attribute, so each getter must stay consistent with its
        // setter.
        if (enable){
            _SQLSetStmtAttr(200, 1);
        }
        else{
            _SQLSetStmtAttr(200, 0);
        }
		}
		
   /**
    * Enables dirty bit that is set by application. 
    * @param enable
    * @exception SQLException If an error occurs
	*/
		
		public void enableDirtyBitSetByApplication (boolean enable)
		throws SQLException
		{
        if (enable){
            _SQLSetStmtAttr(202, 4);
        }
        else{
            _SQLSetStmtAttr(202, 0);
        }
		}
		
    /**
    * Enables reading rows marked as deleted. 
    * @param enable
    * @exception SQLException If an error occurs
	*/
		
    	public void enableReadIncludeMarkedDelete(boolean enable)
    	throws SQLException
    	{
        if (enable){
            _SQLSetStmtAttr(201, 2);
        }
        else{
            _SQLSetStmtAttr(201, 0);
        }
    	}

    /**
    * Enables reorganize. 
    * @param enable
    * @exception SQLException If an error occurs
	*/
		
    	public void enableReorg(boolean enable)
    	throws SQLException
    	{
        // 0 means reorg enabled, 32 disables it
        if (enable){
            _SQLSetStmtAttr(203, 0);
        }
        else{
            _SQLSetStmtAttr(203, 32);
        }
    	}
		
    /**
    * Insensitive Cursor. 
    * @param enable
    * @exception SQLException If an error occurs
	*/
    	public void enableInsensitiveCursor(boolean enable)
    	throws SQLException
    	{
        if (enable){
            _SQLSetStmtAttr(-2, 1);
        }
        else{
            _SQLSetStmtAttr(-2, 0);
        }
    	}
    	
    	/**
    	 * These getters treat any nonzero attribute value as enabled, whatever value the matching
    	 * setter wrote.
    	 */
    	public boolean isEnabledDeletePhysicalRemove()
        throws SQLException
        {
            return !(_SQLGetStmtAttr(200) == 0);
        }
		 
		public boolean isEnabledDirtyBitSetByApplication()
		throws SQLException
		{
		return !(_SQLGetStmtAttr(202) == 0);
		}

		public boolean isEnabledReadIncludeMarkedDelete()
		throws SQLException
		{
		return !(_SQLGetStmtAttr(201) == 0);
		}

    	public boolean isEnabledReorg()
    	throws SQLException
    	{
        // This is inverted relative to the other getters because enableReorg writes 0 to enable
        // and 32 to disable.
        return (_SQLGetStmtAttr(203) == 0);
    	}

    	public boolean isEnabledInsensitiveCursor()
    	throws SQLException
    	{
        return !(_SQLGetStmtAttr(-2) == 0);
    	}

	// JDBC 4 methods that DB2e does not support
	public void closeOnCompletion() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int executeUpdate(String arg0, int[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int executeUpdate(String arg0, String[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int executeUpdate(String arg0, int arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean execute(String arg0, int[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean execute(String arg0, String[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean execute(String arg0, int arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean getMoreResults(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int getResultSetHoldability() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean isCloseOnCompletion() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean isClosed() throws java.sql.SQLException {
		return isClosed;
	}

	public boolean isPoolable() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setPoolable(boolean arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}
}
