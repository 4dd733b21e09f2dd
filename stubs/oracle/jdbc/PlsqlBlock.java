// Stand-in for the Oracle server's PL/SQL engine, for anonymous blocks only: the stand-in driver
// (OracleDriver) runs the block's SQL statements one by one on H2.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A callable statement for an anonymous block "DECLARE v1 TYPE; v2 TYPE; BEGIN v1 := ?; v2 := ?;
 * stmt1; stmt2; END;". Each SQL statement of the block is run in order, each variable in it
 * replaced by the expression last assigned to it (an unassigned one is NULL), so the block's bind
 * parameters land in place of the variables. execute and executeUpdate run the block as one unit
 * (a failure undoes its earlier statements); executeUpdate returns the total update count.
 */
final class PlsqlBlock implements InvocationHandler {

	private static final Pattern BLOCK = Pattern.compile("(?is)\\s*(?:DECLARE\\b(.*?))?\\bBEGIN\\b(.*)\\bEND\\s*;?\\s*");
	private static final Pattern ASSIGN = Pattern.compile("(?s)\\s*(\\w+)\\b(.*?):=(.*)");
	private static final Pattern TOKEN = Pattern.compile("\\?|(?<![.\\w])\\w+");

	private final Connection h2;
	private final Connection con;
	private final List<String> statements = new ArrayList<>();
	/**
	 * Per statement, the block parameter behind each of its '?' in order.
	 */
	private final List<List<Integer>> binds = new ArrayList<>();
	/**
	 * Block parameter number to the set call that bound it: {Method, Object[] args}.
	 */
	private final Map<Integer, Object[]> values = new HashMap<>();
	private final Map<String, String> varText = new HashMap<>();
	private final Map<String, List<Integer>> varBinds = new HashMap<>();
	private int nextParam = 1;
	private boolean closed;

	static boolean matches(String sql) {
		return BLOCK.matcher(sql).matches();
	}

	PlsqlBlock(Connection h2, Connection con, String sql) {
		this.h2 = h2;
		this.con = con;
		Matcher b = BLOCK.matcher(sql);
		b.matches();
		if (b.group(1) != null) {
			for (String decl : SqlRewrite.split(b.group(1), ";")) {
				if (!decl.isBlank()) {
					String var = decl.trim().split("\\s+")[0].toUpperCase(Locale.ROOT);
					varText.put(var, "NULL");
					Matcher init = ASSIGN.matcher(decl);
					if (init.matches()) {
						assign(var, init.group(3));
					}
				}
			}
		}
		for (String st : SqlRewrite.split(b.group(2), ";")) {
			Matcher a = ASSIGN.matcher(st);
			if (a.matches() && a.group(2).isBlank() && varText.containsKey(a.group(1).toUpperCase(Locale.ROOT))) {
				assign(a.group(1).toUpperCase(Locale.ROOT), a.group(3));
			} else if (!st.isBlank()) {
				List<Integer> ix = new ArrayList<>();
				statements.add(substitute(st.trim(), ix));
				binds.add(ix);
			}
		}
	}

	private void assign(String var, String expr) {
		List<Integer> ix = new ArrayList<>();
		varText.put(var, substitute(expr.trim(), ix));
		varBinds.put(var, ix);
	}

	/**
	 * Puts each variable's expression in place of the variable and numbers the '?' on the way.
	 */
	private String substitute(String s, List<Integer> ix) {
		StringBuilder out = new StringBuilder();
		Matcher t = TOKEN.matcher(SqlRewrite.mask(s));
		int last = 0;
		while (t.find()) {
			String var = t.group().toUpperCase(Locale.ROOT);
			if (t.group().equals("?")) {
				ix.add(nextParam++);
			} else if (varText.containsKey(var)) {
				out.append(s, last, t.start()).append('(').append(varText.get(var)).append(')');
				ix.addAll(varBinds.getOrDefault(var, List.of()));
				last = t.end();
			}
		}
		return out.append(s.substring(last)).toString();
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		String name = m.getName();
		if (m.getDeclaringClass() == Object.class) {
			return Forward.objectMethod(proxy, m, args);
		}
		if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
			values.put((Integer) args[0], new Object[] { m, args });
			return null;
		}
		switch (name) {
		case "clearParameters":
			values.clear();
			return null;
		case "execute":
			run();
			return Boolean.FALSE;
		case "executeUpdate":
			return run();
		case "executeLargeUpdate":
			return (long) run();
		case "close":
			closed = true;
			return null;
		case "isClosed":
			return closed;
		case "getConnection":
			return con;
		default:
			throw new SQLFeatureNotSupportedException(name + " on an anonymous PL/SQL block");
		}
	}

	private int run() throws Throwable {
		if (closed) {
			throw new SQLException("The statement is closed");
		}
		boolean autoCommit = h2.getAutoCommit();
		h2.setAutoCommit(false);
		Savepoint start = h2.setSavepoint();
		int count = 0;
		try {
			for (int i = 0; i < statements.size(); i++) {
				try (PreparedStatement ps = h2.prepareStatement(SqlRewrite.sql(statements.get(i)))) {
					List<Integer> ix = binds.get(i);
					for (int j = 0; j < ix.size(); j++) {
						Object[] v = values.get(ix.get(j));
						if (v == null) {
							throw new SQLException("Parameter " + ix.get(j) + " of the block is not set", "07001");
						}
						Object[] a = ((Object[]) v[1]).clone();
						a[0] = j + 1;
						Forward.call(ps, (Method) v[0], a);
					}
					count += ps.executeUpdate();
				}
			}
		} catch (Throwable t) {
			h2.rollback(start);
			throw t;
		} finally {
			h2.setAutoCommit(autoCommit);
		}
		return count;
	}
}
