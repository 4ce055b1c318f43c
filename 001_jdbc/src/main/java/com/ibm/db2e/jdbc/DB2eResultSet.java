/*
 * Reads query rows from a native statement handle. fetch moves the cursor with the native
 * SQLFetchScroll and records the position in row. Each typed getter goes through getData, whose
 * native SQLGetData call fills strVal, intVal, longVal, doubleVal or bytesVal together with
 * nIndicator, and the getter then reads the field that matches the C type it asked for. Getters
 * that take a column name map the name to an index through findColumn, which describes columns
 * lazily in arCol. A getter needs an open result set and a current row, so next or another move
 * must come before it. Every move except next also needs a statement that is not forward only.
 */
package com.ibm.db2e.jdbc;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The rows of a query over native statement handle nStmt, read one column value at a time by the
 * native SQLGetData. The cursor moves forward only, or by the fetch orientations when the
 * statement was made scrollable.
 */
public class DB2eResultSet extends DB2eBase implements ResultSet
{
	/**
	 * Handle passed to every native call. close releases it once through SQLCloseStmt.
	 */
	int nStmt;
	/**
	 * Number of result columns. Valid column indexes run from 1 to nCol.
	 */
	int nCol;
	/**
	 * One entry per column, stored at columnIndex - 1 and filled in by describe on first use.
	 */
	DB2eCol[] arCol;
	/**
	 * Owning statement. It supplies the encoding, rsType, rsConcurrency and dbMD_rsType, and it
	 * reads the row number through SQLGetStmtAttr into attrVal.
	 */
	DB2eStatement aStmt;

	/** The current row number, or BEFORE_START or AFTER_END. */
	private int row = BEFORE_START;
	/**
	 * Once true, checkOpen fails every call that goes through it.
	 */
	private boolean closed = false;
	/**
	 * Set by every getData call. getObject reads it right after getInt, getLong or getDouble so
	 * that the 0 returned for an SQL NULL becomes null.
	 */
	private boolean lastWasNull = false;

	// results of SQLGetData; nIndicator is SQL_NULL_DATA for an SQL NULL
	String strVal;
	/**
	 * A getter reads the one field that matches its requested C type immediately after getData
	 * returns.
	 */
	int intVal;
	long longVal;
	double doubleVal;
	byte[] bytesVal;
	int nIndicator;

	// the C types SQLGetData converts to
	private static final int SQL_C_DOUBLE = 8;
	/**
	 * Requested by getBytes, and through it by getBlob.
	 */
	private static final int SQL_C_BINARY = -2;

	// Fetches the row the orientation (SQL_FETCH_*, or BEFORE_START and AFTER_END to leave the
	// rows) and offset give: 0 or 1 for a row, 100 for none
	public native int SQLFetchScroll(int hStmt, int orientation, int offset);

	// Reads column col of the current row, converted to cType, into the fields above
	public native int SQLGetData(int hStmt, int col, int cType, String strEncoding);

	/**
	 * Builds one DB2eCol per column with the statement's encoding. describe treats a column whose
	 * colName is still null as not yet described, so no column is described here.
	 */
	DB2eResultSet(int nStmt, int nCol, DB2eStatement aStmt)
	{
		this.nStmt = nStmt;
		this.nCol = nCol;
		this.aStmt = aStmt;
		arCol = new DB2eCol[nCol];
		// With nCol 0 the array is empty, and every column index then fails the range checks.
		for (int i = 0; i < nCol; i++)
			arCol[i] = new DB2eCol(aStmt.getEncoding());
	}

	/**
	 * Throws for a column index outside 1..nCol.
	 */
	void getColMsg(int columnIndex) throws SQLException
	{
		// Always throws with SQLState 07009. Callers test the range themselves and call this only
		// for an index outside it.
		throw new SQLException("invalid column index " + columnIndex, "07009");
	}

	private void checkOpen() throws SQLException
	{
		// Reports SQLState HY010 for any use after close.
		if (closed)
			throw new SQLException("result set is closed", "HY010");
	}

