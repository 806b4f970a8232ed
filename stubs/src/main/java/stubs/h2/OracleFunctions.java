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
 * folds the blanks and hands on to H2's own parser; the result is a TIMESTAMP, as H2's own. Oracle
 * also ignores the elements of the format past the end of a shorter value, e.g. 'YYYY-MM-DD HH24:MI:SS'
 * for '2008-01-02'; so does this. A format without a year, such as 'mm', gives a date of the current year, as
 * in Oracle (H2's own takes 1970). TO_NUMBER, which H2 lacks, reads a text as a number.
 * <p>
 * Also Oracle's INSTR (sql/fmduration.sql), whose occurrence argument H2's own lacks: the position
 * of the n-th occurrence, searched forward from a start position, or backward from the end when
 * the start is negative; 0 when there is none.
 */
public final class OracleFunctions {
	private OracleFunctions() {
	}

	public static LocalDateTime toDate(Connection con, String value, String format) {
		if (value == null) {
			return null;
		}
		SessionLocal session = (SessionLocal) ((JdbcConnection) con).getSession();
		String f = format == null ? null : format.replaceAll("\\s+", " ");
		while (true) {
			try {
				LocalDateTime date = JSR310Utils.valueToLocalDateTime(ToDateParser.toDate(session, value, f), session);
				// a format without a year takes the current one
				boolean year = f == null || f.toUpperCase().replaceAll("\"[^\"]*\"|DA?Y", "").matches(".*(Y|RR).*");
				return year ? date : date.withYear(LocalDateTime.now().getYear());
			} catch (RuntimeException e) {
				String shorter = f == null ? "" : f.replaceFirst("[^A-Za-z0-9]+[A-Za-z0-9]+$", "");
				if (shorter.equals(f == null ? "" : f) || value.trim().length() > shorter.length()) {
					throw e;
				}
				f = shorter;
			}
		}
	}

	public static java.math.BigDecimal toNumber(String value) {
		return value == null ? null : new java.math.BigDecimal(value.trim());
	}

	public static Integer instr(String value, String search) {
		return instr(value, search, 1, 1);
	}

	public static Integer instr(String value, String search, int start) {
		return instr(value, search, start, 1);
	}

	public static Integer instr(String value, String search, int start, int occurrence) {
		if (value == null || search == null) {
			return null;
		}
		if (start == 0) {
			return 0;
		}
		int at = start > 0 ? start - 2 : value.length() + start + 1;
		for (int i = 0; i < occurrence; i++) {
			at = start > 0 ? value.indexOf(search, at + 1) : value.lastIndexOf(search, at - 1);
			if (at < 0) {
				return 0;
			}
		}
		return at + 1;
	}
}
