/*
 * Implements a JDBC PreparedStatement over native calls, keeping per-marker bind state in parallel
 * arrays sized at construction and indexed by ParamNo-1. Each typed setter compares the slot's
 * last bound type in aSQLType, passes NewSQLType 1 to the native bind when it differs, records the
 * new type, and hands any nonzero return to DB2eError, which throws unless the code is 1.
 * Decimals, strings, dates, times and timestamps are all bound as text through _SQLBindString. The
 * execute methods run the prepared handle nStmt, and close and clearParameters release the
 * bindings through SQLClear.
 */
package com.ibm.db2e.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class DB2ePreparedStatement extends DB2eStatement implements PreparedStatement {
	/**
	 * aAddress, aLength and aIndicator are passed to every native bind and to SQLClear, while
	 * aSQLType holds the type code last bound to each slot. A ParamNo outside 1..nMarkers throws
	 * ArrayIndexOutOfBoundsException at the aSQLType lookup.
	 */
	int nMarkers,aAddress[],aLength[],aIndicator[],aSQLType[];
        public native int SQLExecute (int StmtHandle);
	public native int SQLBindInteger (int StmtHandle, int ParamNo, int val, int aAddress[], int aLength[], int aIndicator[], int SQLType, int NewSQLType, int nIndicator);
	public native int SQLBindBytes (int StmtHandle, int ParamNo, byte aVal[], int aAddress[], int aLength[], int aIndicator[], int SQLType, int NewSQLType, int nIndicator);
	public native int SQLBindString (int StmtHandle, int ParamNo, String strVal, int aAddress[], int aLength[], int aIndicator[], int SQLType, int NewSQLType, int nIndicator, String strEncoding);
	public native int SQLBindSmallInt (int StmtHandle, int ParamNo, int sVal, int aAddress[], int aLength[], int aIndicator[], int SQLType, int NewSQLType, int nIndicator);
	public native int SQLBindBigInt (int StmtHandle, int ParamNo, long lVal, int aAddress[], int aLength[], int aIndicator[], int SQLType, int NewSQLType, int nIndicator);
	public native int SQLBindDouble (int StmtHandle, int ParamNo, double fVal, int aAddress[], int aLength[], int aIndicator[], int SQLType, int NewSQLType, int nIndicator);
	public native int SQLClear (int ParamsCount, int aAddress[], int aLength[], int aIndicator[]);

	/**
	 * Uses the statement handle nStmt and the statement's encoding; a nonzero return goes to
	 * DB2eError, so code 1 returns normally and any other code throws.
	 */
	void _SQLBindString (int ParamNo,
			     String strVal,
			     int aAddress[],
			     int aLength[],
			     int aIndicator[],
			     int SQLType,
			     int NewSQLType,
			     int nIndicator)  throws SQLException {
	    int ret;

	    ret = SQLBindString (nStmt, ParamNo, strVal, aAddress, aLength, aIndicator, SQLType, NewSQLType, nIndicator, getEncoding());
	    if (ret != 0) {
		DB2eError e = new DB2eError (ret, SQL_HANDLE_STMT, nStmt, getEncoding());
	    }
	}

	/**
	 * nMarkers has to be set before init, because init sizes all four arrays from it; with 0
	 * markers every setter fails on the array lookup.
	 */
	DB2ePreparedStatement(int p, DB2eConnection con, short Markers) {
		super(p, con);
		nMarkers = Markers;
		init();
	}

	void init() {
		aAddress = new int[nMarkers];
		aLength = new int[nMarkers];
		aSQLType = new int[nMarkers];
		aIndicator = new int[nMarkers];
	}

	/**
	 * Both close and clearParameters reach the native clear through here, passing the marker count
	 * and the three binding arrays.
	 */
	protected void cleanUp() {
		SQLClear(nMarkers, aAddress, aLength, aIndicator);
	}

	/**
	 * Shared by setInt(int,int), which passes indicator 0, and by setNull and setObject, which
	 * pass SQL_NULL_DATA. aSQLType starts as all zeros, so the first bind of a slot counts as a
	 * type change whenever the type code is nonzero; binding an integer again to the same slot
	 * passes 0.
	 */
	protected void setInt(int ParamNo, int val, int nIndicator) throws SQLException {
	    int NewSQLType = 0;
			
	    if (aSQLType[ParamNo-1] != SQL_INTEGER)
		NewSQLType = 1;
	
	    aSQLType[ParamNo-1] = SQL_INTEGER;
	    int ret = SQLBindInteger(nStmt, ParamNo, val, aAddress, aLength, aIndicator, SQL_INTEGER, NewSQLType, nIndicator);
	    if (ret != 0) {
		DB2eError e = new DB2eError (ret, SQL_HANDLE_STMT, nStmt, getEncoding());
	    }
	}

	/**
	 * A null array binds a new 4-byte array with SQL_NULL_DATA as the indicator; otherwise the
	 * array length is the indicator, so a 10-byte array binds with indicator 10. setBlob and the
	 * LONGVARBINARY and BLOB null paths all end here.
	 */
	public void setBytes (int ParamNo, byte aVal[]) throws SQLException {
	    int NewSQLType = 0, nLen = 0 ;
	    byte[] DefArr = new byte[4];
			
	    if (aVal == null) {
		aVal =  DefArr;
		nLen = SQL_NULL_DATA;
	    }
	    else
		nLen = aVal.length;

	    // -2 is SQL_BINARY
	    if (aSQLType[ParamNo-1] != -2)
		NewSQLType = 1;
	
	    aSQLType[ParamNo-1] = -2;
			
	    int ret = SQLBindBytes(nStmt, ParamNo, aVal, aAddress, aLength, aIndicator, -2, NewSQLType, nLen); 
	    if (ret != 0) {
		DB2eError e = new DB2eError (ret, SQL_HANDLE_STMT, nStmt, getEncoding());
	    }

	}
	
	/**
	 * setBoolean, setShort(int,short) and setNull for BIT, TINYINT and SMALLINT all bind through
	 * this SQL_SMALLINT path.
	 */
	protected void setShort(int ParamNo, short s, int nIndicator) throws SQLException {
	    int NewSQLType = 0;
		
	    if (aSQLType[ParamNo-1] != SQL_SMALLINT)
		NewSQLType = 1;
	
	    aSQLType[ParamNo-1] = SQL_SMALLINT;
			
	    int ret = SQLBindSmallInt(nStmt, ParamNo, s, aAddress, aLength, aIndicator, SQL_SMALLINT, NewSQLType, nIndicator);
	    if (ret != 0) {
		DB2eError e = new DB2eError (ret, SQL_HANDLE_STMT, nStmt, getEncoding());
	    }

	}

	protected void setLong(int ParamNo, long l, int nIndicator) throws SQLException {
		int NewSQLType = 0;
		
		if (aSQLType[ParamNo-1] != SQL_BIGINT)
			NewSQLType = 1;
	
		aSQLType[ParamNo-1] = SQL_BIGINT;
			
		int ret = SQLBindBigInt(nStmt, ParamNo, l, aAddress, aLength, aIndicator, SQL_BIGINT, NewSQLType, nIndicator);
		if (ret != 0) {
		    DB2eError e = new DB2eError (ret, SQL_HANDLE_STMT, nStmt, getEncoding());
		}
	}

	/**
	 * setFloat and setNull for FLOAT and DOUBLE also arrive here, so a float is widened before
	 * binding, e.g. 1.5f binds as 1.5.
	 */
	public void setDouble (int ParamNo, double d, int nIndicator) throws SQLException {
		int NewSQLType = 0;
		
		// 8 is SQL_DOUBLE
		if (aSQLType[ParamNo-1] != 8)
			NewSQLType = 1;
	
		aSQLType[ParamNo-1] = 8;
			
		int ret = SQLBindDouble(nStmt, ParamNo, d, aAddress, aLength, aIndicator, 8, NewSQLType, nIndicator);
		if (ret != 0) {
		    DB2eError e = new DB2eError (ret, SQL_HANDLE_STMT, nStmt, getEncoding());
		}
	}
	
	/**
	 * The parameter bindings are released through cleanUp first, then the superclass close runs.
	 */
	public void close() throws SQLException {
		cleanUp();
		super.close();
	}
        
	public ResultSet executeQuery() throws SQLException {
	        // A result set from an earlier run has its cursor closed with SQLCloseStmt before the
	        // same handle is executed again.
	        if (rs != null)
		   SQLCloseStmt(nStmt);
			
		nRow = -1;
		nCol = 0;

		int ret = SQLExecute(nStmt);

		// Code 100 keeps the reset values nRow -1 and nCol 0; codes 0 and 1 go on, and any other
		// code throws through DB2eError.
		if (ret == 100) { //SQL_NO_DATA_FOUND
		    nRow = -1 ;
		    nCol = 0 ;
		}
		else if ((ret != 0) && (ret != 1)) {
		    DB2eError e = new DB2eError (ret, SQL_HANDLE_STMT, nStmt, getEncoding());
		}

		// rsFlag is set true before initResultSet, and the rs field is returned even when code 100
		// reported no data.
		rsFlag = true;
		initResultSet();

		return rs;
	}

	/**
	 * Unlike executeQuery, code 100 raises no error here, and rsFlag is cleared before the run.
	 */
	public int executeUpdate() throws SQLException {
		nRow = -1;
		nCol = 0;
		rsFlag = false;

		int ret = SQLExecute(nStmt);
		if ((ret != 0) && (ret != 1) && (ret != 100)) { //SQL_NO_DATA_FOUND
			DB2eError e = new DB2eError (ret, SQL_HANDLE_STMT, nStmt, getEncoding());
		}

		_SQLRowCount();

		// An nRow still at -1 after _SQLRowCount is reported as 0 rows; any other value is
		// returned as the count.
		if (nRow == -1)
			return 0;
		return nRow;
	}

	/**
	 * BIT, TINYINT and SMALLINT bind as a null SMALLINT, FLOAT and DOUBLE as a null double,
	 * DECIMAL and the three character types as null text, LONGVARBINARY and BLOB as null bytes,
	 * and DATE, TIME and TIMESTAMP through their own setters; any other type, such as NUMERIC or
	 * BINARY, throws.
	 */
	public void setNull(int ParamNo, int sqlType) throws SQLException {
		switch (sqlType) {
		case java.sql.Types.BIT:
			setShort(ParamNo, (short)0, Drv.SQL_NULL_DATA);
			break;
		case java.sql.Types.TINYINT:
			setShort(ParamNo, (short)0, Drv.SQL_NULL_DATA);
			break;
		case java.sql.Types.SMALLINT:
			setShort(ParamNo, (short)0, Drv.SQL_NULL_DATA);
			break;
		case java.sql.Types.INTEGER:
			setInt(ParamNo, 0, Drv.SQL_NULL_DATA);
			break;
		case java.sql.Types.BIGINT:
			setLong(ParamNo, 0L, Drv.SQL_NULL_DATA);
			break;
		case java.sql.Types.FLOAT:
			setDouble(ParamNo, 0.0, Drv.SQL_NULL_DATA);
			break;
		case java.sql.Types.DOUBLE:
			setDouble(ParamNo, 0.0, Drv.SQL_NULL_DATA);
			break;
		case java.sql.Types.DECIMAL:
			setBigDecimal(ParamNo, null);
			break;
		case java.sql.Types.CHAR:
			setString(ParamNo, null);
			break;    
		case java.sql.Types.VARCHAR:
			setString(ParamNo, null);
			break;
		case java.sql.Types.LONGVARCHAR:
			setString(ParamNo, null);
			break;
		case java.sql.Types.LONGVARBINARY:
			setBytes(ParamNo, null);
			break;
		case java.sql.Types.DATE:
			setDate(ParamNo, null);
			break;
		case java.sql.Types.TIME:
			setTime(ParamNo, null);
			break;
		case java.sql.Types.TIMESTAMP:
			setTimestamp(ParamNo, null);
			break;
		case java.sql.Types.BLOB:
		    setBlob(ParamNo, (Blob)null);
		    break;
		default:
			throw new DB2eUnsupportedOperationException();
		}
	}
        
	/**
	 * true binds as SMALLINT 1 and false as 0.
	 */
	public void setBoolean (int ParamNo, boolean b) throws SQLException {
		if (b == true)
			setShort(ParamNo, (short)1);
		else
			setShort(ParamNo, (short)0);
	}

	public void setByte (int ParamNo, byte b) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}


	public void setShort (int ParamNo, short s) throws SQLException {
		setShort(ParamNo, s, 0);
	}

	public void setInt (int ParamNo, int i) throws SQLException {
		setInt(ParamNo, i, 0);
	}

	public void setLong (int ParamNo, long l) throws SQLException {
		setLong(ParamNo, l, 0);
	}

	public void setFloat (int ParamNo, float f) throws SQLException {
		setDouble(ParamNo, (double)f);
	}

	public void setDouble (int ParamNo, double d) throws SQLException {
		setDouble(ParamNo, d, 0);
	}

	/**
	 * The value is bound as its toString text with SQL_DECIMAL, so 12.50 binds as "12.50". A null
	 * binds the one-character string "A" with SQL_NULL_DATA, so the native call always gets a
	 * non-null string and the indicator alone marks NULL.
	 */
	public void setBigDecimal (int ParamNo, BigDecimal bd) throws SQLException {
		int NewSQLType = 0,nIndicator = -3; // SQL_NTS
		String strVal = null;
		
		if (bd == null) {
			strVal = "A";
			nIndicator = Drv.SQL_NULL_DATA;
		}
		else
			strVal = bd.toString();
			
		if (aSQLType[ParamNo-1] != SQL_DECIMAL)
			NewSQLType = 1;
	
		aSQLType[ParamNo-1] = SQL_DECIMAL;
			
		_SQLBindString(ParamNo, strVal, aAddress, aLength, aIndicator, SQL_DECIMAL, NewSQLType, nIndicator);
			
	}

	/**
	 * A string of 4000 or more chars binds as SQL_LONGVARCHAR and a shorter one as SQL_VARCHAR, so
	 * 3999 chars gives VARCHAR and 4000 gives LONGVARCHAR; moving a slot across that limit counts
	 * as a type change. A null binds "A" with SQL_NULL_DATA and so takes the VARCHAR branch.
	 */
	public void setString (int ParamNo, String str) throws SQLException {
		int NewSQLType = 0,nIndicator = -3,SQLType = 0; // SQL_NTS
		
		if (str == null) {
			str = "A";
			nIndicator = Drv.SQL_NULL_DATA;
		}
			
		if (str.length() >= 4000)
			SQLType = SQL_LONGVARCHAR;
		else
			SQLType = SQL_VARCHAR;
		
		if (aSQLType[ParamNo-1] != SQLType)
			NewSQLType = 1;
	
		aSQLType[ParamNo-1] = SQLType;
			
		_SQLBindString(ParamNo, str, aAddress, aLength, aIndicator, SQLType, NewSQLType, nIndicator);
			
	}

	/**
	 * Date.toString gives yyyy-mm-dd text; a null uses the same "A" plus SQL_NULL_DATA form as
	 * setString.
	 */
	public void setDate (int ParamNo, Date d) throws SQLException {
		int NewSQLType = 0,nIndicator = -3; // SQL_NTS
		String strVal = null;

		if (d == null) {
			strVal = "A";
			nIndicator = Drv.SQL_NULL_DATA;
		}
		else
			strVal = d.toString();

		// 91 is the SQL date type
		if (aSQLType[ParamNo-1] != 91)
			NewSQLType = 1;

		aSQLType[ParamNo-1] = 91;

		_SQLBindString(ParamNo, strVal, aAddress, aLength, aIndicator, 91, NewSQLType, nIndicator);

	}

	/**
	 * Time.toString gives hh:mm:ss, and unlike setTimestamp the colons are kept.
	 */
	public void setTime (int ParamNo, Time t) throws SQLException {
		int NewSQLType = 0,nIndicator = -3; // SQL_NTS
		String strVal = null;

		if (t == null) {
			strVal = "A";
			nIndicator = Drv.SQL_NULL_DATA;
		}
		else
			strVal = t.toString();

		// 92 is the SQL time type
		if (aSQLType[ParamNo-1] != 92)
			NewSQLType = 1;

		aSQLType[ParamNo-1] = 92;

		_SQLBindString(ParamNo, strVal, aAddress, aLength, aIndicator, 92, NewSQLType, nIndicator);

	}

	/**
	 * Timestamp.toString gives yyyy-mm-dd hh:mm:ss with one to nine fraction digits; the space
	 * becomes '-', nine zeros are appended and the text is cut to 26 chars, leaving exactly six
	 * fraction digits, and the later ':' to '.' swap yields yyyy-mm-dd-hh.mm.ss.ffffff. A fraction
	 * of .5 becomes .500000, while .123456789 is cut to .123456.
	 */
	public void setTimestamp (int ParamNo, Timestamp t) throws SQLException {
		int NewSQLType = 0,nIndicator = -3; // SQL_NTS
		String strVal = null;

		if (t == null) {
			strVal = "A";
			nIndicator = Drv.SQL_NULL_DATA;
		}
		else
			strVal = t.toString().replace(' ', '-').concat("000000000").substring(0, 26);

		// 93 is the SQL timestamp type
		if (aSQLType[ParamNo-1] != 93)
			NewSQLType = 1;
		/* time separators become dots */
		strVal = strVal.replace(':','.');
		aSQLType[ParamNo-1] = 93;

		_SQLBindString(ParamNo, strVal, aAddress, aLength, aIndicator, 93, NewSQLType, nIndicator);

	}

	/**
	 * The stream setters all throw, so this class binds large values only as a whole String, byte
	 * array or Blob.
	 */
	public void setAsciiStream (int ParamNo, InputStream ioStream, int nLen) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setUnicodeStream (int ParamNo, InputStream ioStream, int nLen) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setBinaryStream (int ParamNo, InputStream ioStream, int nLen) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * The statement stays open here, and aSQLType is not reset, so binding the same type to a slot
	 * afterwards still passes NewSQLType 0.
	 */
	public void clearParameters() throws SQLException {
		cleanUp();
	}

	/**
	 * The scale argument is ignored.
	 */
	public void setObject(int ParamNo, Object obj, int sqlType, int Scale) throws SQLException {
		setObject(ParamNo, obj, sqlType);
	}

	/**
	 * A String value is parsed into the target type, so "42" with INTEGER binds 42 and a malformed
	 * string throws the parse exception; null binds SQL NULL; any other object is cast, so a wrong
	 * class throws ClassCastException. CHAR and VARCHAR cast straight to String.
	 */
	public void setObject (int ParamNo, Object obj, int sqlType) throws SQLException {
		switch (sqlType) {
		case java.sql.Types.SMALLINT:
			if (obj instanceof String)
				setShort(ParamNo,Short.parseShort((String)obj));
			else if (obj == null)
				setShort(ParamNo, (short)0, Drv.SQL_NULL_DATA);
			else
				setShort(ParamNo, ((Short)obj).shortValue());
			break;
		case java.sql.Types.INTEGER:
			if (obj instanceof String)
				setInt(ParamNo,Integer.parseInt((String)obj));
			else if (obj == null)
				setInt(ParamNo, 0, Drv.SQL_NULL_DATA);
			else
				setInt(ParamNo, ((Integer)obj).intValue());
			break;
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
			setString(ParamNo, (String)obj);
			break;
		case java.sql.Types.DATE:
			if (obj instanceof String)
				setDate(ParamNo,Date.valueOf((String)obj));
			else if (obj == null)
				setDate(ParamNo, null);
			else
				setDate(ParamNo, (Date)obj);
			break;
		case java.sql.Types.TIME:
			if (obj instanceof String)
				setTime(ParamNo,Time.valueOf((String)obj));
			else if (obj == null)
				setTime(ParamNo, null);
			else
				setTime(ParamNo, (Time)obj);
			break;
		case java.sql.Types.TIMESTAMP:
			if (obj instanceof String)
				setTimestamp(ParamNo,Timestamp.valueOf((String)obj));
			else if (obj == null)
				setTimestamp(ParamNo, null);
			else
				setTimestamp(ParamNo, (Timestamp)obj);
			break;
		case java.sql.Types.LONGVARBINARY:
			// String.getBytes uses the platform default charset, so the bound bytes depend on it.
			if (obj instanceof String)
				setBytes(ParamNo, ((String)obj).getBytes());
			else if (obj == null)
				setBytes(ParamNo, null);
			else
				setBytes(ParamNo, (byte[])obj);
			break;
		case java.sql.Types.DECIMAL:
			if (obj instanceof String)
				setBigDecimal(ParamNo,new BigDecimal((String)obj));
			else if (obj == null)
				setBigDecimal(ParamNo, null);
			else
				setBigDecimal(ParamNo, (BigDecimal)obj);
			break;
		/* Blob is only supported from JDBC 2.0 on, otherwise falls through to unsupported */
		case java.sql.Types.BLOB:
		    if (DB2eUtil.isJDBCVersion20OrHigher()) {
			if (obj instanceof String)
			    setBlob(ParamNo, new DB2eBlob(((String)obj).getBytes()));
			else if (obj == null)
			    setBlob(ParamNo, (Blob)null);
			else
			    setBlob(ParamNo, (Blob)obj);
			break;
		    }
		    
		default:
			throw new DB2eUnsupportedOperationException();
		}
	}

	/**
	 * With no target type given, this overload always throws.
	 */
	public void setObject (int ParamNo, Object obj) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Follows executeQuery up to the return code check, but never calls initResultSet.
	 */
	public boolean execute() throws SQLException {
	        if (rs != null)
		   SQLCloseStmt(nStmt);
			
		nRow = -1;
		nCol = 0;
		int ret = SQLExecute(nStmt);
		if (ret == 100) {
		    nRow = -1 ;
		    nCol = 0 ;
		}
		else if ((ret != 0) && (ret != 1)) {
		    DB2eError e = new DB2eError (ret, SQL_HANDLE_STMT, nStmt, getEncoding());
		}
		
		// nCol is reset to 0 before SQLExecute and nothing else here changes it, so only that call
		// can have made it nonzero; 0 returns false and anything else returns true, with rsFlag
		// set to match.
		if (nCol == 0) { //not a resultset
		    rsFlag=false;
		    return false;
		}
		else {
		    // a ResultSet
		    rsFlag=true;
		    return true;
		}
	}

	public void addBatch() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setCharacterStream (int ParamNo, Reader rd, int nLen) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setRef (int ParamNo, Ref refVal) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

    /**
     * Binds the Blob contents as bytes
     */
	public void setBlob (int ParamNo, Blob value)  throws SQLException {
	    // Blob positions start at 1, so this copies value.length() bytes from the start and binds
	    // them through setBytes; a null Blob binds SQL NULL the way setBytes does.
	    if (value == null) {
		setBytes(ParamNo, null);
	    }
	    else {
		setBytes(ParamNo,value.getBytes(1L, (int)value.length()));
	    }
	}

	public void setClob (int ParamNo, Clob value)  throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setArray (int ParamNo, Array value)  throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public ResultSetMetaData getMetaData () throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setDate (int ParamNo, Date d, Calendar cal) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setTime (int ParamNo, Time t, Calendar cal) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setTimestamp (int ParamNo, Timestamp t, Calendar cal) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setNull (int ParamNo, int sqlType, String typeName) throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	// JDBC 4 methods that DB2e does not support
	public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setAsciiStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setBinaryStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setBlob(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * The InputStream forms of setBlob throw, even though setBlob(int, Blob) binds bytes.
	 */
	public void setBlob(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setNCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setNClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setNClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setNClob(int arg0, java.sql.NClob arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * setNString throws rather than delegating to setString.
	 */
	public void setNString(int arg0, String arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setSQLXML(int arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void setURL(int arg0, java.net.URL arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}
}
