/*
 * Opens a new connection per call through DBSession.connect, copies each row column by column with
 * getString, and closes the connection in a finally block whether the query worked or not.
 */
package base.db;

import base.logger.SimpleLogger;
import base.util.Result;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class DBSql {
	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(DBSql.class);

	/**
	 * Runs a query: the rows as strings in aaRecord (null when none), or result_code -1 with the
	 * error in result_detail. It never throws.
	 */
	public Result executeSql(String sql) {
		Result result = new Result();
		try {
			Connection con = DBSession.connect();
			try {
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(sql);
				// The column count is read once; each row array has that length, and its slot i
				// holds JDBC column i+1.
				int iColumn = rs.getMetaData().getColumnCount();
				ArrayList rows = new ArrayList();
				while (rs.next()) {
					String[] row = new String[iColumn];
					for (int i = 0; i < iColumn; i++)
						row[i] = rs.getString(i + 1);
					rows.add(row);
				}
				st.close();
				if (rows.size() > 0)
					result.aaRecord = (String[][]) rows.toArray(new String[rows.size()][]);
			} finally {
				con.close();
			}
		} catch (Exception ex) {
			mLogger.error("execute [" + sql + "] fail", ex);
			result.result_code = -1;
			result.result_desc = "SQL error";
			result.result_detail = ex.toString();
		}
		return result;
	}
}
