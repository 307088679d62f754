/*
 * Lets tests seed and read the module's database directly. Each call opens a new connection from
 * db.properties, binds its values in order, and closes the statement and connection. Nothing is
 * shared between calls, and each statement commits under JDBC's default auto-commit.
 */
package business.extern_poolimp;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * The tests' own rows, written to the module's database (db.properties) with values bound.
 */
public class TestRows {
	private static Connection connect() throws Exception {
		Properties props = new Properties();
		try (InputStream in = TestRows.class.getClassLoader().getResourceAsStream("db.properties")) {
			// db.properties must be on the test classpath; if it is absent, in is null and load
			// throws.
			props.load(in);
		}
		return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... values) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}

	public static void exec(String sql, Object... values) throws Exception {
		try (Connection con = connect(); PreparedStatement ps = prepare(con, sql, values)) {
			ps.execute();
		}
	}

	/** The first column of the first row; null when no row. */
	public static String value(String sql, Object... values) throws Exception {
		try (Connection con = connect(); PreparedStatement ps = prepare(con, sql, values)) {
			ResultSet rs = ps.executeQuery();
			// getString also converts numbers, so count(*) comes back as text such as "10".
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static void hlr(String code, String province, String areaName, String areaCode) throws Exception {
		// merge keyed on code updates an existing row instead of failing on a duplicate, so
		// several test classes can seed the same number; the fifth column is always "test".
		exec("merge into cc_hlr_info key(code) values (?, ?, ?, ?, ?)", code, province, areaName, areaCode, "test");
	}
}