	private void checkScrollable() throws SQLException
	{
		// Checks for a closed result set first, so it reports HY010 ahead of the forward-only
		// error HY106.
		checkOpen();
		if (aStmt.rsType == TYPE_FORWARD_ONLY)
			throw new SQLException("result set is forward only", "HY106");
	}

	/**
	 * Moves the cursor; a fetch that finds no row leaves it before the first or after the last.
	 */
	private boolean fetch(int orientation, int offset, boolean backwards) throws SQLException
	{
		// The backwards flag decides where a move that finds no row leaves the cursor. For
		// example, previous from row 1 leaves BEFORE_START, next past the last row leaves
		// AFTER_END, and absolute(-10) on 5 rows leaves BEFORE_START.
		checkOpen();
		int rc = SQLFetchScroll(nStmt, orientation, offset);
		if (rc == SQL_NO_DATA_FOUND)
		{
			row = backwards ? BEFORE_START : AFTER_END;
			return false;
		}
		// SQL_SUCCESS_WITH_INFO counts as success, and its information is not kept anywhere.
		if (rc != SQL_SUCCESS && rc != SQL_SUCCESS_WITH_INFO)
			new DB2eError(rc, SQL_HANDLE_STMT, nStmt, aStmt.getEncoding());
		// The statement attribute gives the row number of the fetched row. When it can't be read,
		// the counter is advanced by one instead, so row 3 becomes 4 after next.
		rc = aStmt.SQLGetStmtAttr(nStmt, SQL_ATTR_ROW_NUMBER);
		row = rc == SQL_SUCCESS ? aStmt.attrVal : row + 1;
		return true;
	}

	public boolean next() throws SQLException
	{
		// next skips the scrollable check, so it is the only move that works on a forward-only
		// result set.
		return fetch(SQL_FETCH_NEXT, 0, false);
	}

	public boolean previous() throws SQLException
	{
		checkScrollable();
		// backwards is true, so moving back from the first row leaves the cursor BEFORE_START.
		return fetch(SQL_FETCH_PRIOR, 0, true);
	}

	public boolean first() throws SQLException
	{
		checkScrollable();
		// backwards is false, so first on an empty result leaves the cursor AFTER_END.
		return fetch(SQL_FETCH_FIRST, 0, false);
	}

	public boolean last() throws SQLException
	{
		checkScrollable();
		// backwards is true, so last on an empty result leaves the cursor BEFORE_START.
		return fetch(SQL_FETCH_LAST, 0, true);
	}

	public boolean absolute(int rowNumber) throws SQLException
	{
		checkScrollable();
		// Row 0 is refused before any native call, with SQLState HY106.
		if (rowNumber == 0)
			throw new SQLException(SQL_FETCH_ABSOLUTE_0, SQL_STATE_HY106);
		// A negative rowNumber counts from the end, and the sign picks the side the cursor falls
		// off when there is no such row.
		return fetch(SQL_FETCH_ABSOLUTE, rowNumber, rowNumber < 0);
	}

	public boolean relative(int rows) throws SQLException
	{
		checkScrollable();
		// relative(0) passes backwards false, so if it finds no row the cursor ends AFTER_END.
		return fetch(SQL_FETCH_RELATIVE, rows, rows < 0);
	}

	public void beforeFirst() throws SQLException
	{
		checkScrollable();
		// Passes BEFORE_START as the orientation. The native fetch finds no row for it, so the
		// no-data branch of fetch sets row from backwards, which is true here.
		fetch(BEFORE_START, 0, true);
	}

	public void afterLast() throws SQLException
	{
		checkScrollable();
		// Works as beforeFirst does, with backwards false, so the cursor ends AFTER_END.
		fetch(AFTER_END, 0, false);
	}

	public boolean isBeforeFirst() throws SQLException
	{
		checkOpen();
		// These position tests read only the cached row and make no native call.
		return row == BEFORE_START;
	}

	public boolean isAfterLast() throws SQLException
	{
		checkOpen();
		return row == AFTER_END;
	}

	public boolean isFirst() throws SQLException
	{
		checkOpen();
		// Relies on the row number that fetch recorded from the statement attribute or from its
		// own count.
		return row == 1;
	}

