/*
 * Runs parameterised SQL against the database named in db.properties on the classpath, opening a
 * new connection for each call and closing it afterwards. getQueryResult binds the parameters
 * through prepare and turns any result set into a list of column-name-to-value maps. It logs the
 * step twice to the jdbc logger: first with done 0, then with done 1, or with the error text, code
 * and flag 1 on failure. execUpdateSQL takes the same path and drops the rows.
 */
package com.edm.internal;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/** Queries on the metadata database; each call logs its step as task,attempt,step,description,error,done,error code,error flag. */
public class DbUtil {

	public static Connection getConnection() throws SQLException {
		Properties db = new Properties();
		try (InputStream in = DbUtil.class.getResourceAsStream("/db.properties")) {
			db.load(in);
		} catch (IOException e) {
			throw new SQLException("db.properties could not be read", e);
		}
		return DriverManager.getConnection(db.getProperty("url"), db.getProperty("user"), db.getProperty("password"));
	}

	public static List<Map<String, Object>> getQueryResult(Logger jdbcLogger, Logger fileLogger, int task, int attemptNo,
			int step, String description, String sql, Object[] params) throws SQLException {
		// For task 7, attempt 3, step 2 and description Load, the start line is
		// "7,3,2,Load,,0,0,0", with its error field empty.
		String line = task + "," + attemptNo + "," + step + "," + description + ",";
		jdbcLogger.info(line + ",0,0,0");
		try (Connection conn = getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			// execute gives false for an update, so updates return an empty list.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					// Rows are keyed by column name, so two columns sharing a name keep only the
					// later value.
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.put(meta.getColumnName(i), rs.getObject(i));
					}
					rows.add(row);
				}
			}
			jdbcLogger.info(line + ",1,0,0");
			return rows;
		} catch (SQLException e) {
			// The error message fills the error field, for example "7,3,2,Load,timeout,0,1205,1";
			// LogHandler reads the last three fields from the right, so commas in the message
			// survive.
			jdbcLogger.info(line + e.getMessage() + ",0," + e.getErrorCode() + ",1");
			fileLogger.error(description + " failed: " + sql, e);
			throw e;
		}
	}

	public static void execUpdateSQL(Logger jdbcLogger, Logger fileLogger, int task, int attemptNo, int step,
			String description, String sql, Object[] params) throws SQLException {
		getQueryResult(jdbcLogger, fileLogger, task, attemptNo, step, description, sql, params);
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		// A null params array binds nothing; JDBC parameter indexes start at 1.
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
