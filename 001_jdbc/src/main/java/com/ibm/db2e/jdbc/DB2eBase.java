package com.ibm.db2e.jdbc;

/**
 * This class contains common characteristics of DB2e classes.
 */

public class DB2eBase implements DB2eConst {
	/**
	 * Held only as a string constant; no code here reads it.
	 */
	private static final String copyrightNotice = "(c) Copyright IBM Corp. 2000-2002 All Rights Reserved.";

	// JDBC 4 wrapper methods: no DB2e object wraps another
	public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new java.sql.SQLException("not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