	/**
	 * Tries the next row and goes back to the current one; false when there is no current row.
	 */
	public boolean isLast() throws SQLException
	{
		// Needs a scrollable result set because it moves the cursor. For example, on row 5 of 5,
		// relative(1) finds no row and sets AFTER_END, then absolute(5) moves back, and the method
		// returns true.
		checkScrollable();
		// row <= 0 covers the positions without a current row, the same test that getRow and
		// getData use.
		if (row <= 0)
			return false;
		int current = row;
		boolean more = relative(1);
		absolute(current);
		return !more;
	}

	public int getRow() throws SQLException
	{
		checkOpen();
		// Reports 0 for both positions outside the rows.
		return row > 0 ? row : 0;
	}

	/**
	 * Reads column columnIndex of the current row as cType; false for an SQL NULL.
	 */
	private boolean getData(int columnIndex, int cType) throws SQLException
	{
		// Checks run in this order: closed (HY010), column range (07009), current row (24000), and
		// only then the native read.
		checkOpen();
		if (columnIndex <= 0 || columnIndex > nCol)
			getColMsg(columnIndex);
		if (row <= 0)
			throw new SQLException("no current row", "24000");
		int rc = SQLGetData(nStmt, columnIndex, cType, aStmt.getEncoding());
		if (rc != SQL_SUCCESS && rc != SQL_SUCCESS_WITH_INFO)
			new DB2eError(rc, SQL_HANDLE_STMT, nStmt, aStmt.getEncoding());
		// nIndicator comes from the native call that just ran, so an SQL NULL in any column sets
		// lastWasNull.
		lastWasNull = nIndicator == SQL_NULL_DATA;
		return !lastWasNull;
	}

	public boolean wasNull() throws SQLException
	{
		// Reflects the last getData call, whatever its column, and works even after close because
		// it skips checkOpen.
		return lastWasNull;
	}

	public String getString(int columnIndex) throws SQLException
	{
		// The text arrives in the statement's encoding. An SQL NULL gives null.
		return getData(columnIndex, SQL_CHAR) ? strVal : null;
	}

	public boolean getBoolean(int columnIndex) throws SQLException
	{
		// Reads the value as a SMALLINT. Any nonzero value is true, for example 2, and an SQL NULL
		// is false.
		return getData(columnIndex, SQL_SMALLINT) && intVal != 0;
	}

	public byte getByte(int columnIndex) throws SQLException
	{
		// Reads an INTEGER and keeps its low 8 bits, so 300 becomes 44. An SQL NULL gives 0.
		return getData(columnIndex, SQL_INTEGER) ? (byte) intVal : 0;
	}

	public short getShort(int columnIndex) throws SQLException
	{
		// Narrows by cast, so 70000 becomes 4464. An SQL NULL gives 0.
		return getData(columnIndex, SQL_SMALLINT) ? (short) intVal : 0;
	}

	public int getInt(int columnIndex) throws SQLException
	{
		// An SQL NULL gives 0. Call wasNull to tell it apart from a real 0.
		return getData(columnIndex, SQL_INTEGER) ? intVal : 0;
	}

	public long getLong(int columnIndex) throws SQLException
	{
		return getData(columnIndex, SQL_BIGINT) ? longVal : 0L;
	}

	public float getFloat(int columnIndex) throws SQLException
	{
		// Reads a double and narrows it to float, so precision beyond float is lost.
		return getData(columnIndex, SQL_C_DOUBLE) ? (float) doubleVal : 0f;
	}

