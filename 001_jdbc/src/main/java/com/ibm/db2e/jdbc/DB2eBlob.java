/*
 * Wraps a byte array as a java.sql.Blob. Reads either copy a slice of the array or stream it, and
 * setBytes, setBinaryStream and truncate always throw DB2eUnsupportedOperationException. The
 * constructor keeps the caller's array itself rather than a copy.
 */
package com.ibm.db2e.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A read-only BLOB value held in memory, as given to setBlob and as read by getBlob.
 */
public class DB2eBlob implements Blob
{
	private final byte[] data;

	DB2eBlob(byte[] data)
	{
		this.data = data;
	}

	public long length() throws SQLException
	{
		return data.length;
	}

	/** Returns length bytes from pos, which counts from 1. */
	public byte[] getBytes(long pos, int length) throws SQLException
	{
		// Positions count from 1, so the slice starts at array index pos - 1. For example, with 4
		// bytes, pos 2 and length 3 pass because 1 + 3 is not above 4, and the copy takes data[1]
		// to data[3].
		if (pos < 1 || length < 0 || pos - 1 + length > data.length)
			throw new SQLException("invalid BLOB position or length", DB2eConst.SQL_STATE_22011);
		byte[] part = new byte[length];
		System.arraycopy(data, (int) pos - 1, part, 0, length);
		return part;
	}

	public InputStream getBinaryStream() throws SQLException
	{
		return new ByteArrayInputStream(data);
	}

	public InputStream getBinaryStream(long pos, long length) throws SQLException
	{
		return new ByteArrayInputStream(getBytes(pos, (int) length));
	}

	public long position(byte[] pattern, long start) throws SQLException
	{
		// A start below 1 makes i negative, so the loop never runs and the method returns -1. For
		// data {1,2,3,2,3} with pattern {2,3} and start 3, the scan tries i=2 and fails, then
		// matches at i=3 and returns 4. An empty pattern matches at start.
		for (int i = (int) start - 1; i >= 0 && i + pattern.length <= data.length; i++)
		{
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i + 1;
		}
		return -1;
	}

	public long position(Blob pattern, long start) throws SQLException
	{
		return position(pattern.getBytes(1, (int) pattern.length()), start);
	}

	public int setBytes(long pos, byte[] bytes) throws SQLException
	{
		throw new DB2eUnsupportedOperationException();
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
	{
		throw new DB2eUnsupportedOperationException();
	}

	public OutputStream setBinaryStream(long pos) throws SQLException
	{
		throw new DB2eUnsupportedOperationException();
	}

	public void truncate(long len) throws SQLException
	{
		throw new DB2eUnsupportedOperationException();
	}

	public void free() throws SQLException
	{
	}
}
