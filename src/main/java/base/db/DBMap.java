package base.db;

import base.logger.SimpleLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

/**
 * Maps the rows of a table onto row beans.
 */
public class DBMap {
	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(DBMap.class);

	/**
	 * "select * from table where..." with param bound: one CopySelf of proto per row, its public
	 * fields filled from the columns of the same name, as an array of proto's class; null when no
	 * row or on an error.
	 */
	public static Object[] query(ICopy proto, String table, String where, DBParam param) {
		// table and where go into the statement text as given; only the ? marks in where take
		// values, bound from param in order.
		String sql = "select * from " + table + " " + where;
		try {
			Connection con = DBSession.connect();
			try {
				PreparedStatement ps = con.prepareStatement(sql);
				if (param != null)
					param.bind(ps);
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData meta = rs.getMetaData();
				ArrayList rows = new ArrayList();
				while (rs.next()) {
					Object bean = proto.CopySelf();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						// A column fills the public field of the same name, ignoring case; a
						// column with no such field is skipped.
						Field field = findField(bean.getClass(), meta.getColumnLabel(i));
						if (field == null)
							continue;
						// int fields read with getInt, so SQL NULL becomes 0; every other field
						// gets the column as a String, and a field of another type makes the set
						// throw and the whole query return null.
						if (field.getType() == int.class)
							field.setInt(bean, rs.getInt(i));
						else
							field.set(bean, rs.getString(i));
					}
					rows.add(bean);
				}
				ps.close();
				if (rows.size() == 0)
					return null;
				// The array is typed as proto's class, so callers can cast it to that bean's array
				// type.
				return rows.toArray((Object[]) Array.newInstance(proto.getClass(), rows.size()));
			} finally {
				con.close();
			}
		} catch (Exception ex) {
			mLogger.error("query [" + sql + "] fail", ex);
			return null;
		}
	}

	/**
	 * The first public field, inherited ones included, whose name equals column ignoring case;
	 * null when none.
	 */
	private static Field findField(Class cls, String column) {
		Field[] aField = cls.getFields();
		for (int i = 0; i < aField.length; i++) {
			if (aField[i].getName().equalsIgnoreCase(column))
				return aField[i];
		}
		return null;
	}
}