	public double getDouble(int columnIndex) throws SQLException
	{
		return getData(columnIndex, SQL_C_DOUBLE) ? doubleVal : 0d;
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		// Reads the value as text and trims blanks before parsing. Text that is not a number makes
		// the BigDecimal constructor throw NumberFormatException.
		return getData(columnIndex, SQL_CHAR) ? new BigDecimal(strVal.trim()) : null;
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		BigDecimal value = getBigDecimal(columnIndex);
		// Rounds half up, so 2.345 at scale 2 becomes 2.35 and 2.344 becomes 2.34.
		return value == null ? null : value.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public byte[] getBytes(int columnIndex) throws SQLException
	{
		// Returns bytesVal, the array the native call just filled. An SQL NULL gives null.
		return getData(columnIndex, SQL_C_BINARY) ? bytesVal : null;
	}

	public Date getDate(int columnIndex) throws SQLException
	{
		// Date.valueOf needs the trimmed text in yyyy-mm-dd form and throws
		// IllegalArgumentException otherwise.
		return getData(columnIndex, SQL_CHAR) ? Date.valueOf(strVal.trim()) : null;
	}

	public Time getTime(int columnIndex) throws SQLException
	{
		// Dots become colons, so hh.mm.ss turns into the hh:mm:ss form that Time.valueOf parses.
		return getData(columnIndex, SQL_CHAR) ? Time.valueOf(strVal.trim().replace('.', ':')) : null;
	}

	/**
	 * Reads the text form yyyy-mm-dd-hh.mm.ss.ffffff that setTimestamp writes, or the
	 * yyyy-mm-dd hh:mm:ss.f form.
	 */
	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		if (!getData(columnIndex, SQL_CHAR))
			return null;
		String s = strVal.trim();
		// The length test guards the substring calls. Character 10 is '-' only in the dotted form:
		// positions 0 to 9 are kept, position 10 becomes a space, hh.mm.ss at 11 to 18 becomes
		// hh:mm:ss, and the .ffffff fraction from 19 on is appended unchanged. The space form
		// skips this step.
		if (s.length() >= 19 && s.charAt(10) == '-')
			s = s.substring(0, 10) + " " + s.substring(11, 19).replace('.', ':') + s.substring(19);
		return Timestamp.valueOf(s);
	}

	public Blob getBlob(int columnIndex) throws SQLException
	{
		// An SQL NULL gives null rather than an empty Blob.
		byte[] value = getBytes(columnIndex);
		return value == null ? null : new DB2eBlob(value);
	}

	/**
	 * Describes the column once, as the metadata does.
	 */
	private DB2eCol describe(int columnIndex) throws SQLException
	{
		// No range check is made here, so callers must check columnIndex before indexing arCol. A
		// column is described only once, and the init result is kept for later calls.
		DB2eCol col = arCol[columnIndex - 1];
		if (col.colName == null)
			col.init(nStmt, (short) columnIndex, aStmt.dbMD_rsType);
		return col;
	}

	public Object getObject(int columnIndex) throws SQLException
	{
		// The range check must come before describe, which indexes arCol directly.
		if (columnIndex <= 0 || columnIndex > nCol)
			getColMsg(columnIndex);
		// The Java type follows the described column type: both integer types give Integer,
		// DECIMAL gives BigDecimal, the date and time types give their java.sql classes, and any
		// type not listed falls back to a String.
		switch (describe(columnIndex).colType)
		{
		case SQL_SMALLINT:
		case SQL_INTEGER:
			// Reads the value first and then checks lastWasNull, so that an SQL NULL returns null
			// instead of 0.
			int i = getInt(columnIndex);
			return lastWasNull ? null : Integer.valueOf(i);
		case SQL_BIGINT:
			long l = getLong(columnIndex);
			return lastWasNull ? null : Long.valueOf(l);
		case SQL_DECIMAL:
			return getBigDecimal(columnIndex);
		case SQL_TYPE_DATE:
			return getDate(columnIndex);
		case SQL_TYPE_TIME:
			return getTime(columnIndex);
		case SQL_TYPE_TIMESTAMP:
			return getTimestamp(columnIndex);
		case SQL_BLOB:
			return getBlob(columnIndex);
		// Here SQL_C_DOUBLE is compared with the column type and selects a Double result.
		case SQL_C_DOUBLE:
			double d = getDouble(columnIndex);
			return lastWasNull ? null : Double.valueOf(d);
		default:
			return getString(columnIndex);
		}
	}

