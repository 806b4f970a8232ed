package stubs.ovsd;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;

/**
 * Stand-in for the HP OpenView Service Desk server that the service desk API (com.hp.itsm.api)
 * talks to, which can't be had here. It answers the sessions opened on its host name from the OVSD
 * stand-in schema (uovsd on the database stand-in): accounts, persons, workgroups, codes,
 * templates and incidents. Passwords are kept there as Base64 of their UTF-8 bytes.
 */
public class ServiceDesk {

	private static Map<String, ServiceDesk> servers = new HashMap<String, ServiceDesk>();

	private String host;

	private DataSource dataSource;

	private String schema;

	public void setHost(String host) {
		this.host = host;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void init() {
		servers.put(host, this);
	}

	/** The server on host, once its login and password match an enabled account. */
	public static ServiceDesk login(String host, String login, String password) throws Exception {
		ServiceDesk desk = servers.get(host);
		if (desk == null) {
			throw new Exception("No service desk server on " + host);
		}
		List<Object[]> rows = desk.query("select acc_password from $.rep_accounts where acc_loginname = ? and acc_disabled = 0", login);
		if (rows.isEmpty() || rows.get(0)[0] == null
				|| !new String(Base64.decodeBase64(((String) rows.get(0)[0]).getBytes("UTF-8")), "UTF-8").equals(password)) {
			throw new Exception("Login refused: " + login);
		}
		return desk;
	}

	/** Rows of sql, whose table names begin with "$." for the schema. */
	public List<Object[]> query(String sql, Object... params) {
		List<Object[]> rows = new ArrayList<Object[]>();
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			PreparedStatement ps = prepare(conn, sql, params);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			ps.close();
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			close(conn);
		}
	}

	public void update(String sql, Object... params) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			PreparedStatement ps = prepare(conn, sql, params);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			close(conn);
		}
	}

	/** The first column of the first row, or null. */
	public Object value(String sql, Object... params) {
		List<Object[]> rows = query(sql, params);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** (oid, text) rows as codes whose children are read by childSql with the parent's oid. */
	public Code[] codes(String childSql, String sql, Object... params) {
		List<Object[]> rows = query(sql, params);
		Code[] codes = new Code[rows.size()];
		for (int i = 0; i < codes.length; i++) {
			Object oid = rows.get(i)[0];
			codes[i] = new Code(this, oid == null ? null : Long.valueOf(((Number) oid).longValue()), (String) rows.get(i)[1], childSql);
		}
		return codes;
	}

	private PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql.replace("$.", schema + "."));
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	private static void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
		}
	}
}
