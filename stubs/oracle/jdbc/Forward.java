// Stand-in for the connection, statement and result set classes of the Oracle JDBC driver: each is
// a java.lang.reflect.Proxy that forwards to the H2 object underneath (see OracleDriver).
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Set;

import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

/**
 * Forwards every call to the wrapped H2 object. SQL text passes through SqlRewrite first, and an
 * anonymous PL/SQL block given to prepareCall becomes a PlsqlBlock. setNUMBER and setTIMESTAMP bind
 * a BigDecimal and a Timestamp; getNUMBER and getTIMESTAMP read them. Statements and result sets
 * that come back are wrapped in turn, as OracleCallableStatement, OraclePreparedStatement,
 * Statement or OracleResultSet.
 */
final class Forward implements InvocationHandler {

	private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "nativeSQL",
			"execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

	private final Object target;
	/**
	 * The wrapped connection that getConnection hands out.
	 */
	private Connection con;

	private Forward(Object target, Connection con) {
		this.target = target;
		this.con = con;
	}

	static Connection connection(Connection h2) {
		Forward f = new Forward(h2, null);
		f.con = (Connection) proxy(Connection.class, f);
		return f.con;
	}

	static Object proxy(Class<?> iface, InvocationHandler h) {
		return Proxy.newProxyInstance(Forward.class.getClassLoader(), new Class<?>[] { iface }, h);
	}

	private Object wrap(Object o) {
		Class<?> iface = o instanceof CallableStatement ? OracleCallableStatement.class
				: o instanceof PreparedStatement ? OraclePreparedStatement.class
				: o instanceof Statement ? Statement.class
				: o instanceof ResultSet ? OracleResultSet.class : null;
		return iface == null ? o : proxy(iface, new Forward(o, con));
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		String name = m.getName();
		if (m.getDeclaringClass() == Object.class) {
			return objectMethod(proxy, m, args);
		}
		if (SQL_METHODS.contains(name) && args != null && args[0] instanceof String) {
			if (name.equals("prepareCall") && PlsqlBlock.matches((String) args[0])) {
				return proxy(OracleCallableStatement.class, new PlsqlBlock((Connection) target, con, (String) args[0]));
			}
			args[0] = SqlRewrite.sql((String) args[0]);
		}
		switch (name) {
		case "getConnection":
			return con;
		case "unwrap":
		case "isWrapperFor":
			if (((Class<?>) args[0]).isInstance(proxy)) {
				return name.equals("unwrap") ? proxy : Boolean.TRUE;
			}
			break;
		case "getNUMBER":
			BigDecimal n = ((ResultSet) target).getBigDecimal((Integer) args[0]);
			return n == null ? null : new NUMBER(n);
		case "getTIMESTAMP":
			Timestamp t = ((ResultSet) target).getTimestamp((Integer) args[0]);
			return t == null ? null : new TIMESTAMP(t);
		default:
		}
		return wrap(call(target, m, args));
	}

	/**
	 * Calls m on target, binding NUMBER as a BigDecimal and TIMESTAMP as a Timestamp.
	 */
	static Object call(Object target, Method m, Object[] args) throws Throwable {
		if (m.getName().equals("setNUMBER")) {
			NUMBER n = (NUMBER) args[1];
			((PreparedStatement) target).setBigDecimal((Integer) args[0], n == null ? null : n.bigDecimalValue());
			return null;
		}
		if (m.getName().equals("setTIMESTAMP")) {
			TIMESTAMP t = (TIMESTAMP) args[1];
			((PreparedStatement) target).setTimestamp((Integer) args[0], t == null ? null : t.timestampValue());
			return null;
		}
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * equals, hashCode and toString of a proxy go by its identity.
	 */
	static Object objectMethod(Object proxy, Method m, Object[] args) {
		switch (m.getName()) {
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		default:
			return "oracle.jdbc stand-in " + Integer.toHexString(System.identityHashCode(proxy));
		}
	}
}