	public int findColumn(String columnName) throws SQLException
	{
		checkOpen();
		// A linear, case-insensitive search that describes each column it passes. When two columns
		// share a name, the first wins. A missing name throws SQLState 42S22.
		for (int i = 1; i <= nCol; i++)
		{
			if (describe(i).colName.equalsIgnoreCase(columnName))
				return i;
		}
		throw new SQLException("column " + columnName + " not found", "42S22");
	}

	public String getString(String columnName) throws SQLException
	{
		// Each getter that takes a name repeats the findColumn search on every call, so in a loop
		// it is cheaper to look up the index once.
		return getString(findColumn(columnName));
	}

	public boolean getBoolean(String columnName) throws SQLException
	{
		return getBoolean(findColumn(columnName));
	}

	public byte getByte(String columnName) throws SQLException
	{
		return getByte(findColumn(columnName));
	}

	public short getShort(String columnName) throws SQLException
	{
		return getShort(findColumn(columnName));
	}

	public int getInt(String columnName) throws SQLException
	{
		return getInt(findColumn(columnName));
	}

	public long getLong(String columnName) throws SQLException
	{
		return getLong(findColumn(columnName));
	}

	public float getFloat(String columnName) throws SQLException
	{
		return getFloat(findColumn(columnName));
	}

	public double getDouble(String columnName) throws SQLException
	{
		return getDouble(findColumn(columnName));
	}

	public BigDecimal getBigDecimal(String columnName) throws SQLException
	{
		return getBigDecimal(findColumn(columnName));
	}

	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
	{
		return getBigDecimal(findColumn(columnName), scale);
	}

	public byte[] getBytes(String columnName) throws SQLException
	{
		return getBytes(findColumn(columnName));
	}

	public Date getDate(String columnName) throws SQLException
	{
		return getDate(findColumn(columnName));
	}

	public Time getTime(String columnName) throws SQLException
	{
		return getTime(findColumn(columnName));
	}

	public Timestamp getTimestamp(String columnName) throws SQLException
	{
		return getTimestamp(findColumn(columnName));
	}

	public Blob getBlob(String columnName) throws SQLException
	{
		return getBlob(findColumn(columnName));
	}

	public Object getObject(String columnName) throws SQLException
	{
		return getObject(findColumn(columnName));
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		checkOpen();
		// Builds a new metadata object on each call, backed by this result set and its arCol
		// descriptions.
		return new DB2eResultSetMetaData(nCol, this);
	}

	public void close() throws SQLException
	{
		// closed is set before the native close, so calling close again never passes the handle
		// back to SQLCloseStmt.
		if (!closed)
		{
			closed = true;
			aStmt.SQLCloseStmt(nStmt);
		}
	}

	public boolean isClosed() throws SQLException
	{
		// Skips checkOpen, so it can be called at any time.
		return closed;
	}

	public Statement getStatement() throws SQLException
	{
		// Returns the owning statement even after close.
		return aStmt;
	}

	public int getType() throws SQLException
	{
		return aStmt.rsType;
	}

	public int getConcurrency() throws SQLException
	{
		return aStmt.rsConcurrency;
	}

	public SQLWarning getWarnings() throws SQLException
	{
		// Always null, because warning results from the native calls are treated as plain success
		// and not stored.
		return null;
	}

	public void clearWarnings() throws SQLException
	{
	}

