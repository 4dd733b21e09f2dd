// Stand-in for the Oracle server's SQL dialect: rewrites the Oracle forms that H2 (in Oracle mode)
// lacks before the stand-in driver (OracleDriver) hands the SQL on to H2.
package oracle.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two rules, each applied wherever its form occurs:
 * <ul>
 * <li>Outer join marker: in a query block whose WHERE has conditions with "alias.col(+)", the table
 * of that alias leaves the comma list of FROM and is joined by LEFT OUTER JOIN ... ON those
 * conditions (without the marker); the other tables of the list become CROSS JOINs, so the ON may
 * name any of them.</li>
 * <li>DATE difference in seconds: "(d1 - d2) * 86400", Oracle's days between two DATEs times the
 * seconds of a day, becomes "EXTRACT(EPOCH FROM (d1 - d2))", H2's seconds of the interval. It
 * goes by the text, so a difference of two numbers times 86400 would be rewritten too (and fail).</li>
 * </ul>
 * mask and split also serve PlsqlBlock.
 */
final class SqlRewrite {

	private static final Pattern KEYWORD_END = Pattern.compile("(?i)\\b(GROUP\\s+BY|ORDER\\s+BY|HAVING|UNION|INTERSECT|MINUS|FETCH|OFFSET|FOR\\s+UPDATE)\\b");
	private static final Pattern MARKED = Pattern.compile("(\\w+)\\s*\\.\\s*\\w+\\s*\\(\\+\\)");
	private static final Pattern OPEN_BETWEEN = Pattern.compile("(?is)\\bBETWEEN\\b(?!.*\\bAND\\b)");
	private static final Pattern SECONDS = Pattern.compile("\\(([^()]*-[^()]*)\\)\\s*\\*\\s*86400\\b");

	private SqlRewrite() {
	}

	static String sql(String sql) throws SQLException {
		return dateSeconds(outerJoins(sql));
	}

	/**
	 * The text with string literals and comments blanked out (quotes kept), same length.
	 */
	static String mask(String s) {
		char[] m = s.toCharArray();
		for (int i = 0; i < m.length; i++) {
			boolean quote = m[i] == '\'';
			int to;
			if (quote) {
				to = s.indexOf('\'', i + 1);
			} else if (s.startsWith("/*", i)) {
				to = s.indexOf("*/", i + 2);
				to = to < 0 ? to : to + 2;
			} else if (s.startsWith("--", i)) {
				to = s.indexOf('\n', i);
			} else {
				continue;
			}
			to = to < 0 ? m.length : to;
			Arrays.fill(m, quote ? i + 1 : i, to, ' ');
			i = quote ? to : to - 1;
		}
		return new String(m);
	}

	/**
	 * Per character, the number of parentheses open before it.
	 */
	private static int[] depths(String masked) {
		int[] d = new int[masked.length() + 1];
		for (int i = 0; i < masked.length(); i++) {
			char c = masked.charAt(i);
			d[i + 1] = d[i] + (c == '(' ? 1 : c == ')' ? -1 : 0);
		}
		return d;
	}

	/**
	 * Splits s at the matches of sep that lie outside literals, comments and parentheses.
	 */
	static List<String> split(String s, String sep) {
		String m = mask(s);
		int[] d = depths(m);
		List<String> parts = new ArrayList<>();
		Matcher x = Pattern.compile(sep, Pattern.CASE_INSENSITIVE).matcher(m);
		int last = 0;
		while (x.find()) {
			if (d[x.start()] == 0) {
				parts.add(s.substring(last, x.start()));
				last = x.end();
			}
		}
		parts.add(s.substring(last));
		return parts;
	}

	private static String outerJoins(String sql) throws SQLException {
		for (int p; (p = mask(sql).indexOf("(+)")) >= 0;) {
			String m = mask(sql);
			int[] d = depths(m);
			int where = last(m, d, "WHERE", p, d[p]);
			int from = last(m, d, "FROM", where, d[p]);
			int end = where;
			while (end < m.length() && d[end + 1] >= d[p]) {
				end++;
			}
			Matcher k = KEYWORD_END.matcher(m).region(where, end);
			while (k.find()) {
				if (d[k.start()] == d[p]) {
					end = k.start();
					break;
				}
			}
			if (p >= end) {
				throw new SQLException("(+) outside the WHERE clause", "42000");
			}
			List<String> conditions = new ArrayList<>();
			for (String c : split(sql.substring(where + 5, end), "\\bAND\\b")) {
				int n = conditions.size() - 1;
				if (n >= 0 && OPEN_BETWEEN.matcher(mask(conditions.get(n))).find()) {
					conditions.set(n, conditions.get(n) + " AND " + c.trim());
				} else {
					conditions.add(c.trim());
				}
			}
			List<String> inner = new ArrayList<>();
			Map<String, List<String>> outer = new LinkedHashMap<>();
			for (String c : conditions) {
				Matcher a = MARKED.matcher(mask(c));
				if (a.find()) {
					outer.computeIfAbsent(a.group(1).toUpperCase(Locale.ROOT), x -> new ArrayList<>())
							.add(unmark(c));
				} else if (mask(c).contains("(+)")) {
					throw new SQLException("(+) not after alias.column: " + c, "42000");
				} else {
					inner.add(c);
				}
			}
			StringBuilder tables = new StringBuilder();
			StringBuilder joins = new StringBuilder();
			for (String t : split(sql.substring(from + 4, where), ",")) {
				Matcher alias = Pattern.compile("(\\w+)\\s*$").matcher(t);
				List<String> on = alias.find() ? outer.remove(alias.group(1).toUpperCase(Locale.ROOT)) : null;
				if (on != null) {
					joins.append(" LEFT OUTER JOIN ").append(t.trim()).append(" ON ").append(String.join(" AND ", on));
				} else {
					tables.append(tables.length() == 0 ? "" : " CROSS JOIN ").append(t.trim());
				}
			}
			if (!outer.isEmpty() || tables.length() == 0) {
				throw new SQLException("No table in FROM for the (+) of " + outer.keySet() + " or none to join it to", "42000");
			}
			sql = sql.substring(0, from) + "FROM " + tables + joins
					+ (inner.isEmpty() ? " " : " WHERE " + String.join(" AND ", inner) + " ") + sql.substring(end);
		}
		return sql;
	}

	/**
	 * The condition without its (+) markers; those inside literals stay.
	 */
	private static String unmark(String c) {
		StringBuilder out = new StringBuilder(c);
		for (int i = mask(c).lastIndexOf("(+)"); i >= 0; i = mask(c).lastIndexOf("(+)", i - 1)) {
			out.delete(i, i + 3);
		}
		return out.toString();
	}

	/**
	 * The start of the last keyword kw before the index, at the given depth.
	 */
	private static int last(String masked, int[] d, String kw, int before, int depth) throws SQLException {
		int found = -1;
		Matcher k = Pattern.compile("(?i)\\b" + kw + "\\b").matcher(masked).region(0, before);
		while (k.find()) {
			if (d[k.start()] == depth) {
				found = k.start();
			}
		}
		if (found < 0) {
			throw new SQLException("No " + kw + " for the (+) outer join marker", "42000");
		}
		return found;
	}

	private static String dateSeconds(String sql) {
		Matcher s = SECONDS.matcher(mask(sql));
		StringBuilder out = new StringBuilder();
		int last = 0;
		while (s.find()) {
			out.append(sql, last, s.start()).append("EXTRACT(EPOCH FROM (").append(sql, s.start(1), s.end(1)).append("))");
			last = s.end();
		}
		return out.append(sql.substring(last)).toString();
	}
}
