package com.ralsarex.toptea.stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

import com.ralsarex.toptea.sql.TopteaDataSource;

/**
 * Stand-in for the part of Oracle's SQL that the H2 database stand-in does not take: statements
 * prepared on its connections are handed on to H2 with these Oracle forms put in H2's words.
 * {@link Install} makes the project's pool, bean <code>dataSource</code>, one of these, so every bean
 * and every class that looks the pool up by name gets them (<code>oracleDataSource</code> is another
 * name of it).
 * <ul>
 * <li>an anonymous PL/SQL block calling one procedure, <code>begin p(?); end;</code>, becomes
 * <code>{call p(?)}</code>;</li>
 * <li><code>trunc(date, 'mm')</code> becomes <code>DATE_TRUNC('MONTH', date)</code>;</li>
 * <li>an outer join condition <code>a.x(+) = b.y</code> among the comma-separated tables of a FROM
 * clause becomes <code>a right join b on a.x = b.y</code> (or <code>b left join a</code>), so the
 * bind parameters keep their order;</li>
 * <li>a performance value column (<code>VARCHAR_n</code>, numbers kept as text) given to
 * <code>sum</code> or <code>avg</code>, which Oracle turns into a number, is cast to one;</li>
 * <li>a date bind parameter less a number of days, <code>? - 7</code>, becomes
 * <code>DATEADD('DAY', -7, CAST(? AS TIMESTAMP))</code>;</li>
 * <li>a bound number of days added to or taken from <code>sysdate</code> or <code>trunc(sysdate)</code>,
 * <code>sysdate - ?</code>, <code>trunc(sysdate) + ?/24</code>, is cast to a number with a fraction;</li>
 * <li>the hours from midnight today to a date, <code>trunc((d - trunc(sysdate))*24)</code>, are counted in
 * seconds over 3600;</li>
 * <li>the difference of two texts <code>to_char(a, 'mm') - to_char(b, 'mm')</code> is one of numbers;</li>
 * <li><code>alter table t truncate partition p_n</code> deletes the rows of month <code>n</code>, or of day
 * <code>n</code> of a day table (<code>..._DAY</code>), as a query, since the caller runs it as one.</li>
 * </ul>
 * Everything else goes to H2 as it is. A date bound with <code>setDate</code> keeps its time of day, as
 * in an Oracle <code>DATE</code>.
 */
public class OracleSqlDataSource extends TopteaDataSource {

	private static final Pattern BLOCK = Pattern.compile("(?is)^\\s*begin\\s+(.+?)\\s*;\\s*end\\s*;\\s*$");

	private static final Pattern TRUNC = Pattern.compile("(?i)\\btrunc\\s*\\(");

	private static final Pattern TEXT_SUM = Pattern.compile("(?i)\\b(sum|avg)\\s*\\(\\s*((?:\\w+\\.)?varchar_\\d+)\\s*\\)");

	private static final Pattern PARAM_DAYS = Pattern.compile("\\?\\s*-\\s*(\\d+)\\b");

	private static final Pattern SYSDATE_PARAM = Pattern.compile("(?i)(\\bsysdate\\s*\\)?\\s*[-+]\\s*)\\?");

	private static final Pattern HOURS = Pattern.compile(
			"(?i)\\btrunc\\s*\\(\\s*\\(\\s*((?:max\\s*\\(\\s*)?[\\w.]+\\s*\\)?)\\s*-\\s*trunc\\s*\\(\\s*sysdate\\s*\\)\\s*\\)\\s*\\*\\s*24\\s*\\)");

	private static final String TO_CHAR = "(to_char\\s*\\((?:[^()']|'[^']*'|\\([^()]*\\))*\\))";

	private static final Pattern TEXT_MINUS = Pattern.compile("(?i)" + TO_CHAR + "\\s*-\\s*" + TO_CHAR);

	private static final Pattern PARTITION = Pattern.compile(
			"(?is)^\\s*alter\\s+table\\s+(\\w+)\\s+truncate\\s+partition\\s+\\w*?(\\d+)\\s*$");

	private static final Pattern OUTER = Pattern.compile("(\\w+)\\.(\\w+)\\s*\\(\\+\\)\\s*=\\s*(\\w+)\\.(\\w+)");

