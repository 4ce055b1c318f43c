/*
 * Answers JDBC column metadata questions for one result set by reading that result set's
 * per-column descriptors in arCol, which are filled the first time a column is accessed. Every
 * column accessor checks the 1-based index against the column count given at construction and
 * reports out-of-range indexes through the result set's getColMsg. Type codes from the descriptors
 * pass through adjust before they are returned, and getColumnTypeName names the adjusted code.
 * Several properties throw as unsupported, schema and catalog names are empty strings, and columns
 * are reported as not writable.
 */
package com.ibm.db2e.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DB2eResultSetMetaData extends DB2eBase implements ResultSetMetaData
{
	
    /**
     * Supplies the descriptor array arCol, the statement handle nStmt, and the statement whose
     * dbMD_rsType is passed to each descriptor's init.
     */
    private DB2eResultSet aResultSet;
    /**
     * Column count; valid indexes run from 1 to nCol inclusive, and index i reads arCol[i-1].
     */
    private int nCol;
    
    DB2eResultSetMetaData(int i, DB2eResultSet resultset)
    {
        aResultSet = resultset;
        nCol = i;
    }

    /**
     * Converts a raw column type code into the one reported by getColumnType: the switch remaps
     * four codes, then the results -99 and -98 get a second mapping. For example, -350 becomes -99
     * in the switch and then -1 below, so -350, -99 and -97 all end as -1; any other code is
     * returned unchanged.
     */
    int adjust(int i)
    {
        int j = i;
        switch(i)
        {
        default:
            break;

        case -350:
            j = -99;
            break;

        case -97: 
            j = -1;
            break;

        case -96: 
            j = 12;
            break;

        case -95: 
            j = 1;
            break;
        }

        // handle types that don't have a corresponding X/Open type
        if (j == -99)
          j = -1; 
        // The switch leaves -98 untouched; it becomes 2004 when the Java version check passes and
        // -4 otherwise, and getColumnTypeName names both as BLOB.
        if (j == -98)
        {
            // map to the type of the running JDBC version
            if(DB2eUtil.isJDBCVersion20OrHigher())
                j = 2004; // BLOB
            else 
                j = -4;
        }
        
        return j;
    }
    
    /**
     * Shared index check for the accessors that return fixed values; like the other accessors, it
     * also initializes the column descriptor.
     */
    void checkColumnNumber(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > nCol)
            aResultSet.getColMsg(columnIndex);
        else
        {
            // A null colName is taken to mean the descriptor has not been read yet, so init is
            // called before any of its fields are used.
            if (aResultSet.arCol[columnIndex-1].colName == null)                
                aResultSet.arCol[columnIndex-1].init(aResultSet.nStmt, (short) columnIndex, aResultSet.aStmt.dbMD_rsType);
        }
    }

    public int getColumnCount() throws SQLException
    {
        return nCol;
    }

    public boolean isAutoIncrement(int columnIndex) throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

    public boolean isCaseSensitive(int columnIndex) throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

    public boolean isSearchable(int columnIndex) throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

    public boolean isCurrency(int columnIndex) throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

    public int isNullable(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > nCol)
        {
           aResultSet.getColMsg(columnIndex);
           // 999 is returned only if getColMsg returns normally for the bad index.
           return 999;
        }
        else
        {
            if (aResultSet.arCol[columnIndex-1].colName == null)                
                aResultSet.arCol[columnIndex-1].init(aResultSet.nStmt, (short) columnIndex, aResultSet.aStmt.dbMD_rsType);
            return aResultSet.arCol[columnIndex-1].colNullable;
        }
    }

    public boolean isSigned(int columnIndex) throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

    public int getColumnDisplaySize(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > nCol)
        {
           aResultSet.getColMsg(columnIndex);
           return 999;
        }
        else
        {
            if (aResultSet.arCol[columnIndex-1].colName == null)
                aResultSet.arCol[columnIndex-1].init(aResultSet.nStmt, (short) columnIndex, aResultSet.aStmt.dbMD_rsType);
            return aResultSet.arCol[columnIndex-1].colSize;
        }
    }

    public String getColumnLabel(int columnIndex) throws SQLException
    {
        // Labels are not kept apart from names, so the label is the column name.
        return getColumnName(columnIndex);
    }

    public String getColumnName(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > nCol)
        {
           aResultSet.getColMsg(columnIndex);
           return null;
        }
        else
        {
            if (aResultSet.arCol[columnIndex-1].colName == null)                
                aResultSet.arCol[columnIndex-1].init(aResultSet.nStmt, (short) columnIndex, aResultSet.aStmt.dbMD_rsType);
            return aResultSet.arCol[columnIndex-1].colName;
        }
    }

    public String getSchemaName(int columnIndex) throws SQLException
    {
        checkColumnNumber(columnIndex);
        return "";
    }

    public int getPrecision(int columnIndex) throws SQLException
    {
        if (columnIndex <= 0 || columnIndex > nCol)
        {
           aResultSet.getColMsg(columnIndex);
           return 999;
        }
        else
        {
          if (aResultSet.arCol[columnIndex-1].colName == null)
              aResultSet.arCol[columnIndex-1].init(aResultSet.nStmt, (short) columnIndex, aResultSet.aStmt.dbMD_rsType);
          // Precision reuses colSize, so it always equals getColumnDisplaySize for the same
          // column.
          return aResultSet.arCol[columnIndex-1].colSize;
        }
    }

    public int getScale(int columnIndex) throws SQLException
    {
      if (columnIndex <= 0 || columnIndex > nCol)
      {
         aResultSet.getColMsg(columnIndex);
         return 999;
      }
      else
      {
        if (aResultSet.arCol[columnIndex-1].colName == null)                
          aResultSet.arCol[columnIndex-1].init(aResultSet.nStmt, (short) columnIndex, aResultSet.aStmt.dbMD_rsType);
        return aResultSet.arCol[columnIndex-1].colDecimal;
      }
    }

    public String getTableName(int columnIndex) throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

    public String getCatalogName(int columnIndex) throws SQLException
    {
        checkColumnNumber(columnIndex);
        return "";
    }

    public int getColumnType(int columnIndex) throws SQLException 
    {
        if (columnIndex <= 0 || columnIndex > nCol)
        {
           aResultSet.getColMsg(columnIndex);
           return 999;
        }
        else
        {
            if (aResultSet.arCol[columnIndex-1].colName == null)                
                aResultSet.arCol[columnIndex-1].init(aResultSet.nStmt, (short) columnIndex, aResultSet.aStmt.dbMD_rsType);
            // The stored colType is mapped through adjust; for example, a stored -96 is reported
            // as 12.
            return adjust(aResultSet.arCol[columnIndex-1].colType);
        }
    }
 
    public String getColumnTypeName(int columnIndex) throws SQLException
    {
        String strTypeName = null;
        // getColumnType does the index check and the mapping, so the codes here are already
        // adjusted; an unmatched code such as -1 leaves the name null.
        int i = getColumnType(columnIndex);

        switch(i)
        {
            default: 
                break;

            case 91:
                strTypeName = "DATE";
                break;

            case 93:
                strTypeName = "TIMESTAMP";
                break;

            case 92:
                strTypeName = "TIME";
                break;

            case 4:
                strTypeName = "INTEGER";
                break;

            case 5:
                strTypeName = "SMALLINT";
                break;

            case 3:
                strTypeName = "DECIMAL";
                break;

            case 12:
                strTypeName = "VARCHAR";
                break;

            case 1:
                strTypeName = "CHAR";
                break;
                
            case -4:
                strTypeName = "BLOB";
                break;
        }
        // adjust produces 2004 only when this same version check holds, so this branch gives that
        // code the name BLOB.
        if (strTypeName == null && DB2eUtil.isJDBCVersion20OrHigher() && i == 2004)
                strTypeName = "BLOB";
        
        return strTypeName;
    }

    public boolean isReadOnly(int columnIndex) throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

    public boolean isWritable(int columnIndex) throws SQLException
    {
        checkColumnNumber(columnIndex);
        // Always false once the index check has passed.
        return false;
    }

    public boolean isDefinitelyWritable(int columnIndex) throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }

    public String getColumnClassName(int columnIndex) throws SQLException
    {
        throw new DB2eUnsupportedOperationException();
    }
}
