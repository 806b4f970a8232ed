package stubs.h2;

import java.sql.Connection;
import java.time.LocalDateTime;

import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
import org.h2.mode.ToDateParser;
import org.h2.util.JSR310Utils;

/**
 * Stand-in for Oracle's TO_DATE on the H2 database stand-in, registered over H2's own function
 * (sql/toptea.sql, with BUILTIN_ALIAS_OVERRIDE on the URL). Oracle reads a run of blanks in the
 * format as one, e.g. 'YYYY-MM-DD   HH24:MI:SS' for '2008-01-02 10:11:12'; H2 does not. This
 * folds the blanks and hands on to H2's own parser; the result is a TIMESTAMP, as H2's own.
 */
public final class OracleFunctions {
	private OracleFunctions() {
	}

	public static LocalDateTime toDate(Connection con, String value, String format) {
		if (value == null) {
			return null;
		}
		SessionLocal session = (SessionLocal) ((JdbcConnection) con).getSession();
		return JSR310Utils.valueToLocalDateTime(
				ToDateParser.toDate(session, value, format == null ? null : format.replaceAll("\\s+", " ")), session);
	}
}
