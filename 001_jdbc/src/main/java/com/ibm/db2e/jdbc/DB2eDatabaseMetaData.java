/*
 * Answers JDBC metadata questions for one DB2e connection in three ways. Scalar properties go
 * through the native SQLGetInfo, which leaves its answer in infoIntVal or infoStringVal for
 * getIntInfo and getStringInfo to return. Primary-key and foreign-key listings call native
 * functions on a single internal statement and then hand out that statement's ResultSet. Table and
 * column listings are SQL selects over DB2eSYSTABLES and DB2eSYSCOLUMNS, run on the same
 * statement. initInternalStatement must run before each statement-based call, and many remaining
 * interface methods throw DB2eUnsupportedOperationException or return fixed constants.
 */
package com.ibm.db2e.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Every native call made here passes either the connection handle con.nDbc or the internal
 * statement handle aStmt.nStmt, together with con.strEncoding for its strings.
 */
public class DB2eDatabaseMetaData extends DB2eBase
		implements
			DatabaseMetaData {
	/**
	 * Owning connection. It supplies the native connection handle, the string encoding for every
	 * native call, the driver used for version numbers, and the URL and user that are reported
	 * back.
	 */
	DB2eConnection con;
	/**
	 * Single internal statement shared by every statement-based metadata query; it stays null
	 * until the first initInternalStatement call. A ResultSet returned earlier shares this
	 * statement with the next query.
	 */
	DB2eStatement aStmt;
	/**
	 * Column count exchanged with the native key calls. It is zeroed before SQLPrimaryKeys or
	 * SQLForeignKeys and copied to aStmt.nCol afterwards, so the statement receives the value the
	 * field holds once the call returns, not a count left over from an earlier call.
	 */
	int nCol;
	/**
	 * Read by getIntInfo and getStringInfo right after SQLGetInfo returns; nothing else in this
	 * class writes them.
	 */
	int infoIntVal;
	String infoStringVal;
	/**
	 * Cache for getDatabaseProductVersion: null until its first call, then the reformatted string
	 * for the life of this object.
	 */
	String version;

	/**
	 * Tags written to aStmt.dbMD_rsType to record which metadata call produced the statement's
	 * current rows. The key listings set the tag after their native call; getColumns and getTables
	 * set it before executeQuery.
	 */
	static final int RS_PRIMARY_KEYS = 100;
	static final int RS_FOREIGN_KEYS = 101;
	static final int RS_TABLES = 102;

	static final int RS_COLUMNS = 103;

	/**
	 * Only stores the connection; no native work happens until a metadata method is called, and
	 * the internal statement is created lazily.
	 */
	DB2eDatabaseMetaData(DB2eConnection _con) throws SQLException {
		con = _con;
		version = null;
	}

	/**
	 * isNull is 1 when the caller gave no table name and tableName is empty, and 0 when a real
	 * name is passed; see getPrimaryKeys.
	 */
	public native int SQLPrimaryKeys(int hStmt, String tableName, int isNull,
			String strEncoding);

	/**
	 * pk and fk work like isNull above: 1 marks that side as absent and its name as empty, 0 marks
	 * the matching name as real.
	 */
	public native int SQLForeignKeys(int hStmt, String pktableName,
			String fktableName, int pk, int fk, String strEncoding);

	// nInfoVal selects the result field: 1 fills infoIntVal, 0 fills
	// infoStringVal
	public native int SQLGetInfo(int hDbc, short nInfoType, int nInfoVal,
			String strEncoding);

	/**
	 * Maps the two nullable table names onto SQLForeignKeys arguments, turning each null into an
	 * empty name with its flag set to 1. Example: getImportedKeys with table T arrives here as
	 * (null, T) and calls SQLForeignKeys(handle, "", T, 1, 0, encoding). The statement is then
	 * marked as holding a foreign-key listing, and its ResultSet is returned.
	 */
	ResultSet SQLForeignKeysHelper(String parent, String foreign)
			throws SQLException {
		int ret;

		// Must precede the native call: it creates the statement on first use, or calls
		// SQLCloseStmt on a statement that still holds a result set.
		initInternalStatement();
		nCol = 0;
		if (parent == null && foreign == null)
			ret = SQLForeignKeys(aStmt.nStmt, "", "", 1, 1, con.strEncoding);
		else {
			if (parent == null)
				ret = SQLForeignKeys(aStmt.nStmt, "", foreign, 1, 0,
						con.strEncoding);
			else {
				if (foreign == null)
					ret = SQLForeignKeys(aStmt.nStmt, parent, "", 0, 1,
							con.strEncoding);
				else
					ret = SQLForeignKeys(aStmt.nStmt, parent, foreign, 0, 0,
							con.strEncoding);
			}
		}

		// Copied before the return code is checked, so the statement's count reflects this call
		// even when the code signals an error.
		aStmt.nCol = nCol;

		// Return codes 0 and 1 both count as success; any other code goes to DB2eError together
		// with the statement handle.
		if (ret != 0 && ret != 1)
			new DB2eError(ret, 3, aStmt.nStmt, con.strEncoding);

		// Both markers are written before getResultSet is called, in the same order getPrimaryKeys
		// uses.
		aStmt.rsFlag = true;
		aStmt.dbMD_rsType = RS_FOREIGN_KEYS;

		return aStmt.getResultSet();
	}

	/**
	 * Asks SQLGetInfo for an integer (nInfoVal 1) on the connection handle and returns whatever
	 * the native call left in infoIntVal. Codes 0 and 1 pass; any other code goes to DB2eError
	 * with the connection handle.
	 */
	int getIntInfo(short nInfo) throws SQLException {
		int ret;

		ret = SQLGetInfo(con.nDbc, nInfo, 1, con.strEncoding);
		if (ret != 0 && ret != 1) {
			new DB2eError(ret, 2, con.nDbc, con.strEncoding);
		}
		return infoIntVal;
	}

	/**
	 * Same pattern as getIntInfo, except nInfoVal is 0 and the method returns infoStringVal as it
	 * stands after the call.
	 */
	String getStringInfo(short nInfo) throws SQLException {
		int ret;

		ret = SQLGetInfo(con.nDbc, nInfo, 0, con.strEncoding);
		if (ret != 0 && ret != 1) {
			new DB2eError(ret, 2, con.nDbc, con.strEncoding);
		}

		return infoStringVal;
	}

	/**
	 * True only when the integer info equals num exactly; for example, num 0 with an info value of
	 * 2 gives false.
	 */
	boolean getIntToBooleanInfo(short nInfo, int num) throws SQLException {
		if (getIntInfo(nInfo) == num)
			return true;

		return false;
	}

	/**
	 * Called first by every method that uses aStmt. A statement without a result set is reused as
	 * is. One that still has a result set gets SQLCloseStmt on its handle before the next query
	 * runs on it.
	 */
	void initInternalStatement() throws SQLException {
		if (aStmt == null)
			aStmt = (DB2eStatement) con.createStatement();
		else if (aStmt.rs != null)
			aStmt.SQLCloseStmt(aStmt.nStmt);
	}

	// Doubles single quotes so the value stays inside an SQL string literal
	private static String escapeQuotes(String value) {
		// Example: the pattern it's_% becomes it''s_%. The LIKE wildcards % and _ pass through
		// unchanged, so callers still get pattern matching.
		return value.replace("'", "''");
	}

	/**
	 * Unsupported properties like this one throw DB2eUnsupportedOperationException, so the caller
	 * gets an exception rather than a default value.
	 */
	public boolean allProceduresAreCallable() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean allTablesAreSelectable() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean dataDefinitionCausesTransactionCommit()
			throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean deletesAreDetected(int type) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean doesMaxRowSizeIncludeBlobs() {
		throw new DB2eUnsupportedOperationException();
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema,
			String table, int scope, boolean nullable) {
		throw new DB2eUnsupportedOperationException();
	}

	public ResultSet getCatalogs() {
		throw new DB2eUnsupportedOperationException();
	}

	public String getCatalogSeparator() {
		throw new DB2eUnsupportedOperationException();
	}

	public String getCatalogTerm() {
		throw new DB2eUnsupportedOperationException();
	}

	public ResultSet getColumnPrivileges(String catalog, String schema,
			String table, String columnNamePattern) {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Builds a SELECT over DB2eSYSCOLUMNS with 18 result positions in the JDBC getColumns order.
	 * It fills table name (3), column name (4), data type (5), decimal digits (9) and ordinal
	 * position (17), and leaves every other position as an empty string. catalog and schemaPattern
	 * are ignored.
	 */
	public ResultSet getColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		initInternalStatement();
		aStmt.dbMD_rsType = RS_COLUMNS;

		// pos+1 turns the stored position into a one-based ordinal; a stored pos of 0 is reported
		// as 1.
		String q1 = "'', '', tname, cname, type, '', '', '', scale, '', '', "
				+ "'', '', '', '', '', pos+1, ''";
		String s = "select " + q1 + " from \"DB2eSYSCOLUMNS\"";

		// Each non-null pattern adds a LIKE condition. With both patterns the query ends in where
		// tname like 'T%' and cname like 'C%'. With neither, every row of DB2eSYSCOLUMNS is
		// returned.
		if (tableNamePattern != null && columnNamePattern != null)
			s = s + " where tname like " + "'" + escapeQuotes(tableNamePattern) + "'"
					+ " and " + "cname like " + "'" + escapeQuotes(columnNamePattern) + "'";
		else if (tableNamePattern != null)
			s = s + " where tname like " + "'" + escapeQuotes(tableNamePattern) + "'";
		else if (columnNamePattern != null)
			s = s + " where cname like " + "'" + escapeQuotes(columnNamePattern) + "'";

		// Sorts by result positions 3 and then 17, that is by table name and then by column
		// ordinal.
		s = s + " order by 3,17";

		return aStmt.executeQuery(s);
	}

	/**
	 * Returns the connection this object was built with, not a new one.
	 */
	public Connection getConnection() {

		return con;
	}

	/**
	 * Only the two table names are used; the catalogs and schemas are ignored. A null table name
	 * on either side drops that side from the native filter.
	 */
	public ResultSet getCrossReference(String parentCatalog,
			String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable)
			throws SQLException {
		return SQLForeignKeysHelper(parentTable, foreignTable);
	}

	public String getDatabaseProductName() throws SQLException {
		return getStringInfo((short) 17);
	}

	/**
	 * Fetches the info string once and caches it. Characters 0 to 15 are dropped; the next
	 * LENGTH_MAJOR characters form the major part, and everything after them is joined on with a
	 * dot. Example: a 23-character string whose characters 16 to 20 are 12345 and 21 to 22 are 67
	 * yields 12345.67. A string shorter than 21 characters makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getDatabaseProductVersion() throws SQLException {
		final int LENGTH_MAJOR = 5;

		if (null == version) {
			version = getStringInfo((short) 18);

			// The major version string will contain
			// exactly LENGTH_MAJOR characters
			int startMinor = 16 + LENGTH_MAJOR;

			version = version.substring(16, startMinor)
					+ "." + version.substring(startMinor);
		}
		return version;
	}

	public int getDefaultTransactionIsolation() {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Comes from the connection's driver object, not from the database.
	 */
	public int getDriverMajorVersion() {
		return con.driver.getMajorVersion();
	}

	public int getDriverMinorVersion() {
		return con.driver.getMinorVersion();
	}

	public String getDriverName() {
		return "DB2 Everyplace JDBC Driver";
	}

	/**
	 * Joins the two driver numbers with a dot; major 2 and minor 3 give 2.3.
	 */
	public String getDriverVersion() throws SQLException {
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}

	/**
	 * Lists keys with table on the parent side. A null table sends both sides to SQLForeignKeys
	 * flagged absent.
	 */
	public ResultSet getExportedKeys(String catalog, String schema,
			String table) throws SQLException {

		return SQLForeignKeysHelper(table, null);
	}

	public String getExtraNameCharacters() {
		throw new DB2eUnsupportedOperationException();
	}

	public String getIdentifierQuoteString() throws SQLException {
		return getStringInfo((short) 29);
	}

	/**
	 * Mirror of getExportedKeys, with table on the foreign side.
	 */
	public ResultSet getImportedKeys(String catalog, String schema,
			String table) throws SQLException {

		return SQLForeignKeysHelper(null, table);
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table,
			boolean unique, boolean approximate) {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Integer properties like this one each pass a fixed info code to getIntInfo and return the
	 * native answer unchanged.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException {
		return getIntInfo((short) 112);
	}

	public int getMaxCatalogNameLength() {
		throw new DB2eUnsupportedOperationException();
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return getIntInfo((short) 108);
	}

	public int getMaxColumnNameLength() throws SQLException {
		return getIntInfo((short) 30);
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return getIntInfo((short) 97);
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return getIntInfo((short) 98);
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return getIntInfo((short) 99);
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return getIntInfo((short) 100);
	}

	public int getMaxColumnsInTable() {
		throw new DB2eUnsupportedOperationException();
	}

	public int getMaxConnections() throws SQLException {
		return getIntInfo((short) 0);
	}

	public int getMaxCursorNameLength() {
		throw new DB2eUnsupportedOperationException();
	}

	public int getMaxIndexLength() throws SQLException {
		return getIntInfo((short) 102);
	}

	public int getMaxProcedureNameLength() {
		throw new DB2eUnsupportedOperationException();
	}

	public int getMaxRowSize() throws SQLException {
		return getIntInfo((short) 104);
	}

	public int getMaxSchemaNameLength() {
		throw new DB2eUnsupportedOperationException();
	}

	public int getMaxStatementLength() throws SQLException {
		return getIntInfo((short) 105);
	}

	public int getMaxStatements() throws SQLException {
		return getIntInfo((short) 1);
	}

	public int getMaxTableNameLength() throws SQLException {
		return getIntInfo((short) 35);
	}

	public int getMaxTablesInSelect() throws SQLException {
		return getIntInfo((short) 106);
	}

	public int getMaxUserNameLength() throws SQLException {
		return getIntInfo((short) 107);
	}

	public String getNumericFunctions() {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Same sequence as SQLForeignKeysHelper, but for a single table. A null table is sent as an
	 * empty name with isNull 1; otherwise the name is sent with isNull 0. catalog and schema are
	 * ignored.
	 */
	public ResultSet getPrimaryKeys(String catalog, String schema, String table)
			throws SQLException {
		int ret;

		initInternalStatement();
		nCol = 0;
		if (table == null)
			ret = SQLPrimaryKeys(aStmt.nStmt, "", 1, con.strEncoding);
		else
			ret = SQLPrimaryKeys(aStmt.nStmt, table, 0, con.strEncoding);

		aStmt.nCol = nCol;

		if (ret != 0 && ret != 1)
			new DB2eError(ret, 3, aStmt.nStmt, con.strEncoding);

		// The markers are written before getResultSet, in the same order as the foreign-key path.
		aStmt.rsFlag = true;
		aStmt.dbMD_rsType = RS_PRIMARY_KEYS;

		return aStmt.getResultSet();
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern,
			String procedureNamePattern, String columnNamePattern) {
		throw new DB2eUnsupportedOperationException();
	}

	public ResultSet getProcedures(String catalog, String schemaPattern,
			String procedureNamePattern) {
		throw new DB2eUnsupportedOperationException();
	}

	public String getProcedureTerm() {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Runs the same query as getTypeInfo and getUDTs and returns every column of DB2eSYSCOLUMNS
	 * for the rows whose TYPE is -2.
	 */
	public ResultSet getSchemas() throws SQLException {
		initInternalStatement();
		return aStmt
				.executeQuery("select * from \"DB2eSYSCOLUMNS\" where TYPE = -2");
	}

	public String getSchemaTerm() {
		throw new DB2eUnsupportedOperationException();
	}

	public String getSearchStringEscape() throws SQLException {
		return getStringInfo((short) 14);
	}

	public String getSQLKeywords() {
		throw new DB2eUnsupportedOperationException();
	}

	public String getStringFunctions() {
		throw new DB2eUnsupportedOperationException();
	}

	public String getSystemFunctions() {
		throw new DB2eUnsupportedOperationException();
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern,
			String tableNamePattern) {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Five result positions, with the table name at position 3, the JDBC TABLE_NAME position.
	 * catalog, schemaPattern and types are ignored, so every table matching the name pattern is
	 * listed whatever types are requested.
	 */
	public ResultSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		initInternalStatement();
		aStmt.dbMD_rsType = RS_TABLES;

		String q1 = "'', '', tname, '', ''";
		String s = "select " + q1 + " from \"DB2eSYSTABLES\"";

		if (tableNamePattern != null)
			s = s + " where tname like " + "'" + escapeQuotes(tableNamePattern) + "'";

		// Sorted by table name.
		s = s + " order by 3";

		return aStmt.executeQuery(s);
	}

	/**
	 * Wraps the internal statement handle directly in a new DB2eResultSet; it runs no query and
	 * does not set dbMD_rsType.
	 */
	public ResultSet getTableTypes() throws SQLException {
		initInternalStatement();
		return new DB2eResultSet(aStmt.nStmt, 1, aStmt);
	}

	public String getTimeDateFunctions() {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Same query as getSchemas and getUDTs.
	 */
	public ResultSet getTypeInfo() throws SQLException {
		initInternalStatement();
		return aStmt
				.executeQuery("select * from \"DB2eSYSCOLUMNS\" where TYPE = -2");
	}

	/**
	 * All four filter arguments are ignored; the query is the same as in getSchemas.
	 */
	public ResultSet getUDTs(String catalog, String schemaPattern,
			String typeNamePattern, int[] types) throws SQLException {
		initInternalStatement();
		return aStmt
				.executeQuery("select * from \"DB2eSYSCOLUMNS\" where TYPE = -2");
	}

	/**
	 * Read from a field of the connection, as is getUserName, not queried from the database.
	 */
	public String getURL() throws SQLException {

		return con.url;
	}

	public String getUserName() throws SQLException {
		return con.user;
	}

	public ResultSet getVersionColumns(String catalog, String schema,
			String table) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean insertsAreDetected(int type) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean isCatalogAtStart() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean isReadOnly() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean nullPlusNonNullIsNull() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean nullsAreSortedAtEnd() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean nullsAreSortedAtStart() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean nullsAreSortedLow() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean othersDeletesAreVisible(int type) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean othersInsertsAreVisible(int type) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean othersUpdatesAreVisible(int type) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean ownDeletesAreVisible(int type) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean ownInsertsAreVisible(int type) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean ownUpdatesAreVisible(int type) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsAlterTableWithAddColumn() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsAlterTableWithDropColumn() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsBatchUpdates() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsCatalogsInDataManipulation() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsCatalogsInIndexDefinitions() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsCatalogsInProcedureCalls() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsCatalogsInTableDefinitions() {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Fixed answers like this one never consult the database.
	 */
	public boolean supportsColumnAliasing() throws SQLException {
		return false;
	}

	public boolean supportsConvert() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsConvert(int fromType, int toType) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsCoreSQLGrammar() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions()
			throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsDataManipulationTransactionsOnly()
			throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsDifferentTableCorrelationNames() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsExpressionsInOrderBy() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsExtendedSQLGrammar() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsGroupBy() throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsGroupByBeyondSelect() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsGroupByUnrelated() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsIntegrityEnhancementFacility() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsLikeEscapeClause() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsLimitedOuterJoins() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsMinimumSQLGrammar() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	public boolean supportsMultipleResultSets() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsMultipleTransactions() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsNonNullableColumns() {
		return true;
	}

	public boolean supportsOpenCursorsAcrossCommit() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsOpenCursorsAcrossRollback() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsOpenStatementsAcrossCommit() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsOpenStatementsAcrossRollback() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsOrderByUnrelated() {
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return false;
	}

	public boolean supportsPositionedDelete() {
		return false;
	}

	public boolean supportsPositionedUpdate() {
		return false;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Returns true for any t, including values that are not ResultSet type constants.
	 */
	public boolean supportsResultSetType(int t) {
		return true;
	}

	public boolean supportsSchemasInDataManipulation() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsSchemasInIndexDefinitions() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsSchemasInPrivilegeDefinitions() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsSchemasInProcedureCalls() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsSchemasInTableDefinitions() {
		return false;
	}

	public boolean supportsSelectForUpdate() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsStoredProcedures() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsSubqueriesInComparisons() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsSubqueriesInExists() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsSubqueriesInIns() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsSubqueriesInQuantifieds() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsTableCorrelationNames() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsTransactionIsolationLevel(int level)
			throws SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsTransactions() throws SQLException {
		// True unless the integer info for this code is exactly 0; an info value of 1 or 2 both
		// give true.
		return !getIntToBooleanInfo((short) 46, 0);
	}

	public boolean supportsUnion() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsUnionAll() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean updatesAreDetected(int type) {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean usesLocalFilePerTable() {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean usesLocalFiles() {
		throw new DB2eUnsupportedOperationException();
	}

	// JDBC 4 methods that DB2e does not support
	public boolean autoCommitFailureClosesAllResultSets() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean generatedKeyAlwaysReturned() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.ResultSet getAttributes(String arg0, String arg1, String arg2, String arg3) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.ResultSet getClientInfoProperties() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Throws even though getDatabaseProductVersion can return a version string.
	 */
	public int getDatabaseMajorVersion() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int getDatabaseMinorVersion() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.ResultSet getFunctionColumns(String arg0, String arg1, String arg2, String arg3) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.ResultSet getFunctions(String arg0, String arg1, String arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int getJDBCMajorVersion() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int getJDBCMinorVersion() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.ResultSet getPseudoColumns(String arg0, String arg1, String arg2, String arg3) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int getResultSetHoldability() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.RowIdLifetime getRowIdLifetime() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public int getSQLStateType() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.ResultSet getSchemas(String arg0, String arg1) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.ResultSet getSuperTables(String arg0, String arg1, String arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public java.sql.ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean locatorsUpdateCopy() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsGetGeneratedKeys() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsMultipleOpenResults() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsNamedParameters() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Throws for every holdability value passed.
	 */
	public boolean supportsResultSetHoldability(int arg0) throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsSavepoints() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	public boolean supportsStatementPooling() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}

	/**
	 * Like the rest of this block, it throws without calling native code or touching the
	 * connection.
	 */
	public boolean supportsStoredFunctionsUsingCallSyntax() throws java.sql.SQLException {
		throw new DB2eUnsupportedOperationException();
	}
}