	public int getFetchDirection() throws SQLException
	{
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Accepted and ignored; no fetch size is stored.
	 */
	public void setFetchSize(int rows) throws SQLException
	{
	}

	public int getFetchSize() throws SQLException
	{
		// Throws even though setFetchSize accepts a value.
		throw new DB2eUnsupportedOperationException();
	}

	// Methods of JDBC 1 to 4 that DB2e does not support
	public void cancelRowUpdates() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void deleteRow() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Array getArray(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Array getArray(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.io.InputStream getAsciiStream(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.io.InputStream getAsciiStream(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.io.InputStream getBinaryStream(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * To get raw bytes, use getBytes, or getBlob followed by its getBinaryStream.
	 */
	public java.io.InputStream getBinaryStream(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.io.Reader getCharacterStream(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.io.Reader getCharacterStream(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Clob getClob(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Text columns can be read through getString instead.
	 */
	public java.sql.Clob getClob(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public String getCursorName() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * The forms that take a Calendar throw, while getDate(int) parses the column text without one.
	 */
	public java.sql.Date getDate(String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Date getDate(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int getHoldability() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.io.Reader getNCharacterStream(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.io.Reader getNCharacterStream(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.NClob getNClob(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.NClob getNClob(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public String getNString(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public String getNString(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * getObject(int) chooses the Java type from the column type and takes no target class.
	 */
	public <T> T getObject(String arg0, Class<T> arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public Object getObject(String arg0, java.util.Map<String, Class<?>> arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public <T> T getObject(int arg0, Class<T> arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public Object getObject(int arg0, java.util.Map<String, Class<?>> arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Ref getRef(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Ref getRef(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.RowId getRowId(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.RowId getRowId(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.SQLXML getSQLXML(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.SQLXML getSQLXML(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Time getTime(String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Time getTime(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Timestamp getTimestamp(String arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.Timestamp getTimestamp(int arg0, java.util.Calendar arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.net.URL getURL(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.net.URL getURL(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.io.InputStream getUnicodeStream(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.io.InputStream getUnicodeStream(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * No insert row exists, so insertRow, moveToInsertRow and moveToCurrentRow all throw.
	 */
	public void insertRow() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void moveToCurrentRow() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void moveToInsertRow() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void refreshRow() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean rowDeleted() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean rowInserted() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean rowUpdated() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Throws for any direction value, including forward.
	 */
	public void setFetchDirection(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateArray(String arg0, java.sql.Array arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateArray(int arg0, java.sql.Array arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateAsciiStream(String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateAsciiStream(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateAsciiStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateAsciiStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBigDecimal(String arg0, java.math.BigDecimal arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBigDecimal(int arg0, java.math.BigDecimal arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBinaryStream(String arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBinaryStream(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBinaryStream(String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBinaryStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBlob(String arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBlob(String arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBlob(String arg0, java.sql.Blob arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBlob(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBlob(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBlob(int arg0, java.sql.Blob arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBoolean(String arg0, boolean arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBoolean(int arg0, boolean arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateByte(String arg0, byte arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateByte(int arg0, byte arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBytes(String arg0, byte[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateBytes(int arg0, byte[] arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateCharacterStream(String arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateClob(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateClob(String arg0, java.sql.Clob arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateClob(int arg0, java.sql.Clob arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateDate(String arg0, java.sql.Date arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateDate(int arg0, java.sql.Date arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateDouble(String arg0, double arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateDouble(int arg0, double arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateFloat(String arg0, float arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateFloat(int arg0, float arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateInt(String arg0, int arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateInt(int arg0, int arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateLong(String arg0, long arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateLong(int arg0, long arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNCharacterStream(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNCharacterStream(String arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNClob(String arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNClob(String arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNClob(String arg0, java.sql.NClob arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNClob(int arg0, java.sql.NClob arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNString(String arg0, String arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNString(int arg0, String arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * No update method writes a value, so every update form throws before it reaches the native
	 * handle.
	 */
	public void updateNull(String arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateNull(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateObject(String arg0, Object arg1, int arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateObject(String arg0, Object arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateObject(int arg0, Object arg1, int arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateObject(int arg0, Object arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateRef(String arg0, java.sql.Ref arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateRef(int arg0, java.sql.Ref arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateRowId(String arg0, java.sql.RowId arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Rows can't be changed through this result set, so updateRow and refreshRow both throw.
	 */
	public void updateRow() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateSQLXML(String arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateSQLXML(int arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateShort(String arg0, short arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateShort(int arg0, short arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateString(String arg0, String arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateString(int arg0, String arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateTime(String arg0, java.sql.Time arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateTime(int arg0, java.sql.Time arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateTimestamp(String arg0, java.sql.Timestamp arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public void updateTimestamp(int arg0, java.sql.Timestamp arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}
}
