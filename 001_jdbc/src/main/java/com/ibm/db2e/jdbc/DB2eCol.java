/*
 * Describes one result-set column of a statement handle. init calls the native SQLDescribeCol with
 * the encoding given at construction and hands any non-success code to DB2eError. For catalog
 * result codes 100 to 103, init then replaces the column name with the JDBC metadata label for
 * that position. Construction must come first, so the encoding is in place before any describe
 * call.
 */
package com.ibm.db2e.jdbc;

import java.sql.SQLException;

public class DB2eCol 
{
	/**
	 * Column name; for catalog result codes 100 to 103, renameColName overwrites it at the listed
	 * positions.
	 */
	String colName;
	short colType;
	int colSize;
	short colDecimal;
	short colNullable;
	
	/**
	 * Encoding passed to the native describe call and to DB2eError; set once by the constructor.
	 */
	String strEncoding;
	
	// Wrapper function of SQLDescribeCol
	public native int SQLDescribeCol(int nStmt, short col, String strEncoding);

	/**
	 * Describes column col of statement nStmt natively. Any return other than SQL_SUCCESS goes to
	 * DB2eError with the statement handle, and that includes SQL_SUCCESS_WITH_INFO.
	 */
	void _SQLDescribeCol(int nStmt, short col) throws SQLException 
	{
	    int sqlRet = SQLDescribeCol(nStmt, col, strEncoding);
	    if (sqlRet != DB2eConst.SQL_SUCCESS)
		{
			new DB2eError(sqlRet, DB2eConst.SQL_HANDLE_STMT, nStmt, strEncoding);						
	    }
	}

	DB2eCol(String encoding)
	{
		strEncoding = encoding;
	}

	void init(int nStmt, short col, int databaseProductID) throws SQLException 
	{
		// Describing must come first, because renaming overwrites the name it yields. Any code
		// outside 100–103 also keeps the described name, not only -1.
		_SQLDescribeCol(nStmt, col);
		
		// -1 means the column names are kept as described
		if (databaseProductID != -1)
			renameColName(col, databaseProductID);
	}



	// 100: primary keys, 101: imported keys, 102: tables, 103: columns
	private void renameColName(int col, int databaseProductID)
	{
		// Example: col 3 with code 102 gives TABLE_NAME. A position with no case, such as 7 under
		// 100, keeps its described name.
		if(databaseProductID == 100)
		{
			switch(col)
			{
			case 1:
				colName = "TABLE_CAT";
				break;
			case 2:
				colName = "TABLE_SCHEM";
				break;
			case 3:
				colName = "TABLE_NAME";
				break;
			case 4:
				colName = "COLUMN_NAME";
				break;
			case 5:
				colName = "KEY_SEQ";
				break;
			case 6:
				colName = "PK_NAME";
				break;
			}
		}
		else if(databaseProductID == 101)
		{
			switch(col)
			{
			case 1:
				colName = "PKTABLE_CAT";
				break;
			case 2:
				colName = "PKTABLE_SCHEM";
				break;
			case 3:
				colName = "PKTABLE_NAME";
				break;
			case 4:
				colName = "PKCOLUMN_NAME";
				break;
			case 5:
				colName = "FKTABLE_CAT";
				break;
			case 6:
				colName = "FKTABLE_SCHEM";
				break;
			case 7:
				colName = "FKTABLE_NAME";
				break;
			case 8:
				colName = "FKCOLUMN_NAME";
				break;
			case 9:
				colName = "KEY_SEQ";
				break;
			case 10:
				colName = "UPDATE_RULE";
				break;
			case 11:
				colName = "DELETE_RULE";
				break;
			case 12:
				colName = "FK_NAME";
				break;
			case 13:
				colName = "PK_NAME";
				break;
			case 14:
				colName = "DEFERRABILITY";
				break;				
			}
		}
		else if(databaseProductID == 102)
		{
			switch(col)
			{
			case 1:
				colName = "TABLE_CAT";
				break;
			case 2:
				colName = "TABLE_SCHEM";
				break;
			case 3:
				colName = "TABLE_NAME";
				break;
			case 4:
				colName = "TABLE_TYPE";
				break;
			case 5:
				colName = "REMARKS";
				break;				
			}
		}
		else if(databaseProductID == 103)
		{
			switch(col)
			{
			case 1:
				colName = "TABLE_CAT";
				break;
			case 2:
				colName = "TABLE_SCHEM";
				break;
			case 3:
				colName = "TABLE_NAME";
				break;
			case 4:
				colName = "COLUMN_NAME";
				break;
			case 5:
				colName = "DATA_TYPE";
				break;
			case 6:
				colName = "TYPE_NAME";
				break;
			case 7:
				colName = "COLUMN_SIZE";
				break;
			case 8:
				colName = "BUFFER_LENGTH";
				break;
			case 9:
				colName = "DECIMAL_DIGITS";
				break;				
			case 10:
				colName = "NUM_PREC_RADIX";
				break;	
			case 11:
				colName = "NULLABLE";
				break;	
			case 12:
				colName = "REMARKS";
				break;	
			case 13:
				colName = "COLUMN_DEF";
				break;	
			case 14:
				colName = "SQL_DATA_TYPE";
				break;	
			case 15:
				colName = "SQL_DATETIME_SUB";
				break;	
			case 16:
				colName = "CHAR_OCTET_LENGTH";
				break;		
			case 17:
				colName = "ORDINAL_POSITION";
				break;	
			case 18:
				colName = "IS_NULLABLE";
				break;	
			}
		}
	}
}
