package com.ibm.db2e.jdbc;

/**
 * Thrown by the JDBC methods that DB2e does not support. It is unchecked, as some of those
 * methods declare no exceptions.
 */
public class DB2eUnsupportedOperationException extends UnsupportedOperationException
{
	/**
	 * The message is the same for every unsupported method; the method itself is not named.
	 */
	public DB2eUnsupportedOperationException()
	{
		super("not supported by DB2e");
	}
}
