/*
 * Turns a native return code into a java.sql.SQLException thrown from the constructor; with a
 * nonzero handle, code 57011 throws at once with "57011" as SQLSTATE, and other codes first go
 * through SQLGetDiagRec.
 */
package com.ibm.db2e.jdbc;

import java.sql.SQLException;

public class DB2eError {
    String strSQLSTATE;
    String strSQLMSG;
    int    nSQLCODE;
    
	DB2eError (int SQLCODE, int HandleType, int Handle, String strEncoding) throws SQLException {
		if (Handle == 0) {
			nSQLCODE = SQLCODE;
		}
		else {
			if (SQLCODE == 57011) {
				Integer err = new Integer(57011);
				strSQLSTATE = err.toString();
				nSQLCODE = 0;
				throw new SQLException(strSQLMSG, strSQLSTATE, nSQLCODE); 
			}
			// the return code is ignored
			SQLGetDiagRec (HandleType, Handle, strEncoding);
		}

		// Code 1 is the one case that returns without throwing.
		if (SQLCODE == 1) {
	    	return;
		}

		throw new SQLException(strSQLMSG, strSQLSTATE, nSQLCODE);
    }

    public native int SQLGetDiagRec (int HandleType, int Handle, String strEncoding);
}
