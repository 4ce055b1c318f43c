/*
 * Holds the numeric codes and strings that the driver exchanges with the native DB2e library:
 * handle types, attribute identifiers and values, fetch orientations, return codes, SQL type
 * codes, info keys, SQLStates and encoding names. Classes reach them by implementing the
 * interface, as DB2eBase does, or by qualified name, as DB2eConnection and DB2eCol do. Several
 * names share a value, so either name yields the same code: SQL_AUTOCOMMIT and SQL_ATTR_AUTOCOMMIT
 * are both 102, and SQL_NO_DATA and SQL_NO_DATA_FOUND are both 100.
 */
package com.ibm.db2e.jdbc;

// This interface contains common characteristics of DB2e classes.
public interface DB2eConst 
{
	// Common definition for all library
	String DB2ePro = "jdbc";
	String DB2eSubPro = "db2e";
	String DB2e_LIB = "db2e";
	String DB2eJDBC_LIB = "db2ejdbc";

	int DB2eMajorVesion= 8;
	int DB2eMinorVesion= 1;
	int DB2eOutOfMemory = 57011;

	/**
	 * Handle type passed with a handle to DB2eError and to the driver's allocate and free calls.
	 * DB2eConnection uses DBC for its connection and STMT for its statements.
	 */
	int SQL_HANDLE_ENV = 1;
	int SQL_HANDLE_DBC = 2;
	int SQL_HANDLE_STMT = 3;
	int SQL_HANDLE_DESC = 4;

	/**
	 * Completion type for _SQLEndTran: commit passes 0, rollback passes 1.
	 */
	int SQL_COMMIT = 0;
	int SQL_ROLLBACK = 1;

	int SQL_AUTOCOMMIT = 102;
	int SQL_AUTOCOMMIT_OFF = 0;
	int SQL_AUTOCOMMIT_ON = 1;
	int SQL_AUTOCOMMIT_DEFAULT = SQL_AUTOCOMMIT_ON;
	int SQL_ATTR_AUTOCOMMIT = 102;
	int SQL_LOGIN_TIMEOUT = 103;
	int SQL_ATTR_LOGIN_TIMEOUT = 103;
	int SQL_NULL_HANDLE = 0;


	// Statement attributes for DB2e
	int SQL_ATTR_DELETE_MODE = 200;
	int SQL_DELETE_MARK_ONLY = 0;
	int SQL_DELETE_PHYSICAL_REMOVE = 1;

	int SQL_ATTR_READ_MODE = 201;
	int SQL_READ_EXCLUDE_MARKED_DELETE = 0;
	int SQL_READ_INCLUDE_MARKED_DELETE = 2;		// Note: bit mask for this attribute

	int SQL_ATTR_DIRTYBIT_SET_MODE = 202;
	int SQL_DIRTYBIT_SET_BY_SYSTEM = 0;
	int SQL_DIRTYBIT_SET_BY_APPLICATION = 4;	// Note: bit mask for this attribute

	int SQL_ATTR_REORG_MODE = 203;
	int SQL_REORG_ENABLED = 0;
	int SQL_REORG_DISABLED = 32;		// Note: bit mask for this attribute
	
	// Connection attribute for faking 8.3 filename format: 
	int SQL_ATTR_FILENAME_FORMAT   = 204;
	/**
	 * isEnabledFilenameFormat83 reports true for any attribute value other than 0, so only LONG
	 * counts as off.
	 */
	int SQL_FILENAME_FORMAT_LONG   = 0;
	int SQL_FILENAME_FORMAT_83     = 1;

	// cursor sensitivity
	int SQL_ATTR_CURSOR_SENSITIVITY = -2;	// Statement attribute
	/**
	 * For TYPE_SCROLL_INSENSITIVE the connection sets CURSOR_SCROLLABLE to 1 and
	 * CURSOR_SENSITIVITY to INSENSITIVE. For TYPE_SCROLL_SENSITIVE it sets only CURSOR_SCROLLABLE,
	 * so sensitivity stays at the native setting.
	 */
	int SQL_UNSPECIFIED = 0;		// Attribute value
	int SQL_INSENSITIVE	= 1;		// Attribute value
	int SQL_ATTR_CURSOR_SCROLLABLE = -1;
	int SQL_SCROLLABLE   = 1;

	// ODBC SQL_ATTR_ROW_NUMBER attribute for cursor position
	//   This is a statement attribute
	int SQL_ATTR_ROW_NUMBER = 14;
	int SQL_ATTR_DB2e_ROW_NUMBER = 204;


	int SQL_FETCH_NEXT = 1;
	int SQL_FETCH_FIRST = 2;
	int SQL_FETCH_LAST = 3;
	int SQL_FETCH_PRIOR = 4;
	int SQL_FETCH_ABSOLUTE = 5;
	int SQL_FETCH_RELATIVE = 6;
	// String for fetching before first row
	String SQL_FETCH_ABSOLUTE_0 =
			"java.sql.ResultSet absolute(0)";
	String SQL_STATE_HY106 = "HY106";

	int BEFORE_START = -1;
	int AFTER_END = -2;
	
	int DB2_INAPPL = -4;

	// Return Code for external <----> internal communication
	int SQL_SUCCESS = 0;
	/**
	 * The wrappers compare a native result with SQL_SUCCESS only. SQL_SUCCESS_WITH_INFO (1)
	 * therefore goes to DB2eError by the same path as SQL_ERROR (-1).
	 */
	int SQL_SUCCESS_WITH_INFO = 1;
	int SQL_NO_DATA_FOUND = 100;
	int SQL_NEED_DATA = 99;
	int SQL_NO_DATA = 100;
	int SQL_STILL_EXECUTING = 2;
	int SQL_ERROR = (-1);
	int SQL_INVALID_HANDLE = (-2);
	int SQL_NOTHING = 999;

