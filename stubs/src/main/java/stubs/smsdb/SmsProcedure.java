package stubs.smsdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the stored procedure of the SMS database, which can't be had here (an H2 alias,
 * see sql/stubs-smsdb.sql): it queues the message in smsdb.sms_outbox, from which the SMS
 * platform would send it.
 */
public class SmsProcedure {

	/** (mobile, text, service code, alarm grade) */
	public static void send(Connection conn, String mobile, String text, int serviceCode, int grade) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(
				"INSERT INTO smsdb.sms_outbox (mobile, content, service_code, grade, queued) VALUES (?, ?, ?, ?, SYSTIMESTAMP)");
		try {
			ps.setString(1, mobile);
			ps.setString(2, text);
			ps.setInt(3, serviceCode);
			ps.setInt(4, grade);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
