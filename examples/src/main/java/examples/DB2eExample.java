package examples;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A short example of the JDBC driver's caller: it connects to the database it is given, makes a
 * table, inserts rows through a prepared statement, reads them back and prints the metadata.
 * <pre>
 * DB2eExample database
 * </pre>
 * The driver's native library must be on java.library.path.
 */
public class DB2eExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: DB2eExample database");
			return;
		}
		// Loading the driver class registers it with DriverManager.
		Class.forName("com.ibm.db2e.jdbc.DB2eDriver");
		// The URL is "jdbc:db2e:" followed by the database argument.
		Connection con = DriverManager.getConnection("jdbc:db2e:" + args[0]);
		try {
			Statement st = con.createStatement();
			// Dropping the table first lets reruns start from an empty table.
			st.executeUpdate("DROP TABLE IF EXISTS fruit");
			st.executeUpdate("CREATE TABLE fruit (id INT NOT NULL PRIMARY KEY, name VARCHAR(20), price DECIMAL(5,2))");
			PreparedStatement insert = con.prepareStatement("INSERT INTO fruit VALUES (?, ?, ?)");
			String[] names = {"apple", "pear", "plum"};
			for (int i = 0; i < names.length; i++) {
				insert.setInt(1, i + 1);
				insert.setString(2, names[i]);
				// Prices are 0.5 + i, so ids 1, 2 and 3 cost 0.5, 1.5 and 2.5.
				insert.setBigDecimal(3, new java.math.BigDecimal("0.5").add(java.math.BigDecimal.valueOf(i)));
				insert.executeUpdate();
			}
			ResultSet rs = st.executeQuery("SELECT id, name, price FROM fruit ORDER BY id");
			while (rs.next()) {
				System.out.println(rs.getInt("id") + " " + rs.getString("name") + " " + rs.getBigDecimal("price"));
			}
			DatabaseMetaData md = con.getMetaData();
			System.out.println(md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + ", " + md.getDriverName());
			// The "%" pattern matches every column of the table.
			ResultSet columns = md.getColumns(null, null, "fruit", "%");
			while (columns.next()) {
				System.out.println("column " + columns.getString("COLUMN_NAME") + " type " + columns.getInt("DATA_TYPE"));
			}
		} finally {
			// The connection is closed on every path, including a failed statement.
			con.close();
		}
	}
}
