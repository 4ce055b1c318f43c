/*
 * Runs the DB2e JDBC driver end to end, as a JDBC caller would. Before each test, connect opens a
 * fresh database in a new temporary folder and creates one table, item; after each test, close
 * releases the connection. The tests then use prepared and plain statements, scrolling cursors,
 * transactions, database metadata and error reporting. They check values, null flags and SQL
 * states. The last test casts to the driver's own statement and connection classes to reach their
 * extra switches.
 */
package com.ibm.db2e.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The driver's jobs on the stand-in engine, as a caller reaches it through DriverManager. */
public class DB2eDriverTest {
	/**
	 * A new folder for each test, so every test starts on an empty database.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Connection con;
	Statement st;

	@Before
	public void connect() throws Exception {
		// DB2eDriver is loaded before DriverManager is asked for a jdbc:db2e: connection; the path
		// after the prefix puts the database, shop, in this test's folder.
		Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
		Properties props = new Properties();
		props.put("user", "db2e");
		props.put("password", "");
		con = DriverManager.getConnection("jdbc:db2e:" + tmp.getRoot() + "/shop", props);
		st = con.createStatement();
		// A CREATE TABLE reports an update count of 0. The ten columns match the ten setters of
		// the prepared-statement test, one type each.
		assertEquals(0, st.executeUpdate("CREATE TABLE item (id INT NOT NULL PRIMARY KEY, name VARCHAR(20), "
			+ "qty SMALLINT, big BIGINT, price DECIMAL(7,2), ratio REAL, day DATE, at TIME, stamp TIMESTAMP, data BLOB)"));
	}

	@After
	public void close() throws Exception {
		con.close();
	}

	@Test
	public void foreignUrlIsNotAccepted() throws Exception {
		// The URL lacks the jdbc:db2e: prefix, so DriverManager finds no driver for it and must
		// throw SQLException.
		try {
			DriverManager.getConnection("jdbc:other:" + tmp.getRoot() + "/x");
			fail("a foreign URL");
		} catch (SQLException e) {
		}
	}

	@Test
	public void preparedRowsReadBackByIndexAndName() throws Exception {
		PreparedStatement ps = con.prepareStatement("INSERT INTO item VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		ps.setInt(1, 1);
		ps.setString(2, "tea");
		ps.setShort(3, (short) 7);
		ps.setLong(4, 1L << 40);
		ps.setBigDecimal(5, new BigDecimal("12.25"));
		ps.setFloat(6, 0.5f);
		ps.setDate(7, Date.valueOf("2024-02-29"));
		ps.setTime(8, Time.valueOf("13:45:01"));
		ps.setTimestamp(9, Timestamp.valueOf("2024-02-29 13:45:01.123456"));
		ps.setBytes(10, new byte[] {1, 2, 3});
		assertEquals(1, ps.executeUpdate());
		// Only id, name, qty and data are rebound for the second row; parameters 4 to 9 keep the
		// values bound for the first execution.
		ps.setInt(1, 2);
		ps.setNull(2, Types.VARCHAR);
		ps.setNull(3, Types.SMALLINT);
		ps.setBlob(10, new DB2eBlob(new byte[] {9}));
		assertEquals(1, ps.executeUpdate());

		ResultSet rs = st.executeQuery("SELECT * FROM item ORDER BY id");
		assertTrue(rs.next());
		// Columns are read both by 1-based index and by name; "ID" against the declared id shows
		// that name lookup ignores case.
		assertEquals(1, rs.getInt("ID"));
		assertEquals("tea", rs.getString(2));
		assertEquals(7, rs.getShort("qty"));
		assertEquals(1L << 40, rs.getLong(4));
		assertEquals(new BigDecimal("12.25"), rs.getBigDecimal("price"));
		// 0.5 is exact in both float and double, so both reads can compare with zero tolerance.
		assertEquals(0.5, rs.getDouble(6), 0);
		assertEquals(0.5f, rs.getFloat(6), 0);
		assertEquals(Date.valueOf("2024-02-29"), rs.getDate("day"));
		assertEquals(Time.valueOf("13:45:01"), rs.getTime(8));
		assertEquals(Timestamp.valueOf("2024-02-29 13:45:01.123456"), rs.getTimestamp("stamp"));
		assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(10));
		// wasNull reports on the last column read: false after the bytes here, true after the NULL
		// name below.
		assertFalse(rs.wasNull());
		assertTrue(rs.next());
		assertNull(rs.getString("name"));
		assertTrue(rs.wasNull());
		// A NULL SMALLINT reads as 0, so only wasNull tells it apart from a stored zero.
		assertEquals(0, rs.getShort(3));
		assertTrue(rs.wasNull());
		assertArrayEquals(new byte[] {9}, rs.getBlob(10).getBytes(1, 1));
		assertFalse(rs.next());

		// The metadata is still readable after next has passed the last row. DECIMAL(7,2) gives
		// scale 2, and the primary key column reports columnNoNulls.
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(10, md.getColumnCount());
		assertEquals("NAME", md.getColumnName(2).toUpperCase());
		assertEquals(Types.DECIMAL, md.getColumnType(5));
		assertEquals(2, md.getScale(5));
		assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
		try {
			// Index 11 is one past the ten columns; 07009 is the standard SQLState for an invalid
			// descriptor index.
			rs.getInt(11);
			fail("column 11");
		} catch (SQLException e) {
			assertEquals("07009", e.getSQLState());
		}
	}

	@Test
	public void executeTellsQueriesFromUpdatesAndCounts() throws Exception {
		// execute returns false for an update and true for a query. getUpdateCount is -1 while a
		// result set is current.
		assertFalse(st.execute("INSERT INTO item (id) VALUES (1)"));
		assertEquals(1, st.getUpdateCount());
		assertTrue(st.execute("SELECT id FROM item"));
		assertEquals(-1, st.getUpdateCount());
		assertTrue(st.getResultSet().next());
		assertEquals(1, st.executeUpdate("UPDATE item SET name = 'x'"));
		assertEquals(1, st.getUpdateCount());
		assertNull(st.getResultSet());
		// After the update there is no result set; getMoreResults moves past the only result,
		// which leaves the update count at -1.
		assertFalse(st.getMoreResults());
		assertEquals(-1, st.getUpdateCount());
		PreparedStatement insert = con.prepareStatement("INSERT INTO item (id) VALUES (?)");
		insert.setInt(1, 2);
		// executeQuery on an INSERT, plain or prepared, still runs the insert and returns a result
		// set, but next on it fails with 24000. The count of 3 below (ids 1, 3 and 2) proves both
		// inserts ran.
		ResultSet[] none = {st.executeQuery("INSERT INTO item (id) VALUES (3)"), insert.executeQuery()};
		for (ResultSet rs : none) {
			try {
				rs.next();
				fail("a statement without result columns has no cursor");
			} catch (SQLException e) {
				assertEquals("24000", e.getSQLState());
			}
		}
		ResultSet count = st.executeQuery("SELECT count(*) FROM item");
		assertTrue(count.next());
		assertEquals(3, count.getInt(1));
	}

	@Test
	public void scrollableResultSetMovesEveryWay() throws Exception {
		for (int i = 1; i <= 4; i++) {
			st.executeUpdate("INSERT INTO item (id) VALUES (" + i + ")");
		}
		Statement scroll = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = scroll.executeQuery("SELECT id FROM item ORDER BY id");
		assertTrue(rs.last());
		assertEquals(4, rs.getInt(1));
		assertEquals(4, rs.getRow());
		assertTrue(rs.isLast());
		assertTrue(rs.previous());
		assertFalse(rs.isLast());
		assertEquals(3, rs.getInt(1));
		// With ids 1 to 4, absolute(-4) counts back from the end to row 1, and relative(2) then
		// reaches row 3.
		assertTrue(rs.absolute(-4));
		assertTrue(rs.isFirst());
		assertTrue(rs.relative(2));
		assertEquals(3, rs.getInt(1));
		// Moving 5 from row 3 would reach row 8, past the end, so the call returns false and
		// leaves the cursor after the last row.
		assertFalse(rs.relative(5));
		assertTrue(rs.isAfterLast());
		rs.beforeFirst();
		assertFalse(rs.isLast());
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		try {
			// Position 0 is refused with HY106 rather than treated as before the first row.
			rs.absolute(0);
			fail("absolute(0)");
		} catch (SQLException e) {
			assertEquals("HY106", e.getSQLState());
		}
		// A plain createStatement gives a forward-only result set, so previous must throw.
		ResultSet forward = st.executeQuery("SELECT id FROM item");
		try {
			forward.previous();
			fail("a forward-only result set");
		} catch (SQLException e) {
		}
	}

	@Test
	public void commitAndRollbackWithoutAutocommit() throws Exception {
		// With autocommit off, the rollback drops id 1 and the commit keeps id 2, so exactly one
		// row remains.
		con.setAutoCommit(false);
		st.executeUpdate("INSERT INTO item (id) VALUES (1)");
		con.rollback();
		st.executeUpdate("INSERT INTO item (id) VALUES (2)");
		con.commit();
		ResultSet rs = st.executeQuery("SELECT id FROM item");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		assertFalse(rs.next());
	}

	@Test
	public void databaseMetaDataDescribesTablesAndKeys() throws Exception {
		// The foreign key gives ON DELETE CASCADE and no update rule, so the imported key is
		// expected to report NO ACTION for updates and CASCADE for deletes.
		st.executeUpdate("CREATE TABLE orders (no INT NOT NULL PRIMARY KEY, item INT REFERENCES item(id) ON DELETE CASCADE)");
		DatabaseMetaData md = con.getMetaData();
		assertEquals("SQLite", md.getDatabaseProductName());
		assertTrue(md.getDatabaseProductVersion().matches("\\d+\\.\\d+"));
		// The pattern % lists every table; the test expects item first, then orders.
		ResultSet tables = md.getTables(null, null, "%", null);
		assertTrue(tables.next());
		assertEquals("item", tables.getString("TABLE_NAME"));
		assertTrue(tables.next());
		assertEquals("orders", tables.getString("TABLE_NAME"));
		ResultSet columns = md.getColumns(null, null, "orders", "%");
		assertTrue(columns.next());
		assertEquals("no", columns.getString("COLUMN_NAME"));
		assertEquals(Types.INTEGER, columns.getInt("DATA_TYPE"));
		assertEquals(1, columns.getInt("ORDINAL_POSITION"));
		ResultSet keys = md.getPrimaryKeys(null, null, "orders");
		assertTrue(keys.next());
		assertEquals("no", keys.getString("COLUMN_NAME"));
		ResultSet imported = md.getImportedKeys(null, null, "orders");
		assertTrue(imported.next());
		assertEquals("item", imported.getString("PKTABLE_NAME"));
		assertEquals("id", imported.getString("PKCOLUMN_NAME"));
		assertEquals("item", imported.getString("FKCOLUMN_NAME"));
		assertEquals(DatabaseMetaData.importedKeyNoAction, imported.getShort("UPDATE_RULE"));
		assertEquals(DatabaseMetaData.importedKeyCascade, imported.getShort("DELETE_RULE"));
	}

	@Test
	public void badStatementGivesTheEnginesErrorAndSwitchesReachIt() throws Exception {
		try {
			st.executeQuery("SELECT * FROM missing");
			fail("no such table");
		} catch (SQLException e) {
			// A missing table fails with SQLState 42000, and the message carries the engine's own
			// error text.
			assertEquals("42000", e.getSQLState());
			assertTrue(e.getMessage(), e.getMessage().contains("no such table: missing"));
		}
		DB2eStatement db2e = (DB2eStatement) st;
		// Each enable call on the driver's own classes is read back by its isEnabled getter; the
		// 8.3 filename switch starts off.
		db2e.enableDeletePhysicalRemove(true);
		assertTrue(db2e.isEnabledDeletePhysicalRemove());
		db2e.enableDirtyBitSetByApplication(true);
		assertTrue(db2e.isEnabledDirtyBitSetByApplication());
		DB2eConnection connection = (DB2eConnection) con;
		assertFalse(connection.isEnabledFilenameFormat83());
		connection.enableFilenameFormat83(true);
		assertTrue(connection.isEnabledFilenameFormat83());
		try {
			// prepareCall fails with the unchecked UnsupportedOperationException, not
			// SQLException.
			con.prepareCall("CALL x()");
			fail("unsupported");
		} catch (UnsupportedOperationException e) {
		}
	}
}