	/** Gives the bean <code>dataSource</code> this class. */
	public static class Install implements BeanFactoryPostProcessor {
		public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) {
			factory.getBeanDefinition("dataSource").setBeanClassName(OracleSqlDataSource.class.getName());
		}
	}

	public Connection getConnection() throws SQLException {
		return (Connection) wrap(super.getConnection(), Connection.class);
	}

	// connections translate what they prepare; statements bind setDate as a timestamp
	private static Object wrap(final Object target, Class type) {
		return Proxy.newProxyInstance(OracleSqlDataSource.class.getClassLoader(), new Class[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
							args[0] = translate((String) args[0]);
						}
						if (method.getName().equals("setDate") && args.length == 2 && args[1] != null) {
							((PreparedStatement) target).setTimestamp(((Integer) args[0]).intValue(),
									new Timestamp(((java.util.Date) args[1]).getTime()));
							return null;
						}
						try {
							Object result = method.invoke(target, args);
							return result instanceof PreparedStatement ? wrap(result, method.getReturnType()) : result;
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				});
	}

	private static String translate(String sql) {
		Matcher block = BLOCK.matcher(sql);
		if (block.matches()) {
			return "{call " + block.group(1) + "}";
		}
		Matcher partition = PARTITION.matcher(sql);
		if (partition.matches()) {
			return "SELECT COUNT(*) FROM OLD TABLE (DELETE FROM " + partition.group(1) + " WHERE "
					+ (partition.group(1).toUpperCase().endsWith("_DAY") ? "DAY" : "MONTH") + " = " + partition.group(2) + ")";
		}
		sql = PARAM_DAYS.matcher(sql).replaceAll("DATEADD('DAY', -$1, CAST(? AS TIMESTAMP))");
		sql = SYSDATE_PARAM.matcher(sql).replaceAll("$1CAST(? AS NUMERIC(38,10))");
		sql = HOURS.matcher(sql).replaceAll("TRUNC(DATEDIFF('SECOND', TRUNC(SYSDATE), $1) / 3600)");
		sql = TEXT_MINUS.matcher(sql).replaceAll("CAST($1 AS NUMERIC) - CAST($2 AS NUMERIC)");
		return outerJoins(truncs(TEXT_SUM.matcher(sql).replaceAll("$1(CAST($2 AS NUMERIC(38,10)))")));
	}

	private static String truncs(String sql) {
		Matcher m = TRUNC.matcher(sql);
		int from = 0;
		while (m.find(from)) {
			int close = close(sql, m.end() - 1);
			int comma = sql.lastIndexOf(',', close);
			if (comma < m.end() || depth(sql, comma) != depth(sql, m.end())
					|| !sql.substring(comma + 1, close).trim().equalsIgnoreCase("'mm'")) {
				from = m.end();
				continue;
			}
			sql = sql.substring(0, m.start()) + "DATE_TRUNC('MONTH', " + sql.substring(m.end(), comma) + ")"
					+ sql.substring(close + 1);
			m = TRUNC.matcher(sql);
			from = 0;
		}
		return sql;
	}

	private static String outerJoins(String sql) {
		Matcher m = OUTER.matcher(sql);
		while (m.find()) {
			String lower = sql.toLowerCase();
			int d = depth(sql, m.start());
			int where = keyword(lower, "where", m.start(), d);
			int from = keyword(lower, "from", where, d);
			if (where < 0 || from < 0) {
				return sql;
			}
			// the comma-separated items of the FROM clause, each ending with its alias
			List items = new ArrayList();
			int start = from + 4;
			for (int i = start; i <= where; i++) {
				if (i == where || sql.charAt(i) == ',' && depth(sql, i) == d) {
					items.add(sql.substring(start, i).trim());
					start = i + 1;
				}
			}
			int optional = item(items, m.group(1)), kept = item(items, m.group(3));
			if (optional < 0 || kept < 0) {
				return sql;
			}
			String on = " on " + m.group(1) + "." + m.group(2) + " = " + m.group(3) + "." + m.group(4);
			int first = Math.min(optional, kept);
			items.set(first, optional < kept ? items.get(optional) + " right join " + items.get(kept) + on
					: items.get(kept) + " left join " + items.get(optional) + on);
			items.remove(Math.max(optional, kept));
			// the condition leaves the WHERE clause, with its "and" (or the WHERE itself when alone)
			String rest = sql.substring(where + 5);
			int at = m.start() - where - 5;
			String before = rest.substring(0, at), after = rest.substring(at + m.group().length());
			Matcher and = Pattern.compile("(?is)^\\s*and\\s").matcher(after);
			if (and.find()) {
				after = after.substring(and.end());
			} else if (Pattern.compile("(?is)\\sand\\s*$").matcher(before).find()) {
				before = before.replaceFirst("(?is)\\sand\\s*$", " ");
			}
			boolean alone = before.trim().length() == 0
					&& Pattern.compile("(?is)^\\s*($|\\)|order\\s|group\\s)").matcher(after).find();
			String newWhere = alone ? after : " where " + before + after;
			StringBuffer joined = new StringBuffer();
			for (int i = 0; i < items.size(); i++) {
				joined.append(i == 0 ? " " : ", ").append(items.get(i));
			}
			sql = sql.substring(0, from + 4) + joined + newWhere;
			m = OUTER.matcher(sql);
		}
		return sql;
	}

	// index of the item whose last word is the alias
	private static int item(List items, String alias) {
		for (int i = 0; i < items.size(); i++) {
			String[] words = ((String) items.get(i)).split("\\s+");
			if (words[words.length - 1].equalsIgnoreCase(alias)) {
				return i;
			}
		}
		return -1;
	}

	// last keyword before the index at the given depth, outside quotes
	private static int keyword(String lower, String word, int before, int d) {
		Matcher m = Pattern.compile("\\b" + word + "\\b").matcher(lower);
		int found = -1;
		while (before > 0 && m.find() && m.start() < before) {
			if (depth(lower, m.start()) == d) {
				found = m.start();
			}
		}
		return found;
	}

	// parentheses open at the index, outside quotes
	private static int depth(String sql, int index) {
		int d = 0;
		boolean quoted = false;
		for (int i = 0; i < index; i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				d++;
			} else if (!quoted && c == ')') {
				d--;
			}
		}
		return d;
	}

	// the parenthesis closing the one at the index
	private static int close(String sql, int open) {
		int d = depth(sql, open);
		for (int i = open + 1; i < sql.length(); i++) {
			if (sql.charAt(i) == ')' && depth(sql, i) == d + 1) {
				return i;
			}
		}
		return sql.length() - 1;
	}
}
