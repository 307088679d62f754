/*
 * openSession runs each delete, update and insert at once on one connection with autocommit off,
 * remembering only the first failure. commitSession then commits or rolls back all of them
 * together. The static connect also supplies DBMap and DBSql with their own short-lived
 * connections from the same cached properties. A caller needs commitSession before closeSession,
 * since no statement method commits or closes.
 */
package base.db;

import base.logger.SimpleLogger;
import base.util.Result;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * One connection and one transaction: the statements run until commitSession, which rolls all
 * back when one of them failed.
 */
public class DBSession {
	protected static SimpleLogger mLogger = SimpleLogger.getInitLogger(DBSession.class);

	/**
	 * Cached on the first connect under the class lock; a failed load leaves it null, so the next
	 * connect reads the file again.
	 */
	private static Properties dbProps;

	private Connection con;

	/**
	 * Holds the exception text of the first failed statement; later failures keep it, and a
	 * non-null value makes commitSession roll back.
	 */
	private String sError;

	private DBSession(Connection con) {
		this.con = con;
	}

	/**
	 * A connection to the database that db.properties on the class path names.
	 */
	static synchronized Connection connect() throws Exception {
		if (dbProps == null) {
			Properties props = new Properties();
			InputStream in = DBSession.class.getClassLoader().getResourceAsStream("db.properties");
			if (in == null)
				throw new Exception("db.properties not found on the class path");
			try {
				props.load(in);
			} finally {
				in.close();
			}
			dbProps = props;
		}
		return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("user"),
				dbProps.getProperty("password"));
	}

	public static DBSession openSession() throws Exception {
		Connection con = connect();
		// With autocommit on, each statement would commit by itself and the rollback in
		// commitSession would undo nothing.
		con.setAutoCommit(false);
		return new DBSession(con);
	}

	private boolean execute(String sql) {
		try {
			Statement st = con.createStatement();
			try {
				st.executeUpdate(sql);
			} finally {
				st.close();
			}
			return true;
		} catch (SQLException ex) {
			return fail(sql, ex);
		}
	}

	private boolean fail(String sql, SQLException ex) {
		mLogger.error("execute [" + sql + "] fail", ex);
		if (sError == null)
			sError = ex.toString();
		return false;
	}

	public boolean delete(String sql) {
		return execute(sql);
	}

	public boolean update(String sql) {
		return execute(sql);
	}

	public boolean insert(String sql) {
		return execute(sql);
	}

	/**
	 * Inserts the bean's public fields as the columns of table, their values bound as parameters.
	 */
	public boolean insert(Object bean, String table) {
		StringBuffer sbColumn = new StringBuffer();
		StringBuffer sbMark = new StringBuffer();
		Field[] aField = bean.getClass().getFields();
		DBParam param = new DBParam();
		for (int i = 0; i < aField.length; i++) {
			// Columns and ? marks are appended in the same pass, so the nth column always lines up
			// with the nth parameter whatever order getFields gives.
			if (Modifier.isStatic(aField[i].getModifiers()))
				continue;
			if (sbColumn.length() > 0) {
				sbColumn.append(",");
				sbMark.append(",");
			}
			sbColumn.append(aField[i].getName());
			sbMark.append("?");
			try {
				// The field type's simple name becomes the parameter type, so a String field binds
				// with setString and an int field with setObject.
				param.addParam(aField[i].get(bean), aField[i].getType().getSimpleName());
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
		}
		String sql = "insert into " + table + " (" + sbColumn + ") values (" + sbMark + ")";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				param.bind(ps);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			return true;
		} catch (SQLException ex) {
			return fail(sql, ex);
		}
	}

	public Result commitSession() {
		Result result = new Result();
		try {
			if (sError == null) {
				con.commit();
				return result;
			}
			con.rollback();
			result.result_detail = sError;
		} catch (SQLException ex) {
			result.result_detail = ex.toString();
		}
		// Reached after a rollback for a recorded failure and also when commit or rollback itself
		// threw; the caller sees -1 either way.
		result.result_code = -1;
		mLogger.error("commit fail: " + result.result_detail);
		return result;
	}

	public boolean closeSession() {
		try {
			con.close();
			return true;
		} catch (SQLException ex) {
			mLogger.error("close session fail", ex);
			return false;
		}
	}
}