	// conversion error codes
	int NOT_ENOUGH_MEMORY = -100;
	int NOT_VALID_ID = -101;
	int NO_CONVERSIONTABLE = -200;
	int CONVERSIONTABLE_NOTLOADED = -201;


	//CII definition
	// go from sql.h
	int SQL_GRAPHIC = -95;
	int SQL_VARGRAPHIC = -96;
	int SQL_LONGVARGRAPHIC = -97;
	int SQL_BLOB = -98;
	int SQL_CLOB = -99;
	int SQL_DBCLOB = -350;

	//null_data
	int SQL_NULL_DATA = -1;
	int SQL_NTS = -3;

	int IBDB_INT = 1;
	int IBDB_VARCHAR = 2;
	int IBDB_BLOB = 3;
	int IBDB_DECIMAL = 4;
	int IBDB_CHAR = 5;
	int IBDB_FLOAT = 6;
	int IBDB_SMALLINT = 7;
	int IBDB_DATE = 8;
	int IBDB_TIME = 9;
	int IBDB_TIMESTAMP = 10;

	//from sqlcli.h, sqlcli1.h
	int SQL_CHAR = 1;
	int SQL_LONGVARCHAR = -1;
	int SQL_BIGINT = -5;
	int SQL_DECIMAL = 3;
	int SQL_INTEGER = 4;
	int SQL_SMALLINT = 5;
	int SQL_VARCHAR = 12;

	int SQL_TYPE_DATE = 91;
	int SQL_TYPE_TIME = 92;
	int SQL_TYPE_TIMESTAMP = 93;


	//DB2e Limitation
	int MAXVCHAR = 4000;

	// getinfo define
	String DB2e_DRIVER_NAME = "DB2 Everyplace JDBC Driver";

	short SQL_MAX_DRIVER_CONNECTIONS = 0;
	short SQL_MAX_CONCURRENT_ACTIVITIES = 1;
	short SQL_DATA_SOURCE_NAME = 2;
	short SQL_SEARCH_PATTERN_ESCAPE = 14;
	short SQL_DBMS_NAME = 17;
	short SQL_DBMS_VER = 18;
	short SQL_IDENTIFIER_QUOTE_CHAR = 29;
	short SQL_MAX_COLUMN_NAME_LEN = 30;
	short SQL_MAX_TABLE_NAME_LEN= 35;
	short SQL_TXN_CAPABLE= 46;
	short SQL_USER_NAME = 47 ;
	short SQL_TXN_ISOLATION_OPTION	= 72 ;
	short SQL_MAX_COLUMNS_IN_GROUP_BY	= 97;
	short SQL_MAX_COLUMNS_IN_INDEX = 98;
	short SQL_MAX_COLUMNS_IN_ORDER_BY= 99;
	short SQL_MAX_COLUMNS_IN_SELECT= 100;
	short SQL_MAX_INDEX_SIZE= 102;
	short SQL_MAX_ROW_SIZE = 104;
	short SQL_MAX_STATEMENT_LEN= 105;
	short SQL_MAX_TABLES_IN_SELECT= 106;
	short SQL_MAX_USER_NAME_LEN	= 107;
	short SQL_MAX_CHAR_LITERAL_LEN = 108;
	short SQL_MAX_BINARY_LITERAL_LEN = 112;

	int SQL_TC_NONE		=  0 ;
	int SQL_TC_DML		=  1 ;
	int SQL_TC_ALL		=  2 ;
	int SQL_TC_DDL_COMMIT	=  3 ;
	int SQL_TC_DDL_IGNORE	=  4 ;

	int SQL_TXN_READ_UNCOMMITTED	=  1 ;
	int SQL_TXN_READ_COMMITTED	   =  2 ;
	int SQL_TXN_REPEATABLE_READ	=  4 ;
	int SQL_TXN_SERIALIZABLE		=  8 ;
	int SQL_TXN_NOCOMMIT		   =  32 ;


	/**
	 * 0100C is the SQLState of the warning chained onto the connection when updatable concurrency
	 * is requested and lowered to read-only.
	 */
	String SQL_STATE_0100C	      = "0100C";
	String SQL_STATE_22011	      = "22011";

	//ODBC_ENCODING define
	int ENCODING_UTF8 = 1;
	int ENCODING_SYSTEM	= 0; 
	String DB2e_ENCODING = "DB2e_ENCODING";
	/**
	 * When no encoding is given, DB2eConnection uses "UTF8" if the native default equals
	 * ENCODING_UTF8, and otherwise no encoding. "NONE", matched in any letter case, also means no
	 * encoding.
	 */
	String DB2e_UTF8 = "UTF8";
	String DB2e_FILE_ENCODINGF = "file.encoding";
	String DB2e_NO_ENCODING = "NONE";
	/**
	 * connect sets connection attribute 205 to 1208 when the encoding is "UTF8". Any other
	 * non-null encoding sends -1, the initial SQL_INVALID_ENCODING value.
	 */
	int SQL_ENCODING = 205;
	int SQL_ENCODING_UTF8 = 1208;
	int SQL_INVALID_ENCODING = -1;
	String DB2e_LOGIN_TIMEOUT = "LOGIN_TIMEOUT";
	
}
