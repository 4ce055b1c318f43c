package com.ibm.db2e.jdbc;

/**
 * This class contains common characteristics of DB2e classes.
 */

public class DB2eBase {
	/**
	 * Held only as a string constant; no code here reads it.
	 */
	private static final String copyrightNotice = "(c) Copyright IBM Corp. 2000-2002 All Rights Reserved.";
}
