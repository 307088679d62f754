/*
 * Keeps values and type names in two parallel lists, so the value at position i binds to ? number
 * i+1.
 */
package base.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Values for the ? marks of a statement, in order.
 */
public class DBParam {
	private ArrayList aValue = new ArrayList();
	private ArrayList aType = new ArrayList();

	public void addParam(Object value, String type) {
		aValue.add(value);
		aType.add(type);
	}

	void bind(PreparedStatement ps) throws SQLException {
		for (int i = 0; i < aValue.size(); i++) {
			// A type named String, in any case, binds with setString on the value's toString;
			// every other type goes through setObject.
			if ("String".equalsIgnoreCase((String) aType.get(i)))
				ps.setString(i + 1, aValue.get(i) == null ? null : aValue.get(i).toString());
			else
				ps.setObject(i + 1, aValue.get(i));
		}
	}
}
